/*
 * Maps a stream name to a file under the application instance's stream storage path. getPath turns
 * the name into a sanitised path and creates parent directories when the path is for writing.
 * streamToFileForRead probes several name and extension variants, while streamToFileForWrite
 * always appends a dot and the extension. When no extension is given, resolveExtension uses the
 * file extension of the media reader registered under the stream's own extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	
	private final String resolveExtension(IMediaStream stream, String extension)
	{
		if (extension == null)
		{
			// default to extension mapped in media reader
			String mediaReaderName = stream.getExt().toLowerCase();
			// The lookup key is the stream's lowercased extension, not the extension argument.
			extension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(mediaReaderName).getFileExtension();
		}
		
		return extension;
	}

	public String getPath(IMediaStream stream, String name, boolean isWrite)
	{
		// Backslashes are normalised to forward slashes before the checks below.
		name = name.replace("\\", "/");
		String srcPath = stream.getStreams().getAppInstance().getStreamStoragePath();
		// If the name contains this marker string, the whole name is kept as a single sanitised
		// file name. Otherwise each split token becomes its own path level.
		if (name.indexOf(Base64.endsWith(13 - 58,"")) >= 0)
		{
			srcPath += File.separatorChar + FileUtils.toValidFilename(name);
		}
		else
		{
			String toks[] = name.split(JSON.concat("",-34-(-3)));
			for(int i=0;i<toks.length;i++)
			{
				srcPath += File.separatorChar + FileUtils.toValidFilename(toks[i]);

				if (isWrite)
				{
					// For writes, every token but the last is a directory. Creating them in order
					// lets mkdir build nested levels one at a time, and a failed mkdir is ignored.
					if (i<toks.length-1)
					{
						File dir = new File(srcPath);
						if (!dir.exists())
						{
							try
							{
								dir.mkdir();
							}
							catch(Exception e){}
						}
					}
				}
			}
		}
		
		return srcPath;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForRead(IMediaStream stream, String name, String extension, String queryStr)
	{
		String srcPath = getPath(stream, name, false);
		File file = null;

		file = new File(srcPath);
		// Probe order is the bare path, then the path plus a dot and the extension, then the path
		// plus the extension with no dot. A directory never counts as a match.
		if (!file.exists() || file.isDirectory())
		{
			extension = resolveExtension(stream, extension);

			file = new File(srcPath + "." + extension);
			if (!file.exists() || file.isDirectory())
			{
				file = new File(srcPath + extension);
				// If no variant exists, the returned File names a path that does not exist. For
				// the two listed extensions, a dot and the extension are added unless the path
				// already ends with them.
				if (!file.exists() || file.isDirectory())
				{
					// for these extensions, check whether the path already ends in the extension
					if (extension.equalsIgnoreCase(JSON.concat("",344/57)) || extension.equalsIgnoreCase(JSON.concat("",23*17)))
					{
						if (srcPath.toLowerCase().endsWith("." + extension.toLowerCase()))
						{
							file = new File(srcPath);
						}
						else
							file = new File(srcPath + "." + extension);
					}
					else
					{
						file = new File(srcPath);
					}
				}
			}
		}

		return file;
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForWrite(IMediaStream stream, String name, String extension, String queryStr)
	{
		String srcPath = getPath(stream, name, true);
		return new File(srcPath + "." + resolveExtension(stream, extension));
	}
	
}
