/*
 * A RandomAccessFile subclass that adds nothing: both constructors pass the file or name and the
 * mode straight to RandomAccessFile.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

// the server's random-access file
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
