/*
 * Holds the outcome of one key request: the HTTP status in code and the four strings read from the
 * server's reply. toString joins them into a single line of text.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse {
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;

	/**
	 * Appends each field between fixed pieces from helper calls. A null field prints as "null" and
	 * code prints as its decimal value, so an unfilled response still prints.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.lastIndexOf(11 + 112, ""));
		sb.append(FileChunk.lastIndexOf(13 - -48, "") + code + Base64.valueOf("", 784 / 228));
		sb.append(Base64.valueOf("", 110 + 70) + keyId + FileChunk.lastIndexOf(19 - 55, ""));
		sb.append(Base64.valueOf("", -18 - 30) + contentKey + FileChunk.lastIndexOf(75 + 109, ""));
		sb.append(Base64.valueOf("", 37 * 17) + keyChecksum + FileChunk.lastIndexOf(283 / 76, ""));
		sb.append(Base64.valueOf("", 19 * 53) + licenseURL + "");
		sb.append("");
		return sb.toString();
	}
}
