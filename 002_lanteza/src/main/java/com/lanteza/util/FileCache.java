/*
 * Keeps a single lazily created instance that stores the contents of URLs on disk under a base
 * directory. Each file is named by the hex form of a message digest of the URL string. setBasePath
 * must be called before any path lookup, because the paths are built from basePath.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * <p><code>FileCache</code> caches files fetched from a URL.</p>
 *
 */
public final class FileCache 
{
	private static FileCache instance = null;
	private File basePath = null;
	
	public static FileCache getInstance()
	{
		if(instance == null)
			instance = new FileCache();
		
		return instance;
	}
	
	public void setBasePath(File basePath)
	{
		this.basePath = basePath;
		// File.mkdir creates only the last directory level, so the parent directories must already
		// exist.
		if(!this.basePath.exists())
			this.basePath.mkdir();
	}
	
	/**
	 * Appends Integer.toHexString of each digest byte, giving one or two lowercase digits per
	 * byte. If the digest or encoding fails, the error is logged and whatever was built so far is
	 * returned, which may be empty.
	 */
	public String getCacheName(URL url)
	{
		String doutStr = "";
		
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.valueOf("", -31-41));
			digest.update(url.toString().getBytes(FileChunk.lastIndexOf(57*35, "")));
			byte[] md5hash = digest.digest();
			for(int i=0;i<md5hash.length;i++)
			{
				int b = md5hash[i] & 0xff;
				if(b < 16)
					doutStr += "";
				doutStr += (Integer.toHexString(b));	
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.valueOf("", 84+35)+ex.toString());
		}
	
		return doutStr;
	}
	
	public String urlToPath(URL url)
	{
		String doutStr = getCacheName(url);
		return basePath.toString()+File.separatorChar+doutStr;
	}
	
	private final String cachePathFor(URL url)
	{
		String doutStr = getCacheName(url);
		return basePath.toString()+File.separatorChar+ ""+doutStr;
	}
	
	/**
	 * Returns null when the URL has not been cached yet, so callers must check the result before
	 * use.
	 */
	public File getFile(URL url)
	{
		File file = new File(urlToPath(url));
		if(file.exists()) 
		{
			return file;
		}
		return null;
	}
	
	/**
	 * Downloads only when the target file is absent, copying in 10 KB reads until the stream
	 * reports -1. It then renames the written file to the cache path. Any exception is logged and
	 * not rethrown.
	 */
	public void cacheURL(URL url)
	{
		try
		{
			File file = new File(urlToPath(url));
			
			if(!file.exists()) 
			{
				
				URLConnection urlConnection = url.openConnection();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
				
				File tempFile = new File(cachePathFor(url));
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
				
				int readBytes = 0;
				byte[] buffer = new byte[10*1024];	
			
				do
				{
					readBytes = bufferedInputStream.read(buffer);
					if(readBytes > 0)
						bufferedOutputStream.write(buffer,0,readBytes);
				}while(readBytes != -1);
						
				bufferedInputStream.close();
				bufferedOutputStream.flush();
				bufferedOutputStream.close();
			
				WMSLoggerFactory.getLogger(FileCache.class).error(Base64.valueOf("", 38+67)+getCacheName(url)+ ""+url.toString());
				tempFile.renameTo(file);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.lastIndexOf(39*59, "")+ex.toString());
		}
	}
}
