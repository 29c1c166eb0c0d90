/*
 * Helpers for MPEG audio frames that map a layer number to an object type, find where a run of
 * frames really starts inside a buffer, build an 18-byte WAVEFORMATEX block from one frame header,
 * and read the layer straight from header bits. decodeFirstChunkMP3 does the main work by trying
 * every byte position as a frame header and grouping plausible headers by their stream-constant
 * bits. It then confirms headers that are followed by another header of the same group one frame
 * later, and picks the group with the most confirmations. The other methods each decode a header
 * on their own and share no state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on a plausible frame size; a decoded header that claims more is treated as a
	 * false sync match.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
		
	/**
	 * Any layer other than 1 or 2, including unknown values, maps to the layer-3 object type.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		switch (layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		
		return objectType;
	}
	
	/**
	 * Returns the first confirmed frame offset, counted from offset in data, or -1 when no group
	 * has a single confirmed successor. data must hold at least offset+size-1 bytes for the
	 * four-byte window reads.
	 */
	public static int decodeFirstChunkMP3(byte[] data, int offset, long size, int fnum)
	{
		int offsetFirstFrame = -1;
		
		byte[] header = new byte[4];
		MP3HeaderData hdr = new MP3HeaderData();
		
	   	Map<String, FrameInfo> frameInfos = new HashMap<String, FrameInfo>();
    	FrameInfo frameInfoIn = null;

    	// Every position is tried, so bytes inside frame payloads can also look like headers; the
    	// grouping and the successor check below filter those out.
    	for(int p=0; p<size-4; p++)
    	{
    		System.arraycopy(data, offset+p, header, 0, 4);
    		
			int nHeader = MP3BufferedDecoder.syncHeader((byte)0, header, hdr);
			if (nHeader!=0)
			{
				MP3BufferedDecoder.decodeHeader(nHeader, 0, hdr);
				
				int frameSize = MP3BufferedDecoder.calculateFrameSize(hdr);
				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(hdr);
				int bitrate = hdr.bitrate_instant();
				
				// Drops headers whose frame size, bitrate or sample count is zero or out of range,
				// which rejects many random byte patterns early.
				if (frameSize>0 && frameSize<=MP3Utils.LARGEST_FRAMESIZE && bitrate>0 && samplesPerFrame>0)
				{
					// group candidate frames by header fields that must stay constant within a stream
					String key = Integer.toHexString(nHeader & 0xFFF80C00);
					FrameInfo frameInfo = null;
					if (frameInfos.containsKey(key))
					{
						frameInfo = frameInfos.get(key);
					}
					else
					{
						frameInfo = new FrameInfo(p);
						frameInfo.info = JSON.concat("", 92-87)+frameSize+JSON.concat("", 3*31)+samplesPerFrame+JSON.concat("", -43 - -32)+bitrate;
						frameInfos.put(key, frameInfo);
					}
					
					if (frameInfo!=null)
						frameInfo.addFrame(p, frameSize);
				}
			}
    	}
    	
    	for(String key : frameInfos.keySet())
    	{
    		FrameInfo frameInfo = frameInfos.get(key);
    		// A frame at offsetLook is confirmed when another header of the same group sits at
    		// offsetLook+len+4; for example, a 417-byte frame at 100 needs a match at 521. The
    		// last recorded offset of a group is never tested.
    		for(int i=0; i<frameInfo.offsets.size()-1; i++)
    		{
    			Integer offsetLook = (Integer)frameInfo.offsets.get(i);
    			int len = (Integer)frameInfo.framesizes.get(i);
    			Integer offsetTest = new Integer(offsetLook+len+4);
    			boolean okay = frameInfo.offsetMap.containsValue(offsetTest);
    			
    			if (okay)
    			{
    	    		frameInfo.count++;
    	    		if (frameInfo.offsetGood == -1)
    	        		frameInfo.offsetGood = offsetLook;
    			}
    		}
    	}
    	
    	// frameInfoIn is never assigned, so the group is always chosen by count: the first group
    	// to reach the highest count wins, and HashMap iteration order decides ties.
    	FrameInfo frameInfoOut = frameInfoIn;
    	if (frameInfoOut==null)
    	{
    		int maxOkay = 0;
    		for(String key : frameInfos.keySet())
    		{
    			FrameInfo frameInfo = frameInfos.get(key);
    			if (frameInfo.count>maxOkay)
    			{
    				maxOkay = frameInfo.count;
    				frameInfoOut = frameInfo;
    			}
    		}    			
    	}
    	
    	if (frameInfoOut!=null)
    	{
			// Prefers the first confirmed offset over the group's first sighting, because the
			// first sighting may be an unconfirmed match.
			offsetFirstFrame = frameInfoOut.offsetGood==-1?frameInfoOut.offset:frameInfoOut.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.concat("", 51-28)+frameInfoOut.info+Base64.endsWith(174/40, "")+fnum+Base64.endsWith(21*19, "")+offsetFirstFrame+Base64.endsWith(7+108, "")+frameInfoOut.count+Base64.endsWith(19+92, "")+frameInfoIn);
    	}
    	
    	return offsetFirstFrame;
	}

	/**
	 * Collects the candidate headers of one group: offsets and framesizes are parallel lists in
	 * scan order, offsetMap holds the same offsets for the successor lookup, and offset is the
	 * first sighting. count and offsetGood record the confirmed frames.
	 */
	static class FrameInfo
	{
		public int count = 0;
		public int offset = 0;
		public int offsetGood = -1;
		public List<Integer> offsets = new ArrayList<Integer>();
		public Map<Integer, Integer> offsetMap = new HashMap<Integer, Integer>();
		public List<Integer> framesizes = new ArrayList<Integer>();
		public String info;
		
		public FrameInfo(int offset)
		{
			this.offset = offset;
		}

		public void addFrame(int offset, int length)
		{
			Integer iOffset = new Integer(offset);
			this.offsets.add(iOffset);
			this.offsetMap.put(iOffset, iOffset);
			this.framesizes.add(new Integer(length));
		}
		
	}
	
	/**
	 * Returns null when syncHeader finds no header in frameData. Otherwise the 18 bytes are format
	 * tag, channels, sample rate, average bytes per second, block align, bits per sample and extra
	 * size, in 2+2+4+4+2+2+2 bytes, each low byte first.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frameData)
	{
		byte[] header = null;
		
		MP3HeaderData hdr = new MP3HeaderData();
		int nHeader = MP3BufferedDecoder.syncHeader((byte)0, frameData, hdr);
		if (nHeader!=0)
		{
			header = new byte[18];
			MP3BufferedDecoder.decodeHeader(nHeader, 0, hdr);
			
			int offset = 0;
			// Layers 1 and 2 get one tag value and layer 3 gets another; the high byte is zero.
			header[offset+0] = hdr.h_layer<3?(byte)'P':(byte)'U'; // Waveformat FormatTag
			header[offset+1] = 0;             
			offset += 2;
			
			int freq = MP3BufferedDecoder.frequency(hdr);
			MP3BufferedDecoder.samples_per_frame(hdr);
		    // Mode 3 gives one channel; every other mode, including unexpected values, gives two.
		    switch(hdr.h_mode)
		    {
				case 3: // single channel
					BufferUtils.intToByteArray(1, header, offset, 2, true);
					break;
				case 0: // stereo
				case 1: // joint stereo
				case 2: // dual channel
				default:
					BufferUtils.intToByteArray(2, header, offset, 2, true);
					break;
		    }
			offset += 2;
			
			BufferUtils.intToByteArray(freq, header, offset, 4, true); // sample rate
			offset += 4;
			// Only channels and sample rate come from the header; average rate, bits per sample
			// and extra size stay zero, and block align is set to 1.
			BufferUtils.intToByteArray(0, header, offset, 4, true); // Waveformat AvgBytesPerSec
			offset += 4;
			header[offset+0] = (byte)0x01; // Waveformat BlockAlign
			header[offset+1] = 0;   // Waveformat BlockAlign
			offset += 2;
			header[offset+0] = 0; // Waveformat BitsPerSample
			header[offset+1] = 0; // Waveformat BitsPerSample
			offset += 2;
				
			BufferUtils.intToByteArray(0, header, offset, 2, true); // appended bytes following WAVEFORMATEX
			offset += 2;
		}
	
		return header;
	}

	/**
	 * Takes bits 1 and 2 of the second header byte and subtracts them from 4: 0xFB gives 1 and
	 * layer 3, 0xFD gives 2 and layer 2, and 0xFF gives 3 and layer 1, while a bit value of 0
	 * yields 4. Fewer than two bytes gives -1, and the sync bits are not checked.
	 */
	public static int getLayer(byte[] data, int offset, int len)
	{
		int layer = -1;
		
		if (len>=2)
			layer = 4-((data[offset+1]>>1)&0x03);

		return layer;
	}
	
}
