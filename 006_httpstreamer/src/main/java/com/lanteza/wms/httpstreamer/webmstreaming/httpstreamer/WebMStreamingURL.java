package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

/**
 * Request path of a direct (WebM) stream: application, instance, stream name and query, as DirectStreamingURL parses them
 */
public class WebMStreamingURL extends DirectStreamingURL
{
	/**
	 * All parsing is DirectStreamingURL's, and this class adds nothing to it.
	 */
	public WebMStreamingURL(String url, boolean urlCont)
	{
		super(url, urlCont);
	}
}
