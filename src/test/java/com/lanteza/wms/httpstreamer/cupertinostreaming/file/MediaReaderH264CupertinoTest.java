/*
 * Checks how the Cupertino H.264 reader spreads CEA-608 caption commands over the video frames of
 * a chunk. A caption delegate supplies one caption through a proxy provider. The reader is pointed
 * at that delegate by class name, and its delegates are initialized before insertCaptions runs
 * over four frames. The test then reads back each frame's SEI messages of payload type 4 and sums
 * the command counts they carry.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.vod.cupertino.VODTimedTextDelegateCupertino;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MediaReaderH264CupertinoTest
{
	// the caption delegate of the test: one CEA-608 provider (English) with one caption of 4 commands at 100 ms
	public static class CaptionDelegate extends VODTimedTextDelegateCupertino
	{
		@Override
		public void initializeTimedTextProviders()
		{
			// The data words run from 0x4142 upward, one more for each command, so all four
			// commands differ.
			CEA608Command[] commands = new CEA608Command[4];
			for (int i = 0; i < commands.length; i++)
				commands[i] = new CEA608Command((short)1, (short)(0x4142 + i));
			TimedTextCEA608Set set = new TimedTextCEA608Set();
			// The caption starts at 100 ms and holds all four commands.
			set.add(new TimedTextCEA608(100, 2000, commands));
			// The proxy implements both provider interfaces. It answers getCEA608Data with the set
			// and getSupportedLanguageIDs with English, and returns null for every other call.
			setTimedTextProviders(Collections.singletonList((IVODTimedTextProvider)Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {IVODTimedTextProvider.class, ITimedTextProviderCEA608.class}, (proxy, method, args) ->
					method.getName().equals("getCEA608Data") ? set : method.getName().equals("getSupportedLanguageIDs") ? Collections.singletonList("eng") : null)));
		}
	}

	// the caption at 100 ms is moved onto the frame at 80 ms so its 4 commands (2 a frame) fit into the chunk: it starts on that frame
	@Test
	public void captionMovedOntoAFrameStartsOnThatFrame()
	{
		MediaReaderH264Cupertino reader = new MediaReaderH264Cupertino();
		// The reader gets the delegate as a class name rather than as an object.
		reader.captionsDelegateClass = CaptionDelegate.class.getName();
		// At two commands a frame, the four-command caption needs two frames.
		reader.captionMaxCommandsPerFrame = 2;
		// This must run before insertCaptions so that the delegate and its provider exist when
		// captions are placed.
		reader.initTimedTextDelegates(null);

		List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
		// Four frames, at 0, 40, 80 and 120 ms, one every 40 ms, covering the chunk's 160 ms.
		for (int t = 0; t < 160; t += 40)
		{
			byte[] frame = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
			AMFPacket packet = new AMFPacket(9, 1, frame.length);
			packet.addData(frame, 0, frame.length);
			packet.setAbsTimecode(t);
			packets.add(new MediaReaderH264Packet(packet, t, 7, 5, false));
		}
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		// With frames at 40 ms steps and 160 ms in the chunk, only the frame at 120 lies after 100
		// ms, and it holds just 2 commands; starting at 80 uses the frames at 80 and 120, for 4.
		chunk.timecodeDuration = 160;
		reader.insertCaptions(packets, chunk);

		// For each frame, this adds up the low 5 bits of the byte 8 past each type-4 payload's
		// start, which the test reads as the commands that frame carries. [0, 0, 2, 2] means the
		// frames at 80 and 120 ms carry two each.
		int[] sent = new int[packets.size()];
		for (int i = 0; i < sent.length; i++)
			for (H264SEIMessage message : H264SEIMessages.extractSEIMessages(packets.get(i).getPacket(), 4).getMessagesByPayloadType(4))
				sent[i] += message.getPayloadBuffer()[message.getPayloadOffset() + 8] & 0x1f;
		assertEquals("[0, 0, 2, 2]", java.util.Arrays.toString(sent));
	}
}
