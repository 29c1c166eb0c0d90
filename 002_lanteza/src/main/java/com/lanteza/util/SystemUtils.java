/*
 * Process-wide helpers: a cached locale and time zones, one-time registration of the BouncyCastle
 * provider, ${name} expansion in configuration text, and conversion of Unix milliseconds to NTP
 * timestamps.
 */
package com.lanteza.util;

import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	/**
	 * These are read once at class load and are public, so later changes to the JVM defaults are
	 * not seen here, and reassigning one affects every user.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	/**
	 * Synchronized and checked by provider name, so concurrent or repeated calls register the
	 * provider only once.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		if (Security.getProvider(org.bouncycastle.jce.provider.BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}

	public static String expandEnvironmentVariables(String value)
	{
		return expandEnvironmentVariables(value, null);
	}

	// replaces each ${name} by its value from the map, else the system property, else the environment; unknown names stay
	public static String expandEnvironmentVariables(String value, Map<String, String> context)
	{
		if (value == null || value.indexOf("${") < 0)
			return value;
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = value.indexOf("${", pos);
			int end = start < 0 ? -1 : value.indexOf('}', start + 2);
			// When there is no further "${" or no closing brace, the rest is copied as it is, so
			// "a${b" stays "a${b".
			if (end < 0)
			{
				out.append(value.substring(pos));
				break;
			}
			String name = value.substring(start + 2, end);
			String replacement = context == null ? null : context.get(name);
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);
			out.append(value, pos, start);
			// Unknown names keep their original text: "${X}/bin" becomes "/opt/bin" when X is
			// /opt, and stays "${X}/bin" when X is set nowhere.
			out.append(replacement == null ? value.substring(start, end + 1) : replacement);
			pos = end + 1;
		}
		return out.toString();
	}

	// milliseconds since 1970 as a 64-bit NTP timestamp (seconds since 1900 . fraction)
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// The millisecond part is scaled to a 32-bit binary fraction: 500 ms gives (500 << 32) /
		// 1000 = 0x80000000, which is one half second.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
