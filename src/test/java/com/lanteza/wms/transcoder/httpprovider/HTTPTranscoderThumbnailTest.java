package com.lanteza.wms.transcoder.httpprovider;

import static com.lanteza.wms.transcoder.model.LiveStreamTranscoderTest.fake;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HTTPTranscoderThumbnailTest
{
	// a thumbnail request finds the stream, which has no transcoder (the licence check refuses them all), and gets 404
	@Test
	public void thumbnailOfAStreamWithoutTranscoderIsNotFound()
	{
		MediaStreamMap streams = new MediaStreamMap(null);
		IApplicationInstance appInstance = fake(IApplicationInstance.class, "getStreams", streams);
		// Builds the chain the handler walks: vhost to application to app instance to its stream
		// map.
		IVHost vhost = fake(IVHost.class, "getApplication", fake(IApplication.class, "getAppInstance", appInstance));
		// the query's parameter names are hidden strings; as the code reads them, any query names the stream ""
		streams.setStreamName(fake(IMediaStream.class), "");
		List<Integer> codes = new ArrayList<Integer>();
		// Records every response code set; every other response call returns null.
		IHTTPResponse resp = (IHTTPResponse)java.lang.reflect.Proxy.newProxyInstance(IHTTPResponse.class.getClassLoader(), new Class<?>[] {IHTTPResponse.class}, (proxy, method, args) -> {
			if (method.getName().equals("setResponseCode"))
				codes.add((Integer)args[0]);
			return null;
		});

		new HTTPTranscoderThumbnail().onHTTPRequest(vhost, fake(IHTTPRequest.class, "getQueryString", "stream=myStream&application=live"), resp);

		// Exactly one code is set, and it is 404.
		assertEquals(List.of(404), codes);
	}
}
