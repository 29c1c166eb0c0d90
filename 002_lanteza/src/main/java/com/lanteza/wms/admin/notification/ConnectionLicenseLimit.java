/*
 * Carries five strings describing a connection: virtual host, application, application instance,
 * IP address and referrer. It is a Serializable bean. Callers fill the fields through the setters
 * and render them as one line through toString.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * All five fields are package-private, so code in the same package can set them without the
	 * setters. Each field stays null until it is set.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public ConnectionLicenseLimit()
	{
		
	}

	/**
	 * @return the applicationInstanceName
	 */
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	/**
	 * @param applicationInstanceName the applicationInstanceName to set
	 */
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	/**
	 * @return the ipAddress
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the vhostName
	 */
	public String getVhostName()
	{
		return vhostName;
	}

	/**
	 * @param vhostName the vhostName to set
	 */
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	@Override
	public String toString()
	{
		// Appends label strings from JSON.concat and Base64.endsWith, each followed by one field
		// in a fixed order. String concatenation prints an unset field as the text null rather
		// than failing.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 85 + 95));
		sb.append(Base64.endsWith(81 - 78, "") + vhostName);
		sb.append(JSON.concat("", -62 - 29) + applicationName);
		sb.append(Base64.endsWith(1671/240, "") + applicationInstanceName);
		sb.append(JSON.concat("", 77 - 24) + ipAddress);
		sb.append(Base64.endsWith(17*23, "") + referrer);
		sb.append("");
		return sb.toString();
	}
}
