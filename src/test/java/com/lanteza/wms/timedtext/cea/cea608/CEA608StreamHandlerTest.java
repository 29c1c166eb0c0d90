/*
 * Queues the caption "A" on a CEA-608 handler set to channel index 1, feeds it a video packet with
 * no stream, and reads back the SEI payload it added.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;

import org.junit.Test;

public class CEA608StreamHandlerTest
{
	// on channel CC2, "A" goes out as ENM, RCL, two preambles, then the row's background attribute of CC2
	@Test
	public void rowBackgroundCodeIsOfTheChannel()
	{
		CEA608StreamHandler handler = new CEA608StreamHandler();
		handler.setLogger(WMSLoggerFactory.getLogger(CEA608StreamHandlerTest.class));
		handler.setChannel(1);
		handler.addClosedCaptionText("A");
		H264SEIMessages sei = new H264SEIMessages();
		AMFPacket video = new AMFPacket(9, 1, 5);
		video.getData()[0] = 0x17;
		handler.onVideoH264Packet(null, video, sei);
		byte[] data = sei.getMessage(0).getPayloadBuffer();
		// Start code, 3 header bytes and four 3-byte pairs are skipped, plus 1 for the fifth
		// pair's leading byte, reaching its first code byte.
		int bas = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + 4 * 3 + 1;
		assertEquals(ClosedCaptionCEA608Utils.calcParity((byte)(ClosedCaptionCEA608Utils.CONTROLCODES_BAS[1] >> 8)), data[bas]);
	}
}
