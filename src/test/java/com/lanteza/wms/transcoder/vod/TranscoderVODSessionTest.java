/*
 * Tests the VOD transcoder path with proxy application and host objects. TranscoderVODUtils must
 * return no session when its transcoder is refused. A TranscoderVODSession must borrow the host's
 * VOD encoder for a chunk and hand it back. The second test walks one chunk through
 * fillChunkStart, fillChunkTranscode and fillChunkStop in that order, then checks the packet's
 * data array and the context's encoder.
 */
package com.lanteza.wms.transcoder.vod;

import static com.lanteza.wms.transcoder.model.LiveStreamTranscoderTest.fake;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Collections;

import org.junit.Test;

public class TranscoderVODSessionTest
{
	// an HTTP session of a VOD stream gets a transcoder VOD session only through a transcoder, which the licence check refuses
	@Test
	public void vodSessionStopsAtTheLicenceCheck()
	{
		LiveStreamTranscoderList transcoders = new LiveStreamTranscoderList();
		// Registers the definition under "transcoder", the name that the application's
		// getLiveStreamTranscoderList answer gives below, so the lookup finds the
		// LiveStreamTranscoder class.
		transcoders.getLiveStreamTranscoderDefs().put("transcoder", new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName()));
		IVHost vhost = fake(IVHost.class, "getLiveStreamTranscoderList", transcoders);
		IApplicationInstance appInstance = fake(IApplicationInstance.class, "getVHost", vhost, "getLiveStreamTranscoderList", "transcoder", "getContextStr", "vod");
		IMediaStream stream = fake(IMediaStream.class, "getName", "sample.mp4", "getStreams", new MediaStreamMap(appInstance));
		assertNull(TranscoderVODUtils.createTranscoderVODSession(appInstance, fake(IHTTPStreamerSession.class, "getStream", stream)));
	}

	// a chunk with transcoded video borrows the virtual host's VOD encoder; refused by the native library it keeps its frames, and the encoder goes back for reuse
	@Test
	public void chunkBorrowsAndReturnsTheVODEncoder()
	{
		// The proxied host returns this context from getTranscoderVODContext, so the session
		// borrows its encoder from here.
		TranscoderVODContext context = new TranscoderVODContext(null);
		IApplicationInstance appInstance = fake(IApplicationInstance.class, "getVHost", fake(IVHost.class, "getTranscoderVODContext", context), "getContextStr", "vod");
		TranscoderVODSession session = new TranscoderVODSession(appInstance, null, null);
		TranscoderStreamDestination template = new TranscoderStreamDestination();
		template.addVideo().setCodec(7);
		template.getVideo().setBitrate(400000);
		TranscoderVODDestination destination = new TranscoderVODDestination();
		destination.setSession(session);
		destination.setStreamDestination(template);
		destination.setVideoFrameSizeHolder(new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(640, 360, 5, null, null, 0x32315659, 2)));

		byte[] frame = {0x27, 1, 0, 0, 0, 0, 0, 0, 1, 0x41};
		AMFPacket packet = new AMFPacket(9, 0, frame.length);
		packet.setDataBuffer(frame);
		TranscoderVODChunkContext chunkContext = session.fillChunkStart(destination, new MediaReaderH264Chunk());
		session.fillChunkTranscode(chunkContext, Collections.singletonList(new MediaReaderH264Packet(packet, 0, 7, 5, false)));
		session.fillChunkStop(chunkContext);

		// Still the same array: the refused encoder put no output in place of the frame.
		assertSame(frame, packet.getData());
		// The context holds the very encoder the chunk used, so fillChunkStop gave it back rather
		// than dropping it.
		assertSame(chunkContext.getEncoder(), context.getEncoder());
	}
}
