/*
 * getInstance keeps one manager per vhost name in a static map and creates it on first request.
 * Each manager holds two plain HashMaps, one of tokens and one of token groups, and hands them out
 * directly.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// the secure token groups and the tokens handed out, one manager per virtual host
public class SecureTokenManager
{
	private static Map<String, SecureTokenManager> instances = new HashMap<String, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		// A null vhost gets its own shared entry instead of failing.
		String key = vhost == null ? "" : vhost.getName();
		SecureTokenManager manager = instances.get(key);
		if (manager == null)
		{
			manager = new SecureTokenManager();
			instances.put(key, manager);
		}
		return manager;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		// A random UUID in its 36-character string form.
		return UUID.randomUUID().toString();
	}
}
