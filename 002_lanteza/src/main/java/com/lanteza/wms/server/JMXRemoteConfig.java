/*
 * Plain settings holder for a remote JMX connector. It keeps RMI connection and registry ports
 * (defaults 8084 and 8085), a bind address with a fixed default, an optional RMI server host name,
 * and password and access file paths. Its SSL, enabled and authenticate flags all default to
 * false. The fields are package-private, so classes in this package can read them without the
 * accessors.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

public class JMXRemoteConfig
{
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = Base64.endsWith(17 * 15, "");
	/**
	 * Null means that no value was configured for these three.
	 */
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

}
