package com.lanteza.io;

// the answer to an HTTP byte request: the bytes received, where the body starts, its length and the status
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	/**
	 * The body starts headerLength bytes into buffer, which stays null until filled.
	 */
	public long headerLength = 0;
	public long contentLength = 0;
	public int status = 0;
	public int retries = 0;
}
