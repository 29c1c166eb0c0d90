/*
 * Carries a response for the command interface encoder: a protocol string, a status code
 * defaulting to 200, headers with case-insensitive lookup, an optional body and an encryption key
 * held for other code to read.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage {

	private String protocolStr = Base64.endsWith(13*13, "");
	private int responseCode = 200;

	private Map<String, String> headerMap = new HashMap<String, String>();
	private Map<String, String> headerNameIndex = new HashMap<String, String>();

	private byte[] body = null;
	
	private byte[] encryptionKey = null;

	/**
	 * Names that differ only in case stay as separate entries in headerMap. The encoder writes
	 * each of them, while getHeader returns the one set last.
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

	public Set<String> getHeaderNames() {
		Set<String> ret = new HashSet<String>();
		ret.addAll(headerMap.keySet());
		return ret;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
	/**
	 * Encodes the text with a fixed charset name. If that throws, including for a null value, the
	 * exception is ignored and the previous body stays.
	 */
	public void setBody(String value) {
		try {
			this.body = value.getBytes(Base64.endsWith(45 + 88, ""));
		} catch (Exception e) {
		}
	}
	
	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
}
