package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerMPEGTSTest
{
	static Object call(Object o, String name, Object... args) throws Exception
	{
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, args[0]);
		return null;
	}

	// unaligned AAC: a PES that ends in a byte of no frame and the first 6 bytes of an ADTS frame keeps them for
	// the next PES, which brings the frame's last 3 bytes and a whole frame after it, so the first frame is written
	@Test
	public void frameStartAfterUndecodableByteGoesToTheNextPes() throws Exception
	{
		RTPTrack track = new RTPTrack("audio");
		track.setStream(new RTPStream(null, "stream"));
		track.setTimescale(90000);
		List<byte[]> frames = new ArrayList<byte[]>();
		RTPDePacketizerMPEGTS depacketizer = new RTPDePacketizerMPEGTS();
		call(depacketizer, "audioTrack", track);
		call(depacketizer, "audioCodecType", 10);
		call(depacketizer, "aacPacket", new RTPPacket() {
			@Override
			public void write(RTPTrack t, long dts) { frames.add(toArray()); }
		});

		byte[][] pes = {{0, (byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x01, 0x3f},
			{(byte)0xfc, 0x21, 0x00, (byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x01, 0x3f, (byte)0xfc, 0x21, 0x00}};
		for (byte[] p : pes)
		{
			call(depacketizer, "startAudioPes", track, p.length, 0L, -1L);
			call(depacketizer, "appendAudioPayload", track, -1, p, 0, p.length);
		}

		assertEquals(1, frames.size());
		assertArrayEquals(new byte[]{0x21, 0x00}, frames.get(0));
	}
}
