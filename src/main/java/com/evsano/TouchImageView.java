package com.evsano;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import uk.co.senab.photoview.PhotoView;

/**
 * An image view with pinch and double-tap zoom, on PhotoView, which fits the image in the view by
 * itself.
 */
public class TouchImageView extends PhotoView {

    /**
     * container is the view hosting the pager; PhotoView needs nothing from it.
     */
    public TouchImageView(Context context, View container) {
        super(context);
    }

    /**
     * Shows bm (null clears the view) at the fitting scale. width and height are the container's
     * size, possibly 0 before layout; the fit is worked out from the view's own size instead.
     */
    public void setImage(Bitmap bm, int width, int height) {
        setImageBitmap(bm);
    }

    /**
     * True when the image is scaled past its fitting size.
     */
    public boolean isZoomed() {
        return getScale() > getMinimumScale() + 0.01f;
    }
}
