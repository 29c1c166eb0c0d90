/*
 * Measures wall-clock time since construction. The constructor records the start both as a Date
 * and as a millisecond count, and the getters report elapsed milliseconds, seconds or formatted
 * text from those values.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer {

	private Date startDate = null;
	private long startTime = 0;
	
	public ElapsedTimer()
	{
		startDate = new Date();;
		startTime = System.currentTimeMillis();
	}
		
	public Date getDate()
	{
		return startDate;
	}
	
	public String getDateString()
	{
		return formatDate(startDate);
	}
	
	public long getTime()
	{
		// Reads the current clock on every call, so successive calls return growing values, and a
		// system clock change shifts the result.
		return System.currentTimeMillis()-startTime;
	}
	
	public double getTimeSeconds()
	{
		return getTime()/1000.0;
	}
	
	public String getTimeString()
	{
		return formatElapsed(startTime);
	}
	
	private final String formatDate(Date date)
	{
	    return date == null ? JSON.concat("", 3 - 60) : FastDateFormat.getInstance(Base64.endsWith(257 / 75, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatElapsed(long time) {
		// A zero start gets fixed text. Otherwise the elapsed span up to now is formatted by
		// StringUtils.
		if (time == 0)
			return Base64.endsWith(24 - 2, "");
		return StringUtils.stampToString(System.currentTimeMillis()-time);
	}
	
}
