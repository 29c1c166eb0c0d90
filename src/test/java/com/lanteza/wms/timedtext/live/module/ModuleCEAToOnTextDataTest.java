package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Feeds caption byte pairs into a live stream that has the module attached, then checks the data
 * message the module sends.
 */
public class ModuleCEAToOnTextDataTest
{
	// the track number set in the application's properties goes out with the caption (all property names are
	// hidden (""), so the one value "5" sets the track; the text, language and track keys are hidden too, the track stays)
	@Test
	public void configuredTrackNumberGoesOutWithTextData()
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		appInstance.getProperties().setProperty("", "5");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init((MediaStreamMap)appInstance.getStreams(), 1, new WMSProperties());
		ModuleCEAToOnTextData module = new ModuleCEAToOnTextData();
		module.onAppStart(appInstance);
		module.onStreamCreate(stream);
		final List<AMFDataList> sent = new ArrayList<AMFDataList>();
		// Keeps the parameters of every callback, so the test can count what was sent and read it
		// back.
		stream.addCalbackListener(new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream s, RequestFunction function, AMFDataList params)
			{
				sent.add(params);
			}
		});

		// One caption's worth of byte pairs at timestamp 0, fed in through the frame helper of the
		// CEA-608 test.
		ModuleCEA608ToOnTextDataTest.frame(stream, 0, 0x9420, 0x9470, 0xC8E9, 0x942F);
		stream.processSendDirectMessages();	// as the client's idle loop does
		assertEquals(1, sent.size());
		// Entry 1 of the sent list holds the caption object, and its track value reads back as the
		// int 5.
		assertEquals(5, ((AMFDataObj)sent.get(0).get(1)).getInt(""));
	}
}
