/*
 * Checks that the module turns CEA-608 captions carried in H.264 SEI user data of a live stream
 * into a callback on the stream. Once the application and the stream are started, frames that load
 * and then show "Hi" produce nothing until end of caption. That frame produces exactly one
 * callback, whose data object holds one entry.
 */
package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModuleCEA608ToOnTextDataTest
{
	// one H.264 frame whose SEI user data (ATSC "GA94") carries the given field 1 byte pairs
	static void frame(IMediaStream stream, long time, int... pairs)
	{
		// The payload is ten header bytes followed by three bytes per pair.
		byte[] payload = new byte[10 + pairs.length * 3];
		// The pair count is ORed into byte eight, so it must stay below 0x40 to keep clear of that
		// flag bit.
		byte[] head = { (byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34, 0x03, (byte)(0x40 | pairs.length), (byte)0xFF };
		System.arraycopy(head, 0, payload, 0, head.length);
		for (int i = 0; i < pairs.length; i++)
		{
			// Each triplet is a marker byte followed by the pair's high and low bytes.
			payload[10 + i * 3] = (byte)0xFC;
			payload[11 + i * 3] = (byte)(pairs[i] >> 8);
			payload[12 + i * 3] = (byte)pairs[i];
		}
		H264SEIMessages sei = new H264SEIMessages();
		sei.addMessage(new H264SEIMessage(4, payload, 0, payload.length));
		AMFPacket video = new AMFPacket(9, 1, 5);
		video.getData()[0] = 0x27;
		video.getData()[1] = 1;
		// The frame's absolute timecode becomes the time of the captions it carries.
		video.setAbsTimecode(time);
		stream.notifyVideoH264Packet(video, sei);
	}

	@Test
	public void cea608CaptionsOfALiveStreamGoOutAsTextData()
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init((MediaStreamMap)appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		ModuleCEA608ToOnTextData module = new ModuleCEA608ToOnTextData();
		// The module is started for the application before it is told about the stream, since
		// stream creation is what attaches it to the stream.
		module.onAppStart(appInstance);
		module.onStreamCreate(stream);
		final List<AMFDataList> sent = new ArrayList<AMFDataList>();
		// Records the parameters of every callback the stream sends, which is how the module's
		// output is seen.
		stream.addCalbackListener(new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream s, RequestFunction function, AMFDataList params)
			{
				sent.add(params);
			}
		});

		frame(stream, 0, 0x9420, 0x9420);
		frame(stream, 33, 0x9470, 0x9470);
		frame(stream, 66, 0xC8E9, 0x2080);
		// Loading the text alone sends nothing; the caption goes out only when it is shown.
		assertEquals(0, sent.size());
		frame(stream, 100, 0x942F, 0x942F);
		assertEquals(1, sent.size());
		// the text, language and track keys are all hidden (""), so the last one put, the track, stays
		AMFDataObj data = (AMFDataObj)sent.get(0).get(1);
		assertEquals(1, data.size());
		assertEquals(99, data.getInt(""));
	}
}
