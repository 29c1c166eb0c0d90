/*
 * Decodes header bytes into a name-to-value map, with an application instance and single headers
 * supplied through setters.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.Map;

public interface IShoutCastHeaderDecoder
{
	void setAppInstance(IApplicationInstance appInstance);
	void addHeader(String name, String value);
	Map<String, String> decodeHeader(byte[] headerBytes);
}
