package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LiveStreamTranscoderTest
{
	/** an interface whose methods answer by name, others null or zero */
	public static <T> T fake(Class<T> type, Object... answers)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < answers.length; i += 2)
			map.put((String)answers[i], answers[i + 1]);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Class<?> rt = method.getReturnType();
			Object answer = map.get(method.getName());
			return answer == null && rt.isPrimitive() && rt != void.class ? Array.get(Array.newInstance(rt, 1), 0) : answer;
		}));
	}

	// a published stream's transcoder is made by the factory (as the live receiver does); the licence check refuses it
	@Test
	public void liveTranscoderStopsAtItsLicenceCheck()
	{
		IApplicationInstance appInstance = fake(IApplicationInstance.class, "getContextStr", "live");
		IMediaStream stream = fake(IMediaStream.class, "getName", "myStream", "getStreams", new MediaStreamMap(appInstance), "getContextStr", "live/myStream");
		// createInstance returns null when the transcoder is refused.
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName())));
	}

	// a copied parameter value owns its arrays
	@Test
	public void deepCopyCopiesTheArrays()
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.larValue = new long[] {1, 2};
		value.darValue = new double[] {0.5};
		TranscoderNativeParameterValue copy = new TranscoderNativeParameterValue();
		value.deepCopy(copy);
		assertNotSame(value.larValue, copy.larValue);
		assertNotSame(value.darValue, copy.darValue);
		assertArrayEquals(new long[] {1, 2}, copy.larValue);
	}

	// a packet whose timecode was submitted near (not at) another is held for the buffer time after that submit, not sent at once
	@Test
	public void sorterHoldsAPacketByTheSubmitTimeOfTheNearestTimecode()
	{
		List<TranscoderPacketSorterHolder> sent = new ArrayList<TranscoderPacketSorterHolder>();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		// Taken before the submits, so a wall-clock submit time on the packet can't be earlier
		// than this.
		long before = System.currentTimeMillis();
		sorter.addVideoSubmitTimecode(1000);
		sorter.addVideoSubmitTimecode(1040);
		// 1033 is 7 from 1040 and 33 from 1000, so it takes the submit time of 1040.
		TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(sent::add, 9, 1033);
		sorter.addVideoPacket("myStream_360p", packet);
		// The buffer time hasn't passed by the time flush runs, so nothing is sent.
		sorter.flush();
		assertTrue(packet.submitTimecode >= before);
		assertEquals(0, sent.size());
	}
}
