/*
 * Packetizes DVR audio and video packets into MPEG-TS blocks and appends them to a
 * LiveStreamPacketizerCupertinoChunk. Each converted packet goes through replaceHolder, which
 * keeps one holder back in currentHolder and flushes the previous one. A flushed holder is
 * chunk-encrypted when a chunk encryptor is set, then counted and appended by appendHolder. init
 * queues a header holder first, and buildHeader reads the encryptor field, so setEncryptor has to
 * come before init for the header to reflect sample encryption. The last held holder reaches the
 * chunk only when replaceHolder is called with null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

/** @exclude */
public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	/**
	 * Passed as the first format argument of the encryption error message below.
	 */
	private static final Object logLabel = Base64.endsWith(1274/248,"");

	/**
	 * Keeps TS state such as PIDs, counters and the sample encryptor for the whole life of this
	 * object.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * One-deep buffer: a holder is appended only when the next one replaces it, so encryptChunk
	 * can be told whether a block is the last one.
	 */
	private CupertinoTSHolder currentHolder = null;
	private LiveStreamPacketizerCupertinoChunk chunk;
	private DvrPlayerAdapterContextCupertino playerContext;
	private int headerType;
	private int headerPid;
	private MediaCodecInfoVideo videoCodecInfo;
	private int headerOption;
	private MediaCodecInfoAudio audioCodecInfo;

	private ICupertinoEncryptor encryptor;
	
	/**
	 * Static, so the cap of 8 logged encryption errors is shared by every instance in the JVM;
	 * after that, failures are no longer logged.
	 */
	private static int encryptErrorCount = 0;


	
	/**
	 * Stores the header parameters and builds the header from headerType. The header holder's
	 * 90-scaled time is headerTimecode*90, so 40 gives 3600.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino playerContext, int headerType, int headerPid, MediaCodecInfoVideo videoCodecInfo, int headerOption, MediaCodecInfoAudio audioCodecInfo, long headerTimecode)
	{
		this.chunk = chunk;
		this.playerContext = playerContext;
		this.headerType = headerType;
		this.headerPid = headerPid;
		this.videoCodecInfo = videoCodecInfo;
		this.headerOption = headerOption;
		this.audioCodecInfo = audioCodecInfo;
		
		byte[] headerPacket = this.buildHeader(this.playerContext, headerType, headerPid, videoCodecInfo, headerOption, audioCodecInfo, headerTimecode);
		// buildHeader returns null for header types other than 1 to 4; then nothing is queued
		// here.
		if (headerPacket != null)
		{
			// holder type 18: header data
			CupertinoTSHolder tsh = new CupertinoTSHolder(18, -1, headerPacket, 0, headerPacket.length, headerTimecode, headerTimecode*90);
			// Any holder already held is flushed to the chunk before the header takes its place.
			this.replaceHolder(tsh, false);
		}		
	}

	/**
	 * Sets an encryptor on the packetizer.
	 * 
	 * @param encryptor encryptor to be used.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;

		// The encryptor must be non-null because it is dereferenced here. A sample encryptor goes
		// to the packetizer, which encrypts payloads while it builds TS packets. Otherwise the
		// packetizer gets null and whole blocks are encrypted later in replaceHolder.
		if (encryptor.isSampleEncryptor())
			this.packetizer.setEncryptor(encryptor);
		else
			this.packetizer.setEncryptor(null);
	}
	
	/**
	 * Packets are routed by type: audio (8) is converted by encryptingAudioFormat, video (9) by
	 * videoPacketToTS, and data (18) is dropped. A null packet is ignored.
	 */
	public void addToChunk(CupertinoPacketHolder packet, int encryptingAudioFormat)
	{
		if (packet == null || this.packetizer == null)
			return;
			
		CupertinoTSHolder tsp = null; 

		// packet types: 8 audio, 9 video, 18 data
		if (packet.getType() == 8)
		{
			byte[] encTsPackets = null;
			// audio formats: 2 MP3, 3 AAC, 4 AC3
			if (encryptingAudioFormat == 2)
				encTsPackets = this.packetizer.audioPacketsToMP3(packet.getHolders());
			else if (encryptingAudioFormat == 3)
				encTsPackets = this.packetizer.audioPacketsToAAC(packet.getHolders());
			else if (encryptingAudioFormat == 4)
				encTsPackets = this.packetizer.audioPacketsToAC3(packet.getHolders());
			else
			{
				// Any audio format value other than 2, 3 or 4, including 0, falls through to plain
				// TS conversion.
				List holders = packet.getHolders();
				encTsPackets = this.packetizer.audioPacketsToTS(holders);
			}

			// When conversion returns null, tsp stays null, and replaceHolder still flushes the
			// held holder and leaves nothing held.
			if (encTsPackets != null)
			{
				tsp = new CupertinoTSHolder(8, packet.getCodec(), encTsPackets, 0, encTsPackets.length, packet.getTimecode(),packet.getTimecode90());
				// The data length is the packet's own size rather than the TS block length;
				// appendHolder adds it to the chunk's data size.
				tsp.setDataLen(packet.getDataLen());
			}
			
			this.replaceHolder(tsp, false);	
		}
		else if (packet.getType() == 9)
		{
			// Codec config only updates packetizer state; nothing is appended and the held holder
			// stays in place.
			if (packet.isCodecConfig())
			{
				this.packetizer.videoCodecConfigIngest(packet.getPacket());				
				return;
			}
			byte[] encTsPackets = this.packetizer.videoPacketToTS(packet);
			if (encTsPackets != null)
			{
				tsp = new CupertinoTSHolder(9, packet.getCodec(), encTsPackets, 0, encTsPackets.length, packet.getTimecode(),packet.getTimecode90());
				tsp.setDataLen(packet.getDataLen());
				tsp.setKey(packet.isKey());
			}
			
			this.replaceHolder(tsp, false);	
		}		
		else if (packet.getType() == 18)
		{
		}
		
	}
	
	/**
	 * Builds a TS header for type 1, or an audio ID3 tag header for types 2, 3 and 4. For any
	 * other type it returns null. The sample-encryption flag comes from the encryptor currently
	 * set.
	 */
	private final byte[] buildHeader(DvrPlayerAdapterContextCupertino playerContext,int headerType,int headerPid, MediaCodecInfoVideo videoCodecInfo, int headerOption, MediaCodecInfoAudio audioCodecInfo, long headerTimecode)
	{
		byte[] packet = null;

		boolean cupertinoEncryptSamples = this.encryptor != null && this.encryptor.isSampleEncryptor();

		// header type 1: TS header; 2, 3, 4: audio ID3 tag header
		if (headerType == 1)
		{
			// With onChunkStartResetCounter set, the packetizer counters restart at every chunk
			// header.
			if (playerContext != null && playerContext.onChunkStartResetCounter)
				packetizer.resetCounters();
			packet = packetizer.getTSHeader(headerPid, videoCodecInfo, headerOption, audioCodecInfo, cupertinoEncryptSamples);
		}
		else if (headerType == 3 || headerType == 2 || headerType == 4)
		{
			packet = CupertinoTSPacketizer.getAudioID3TagHeader(headerTimecode*90, headerOption, audioCodecInfo, cupertinoEncryptSamples);
		}
		
		return packet;
	}

	final void replaceHolder(CupertinoTSHolder newPacket, boolean lastChunk)
	{
		if (this.currentHolder != null)
		{
			if (this.encryptor != null && this.encryptor.isChunkEncryptor())
			{
				byte[] chunkData = this.currentHolder.getBlock();
				int off = this.currentHolder.getOffset();
				int len = this.currentHolder.getLen();
				
				byte[] encChunkData = null;
				try {			
					// The last argument is true only when no holder follows, which marks this
					// block as final to the encryptor.
					encChunkData = this.encryptor.encryptChunk(chunkData, off, len, newPacket == null);
				} catch (Exception e) {
					if(encryptErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(1022/169,""), logLabel, off, len, e.getMessage()),e);
						encryptErrorCount++;
						e.printStackTrace();
					}
				}
				
				if (encChunkData != null)
				{
					// The encrypted output is a new array, so the offset resets to 0 and the
					// length becomes the whole array.
					this.currentHolder.setBlock(encChunkData);
					this.currentHolder.setOffset(0);
					this.currentHolder.setLen(encChunkData.length);
				}
			}
			
			appendHolder(this.currentHolder);
			currentHolder = null;
		}
		currentHolder = newPacket;
	}
	
	/**
	 * Updates chunk counters by holder type: video (9) adds to the video count and, for key
	 * frames, the key count, and audio (8) adds to the audio count. Other types, such as the
	 * header (18), only add bytes. Does nothing if either the chunk or the holder is null.
	 */
	private final void appendHolder(CupertinoTSHolder holder) 
	{
		if(chunk == null || holder == null)return;
		byte[] body = holder.getBlock();	

		switch(holder.getType())
		{
			case 9:
				chunk.incVideoCount();
				if(holder.isKey())
					chunk.incVideoKeyCount();
				break;
			case 8:
				chunk.incAudioCount();
				break;
		}

		int off = holder.getOffset();
		int len = holder.getLen();
		chunk.addBlock(body,off,len);
		chunk.incDataSize(holder.getDataLen());
	}

	/**
	 * PID setters forward to the packetizer and affect only packets built after the call.
	 */
	public void setVideoPID(int videoPID)
	{
		if(this.packetizer != null)
			this.packetizer.setVideoPID(videoPID);
	}

	public void setAudioPID(int audioPID)
	{
		if(this.packetizer != null)
			this.packetizer.setAudioPID(audioPID);
	}
	
	public void setDataPID(int dataPID)
	{
		if(this.packetizer != null)
			this.packetizer.setDataPID(dataPID);
	}

	/**
	 * Unlike the PID setters, this does not check the packetizer for null.
	 */
	public void setCupertinoAlwaysSendZeroPacketLen(boolean val)
	{
		this.packetizer.setCupertinoAlwaysSendZeroPacketLen(val);	
	}
	
	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return this.packetizer.getCupertinoAlwaysSendZeroPacketLen();
	}	    


}
