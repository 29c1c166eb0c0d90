package com.lanteza.wms.security;

// a token handed out to a player, with the group it belongs to and when it was made
public class SecureToken
{
	private String token;
	private SecureTokenDef secureTokenDef;
	/**
	 * Milliseconds since the epoch, taken when the token object is built.
	 */
	private long createTime = System.currentTimeMillis();

	public SecureToken(String token, SecureTokenDef secureTokenDef)
	{
		this.token = token;
		this.secureTokenDef = secureTokenDef;
	}

	public String getToken()
	{
		return token;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
