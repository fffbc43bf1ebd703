/*
 * Holds a file's URI and MIME type, plus an optional name and description, and classifies the file
 * by its MIME type prefix.
 */
package com.evsano;

import android.net.Uri;

public class GenericFileInfo 
{
	public GenericFileInfo(Uri _fileUri, String _mimeType)
	{
		fileUri = _fileUri;
		mimeType = _mimeType;
	}
	
	public GenericFileInfo()
	{
		
	}
	
	public Uri fileUri;
	public String mimeType;
	
	public String filename;
	public String descrizione;
	
	/**
	 * mimeType must be set, or this throws. The comparison ignores case, so "IMAGE/PNG" counts as
	 * an image.
	 */
	public boolean isImage()
	{
		return mimeType.toLowerCase().startsWith("image/");
	}
	
	public boolean isAudio()
	{
		return mimeType.toLowerCase().startsWith("audio/");
	}
	
	public boolean isVideo()
	{
		return mimeType.toLowerCase().startsWith("video/");
	}
}
