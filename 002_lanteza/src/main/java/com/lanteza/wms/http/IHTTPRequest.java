/*
 * Declares read access to an HTTP request: its method, URL, path, headers, query and body
 * parameters, and raw bytes. It also reports connection facts such as scheme, port, remote
 * address, security, HEAD and upgrade status.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	/**
	 * One overload takes a flag for decoding parameters; the other takes no argument.
	 */
	public void parseBodyForParams(boolean decodeParams);
	public void parseBodyForParams();
	public String getHeader(String name);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getRequestURL();
	public String getContentType();
	public String getParameter(String key);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String key);
	/**
	 * Each key maps to a list, so a parameter that repeats keeps all its values;
	 * getParameterValues returns them as an array.
	 */
	public Map<String, List<String> > getParameterMap();
	public InputStream getInputStream();
	public String getProtocol();
	public String getScheme();
	public int getServerPort();
	public String getRemoteAddr();
	public boolean isSecure();
	public String getPath();
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
	public boolean isHeadRequest();
	public boolean isUpgradeRequest();
	public String getHost();
}
