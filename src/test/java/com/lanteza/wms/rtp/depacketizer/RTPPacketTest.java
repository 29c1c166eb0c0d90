/*
 * Checks that writing a data-type RTP packet passes the bytes of its fragments to the media
 * stream. The stream is a dynamic proxy that records what it is given, and the track's stream
 * wrapper is overridden to return that proxy.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class RTPPacketTest
{
	// a data packet (type 18) hands its body to the stream, not only its size
	@Test
	public void dataPacketSendsItsBody()
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The proxy answers every interface call: addDataData copies its buffer, offset and length
		// arguments into the capture, getProperties returns an empty property set, and anything
		// else gets null.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[] {IMediaStream.class}, (proxy, method, args) -> {
			if (method.getName().equals("addDataData"))
				data.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
			return method.getName().equals("getProperties") ? new WMSProperties() : null;
		});
		RTPTrack track = new RTPTrack("data");
		track.setStream(new RTPStream(null, "stream") {
			@Override
			public IMediaStream getStream() { return stream; }
			// Overridden as a no-op so the write does not run the real metadata step.
			@Override
			public void checkSendMetadata(long timecode, RTPTrack rtpTrack) { }
		});
		RTPPacket packet = new RTPPacket();
		packet.setType(18);
		packet.addFragment(new PacketFragment(new byte[]{1, 2, 3}, 0, 3));
		packet.write(track, 0);

		// One fragment of three bytes at offset 0 must arrive as exactly 1, 2, 3.
		assertArrayEquals(new byte[]{1, 2, 3}, data.toByteArray());
	}
}
