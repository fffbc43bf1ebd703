/*
 * Scales images so they fit within a maximum width and height. The in-memory overload computes one
 * ratio for both sides, which keeps the aspect ratio, and returns a scaled copy or the same
 * object. The file overload first reads only the image bounds, then decodes with an integer
 * subsampling factor so large files are decoded at reduced size. A limit of zero or less leaves
 * that side unconstrained; with both unconstrained the image is not resized.
 */
package com.evsano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {


    /**
     * The smaller of the two ratios wins, so both sides fit their limits; it can also exceed 1 and
     * enlarge. Example: 400x300 with limits 200 and 0 gives widthRatio 0.5 and heightRatio
     * Double.MAX_VALUE, so ratio 0.5 and a 200x150 result.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int requestedMaxWidth, int requestedMaxHeight, boolean filter) {

        double ratio;
        int newWidth;
        int newHeight;
        Bitmap res = null;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if ((requestedMaxWidth > 0) || (requestedMaxHeight > 0)) {
            // Un limite <= 0 non vincola la dimensione corrispondente
            double widthRatio = requestedMaxWidth > 0 ? (double) requestedMaxWidth / bitmapWidth : Double.MAX_VALUE;
            double heightRatio = requestedMaxHeight > 0 ? (double) requestedMaxHeight / bitmapHeight : Double.MAX_VALUE;
            ratio = Math.min(widthRatio, heightRatio);
        }
        else {
            ratio = 1;
        }


        // With a ratio of exactly 1 the input object itself is returned, not a copy, so recycling
        // the result also recycles the source.
        if (ratio == 1) {
            res = bitmap;
        }
        else {
            // The int cast truncates, so sizes round down; 333 * 0.5 gives 166.
            newWidth = (int)(bitmapWidth * ratio);
            newHeight = (int)(bitmapHeight * ratio);

            res = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);

        }

        return res;
    }

	@SuppressWarnings("deprecation")
    public static Bitmap resizeBitmap(String filename, int requestedMaxWidth, int requestedMaxHeight) {

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(filename, bmpFactoryOptions);

        int inWidth = bmpFactoryOptions.outWidth;
        int inHeight = bmpFactoryOptions.outHeight;

        int inSampleSize = 1;

        if (requestedMaxWidth > 0 || requestedMaxHeight > 0) {
            // Un limite <= 0 non vincola la dimensione corrispondente
            int widthSample = requestedMaxWidth > 0 ? inWidth / requestedMaxWidth : Integer.MAX_VALUE;
            int heightSample = requestedMaxHeight > 0 ? inHeight / requestedMaxHeight : Integer.MAX_VALUE;
            inSampleSize = Math.min(widthSample, heightSample);
        }

        // Decode bitmap with inSampleSize set
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inSampleSize = inSampleSize;
        // inPurgeable is deprecated, which is the reason for the SuppressWarnings annotation on
        // this method.
        bmpFactoryOptions.inPurgeable = true;

        return BitmapFactory.decodeFile(filename, bmpFactoryOptions);
    }


}
