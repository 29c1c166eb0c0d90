/*
 * Builds a live application instance and stream, starts ModuleOnTextDataToCEA608 on them and
 * switches the stream's caption handler to channel index 1. It then queues the text "HI" and
 * pushes one H.264 video packet through the stream, so the module adds its caption SEI message.
 * The test reads the CEA-608 byte pairs out of the last SEI payload and checks which
 * background-attribute control code they carry.
 */
package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModuleOnTextDataToCEA608Test
{
	// caption text put on CC2 goes out in SEI pairs whose control codes are all CC2's (none is CC1's background attribute)
	@Test
	public void textOnTheSecondChannelUsesItsControlCodes()
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init((MediaStreamMap)appInstance.getStreams(), 1, new WMSProperties());
		ModuleOnTextDataToCEA608 module = new ModuleOnTextDataToCEA608();
		module.onAppStart(appInstance);
		module.onStreamCreate(stream);
		// the handler's property name is hidden (""); the channel is set as onStreamCreate sets it
		((ModuleOnTextDataToCEA608.ClosedCaptionStreamHandler)stream.getProperties().getProperty("")).setChannel(1);
		// The text is only queued here; it reaches the SEI messages when the next video packet is
		// notified.
		module.addClosedCaptionText(stream, "HI");

		H264SEIMessages sei = new H264SEIMessages();
		AMFPacket video = new AMFPacket(9, 1, 5);
		// 0x17 as the first FLV video byte marks an AVC keyframe.
		video.getData()[0] = 0x17;
		stream.notifyVideoH264Packet(video, sei);

		byte[] data = sei.getMessage(sei.getMessageCount() - 1).getPayloadBuffer();
		List<Integer> pairs = new ArrayList<Integer>();
		// Caption triplets follow the start code and three more bytes; & 0x7F drops each CEA-608
		// byte's parity bit, so pairs compare with the control-code table.
		for (int i = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3; i + 2 < data.length; i += 3)
			pairs.add(((data[i + 1] & 0x7F) << 8) | (data[i + 2] & 0x7F));
		assertTrue(pairs.toString(), pairs.contains((int)ClosedCaptionCEA608Utils.CONTROLCODES_BAS[1]));
		assertTrue(pairs.toString(), !pairs.contains((int)ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]));
	}
}
