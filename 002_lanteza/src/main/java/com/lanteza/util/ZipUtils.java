package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	// the bytes gzip compressed (for a response sent with Content-Encoding gzip)
	public static byte[] toGzip(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
		// Closing the stream writes the gzip trailer, so the bytes are read only after the try
		// block.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out))
		{
			gzip.write(data);
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
