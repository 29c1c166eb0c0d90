/*
 * Drives the caption file provider with proxied requests and responses that log every method
 * called on them. Without a query string, the provider reads only the query and leaves the request
 * unanswered. With a query, it throws while cutting the path and never sets a response code or
 * opens the output stream.
 */
package com.lanteza.wms.timedtext.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HTTPProviderCaptionFileTest
{
	/**
	 * The proxy records each method name in the shared list. It answers getQueryString with the
	 * query and getHeader with the header, and returns null for every other method, so one helper
	 * serves both request and response.
	 */
	private static <T> T answer(Class<T> type, final String query, final String header, final List<String> calls)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			calls.add(method.getName());
			if (method.getName().equals("getQueryString"))
				return query;
			if (method.getName().equals("getHeader"))
				return header;
			return null;
		}));
	}

	@Test
	public void captionRequestPathIsCutAtTheHiddenSeparator()
	{
		VHost vhost = new VHost("_defaultVHost_");
		HTTPProviderCaptionFile provider = new HTTPProviderCaptionFile();
		provider.onBind(vhost, null);
		List<String> calls = new ArrayList<String>();

		// no query string: the request is left unanswered
		provider.onHTTPRequest(vhost, answer(IHTTPRequest.class, null, "/vod/_definst_/movie.srt", calls), answer(IHTTPResponse.class, null, null, calls));
		// A single logged call means the provider read the query string and stopped there.
		assertEquals(1, calls.size());

		// the path is cut at indexOf of a hidden separator (""), which leaves "": no URL can be read from it
		calls.clear();
		try
		{
			provider.onHTTPRequest(vhost, answer(IHTTPRequest.class, "x", "/vod/_definst_/movie.srt", calls), answer(IHTTPResponse.class, null, null, calls));
			fail();
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
		// The response is checked to be untouched after the exception, with no code set and no
		// stream opened.
		assertEquals(false, calls.contains("setResponseCode") || calls.contains("getOutputStream"));
	}
}
