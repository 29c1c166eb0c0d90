package com.lanteza.wms.timedtext.cea;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.timedtext.cea.cea708.CaptionType;
import com.lanteza.wms.timedtext.cea.cea708.PenStyle;
import com.lanteza.wms.timedtext.cea.cea708.WindowPosition;
import com.lanteza.wms.timedtext.cea.cea708.WindowStyle;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CEAStreamHandlerTest
{
	// with 708 and 608 on, each frame's cc_data announces as many pairs as it holds (its end marker follows them):
	// "AB" goes out as 11 pairs of 608 only, 2 a frame; "XY" (708 service 1) comes as the last 608 pair is sent
	@Test
	public void captionDataHoldsTheAnnouncedPairCount()
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init((MediaStreamMap)appInstance.getStreams(), 1, new WMSProperties());
		Map<Integer, String> serviceNames = new HashMap<Integer, String>();
		serviceNames.put(1, "XY");
		CEAStreamHandler handler = new CEAStreamHandler(stream, true, CaptionType.POP_ON, WindowStyle.STYLE_1, PenStyle.STYLE_1,
				WindowPosition.DEFAULT_POSITION, serviceNames, true, 0, 0, null, "AB", 20, 0, false, false,
				WMSLoggerFactory.getLogger(CEAStreamHandlerTest.class), false, false, false);
		String[] captions = {"AB", null, null, null, null, "XY", null};
		for (String text : captions)
		{
			byte[] data = seiAfterKeyFrame(handler, stream, text);
			int announced = data[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 1] & 0x1F;
			assertEquals((byte)0xFF, data[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + announced * 3]);
		}
	}

	// 608 only on channel CC2: "A" goes out as ENM, RCL, two preambles, then the row's background attribute of CC2
	@Test
	public void rowBackgroundCodeIsOfTheChannel()
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init((MediaStreamMap)appInstance.getStreams(), 1, new WMSProperties());
		CEAStreamHandler handler = new CEAStreamHandler(stream, false, CaptionType.POP_ON, WindowStyle.STYLE_1, PenStyle.STYLE_1,
				WindowPosition.DEFAULT_POSITION, new HashMap<Integer, String>(), true, 1, 0, null, "A", 20, 0, false, false,
				WMSLoggerFactory.getLogger(CEAStreamHandlerTest.class), false, false, false);
		byte[] data = seiAfterKeyFrame(handler, stream, "A");
		int bas = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + 4 * 3 + 1;
		assertEquals(ClosedCaptionCEA608Utils.calcParity((byte)(ClosedCaptionCEA608Utils.CONTROLCODES_BAS[1] >> 8)), data[bas]);
	}

	// hands the handler a caption (none for null), then a key frame, and gives back the SEI payload that it added
	private static byte[] seiAfterKeyFrame(CEAStreamHandler handler, MediaStreamLive stream, String text)
	{
		if (text != null)
		{
			// the caption's text and service keys are hidden (""), so its text names its service too
			AMFDataObj caption = new AMFDataObj();
			caption.put("", text);
			AMFDataList params = new AMFDataList();
			params.add("");
			params.add("");
			params.add(caption);
			handler.onCallback(stream, null, params);
		}
		H264SEIMessages sei = new H264SEIMessages();
		AMFPacket video = new AMFPacket(9, 1, 5);
		video.getData()[0] = 0x17;
		video.getData()[1] = 1;
		handler.onVideoH264Packet(stream, video, sei);
		return sei.getMessage(0).getPayloadBuffer();
	}
}
