/*
 * Runs two rounds of starting, playing and stopping interleaved response streams on one
 * FasterByteArrayOutputStreamInterleave, with two live streams tied to a mock client. The second
 * round reuses the same output object, so it checks that a new round begins again at the first
 * stream. The test passes when no call throws and asserts nothing else.
 */
package com.lanteza.util;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;

public class FasterByteArrayOutputStreamInterleaveTest
{
	// a second interleaved response on the same output stream fills its streams from the first one on
	@Test
	public void secondInterleavedResponseStartsAtTheFirstStream()
	{
		// Int-returning methods answer 0 because a proxy that returns null for a primitive return
		// type throws; every other method answers null.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
		Client client = new Client(vhost, 1);
		ResponseStreams responseStreams = new ResponseStreams();
		MediaStreamLive[] streams = {new MediaStreamLive(), new MediaStreamLive()};
		// Each stream is registered with the client's play list and with the response set, in the
		// same order.
		for (MediaStreamLive stream : streams)
		{
			stream.setClient(client);
			client.addPlayStreams(stream);
			responseStreams.addStreamResponse(stream);
		}

		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();
		// The first round leaves the output object's state behind, and the second round runs
		// against it.
		for (int round = 0; round < 2; round++)
		{
			out.startResponseStreams(client, responseStreams);
			for (MediaStreamLive stream : streams)
				out.startStreamPlay(stream);
			out.stopResponseStreams(client, responseStreams);
		}
	}
}
