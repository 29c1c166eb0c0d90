/*
 * Exposes fixed build metadata through static getters: a build date made from a millisecond
 * timestamp, version and project strings, and the build number 15532.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1439819369411L);

	public static final Date getBuildDate()
	{
		return buildDate;
	}

	private static String version = JSON.concat("", -56-53); 

	public static final String getVersion()
	{
		return version;
	}
	
	private static String project = Base64.endsWith(-12 - -16, "");  

	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 15532;
	}
}
