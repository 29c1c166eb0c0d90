package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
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

	// job 1: a published stream's transcoder is made by the factory (as the live receiver does); the licence check refuses it
	@Test
	public void liveTranscoderStopsAtItsLicenceCheck()
	{
		IApplicationInstance appInstance = fake(IApplicationInstance.class, "getContextStr", "live");
		IMediaStream stream = fake(IMediaStream.class, "getName", "myStream", "getStreams", new MediaStreamMap(appInstance), "getContextStr", "live/myStream");
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName())));
	}
}
