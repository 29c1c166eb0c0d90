/*
 * Collects one output chunk as an ordered list of byte-range blocks and keeps a running byte
 * total, along with per-chunk timing, media counts, codec info and encryption settings. Callers
 * append payload with addBlock and frame each payload with addRTMPHeader before it and
 * addRTMPFooter after it. addMDATHeader can then prefix the whole chunk, and because it reads its
 * length from the running total it has to come after every other block.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Object that holds a chunk as a list of blocks
 *
 */
public class LiveStreamPacketizerSanJoseChunk 
{	
	private int chunkIndex = 0;
	/**
	 * Each block refers to a caller's array with an offset and length, and the order of this list
	 * is the output byte order.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the len values passed to addBlock and insertBlock; setSize and setBlockList can make
	 * it disagree with the blocks actually held.
	 */
	private int size = 0;
	/**
	 * Kept apart from size: only setDataSize and incDataSize change it, so header, footer and mdat
	 * bytes are not counted here unless a caller adds them.
	 */
	private int dataSize = 0;
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio       codecInfoAudio = null;
	private MediaCodecInfoVideo       codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] block, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(block, offset,len));
		size += len;
	}
	
	/**
	 * Same size accounting as addBlock, but at list position i, which must lie in
	 * 0..getBlockCount() or List.add throws.
	 */
	public void insertBlock(int i, byte[] block, int offset, int len)
	{
		blockList.add(i,new LiveStreamingSanJoseBlock(block, offset,len));
		size += len;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public long getStartTimecode()
	{
		return this.startTimecode;
	}
	
	public void setStartTimecode(long timecode)
	{
		this.startTimecode = timecode;
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Returns the live list, so blocks added or removed through it change the output but not size.
	 */
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return this.blockList;
	}
	
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable()
	{
		return this.cacheable;
	}
	
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return this.blockList.size();
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() 
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) 
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public int getDataSize() 
	{
		return dataSize;
	}
	
	public void setDataSize(int dataSize) 
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int len) 
	{	
		this.dataSize += len;
	}

	public boolean isWritePAT() 
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT) 
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Builds an 11-byte tag header: the type byte, a 24-bit big-endian payload size, the low 24
	 * bits of the timestamp big-endian followed by its top 8 bits, then three zero bytes; e.g.
	 * timestamp 0x12345678 becomes 34 56 78 12. A size above 0xFFFFFF keeps only its low 24 bits.
	 */
	public void addRTMPHeader(int type, int size, long timestamp)
	{
		int offset = 0;
		byte[] hdr = new byte[11];
		hdr[offset+0] = (byte)type;
		offset += 1;
		hdr[offset+0] = (byte)((size>>16) & 0xff);
		hdr[offset+1] = (byte)((size>>8) & 0xff);
		hdr[offset+2] = (byte)(size & 0xff);
		offset += 3;
		hdr[offset+0] = (byte)((timestamp>>16) & 0xff);
		hdr[offset+1] = (byte)((timestamp>>8) & 0xff);
		hdr[offset+2] = (byte)((timestamp) & 0xff);
		hdr[offset+3] = (byte)((timestamp>>24) & 0xff);
		offset += 4;
		hdr[offset+0] = 0;
		hdr[offset+1] = 0;
		hdr[offset+2] = 0;
		offset += 3;
		
		addBlock(hdr,0,hdr.length);
	}

	/**
	 * Writes the payload size plus the 11-byte header as a 4-byte big-endian trailer, e.g. size
	 * 100 gives 111, bytes 00 00 00 6F; pass the same size given to addRTMPHeader.
	 */
	public void addRTMPFooter(int size)
	{
		int offset = 0;
		byte[] ftr = new byte[4];
		size += 11;
		ftr[offset+0] = (byte)((size>>24) & 0xff);
		ftr[offset+1] = (byte)((size>>16) & 0xff);
		ftr[offset+2] = (byte)((size>>8) & 0xff);
		ftr[offset+3] = (byte)(size & 0xff);
		offset += 4;
		
		addBlock(ftr,0,ftr.length);
	}
	
	/**
	 * The length field is the current size plus these 8 bytes, e.g. size 1000 gives 1008, and
	 * insertBlock then raises size to include the header itself.
	 */
	public void addMDATHeader()
	{
		byte[] mdatHeader = new byte[8];
		BufferUtils.intToByteArray(size+8, mdatHeader, 0, 4);
		System.arraycopy(JSON.concat(">04\"", -41
				- -28).getBytes(), 0, mdatHeader, 4, 4);
		insertBlock(0,mdatHeader,0,mdatHeader.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio() 
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) 
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() 
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) 
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder() 
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder) 
	{
		this.metaDataHolder = metaDataHolder;
	}
}
