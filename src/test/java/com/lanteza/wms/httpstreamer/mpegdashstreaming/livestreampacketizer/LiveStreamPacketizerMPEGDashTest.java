package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class LiveStreamPacketizerMPEGDashTest
{
	// answers the named methods, everything else with null, 0 or false
	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, Object... answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			for (int i = 0; i < answers.length; i += 2)
				if (method.getName().equals(answers[i]))
					return answers[i + 1];
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return Boolean.FALSE;
			if (r == int.class)
				return Integer.valueOf(0);
			if (r == long.class)
				return Long.valueOf(0);
			return r == double.class ? Double.valueOf(0) : null;
		});
	}

	static AMFPacket packet(int type, long timecode, int... values)
	{
		byte[] body = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			body[i] = (byte)values[i];
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// The packetizer reads the codec configs and cuts the stream at key frames. The fragment
	// writer's box names are hidden strings (""), so the cut fails in MP4FragmentWriter; the
	// packet handler logs it and no segment reaches the chunk set or the live index.
	@Test
	public void publishedStreamReachesTheFragmentWriterButHiddenBoxNamesLeaveNoSegment() throws Exception
	{
		IApplicationInstance appInstance = fake(IApplicationInstance.class, "getApplication", fake(IApplication.class, "getName", "live"), "getName", "_definst_");
		IMediaStream stream = fake(IMediaStream.class, "getStreams", new MediaStreamMap(appInstance), "getName", "cam", "getContextStr", "cam",
				"getPublishVideoCodecId", 7, "getPublishAudioCodecId", 10);
		LiveStreamPacketizerMPEGDash packetizer = new LiveStreamPacketizerMPEGDash();
		// The properties are set directly, since no packetizer list creates this instance.
		packetizer.props = new WMSProperties();
		packetizer.appProps = new WMSProperties();
		packetizer.internalStartStream(stream);

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The failure shows only as a logged stack trace, so stderr is captured; finally restores
		// it even if a packet throws.
		System.setErr(new PrintStream(log, true));
		try
		{
			// AVC config (baseline 640x360) and AAC LC 44.1 kHz stereo config
			packetizer.internalHandlePacket(stream, packet(9, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 10,
					0x67, 0x42, 0xC0, 0x1E, 0xDA, 0x02, 0x80, 0xBF, 0xE5, 0x84, 1, 0, 4, 0x68, 0xCE, 0x3C, 0x80));
			packetizer.internalHandlePacket(stream, packet(8, 0, 0xAF, 0, 0x12, 0x10));
			// 25 fps video with a key frame every 2 s, and audio
			for (int t = 0; t <= 6000; t += 40)
			{
				// 40 ms steps are 25 fps; t runs 0 to 6000 inclusive, 151 frames, with key frames
				// at 0, 2, 4 and 6 s.
				boolean key = t % 2000 == 0;
				// 0x17 or 0x27 is key or inter frame, 1 a NAL unit, then composition time 0 and
				// one 3-byte NAL of type 5 (IDR) or 1.
				packetizer.internalHandlePacket(stream, packet(9, t, key ? 0x17 : 0x27, 1, 0, 0, 0, 0, 0, 0, 3, key ? 0x65 : 0x41, 0x5A, 0xA5));
				packetizer.internalHandlePacket(stream, packet(8, t, 0xAF, 1, 0x21, 0x12, 0x21));
			}
			// the packet handler holds packets for 600 ms of wall time before it cuts
			Thread.sleep(700);
			// The packet after the wait lets the handler make its cut.
			packetizer.internalHandlePacket(stream, packet(8, 6040, 0xAF, 1, 0x21, 0x12, 0x21));
		}
		finally
		{
			System.setErr(err);
		}

		assertEquals(640, packetizer.getCodecInfoVideo().getDisplayWidth());
		assertEquals(44100, packetizer.getCodecInfoAudio().getAudioSampleFrequency());
		String trace = log.toString("ISO-8859-1");
		// The captured trace is the assertion message, so a failure prints it.
		assertTrue(trace, trace.contains("MPEGDashWriterHandler.createChunkM4S") && trace.contains("MP4FragmentWriter.stopAtom"));
		assertNull(packetizer.getVideoChunk(0, 0));
		assertNull(packetizer.getVideoInit(0));

		HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(null);
		item.setLivePacketizer(packetizer);
		item.indexStream(null, "cam");
		// The live index finds no segment to list.
		assertEquals(0, item.getItemCount());
	}
}
