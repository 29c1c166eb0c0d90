package com.lanteza.wms.security;

// a secure token group: its name and the secret that the tokens handed out for it are encrypted with
public class SecureTokenDef
{
	/**
	 * Protected so subclasses can set them; both may be null.
	 */
	protected String name = null;
	protected String sharedSecret = null;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
