package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HTTPCORSHeadersTest
{
	private static IHTTPRequest request(Map<String, String> headers)
	{
		return (IHTTPRequest)Proxy.newProxyInstance(IHTTPRequest.class.getClassLoader(), new Class<?>[] {IHTTPRequest.class}, (proxy, method, args) -> {
			if (method.getName().equals("getHeaderNames"))
				return headers.keySet();
			if (method.getName().equals("getHeader"))
				return headers.get(args[0]);
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	private static IHTTPResponse response(Map<String, String> headers)
	{
		return (IHTTPResponse)Proxy.newProxyInstance(IHTTPResponse.class.getClassLoader(), new Class<?>[] {IHTTPResponse.class}, (proxy, method, args) -> {
			if (method.getName().equals("setHeader"))
				headers.put((String)args[0], (String)args[1]);
			return null;
		});
	}

	// dynamic CORS on one shared instance: a request without an origin gets no origin left by an earlier request.
	// The setting and header names are hidden (blank): the first properties turn every switch on, the second
	// (an empty value) clear the blank-named default headers
	@Test
	public void originOfOneRequestIsNotSentToTheNext()
	{
		WMSProperties on = new WMSProperties();
		on.setProperty("", Boolean.TRUE);
		WMSProperties clear = new WMSProperties();
		clear.setProperty("", "");
		HTTPCORSHeaders cors = new HTTPCORSHeaders();
		cors.addProperties(on);
		cors.addProperties(clear);
		cors.init(null, "");

		Map<String, String> first = new HashMap<String, String>();
		cors.addCORSHTTPHeaders(request(Collections.singletonMap("", "http://a.example")), response(first));
		assertEquals("http://a.example", first.get(""));

		Map<String, String> second = new HashMap<String, String>();
		cors.addCORSHTTPHeaders(request(Collections.<String, String>emptyMap()), response(second));
		assertEquals(null, second.get(""));
	}
}
