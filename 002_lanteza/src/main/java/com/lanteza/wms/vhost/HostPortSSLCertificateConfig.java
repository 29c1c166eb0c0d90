/*
 * Holds the key store path, password and alias of one SSL certificate. The copy constructor
 * resolves the path for a vhost through Server.decodeStorageDir and keeps the password and alias
 * as they are. toString shows only the path and the alias.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.server.Server;

public class HostPortSSLCertificateConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreAlias = null;

	public HostPortSSLCertificateConfig(String keyStorePath, String keyStorePass, String keyStoreAlias)
	{
		this.keyStorePath = keyStorePath;
		this.keyStorePass = keyStorePass;
		this.keyStoreAlias = keyStoreAlias;
	}

	// copy with the key store path resolved against the vhost's storage folders
	public HostPortSSLCertificateConfig(HostPortSSLCertificateConfig config, IVHost vhost)
	{
		// A null path stays null and is not resolved.
		this.keyStorePath = config.keyStorePath == null ? null : Server.decodeStorageDir(vhost, config.keyStorePath);
		this.keyStorePass = config.keyStorePass;
		this.keyStoreAlias = config.keyStoreAlias;
	}

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public String getKeyStoreAlias()
	{
		return keyStoreAlias;
	}

	public String toString()
	{
		return keyStorePath + "/" + keyStoreAlias;
	}
}
