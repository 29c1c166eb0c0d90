/*
 * Holds one decoded request: the request line parts, headers, query parameters, an optional body
 * and its session. Headers and query parameters are each kept in two maps. One is keyed by the
 * name as given, and the other maps the lower-cased name to that given name, so lookups ignore
 * case but the original spelling is kept. The decoder fills the fields through the setters and
 * then calls decodeMessage to derive query parameters from the path.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage {

	private String path = "";
	private String method = "";
	private String protocolStr = Base64.endsWith(-28 + 41, "");
	private int contentLength = 0;

	private Map<String, String> headerMap = new HashMap<String, String>();
	private Map<String, String> headerNameIndex = new HashMap<String, String>();

	private Map<String, String> queryMap = new HashMap<String, String>();
	private Map<String, String> queryNameIndex = new HashMap<String, String>();

	private byte[] body = null;
	private IoSession ioSession = null;

	/**
	 * Splits the path after the found index with HTTPUtils.splitQueryStr and copies each pair into
	 * both query maps. Any exception is ignored, leaving the maps as filled so far.
	 */
	public void decodeMessage() {
		try {
			if (path != null) {
				int splitIndex = path.indexOf("");
				if (splitIndex >= 0) {
					Map map = HTTPUtils.splitQueryStr(path.substring(splitIndex + 1));
					if (map != null) {
						for (String key : (Set<String>) map.keySet()) {
							((Map) queryMap).put(key, map.get(key));
							queryNameIndex.put(key.toLowerCase(), key);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Example: setting "Host" and then "HOST" keeps both keys in headerMap, while the index maps
	 * "host" to "HOST", so getHeader returns the later value.
	 */
	public void setHeader(String headerName, String headerValue) {
		headerMap.put(headerName, headerValue);
		headerNameIndex.put(headerName.toLowerCase(), headerName);
	}

	public String getHeader(String headerName) {
		String ret = null;
		String key = headerNameIndex.get(headerName.toLowerCase());
		if (key != null) {
			ret = headerMap.get(key);
		}
		return ret;
	}

	/**
	 * Returns null when no parameter with that name, in any case, was decoded.
	 */
	public String getQueryParam(String name) {
		String ret = null;
		String key = queryNameIndex.get(name.toLowerCase());
		if (key != null) {
			ret = queryMap.get(key);
		}
		return ret;
	}

	/**
	 * Returns a new set, so callers can change it without affecting the message.
	 */
	public Set<String> getQueryNames() {
		Set<String> ret = new HashSet<String>();
		ret.addAll(queryMap.keySet());
		return ret;
	}

	public Set<String> getHeaderNames() {
		Set<String> ret = new HashSet<String>();
		ret.addAll(headerMap.keySet());
		return ret;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Returns the live map. Entries put through it are not added to the lower-case index, so
	 * getHeader cannot find them.
	 */
	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
}
