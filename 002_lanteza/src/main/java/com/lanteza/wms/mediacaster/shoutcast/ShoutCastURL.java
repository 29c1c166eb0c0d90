/*
 * Holds the parts of a ShoutCast stream address (ip, port, path, optional query and authority) and
 * renders them as text. Port starts at -1 and query at null until set.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;

public class ShoutCastURL
{
	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;
	private String authority = null;
	
	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public ShoutCastURL(String ip, int port, String path, String authority)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.authority = authority;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public String getPath()
	{
		return path;
	}
	
	/**
	 * Adds "?" and the query only when query is non-null: path "/live" with query "a=1" gives
	 * "/live?a=1", with no query just "/live".
	 */
	public String getPathWithQuery()
	{
		return path + (query == null?"":("?" + query));
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
		
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	@Override
	public String toString()
	{
		// A fixed prefix, then ip:port, then the same path-and-query rule as getPathWithQuery; a
		// null path is appended as the text "null".
		return Base64.endsWith(41 * 23, "") + ip + ":" + port + path + (query == null?"":("?" + query));
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getAuthority()
	{
		return authority;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
}
