/*
 * Stores downloaded files in a cache directory, under the app cache dir or external storage. Each
 * file is named by the MD5 of its URL plus the URL's extension, so a URL maps to the same path
 * every time. The class downloads on a miss, decodes cached bitmaps, re-downloads files whose MD5
 * differs from an expected value, and deletes files that are not in a keep list.
 */
package com.evsano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HttpFilesCache
{
	private String m_cacheDirPath;
	
	public HttpFilesCache(String cacheDir)
	{
		this(cacheDir, false);
	}
	
	public HttpFilesCache(String cacheDir, boolean onExternalStorage)
	{
		// cacheDir is appended under the chosen root. mkdirs also creates any missing parent
		// folders.
		if (onExternalStorage)
		{
			String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File dir = new File(utils.appendPath(extPath, cacheDir));
			dir.mkdirs();
			m_cacheDirPath = dir.getAbsolutePath();
		}
		else
		{
			String cacheDirPath = MandraApp.getInstance().getCacheDir().getAbsolutePath();
			File dir = new File(utils.appendPath(cacheDirPath, cacheDir));
			dir.mkdirs();
			m_cacheDirPath = dir.getAbsolutePath();
		}
	}
	
	/**
	 * Downloads again when the file is missing or its MD5 differs from crc. The comparison ignores
	 * case. crc must not be null.
	 */
	public void checkCachedFileWithCRC(String urlStr, String crc)
	{
		String localPath = getFilePathForUrl(urlStr);
		File f = new File(localPath);
		boolean needsUpdate = true;
		if (f.exists() == true)
		{
			String md5 = utils.MD5File(localPath).toLowerCase();
			if (md5.equals(crc.toLowerCase()) == true)
				needsUpdate = false;
		}
		
		if (needsUpdate == true)
		{
			Log.i(this.getClass().getName(), "Downloading " + urlStr);
			utils.downloadToFile(urlStr, localPath);
		}
	}
	
	public String getFilePathForUrl(String urlStr)
	{
		// The name is the MD5 of the whole URL followed by whatever utils.getFileExtension returns
		// for it.
		String filename = utils.MD5(urlStr) + utils.getFileExtension(urlStr);
		
		return utils.appendPath(m_cacheDirPath, filename);
	}
	
	/**
	 * An existing file is used as is, without any check. If decoding fails, the method returns
	 * null.
	 */
	public Bitmap getCachedBitmap(String urlStr)
	{
		String localPath = getFilePathForUrl(urlStr);
		
		File f = new File(localPath);
		
		if (f.exists() == false) 
		{
			Log.v(this.getClass().getName(), "Downloading " + urlStr);
			utils.downloadToFile(urlStr, localPath);
		}
		
		Bitmap bitmap = null;
		
		try
		{
			bitmap = BitmapFactory.decodeFile(localPath);

		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		
		return bitmap;
	}
	
	public void cleanCacheDirWithNeededFiles(List<String> neededFiles)
    {
        //mette nella lista dei file da mantenere, solo i path dei file da salvaguardare
		if (neededFiles != null && neededFiles.size() > 0)
		{
			List<String> filesToKeep = new ArrayList<String>();
	        for (String img : neededFiles)
	            filesToKeep.add(this.getFilePathForUrl(img));

	        //lista i file nella cartella cache delle immagini
	          
	        File myDir = new File(m_cacheDirPath);
	 
	        final File[] files = myDir.listFiles();
	        if (files != null)
	        {
		        for (File f : files)
		        {
		        	if (f.isFile() == true)
		        	{
			            String fullPath = f.getAbsolutePath();
			            // Paths are compared as absolute paths built by getFilePathForUrl.
			            // Subfolders are never touched because only plain files are considered.
			            if (filesToKeep.contains(fullPath) == false)
			                f.delete();
		        	}
		        }
	        }
		}
    }
}
