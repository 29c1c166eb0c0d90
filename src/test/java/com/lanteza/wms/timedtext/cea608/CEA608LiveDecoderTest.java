/*
 * Checks that a decoder built on a live stream picks up caption data from SEI messages delivered
 * to that stream. An invalid triplet before each real field 1 pair must be skipped together with
 * its data bytes, so the listener receives exactly one caption whose text is "Hi".
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CEA608LiveDecoderTest
{
	// an SEI (ATSC "GA94") whose cc_data has an invalid triplet (FA 80 80) before each field 1 pair:
	// resume caption loading, "Hi", end of caption
	@Test
	public void invalidTripletsAreSkippedWithTheirDataBytes()
	{
		MediaStreamLive stream = new MediaStreamLive();
		// Only the stream is passed in, and the packet below goes to the stream, not to the
		// decoder.
		CEA608LiveDecoder decoder = new CEA608LiveDecoder(stream);
		final List<TimedTextEntry> shown = new ArrayList<TimedTextEntry>();
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(CEA608LiveDecoder d, ArrayList<TimedTextEntry> captions)
			{
				shown.addAll(captions);
			}

			// XDS output is ignored, since only captions are checked.
			public void onXDSAdded(CEA608LiveDecoder d, ArrayList<XDSCommand> commands)
			{
			}
		});

		byte[] payload = { (byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34, 0x03, 0x46, (byte)0xFF,
			(byte)0xFA, (byte)0x80, (byte)0x80, (byte)0xFC, (byte)0x94, 0x20,
			(byte)0xFA, (byte)0x80, (byte)0x80, (byte)0xFC, (byte)0xC8, (byte)0xE9,
			(byte)0xFA, (byte)0x80, (byte)0x80, (byte)0xFC, (byte)0x94, 0x2F };
		H264SEIMessages sei = new H264SEIMessages();
		sei.addMessage(new H264SEIMessage(4, payload, 0, payload.length));
		AMFPacket video = new AMFPacket(9, 1, 5);
		video.getData()[0] = 0x27;
		video.getData()[1] = 1;
		stream.notifyVideoH264Packet(video, sei);

		// Exactly one caption with text "Hi" shows that the skipped triplets added neither
		// characters nor commands.
		assertEquals(1, shown.size());
		assertEquals("Hi", shown.get(0).getText());
	}
}
