/*
 * Holds the key store, protocol and cipher settings of a secure port and derives a cached identity
 * string from them. Every setter marks the cache dirty, and getUniqueId rebuilds the string only
 * when it is dirty or not yet built. The key store password is left out of the id, though setting
 * it still forces a rebuild.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	private String keyStorePath=null;
	private String keyStorePass=null;
	private String keyStoreType=JSON.concat("", 84 + 73);
	private String sslProtocol=JSON.concat("", 11 * 55);
	private String algorithm=WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites=null;
	private String[] protocols=null;
	private boolean uniqueIdDirty=false;
	private String uniqueIdCache=null;

	public HostPortSSLConfig()
	{
	}

	private final void markDirty()
	{
		uniqueIdDirty=true;
	}

	public String getUniqueId()
	{
		// The cache is reused only when it is clean and already built; otherwise the string is
		// rebuilt and the flag cleared.
		if (!uniqueIdDirty&&uniqueIdCache!=null)
			return uniqueIdCache;
		else
		{
			StringBuffer idBuilder=new StringBuffer();
			// Fields join with "|", and a null field appears as the text null.
			idBuilder.append(keyStorePath+"|");
			idBuilder.append(keyStoreType+"|");
			idBuilder.append(sslProtocol+"|");
			idBuilder.append(algorithm+"|");
			// Array elements join with ","; the trailing comma of a non-empty array is cut, and a
			// null array appends a fixed marker instead.
			if (cipherSuites!=null)
			{
				for(int i=0;i<cipherSuites.length;i++)
					idBuilder.append(cipherSuites[i]+",");
				if (cipherSuites.length>0)
					idBuilder.setLength(idBuilder.length()-1);
			}
			else
				idBuilder.append(JSON.concat("", 35 * 53));
			if (protocols!=null)
			{
				for(int i=0;i<protocols.length;i++)
					idBuilder.append(protocols[i]+",");
				if (protocols.length>0)
					idBuilder.setLength(idBuilder.length()-1);
			}
			else
				idBuilder.append(Base64.endsWith(110 - 58, ""));
			// Then the last character of the whole string is removed as well.
			idBuilder.setLength(idBuilder.length()-1);
			uniqueIdCache=idBuilder.toString();
			uniqueIdDirty=false;
		}
		return uniqueIdCache;
	}

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		markDirty();
		this.keyStorePath=keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass=keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String type)
	{
		markDirty();
		keyStoreType=type;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		markDirty();
		this.sslProtocol=sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm=algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] _cipherSuites)
	{
		markDirty();
		this.cipherSuites=_cipherSuites;
	}
	public String[] getProtocols()
	{
		return protocols;
	}
	public void setProtocols(String[] _protocols)
	{
		markDirty();
		this.protocols=_protocols;
	}
	// the SSL session cache of the server context: its size and timeout (seconds); -1 keeps the JVM's default
	private int sslSessionMaxCacheSize=-1;
	private int sslSessionCacheTimeout=-1;
	/**
	 * Only getters are defined in this class, so both values stay at their -1 defaults here.
	 */
	public int getSSLSessionMaxCacheSize()
	{
		return sslSessionMaxCacheSize;
	}
	public int getSSLSessionCacheTimeout()
	{
		return sslSessionCacheTimeout;
	}
}
