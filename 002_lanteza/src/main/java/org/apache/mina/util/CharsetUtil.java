/*
 * Reports the JVM's default charset, either as a Charset or as its canonical name.
 */
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static String getDefaultCharsetName()
	{
		return Charset.defaultCharset().name();
	}

	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
