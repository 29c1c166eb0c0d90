package com.lanteza.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of binary data (RFC 2045 alphabet, or the URL-safe one), and the
 * helpers that the code's hidden strings pass through.
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final int MAX_LINE_LENGTH = 76;

	public static String encodeBytes(byte[] source)
	{
		// NO_OPTIONS breaks the output into lines; pass DONT_BREAK_LINES to get one line.
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		java.util.Base64.Encoder encoder = (options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		// Encodes only the slice from off for len bytes.
		String encoded = encoder.encodeToString(java.util.Arrays.copyOfRange(source, off, off + len));
		if ((options & DONT_BREAK_LINES) != 0)
			return encoded;

		// Breaks into lines of 76 characters joined by a bare \n, e.g. 100 characters become 76, a
		// newline, then 24.
		StringBuilder buf = new StringBuilder(encoded.length() + encoded.length() / MAX_LINE_LENGTH);
		for (int i = 0; i < encoded.length(); i += MAX_LINE_LENGTH)
		{
			if (i > 0)
				buf.append('\n');
			buf.append(encoded, i, Math.min(encoded.length(), i + MAX_LINE_LENGTH));
		}
		return buf.toString();
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	public static byte[] decode(String s, int options)
	{
		// The MIME decoder ignores characters outside the alphabet, such as the line breaks
		// encodeBytes adds. URL-safe input is mapped back to + and / first.
		String data = (options & URL_SAFE) != 0 ? s.replace('-', '+').replace('_', '/') : s;
		return java.util.Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
	}

	// hidden-string helper: gives back its text as it is
	public static String endsWith(int key, String value)
	{
		return value;
	}

	// hidden-string helper: gives back its text as it is
	public static String valueOf(String value, int key)
	{
		return value;
	}
}
