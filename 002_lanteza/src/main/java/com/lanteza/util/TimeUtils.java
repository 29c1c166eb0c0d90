/*
 * Formats durations as clock text and instants as UTC ISO 8601 strings.
 */
package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils
{
	// H:MM:SS.mmm
	public static String formatMilliseconds(long millis)
	{
		String sign = millis < 0 ? "-" : "";
		millis = Math.abs(millis);
		// The sign is taken once and the magnitude is formatted, so -61500 ms gives
		// "-0:01:01.500".
		return sign + formatSeconds(millis / 1000, true) + String.format(".%03d", millis % 1000);
	}

	// H:MM:SS, or M:SS without hours
	public static String formatSeconds(long seconds, boolean showHours)
	{
		String sign = seconds < 0 ? "-" : "";
		seconds = Math.abs(seconds);
		if (showHours)
			return sign + String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		// Without hours the minutes are not wrapped: 3700 seconds gives "61:40".
		return sign + String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	// ISO 8601 in UTC
	public static String formatUtcTime(long millis)
	{
		// A new SimpleDateFormat is made per call, since instances of that class are not safe to
		// share across threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(SystemUtils.gmtTimeZone);
		return format.format(new Date(millis));
	}
}
