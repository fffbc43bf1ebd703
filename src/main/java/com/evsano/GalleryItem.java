/*
 * Holds one gallery picture: its bitmaps, path, URLs and loading flags, plus file info when the
 * picture is local.
 */
package com.evsano;

import android.graphics.Bitmap;

public class GalleryItem
{
	public Bitmap imageBitmap;
	public Bitmap thumbBitmap;
	
	public String imagePath;
	public String imageUrl;
	public String thumbUrl;
	public String filename;
	public boolean thumbLoading;
	public boolean imageLoading;

	public GenericFileInfo localFileInfo;
	
	public GalleryItem() {}
	
	public GalleryItem(String url,String thumb)
	{
		this.imageUrl = url;
		this.thumbUrl = thumb;
	}
	public boolean isLocal()
	{
		return localFileInfo!=null;
	}
	public String getThumbUrl()
	{
		// A blank thumbnail URL falls back to the full image URL.
		if(utils.isBlank(thumbUrl))
			return imageUrl;
		return thumbUrl;
	}
}
