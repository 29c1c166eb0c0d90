/*
 * Writes one chunk's packets into that chunk through a single CupertinoTSPacketizer kept across
 * calls. fillChunk picks the stream mode, notifies the VOD listener, and then appends blocks in
 * this order: the TS header plus optional header ID3 frames, each audio and video packet, and
 * optional footer ID3 frames. After that it notifies the listener again. The setters configure the
 * shared packetizer, so their effect carries over to every later chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.Collections;
import java.util.List;

/**
 * Writes the packets that a VOD media reader cut for one chunk into the chunk, through CupertinoTSPacketizer:
 * TS (PAT/PMT, then PES packets) or packed audio (AAC, MP3, AC3)
 */
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private int audioGroupCount = 0;
	/**
	 * When set, the shared packetizer's counters restart at each fillChunk. Otherwise they
	 * continue from the previous chunk.
	 */
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean skipVideo, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor, boolean partialEncryption)
	{
		if (onChunkStartResetCounter)
			tsPacketizer.resetCounters();
		// Only a sample encryptor reaches the packetizer. Any other encryptor is not applied by
		// this method.
		tsPacketizer.setEncryptor(encryptor != null && encryptor.isSampleEncryptor() ? encryptor : null);
		// packetizeAllStreamsAsTS overrides the chunk's own mode, so audio-only chunks are then
		// written as TS too.
		int streamMode = packetizeAllStreamsAsTS ? LiveStreamPacketizerCupertino.STREAMMODE_TS : chunk.getStreamMode();
		if (appContext != null)
			appContext.notifyVODListenerOnFillChunkStart(index, indexItem, chunk, skipVideo);

		byte[] data = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			// When video is skipped, -1 is passed in place of the video codec id.
			data = tsPacketizer.getTSHeader(skipVideo ? -1 : videoCodec, audioCodec);
			addData(chunk, data);
			if (id3FramesHeader != null)
				addData(chunk, tsPacketizer.dataPacketsToTS(id3FramesHeader, chunk.getStartTimecode()));
		}
		for (CupertinoPacketHolder holder : packets)
		{
			// the VOD readers hand in holders of a bare packet: its type is the packet's
			switch (holder.getType() == 0 && holder.getPacket() != null ? holder.getPacket().getType() : holder.getType())
			{
			case 8:
				if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
					data = tsPacketizer.audioPacketsToAAC(Collections.singletonList(holder));
				else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
					data = tsPacketizer.audioPacketsToMP3(Collections.singletonList(holder));
				else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
					data = tsPacketizer.audioPacketsToAC3(Collections.singletonList(holder));
				else
					data = tsPacketizer.audioPacketsToTS(Collections.singletonList(holder));
				chunk.incAudioCount();
				break;
			case 9:
				// Video is dropped when it is skipped or when the mode is a packed audio mode.
				// continue also skips the dataSize and addData steps below.
				if (skipVideo || streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
					continue;
				data = tsPacketizer.videoPacketToTS(holder);
				chunk.incVideoCount();
				break;
			// Any other type, such as data packets, adds nothing to the chunk.
			default:
				continue;
			}
			// Only audio and video that were actually written reach this point, so dataSize counts
			// just their holders' dataLen.
			chunk.incDataSize(holder.getDataLen());
			addData(chunk, data);
		}
		// Footer frames are written only in TS mode, the same as the header.
		if (id3FramesFooter != null && streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			addData(chunk, tsPacketizer.dataPacketsToTS(id3FramesFooter, chunk.getStartTimecode() + chunk.getDuration()));

		if (appContext != null)
			appContext.notifyVODListenerOnFillChunkEnd(index, indexItem, chunk, skipVideo);
	}

	private final void addData(LiveStreamPacketizerCupertinoChunk chunk, byte[] data)
	{
		// A null or empty result adds no block, which keeps empty entries out of the block list.
		if (data != null && data.length > 0)
			chunk.addBlock(data, 0, data.length);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	public void setVideoPID(int videoPID)
	{
		tsPacketizer.setVideoPID(videoPID);
	}

	public void setAudioPID(int audioPID)
	{
		tsPacketizer.setAudioPID(audioPID);
	}

	public void setDataPID(int dataPID)
	{
		tsPacketizer.setDataPID(dataPID);
	}
}
