/*
 * Holds one reassembled media frame as an ordered list of byte fragments, together with its
 * sequence number, timecodes and FLV-style type, codec and frame-type fields, and writes it to the
 * track's media stream. For H.264 video (type 9, codec 7), write walks the 4-byte length-prefixed
 * NAL units in the payload. From them it picks the frame type, collects SPS/PPS into codec config
 * and can drop NAL units above a configured type, then prepends a tag header and hands every
 * fragment to the stream. Helper methods rewrite start-code-delimited payloads into
 * length-prefixed form and decode the NAL units carried inside access unit delimiters. Stream
 * properties are read once, on the first write that has a stream. The size field must always equal
 * the summed fragment lengths, because toArray and the list readers rely on it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket 
{
	/**
	 * Result of decodeAud: whether any contained NAL unit marks a key frame, plus any SPS/PPS
	 * found, or null when there was none.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	/**
	 * Payload pieces in order; the add and clear methods update size together with this list so
	 * the two stay in step.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0;
	/**
	 * Total payload bytes over all fragments; toArray and the readers size their work from this,
	 * so it must match the list.
	 */
	protected int size = 0;
	protected int type=9; // 8=audio, 9=video, 15 and 18=data
	/**
	 * Codec id within the type; 7 together with type 9 selects the H.264 analysis in write, and 7,
	 * 8, 10 and 11 get the 5-byte video header.
	 */
	protected int codec=7;
	/**
	 * Frame type nibble: write sets 1 for key frames, 2 for inter frames and 3 for disposable
	 * inter frames; for audio it goes into the low bits of the header byte.
	 */
	protected int frameType=0;
    protected boolean debugLog = false;
    protected boolean isRTPPacketDebug = false;
    /**
     * NAL unit type threshold; when greater than 0, write keeps only NAL units whose type is below
     * it. loadStreamProperties replaces -1 with a default of 0, which turns filtering off.
     */
    protected int nalUnitFilter = -1;
    protected boolean isISliceKey = true;
    /**
     * When true every frame containing a non-IDR slice gets frame type 1, overriding the
     * slice-type result.
     */
    protected boolean isAllISliceKey = false;
    /**
     * Cleared after the stream properties are read, so they load only once per packet.
     */
    protected boolean getProperties = true;
    protected boolean fixH264WrappingProblems = true;
    /**
     * When true, write also sends a codec config that differs from the track's stored one; when
     * false only the first config on a track is sent.
     */
    protected boolean sendCodecConfigChanges = false;
    
	public RTPPacket()
	{
	}
	
	/**
	 * Copies the header fields and the fragment references into a new packet; the fragment objects
	 * and their byte buffers are shared, so changing one packet's bytes changes the other's.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket p = new RTPPacket();
		
		p.seq = this.seq;
		p.timecode = this.timecode;
		p.timecodeMillis = this.timecodeMillis;
		p.timeoffset = this.timeoffset;
		p.size = this.size;
		p.type = this.type; 
		p.codec = this.codec;
		p.frameType = this.frameType;
		p.debugLog = this.debugLog;
		p.isRTPPacketDebug = this.isRTPPacketDebug;
		p.nalUnitFilter = this.nalUnitFilter;
	    p.isISliceKey = this.isISliceKey;
	    p.isAllISliceKey = this.isAllISliceKey;
	    p.getProperties = this.getProperties;
	    p.fixH264WrappingProblems = this.fixH264WrappingProblems;
		
	    p.fragments.addAll(fragments);
	    
		return p;
	}
	
	public boolean isDebugLog() {
        return debugLog;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }    
    
    public RTPPacket(long seq,long tc)
	{
		this.seq = seq;
		this.timecode = tc;
	}
	
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		
		return null;
	}

	public IPacketFragment getLastFragment()
	{
		int size = fragments.size();
		if (size > 0)
			return fragments.get(size-1);
		
		return null;
	}
	
	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	/**
	 * Grows size alone and leaves the fragments untouched, so the caller must keep the two
	 * consistent.
	 */
	public void incSize(int size) {
		this.size += size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCodec() {
		return codec;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getFrameType() {
		return frameType;
	}

	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}

	/**
	 * Appends and adds the fragment's length to size, keeping size equal to the summed fragment
	 * lengths.
	 */
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addFragment(int index,PacketFragment fragment)
	{
		fragments.add(index, fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}
	
    
    public long getTimeoffset() {
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset) {
		this.timeoffset = timeoffset;
	}

	/**
	 * Same as write with emptyPacket false, which runs the full analysis and send path.
	 */
	public void write(RTPTrack track,long dts)
	{
		write(track,dts,false);
	}
	
	/**
	 * Returns null when there are no fragments. A single fragment at offset 0 returns its backing
	 * array as it is, without copying or trimming it to getLen. Otherwise the fragments are
	 * concatenated into a new array of size bytes.
	 */
	public byte[] toArray()
	{
		int fragSize = fragments.size();
		if (fragSize <= 0)
			return null;
	
		byte[] buff = null;

		if (fragSize == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0)
			{
				buff = fragment.getBuffer();
			}
		}
		
		if (buff == null)
		{
			buff = new byte[size];
			int pos = 0;
			for(IPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buff, pos, fragment.getLen());
				pos += fragment.getLen();
			}
		}
			
		return buff;		
	}
		
	// rewrites start code delimited NAL units into length prefixed ones
	private final boolean fixH264Wrapping(RTPTrack track, PacketFragmentListReader fplr)
	{
		// Reads the first eight bytes to see whether the payload is one length word wrapped around
		// start-code-delimited NAL units, and rewrites such payloads into plain length prefixes.
		// It returns true when a rewrite happened.
		boolean fixed = false;
		byte[] u32 = new byte[5];
		int len = getSize();
		
		// Needs more than 8 bytes: the first 4-byte word and the 4 bytes after it.
		if (fplr.remaining() > 8)
		{
			try
			{
				fplr.get(u32, 0, 4);
				int firstInt = BufferUtils.byteArrayToInt(u32, 0,4);
				fplr.get(u32, 0, 4);
				// First case: the first word equals the whole payload minus 4 and is followed by a
				// 00 00 00 01 start code. Example: a 30-byte payload starting with the value 26
				// and then 00 00 00 01.
				if (firstInt == len-4 && u32[0]==0 && u32[1]==0 && u32[2]==0 && u32[3]==1)
				{
					// Because toArray can return the existing backing array, the length rewrite
					// below may change the original fragment bytes in place.
					byte[] buff = this.toArray();				
					
					// Each start code is overwritten with the length of the unit it opens once the
					// next start code is found: next position − this position − 4. Example: start
					// codes at 4 and 14 write 6 at position 4.
					int lastPos = -1;
					for(int i=4;i < buff.length-4;i++)
					{
						if (buff[i]==0 && buff[i+1]==0 && buff[i+2]==0 && buff[i+3]==1)
						{
							if (lastPos >= 0)	
								BufferUtils.intToByteArray(i-lastPos-4, buff, lastPos, 4);
							
							lastPos = i;
						}
					}
					
					// The last unit runs to the end of the buffer.
					if (lastPos >= 0)	
						BufferUtils.intToByteArray(buff.length-lastPos-4, buff, lastPos, 4);
	
					fragments.clear();
					// Starting the new fragment at offset 4 drops the outer length word, so size
					// shrinks by 4.
					fragments.add(new PacketFragment(buff, 4, buff.length-4));
					size = buff.length-4;
					
					fixed = true;
				}
				
				// u32[0] is the byte after the first word; its low 5 bits are read as a NAL unit
				// type.
				int nalUnitHeader0 = (int)(u32[0] & 0x1f);
				String trackInfo = track.getTrackInfo(Base64.valueOf("", 31 * 63));
				// A null track info is treated as empty, which allows the second case.
				if (trackInfo == null)
					trackInfo = "";
				boolean hasTrackInfo = !trackInfo.equals("");
				// Second case: there is no track info, the first word still spans the payload, and
				// the next byte is not a non-IDR (1) or IDR (5) slice header. Start codes after
				// offset 4 are turned into lengths; since lastPos starts at 0, the word at 0 is
				// also rewritten and the whole buffer is kept.
				if (!hasTrackInfo && firstInt == len-4 && nalUnitHeader0 != 1 && nalUnitHeader0 != 5)
				{
					byte[] buff = this.toArray();				
					int lastPos = 0;
					for(int i=4;i < buff.length-4;i++)
					{
						if (buff[i]==0 && buff[i+1]==0 && buff[i+2]==0 && buff[i+3]==1)
						{
							if (lastPos >= 0)	
								BufferUtils.intToByteArray(i-lastPos-4, buff, lastPos, 4);
							
							lastPos = i;
						}
					}
					
					if (lastPos >= 0)	
						BufferUtils.intToByteArray(buff.length-lastPos-4, buff, lastPos, 4);

					fragments.clear();
					fragments.add(new PacketFragment(buff, 0, buff.length));
					size = buff.length;
					
					fixed = true;
				}

			}
			catch(Exception e)
			{ }
		}
		
		return fixed;
	}
	
	/**
	 * Scans the length-prefixed NAL units for SPS (7) and PPS (8), also looking inside AUD (9)
	 * payloads, and fills any missing part from the track. It returns null unless both SPS and PPS
	 * are known.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		byte[] u40 = new byte[5];
		int len = getSize();
		PacketFragmentListReader fplr = new PacketFragmentListReader(fragments, len);
		if (fixH264WrappingProblems)
		{
			fixH264Wrapping(track,fplr);
			// Re-reads size and builds a new reader, because the rewrite may have replaced the
			// fragments.
			len = getSize();
			fplr = new PacketFragmentListReader(fragments, len);
		}

		int left = fplr.remaining();
		while (left >= 5)
		{
			// Each unit starts with 5 bytes: a 4-byte length and the first NAL header byte, whose
			// low 5 bits give the type.
			fplr.get(u40);

			int nalUnitSize = BufferUtils.byteArrayToInt(u40, 0,4);
			int nalUnitType = (int)(u40[4] & 0x1f);
			int fill = 0;

			// Stops on a negative length or one longer than what is left; the header byte already
			// read counts as one. Example: a length of 10 needs at least 9 bytes remaining.
			if (nalUnitSize-1 > fplr.remaining() || nalUnitSize < 0)
				break;

			if (nalUnitSize > 1 && (nalUnitType == 7 || nalUnitType == 8))
			{
				if (fplr.remaining() >= nalUnitSize-1-fill)
				{
					// body holds the whole NAL unit, including the header byte already read; fill
					// records the bytes consumed so that the skip below doesn't count them twice.
					byte[] body = new byte[nalUnitSize];
					body[0] = u40[4];
					fill = nalUnitSize-1;
					
					fplr.get(body, 1, fill);
					
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (nalUnitType == 7)
						codecConfigInfo.sps = body;
					else
					if (nalUnitType == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
	
						codecConfigInfo.ppss.add(body);
					}
				}
			}
			else if (nalUnitSize > 1 && nalUnitType == 9)
			{
				if (fplr.remaining() >= nalUnitSize-1-fill)
				{
					byte[] body = new byte[nalUnitSize];
					body[0] = u40[4];
					fill += nalUnitSize-1;
	
					fplr.get(body, 1, fill);
					// Decoding starts 3 bytes into the AUD body and scans the rest for 3-byte
					// start codes.
					AudDecode audDecode = decodeAud(body,3,body.length-3);
					// A key frame found inside the AUD also sets this packet's frameType to 1.
					if (audDecode.isKeyFrame)
						frameType = 1; // key frame
					
					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}
			
			// Stops when the rest of the unit isn't there.
			if (fplr.remaining() < nalUnitSize-1-fill)
				break;

			// Skips the unit's remaining nalUnitSize − 1 − fill bytes.
			fplr.skip(nalUnitSize-1-fill);

			left = fplr.remaining();
			if (left == 0)
				break;
		}
			
		if (codecConfigInfo != null)
		{
			// A missing SPS or PPS list is taken from the track's stored values.
			if (codecConfigInfo.sps == null && track != null)
				codecConfigInfo.sps = track.getSPS();

			if (codecConfigInfo.ppss == null && track != null)
				codecConfigInfo.ppss = track.getPPS();
			
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		
		return codecConfigInfo;
	}
	
	/**
	 * Classifies one NAL unit starting at offset: an IDR (5) marks a key frame, SPS/PPS are copied
	 * into codecConfigInfo, and for a non-IDR slice (1) the slice type is parsed. Empty input does
	 * nothing.
	 */
	public void decodeAudNALUnit(AudDecode audDecode,byte[] data,int offset,int len)
	{
		if (len < 1)
			return;
		
		int nalType = data[offset] & 0x1F;

		 if (nalType == 5)
             audDecode.isKeyFrame = true;
		 else if (nalType == 7 || nalType == 8)
		 {
			 if (audDecode.codecConfigInfo == null)
				 audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			 
			 byte[] spsOrPps = new byte[len];
			 System.arraycopy(data, offset, spsOrPps, 0, len);
			 
			 if (nalType == 7)
				 audDecode.codecConfigInfo.sps = spsOrPps;
			 else if (nalType == 8)
			 {
				 if (audDecode.codecConfigInfo.ppss == null)
					 audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				 
				 audDecode.codecConfigInfo.ppss.add(spsOrPps);
			 }
		 }
         else if (nalType == 1)
         {
         	// Copies up to 20 bytes after the header byte, dropping each 0x03 that follows two
         	// zero bytes, so the bit reader sees the raw slice header.
         	byte[] dataNoAA = new byte[20];
             int newSize = 0;
             for (int srcIndex = 1, dstIndex = 0; srcIndex < dataNoAA.length + 1 && srcIndex < len; srcIndex++)
             {
                 if (srcIndex < 2 || data[offset + srcIndex] != 0x03 || data[offset + srcIndex - 1] != 0 || data[offset + srcIndex - 2] != 0)
                 {
                     dataNoAA[dstIndex] = data[offset + srcIndex];
                     dstIndex++;
                     newSize++;
                 }
             }
             BitReader bitReader = new BitReader(dataNoAA, newSize);
             bitReader.readExpGolomb();
             int frameType = bitReader.readExpGolomb();
             
             if (frameType == 2 || frameType == 7)
            	 audDecode.isKeyFrame = true;             
         }
	}

	/**
	 * Splits pData[offset, offset+len) on 00 00 01 start codes and passes each unit between them
	 * to decodeAudNALUnit. A unit ends where the next 3-byte code begins, so the extra leading
	 * zero of a 4-byte start code stays in the previous unit.
	 */
	public AudDecode decodeAud(byte[] pData,int offset,int len)
	{
		 AudDecode audDecode = new AudDecode();
		 int nNumSlices = 0;
		 
		 int nalStart = -1;
		 // Stopping at len − 3 keeps the 3-byte check inside the range.
		 for(int i=0;i < len-3;i++)
		 {
			 if (pData[offset+i]==0 && pData[offset+i+1]==0 && pData[offset+i+2]==1)
			 {
				 if (nalStart >= 0)
				 {
					 nNumSlices++;
					 decodeAudNALUnit(audDecode,pData,offset+nalStart, i - nalStart);
				 }
				 
				 nalStart = i+3;
			 }
		 }
		 
		 // nalStart is at least 3 once a start code is seen, so this decodes the final unit, which
		 // runs to the end of the range.
		 if (nalStart > 0)
		 {
			 nNumSlices++;
			 decodeAudNALUnit(audDecode,pData,offset+nalStart,len - nalStart);
		 }
		 
		 return audDecode;
	}
	
	/**
	 * Reads the filter and flag settings from the stream's properties on the first call with a
	 * non-null stream, then clears getProperties so later calls return at once. The keys come from
	 * FileChunk.lastIndexOf and Base64.valueOf.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		// load stream properties once
		if (getProperties)
		{
            if (stream != null)
            {
            	nalUnitFilter = stream.getProperties().getPropertyInt(FileChunk.lastIndexOf(14-(-1),""), 0);
            	isISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(686/202,""), isISliceKey);
            	isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.valueOf("", 45 * 5), isAllISliceKey);
            	sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.valueOf("", -54-59), sendCodecConfigChanges);
            	isRTPPacketDebug = stream.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(53-36,""), isRTPPacketDebug);
            	// The packet debug flag also turns on debugLog, and its messages go to info
            	// instead of debug.
            	if (isRTPPacketDebug)
            		debugLog = true;
            	getProperties = false;
            }
		}
	}

	/**
	 * Copies the payload into one array, then converts it to length-prefixed NAL units. Payloads
	 * shorter than 4 bytes, or not starting with a start code, are left unchanged.
	 */
	public void h264StartCodesToLengths()	
	{
		int len = getSize();
		byte[] buffer = new byte[len];
		int pos = 0;
		for(IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, fragment.getLen());
			pos += fragment.getLen();
		}

		if (len >= 4)
		{
			// 4-byte start codes are overwritten in place with the length of the unit that
			// follows. Example: 00 00 00 01 AA BB 00 00 00 01 CC writes 2 at 0 and 1 at 6.
			if (buffer[0]==0 && buffer[1]==0 && buffer[2]==0 && buffer[3]==1)
			{
				int lastPos = 0;
				for(int i=4;i < buffer.length-4;i++)
				{
					if (buffer[i]==0 && buffer[i+1]==0 && buffer[i+2]==0 && buffer[i+3]==1)
					{
						if (lastPos >= 0)	
							BufferUtils.intToByteArray(i-lastPos-4, buffer, lastPos, 4);
						
						lastPos = i;
					}
				}
				
				if (lastPos >= 0)	
					BufferUtils.intToByteArray(buffer.length-lastPos-4, buffer, lastPos, 4);

				fragments.clear();
				fragments.add(new PacketFragment(buffer, 0, buffer.length));
				size = buffer.length;
			}
			else if (buffer[0]==0 && buffer[1]==0 && buffer[2]==1)
			{
				fragments.clear();
				size = 0;
				int lastPos = 0;
				for(int i=3;i < buffer.length-3;i++)
				{
					if (buffer[i]==0 && buffer[i+1]==0 && buffer[i+2]==1)
					{
						if (lastPos >= 0)
						{
							int nalUnitLen = i-lastPos-3;
							byte[] hdr = BufferUtils.intToByteArray(nalUnitLen, 4);
							fragments.add(new PacketFragment(hdr, 0, hdr.length));
							fragments.add(new PacketFragment(buffer, lastPos+3, nalUnitLen));
							size += hdr.length+nalUnitLen;
						}	
						
						lastPos = i;
					}
				}
				
				if (lastPos >= 0)	
				{
					int nalUnitLen = buffer.length-lastPos-3;
					byte[] hdr = BufferUtils.intToByteArray(nalUnitLen, 4);
					fragments.add(new PacketFragment(hdr, 0, hdr.length));
					fragments.add(new PacketFragment(buffer, lastPos+3, nalUnitLen));
					size += hdr.length+nalUnitLen;
				}
			}
		}
	}
	
	/**
	 * Returns at once for an empty packet. Otherwise it builds the tag header, runs the H.264
	 * analysis for codec 7, and pushes the header and fragments to the track's stream at dts.
	 * Exceptions are logged and not rethrown.
	 */
	public void write(RTPTrack track,long dts,boolean emptyPacket)
	{
		if (emptyPacket)
			return;
		
		try
		{
			byte[] header = null;
			IMediaStream stream = track.getRTPStream().getStream();
			boolean sendData = true;
			loadStreamProperties(stream);
			
			if (type == 9)
			{
					
				if (codec == 7)
				{ 							            
					frameType = 2; // inter frame unless a key frame NAL unit is found
		
					byte[] u40 = new byte[5];
					byte[] rs = new byte[20];
					byte[] rsNoAA = new byte[20];
					int len = getSize();
					// Reader over the current fragments; the rewrite below may replace them, so it
					// is rebuilt afterwards.
					PacketFragmentListReader fplr = new PacketFragmentListReader(fragments, len);
					if (fixH264WrappingProblems)
					{
						fixH264Wrapping(track,fplr);
						len = getSize();
						fplr = new PacketFragmentListReader(fragments, len);
					}

					RTPPacketCodecConfigInfo codecConfigInfo = null;
					boolean hasFilteredNALUnits = false;
					List<IPacketFragment> outputFragments = null;
		            if (nalUnitFilter > 0)
		            	outputFragments = new ArrayList<IPacketFragment>();
					
					// sendData becomes true only for a NAL unit of type 6 or lower, or an AUD (9).
					// A payload of only SPS/PPS or other types sends no frame data but can still
					// update the codec config.
					sendData = false;
					int nalPos = 0;
					while (true)
					{
						if (fplr.remaining() < 5)
						{
							// drop trailing bytes too short to hold a NAL unit
							int count = fplr.count();
							if (count < 0)
								count = 0;
							
							if (count > 0)
								PacketFragmentListReader.trim(fragments, count);
							
							size = count;
							if (!emptyPacket)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.valueOf("", 36+110));
							break;
						}
						
						// The unit's start offset in the payload, used as the fragment offset if
						// filtering keeps the unit.
						nalPos = fplr.count();
						
						fplr.get(u40);
						
						int nalUnitSize = BufferUtils.byteArrayToInt(u40, 0,4);
						int nalUnitType = (int)(u40[4] & 0x1f);

						if (nalUnitSize-1 > fplr.remaining() || nalUnitSize < 0)
							break;
						
						// The unit's full length, including its 4-byte prefix.
						int nalLen = 4+nalUnitSize;
						
						if (debugLog)
						{
							String txt = Base64.valueOf("", 1044/163)+( Integer.toHexString(u40[4]&0xff)) + FileChunk.lastIndexOf(23*63,"") + nalUnitSize + "" + len + FileChunk.lastIndexOf(35-49,"") + H264Utils.nalUnitTypeToStr(nalUnitType);
				    		if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(txt);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(txt);
						}

						int fill = 0;
						if (nalUnitType == 5)
						{
							sendData = true;
							frameType = 1; // key frame
						}
						else
						if (nalUnitType == 9)
						{
							sendData = true;
							if (fplr.remaining() >= nalUnitSize-1-fill)
							{
								byte[] body = new byte[nalUnitSize];
								body[0] = u40[4];
								fill += nalUnitSize-1;

								fplr.get(body, 1, fill);
								AudDecode audDecode = decodeAud(body,3,body.length-3);
								if (audDecode.isKeyFrame)
									frameType = 1; // key frame
								
								if (audDecode.codecConfigInfo != null)
									codecConfigInfo = audDecode.codecConfigInfo;
							}
						}
						else
						if (nalUnitType == 7 || nalUnitType == 8)
						{
							if (fplr.remaining() >= nalUnitSize-1-fill)
							{
								byte[] body = new byte[nalUnitSize];
								body[0] = u40[4];
								fill += nalUnitSize-1;

								fplr.get(body, 1, fill);
								
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								
								if (nalUnitType == 7)
									codecConfigInfo.sps = body;
								else if (nalUnitType == 8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									
									codecConfigInfo.ppss.add(body);
								}
							}
						}
						else
						if (nalUnitType == 1)
						{
							sendData = true;
							// Reads up to 20 bytes of the slice header, capped by the bytes left
							// and by the unit body length.
							fill = rs.length;
							if (fill > fplr.remaining())
								fill = fplr.remaining();
							if (fill > nalUnitSize-1)
								fill = nalUnitSize-1;
							
							fplr.get(rs, 0, fill);
							int newSize = 0;
							// Drops emulation-prevention 0x03 bytes; the index starts at 0 here
							// because rs begins right after the header byte.
							for (int srcIndex = 0, dstIndex = 0; srcIndex < fill; srcIndex++)
							{
								if (srcIndex < 2 || rs[srcIndex] != 0x03 || rs[srcIndex - 1] != 0 || rs[srcIndex - 2] != 0)
								{
									rsNoAA[dstIndex] = rs[srcIndex];
									dstIndex++;
									newSize++;
								}
							}
							BitReader bitReader = new BitReader(rsNoAA, newSize);
							bitReader.readExpGolomb();
							int sliceType = bitReader.readExpGolomb();
          
							if (sliceType == 2 || sliceType == 7)
								frameType = isISliceKey ? 1 : 2;
							else if (sliceType == 1 || sliceType == 6)
								frameType = 3; // disposable inter frame
							
							if (isAllISliceKey)
								frameType = 1;
							
							if (debugLog)
							{
								String txt = Base64.valueOf("", 7-23)+sliceType + FileChunk.lastIndexOf(862/203,"") + frameType + "" + FLVUtils.frameTypeToString(frameType) + Base64.valueOf("", 1076/163) + isISliceKey + FileChunk.lastIndexOf(113-89,"") + isAllISliceKey;
					    		if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(txt);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(txt);
							}
						}
						else
						if (nalUnitType <= 6)
							sendData = true;
							
						if (outputFragments != null)
						{
	            			// A kept unit is recorded as an offset and length with a null buffer;
	            			// the buffer is attached after the loop.
	            			if (nalUnitType < nalUnitFilter)
	            				outputFragments.add(new PacketFragment(null,nalPos,nalLen));
	            			else
	            				hasFilteredNALUnits = true;
						}
						
						if (fplr.remaining() < nalUnitSize-1-fill)
						{
							// keep only the NAL units before the truncated one
							int validLen = fplr.count()-5-fill;
							if (validLen < 0)
								validLen = 0;
							
							if (validLen > 0)
								PacketFragmentListReader.trim(fragments, validLen);
							
							size = validLen;
						    if (!emptyPacket)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.lastIndexOf(13*15,""));
							break;
						}
						
						// Skips the unit's remaining body; a count of 0 ends the loop.
						fplr.skip(nalUnitSize-1-fill);
						
						if (fplr.remaining() == 0)
							break;
					}

	            	// Runs only when something was filtered. It copies all fragments into one
	            	// array, points each kept fragment at it, since their offsets are payload
	            	// positions, and recomputes size from the kept ones.
	            	if (outputFragments != null && hasFilteredNALUnits && getSize() >= 0)
	            	{
	            		byte[] buff = new byte[getSize()];
	            		int pos = 0;
	            		for(IPacketFragment fragment : fragments)
	            		{
	        				int fragmentLen = fragment.getLen();
	        				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buff, pos, fragmentLen);
	        				pos += fragmentLen;
	            		}
	            		size = 0;
	            		for(IPacketFragment fragment : outputFragments)
	            		{
	            			fragment.setBuffer(buff);
	            			size += fragment.getLen();
	            		}
	            		
	            		fragments = outputFragments;
	            	}

					boolean setCodecConfig = false;
					boolean sendCodecConfig = false;
					
					byte[] rtpCodecConfig = null;
					// A codec config is built only when an SPS and a PPS list were both found in
					// this packet.
					if (codecConfigInfo != null && codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
					{
						byte[] profileLevelId = track.getProfileLevelIdBytes();
						rtpCodecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps,codecConfigInfo.ppss, profileLevelId);
						if (rtpCodecConfig != null)
						{
							byte[] currentCodecConfig = track.getCodecConfig();
							// The first config on a track is both stored and sent.
							if (currentCodecConfig == null)
							{
								sendCodecConfig = true;
	                            setCodecConfig = true;
							}
							else
							{
					    		if (isRTPPacketDebug)
								{
									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
									H264CodecConfigParts configParts = H264Utils.breakApartAVCC(rtpCodecConfig,0,rtpCodecConfig.length);
									String profileLevelIdStr = "";
									if (configParts != null)
									{
										String profileLevelIdStr2 = configParts.getProfileLevelIdStr();
										if (profileLevelIdStr2.length() > 0)
											profileLevelIdStr+=Base64.valueOf("",759/161)+profileLevelIdStr2.toUpperCase();
										String spropParameterSetsStr = configParts.getSpropParameterSetsStr();
										if (spropParameterSetsStr.length() > 0)
											profileLevelIdStr+=Base64.valueOf("",63*45)+spropParameterSetsStr;
									}
									WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.valueOf("",124+21)+profileLevelIdStr);
									WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.valueOf("",-56-(-43))+BufferUtils.encodeHexString(codecConfigInfo.sps));
									WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.lastIndexOf(1242/187,"")+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
									WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.lastIndexOf(124+107,"")+configInfo.toString());
								}
							
								// Later configs are stored whenever their bytes differ, and sent
								// only when sendCodecConfigChanges is set.
								setCodecConfig = !Arrays.equals(currentCodecConfig, rtpCodecConfig);
								if (sendCodecConfigChanges)
									sendCodecConfig = !Arrays.equals(currentCodecConfig, rtpCodecConfig);
							}
						}						
					}
					
					if (setCodecConfig)
						track.setCodecConfig(rtpCodecConfig);
					
					if (sendCodecConfig)
					{
						// The config goes out at the same dts, ahead of this frame's data.
						RTPUtils.writeCodecConfig(track,dts, rtpCodecConfig);
					}						
				}

				// Video header byte: codec in the low nibble and frameType in the high nibble;
				// codec 7 with frameType 1 gives 0x17. Codecs 7, 8, 10 and 11 add a byte of 1 and
				// timeoffset as three big-endian bytes; for example, 40 gives 00 00 28.
				switch(codec)
				{
					default:
						header = new byte[1];
						header[0] = (byte)(codec + (frameType << 4));
						break;
					case 7:
					case 8:
					case 10:
					case 11:
						header = new byte[5];
						header[0] = (byte)(codec + (frameType << 4));
						header[1] = 1; 
						header[2] = (byte)((timeoffset >> 16) & 0xFF);
						header[3] = (byte)((timeoffset >> 8) & 0xFF);
						header[4] = (byte)(timeoffset & 0xFF);
						break;
				}
			}
			else if (type == 8)
			{
				// Audio header byte: codec shifted into the high nibble plus frameType; codec 10
				// adds a second byte of 1, so codec 10 with frameType 0 gives A0 01.
				switch(codec)
				{
					default:
						header = new byte[1];
						header[0] = (byte)((codec << 4) + frameType);
						break;
					case 10:
						header = new byte[2];
						header[0] = (byte)((codec << 4) + frameType);
						header[1] = 1;
						break;
				}
			}

			// Audio and data keep sendData true, so they are sent whenever the payload is
			// non-empty.
			if (sendData && getSize() > 0)
			{
				int headerLen = (header == null?0:header.length);
				// The size declared to the stream is the header plus the payload, and it must
				// match the bytes added below.
				int totlen = getSize() + headerLen;
				if (stream != null)
				{
					track.checkSendMetadata(dts);
					if (debugLog)
					{
			    		String txt = Base64.valueOf("", 27*51)+(type == 9 ? FileChunk.lastIndexOf(-60-(-64),"") : Base64.valueOf("",336/51))+Base64.valueOf("",69+30)+ totlen + Base64.valueOf("",122-34) + dts + "" + timecode + "" + System.currentTimeMillis() + "" + timeoffset + (type == 9 ? FileChunk.lastIndexOf(-40-46,"") + (frameType == 1) : "");
			    		if (isRTPPacketDebug)
			    			WMSLoggerFactory.getLogger(RTPPacket.class).info(txt);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(txt);
					}
					
					byte[] testBuff = null;
					int testPos = 0;
					
					if (type == 9)
					{
						int len = header.length;
						for(IPacketFragment fragment : fragments)
						{
							len += fragment.getLen();
						}
						
						stream.setVideoTC(dts,true);
						stream.setVideoSize(totlen);
						stream.startVideoPacket();
						stream.addVideoData(header, 0, header.length);
					}
					else if (type == 8)
					{
						stream.setAudioTC(dts,true);
						stream.setAudioSize(totlen);
						stream.startAudioPacket();
						stream.addAudioData(header, 0, header.length);
					}
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(dts,true);
						stream.setDataSize(totlen);
						stream.startDataPacket();
						// Types 15 and 18 build no header, hence the null check.
						if (header != null)
							stream.addDataData(header, 0, header.length);
					}
					
					for(IPacketFragment fragment : fragments)
					{
						int fragmentLen = fragment.getLen();
						// Zero-length fragments, such as ones left by filtering, are skipped.
						if (fragmentLen <= 0)
							continue;
						if (type == 9)
						{
							if (testBuff != null)
							{
								System.arraycopy(fragment.getBuffer(), fragment.getOffset(), testBuff, testPos, fragment.getLen());
								testPos+=fragment.getLen();
							}
							
							stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragmentLen);
						}						
						else if (type == 8)
						{
							stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragmentLen);
						}
						else if (type == 18 || type == 15)
						{
							stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragmentLen);
						}
					}
							
					if (testBuff != null)
					{
						int maxFrameType = 0;
						int testPos2 = 0;
						int nalCount = 0;
						while (true)
						{
							if (testBuff.length - testPos2 < 5)
								break;
							
							int nalLen = BufferUtils.byteArrayToInt(testBuff, testPos2, 4);
							int nalType = (int)(testBuff[testPos2+4] & 0x1f);
							int nalFrameType = (int)((testBuff[testPos2+4] >> 5) & 0x7);
							if (nalFrameType > maxFrameType)
								maxFrameType = nalFrameType;
							testPos2 = testPos2+4+nalLen;
							nalCount++;
							if (testPos2 >= testBuff.length)
								break;
						}
					}
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.valueOf("", 17*31)+e.toString());
			e.printStackTrace();
		}
		
		
	}
	public boolean isFixH264WrappingProblems() {
		return fixH264WrappingProblems;
	}

	/**
	 * When false, write and getH264CodecConfigInfo read the fragments as already length-prefixed,
	 * without the start-code rewrite.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems) {
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis() {
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis) {
		this.timecodeMillis = timecodeMillis;
	}
	
}
