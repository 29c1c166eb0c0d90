/*
 * Packs AAC audio frames into RTP packets and builds the matching SDP description for the track.
 * handleAMFPacket learns the sample rate, channel count and samples per frame once from the
 * stream's codec config packet, turns the millisecond timecode into an RTP timestamp, puts a
 * length prefix before the raw frame and hands the packet to the base class's pending-block queue.
 * getDescribeInfo sets the same timescale, channels and sampleCount fields, taking them from
 * client track info or from the audio setup packet. When the client supplies no config string, it
 * builds one bit by bit.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{	
	/**
	 * Sample rate used as the RTP clock; -1 means not yet known, so handleAMFPacket keeps trying
	 * to read it from the codec config packet.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to step the RTP timestamp from one frame to the next;
	 * getDescribeInfo may double it.
	 */
	protected int sampleCount = 1024;
	
	/**
	 * Rate and timestamp of the last frame sent, kept so the drift correction can step timestamps
	 * by sampleCount and not round each one from milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long absTimecode)
	{
		int len = 0;
		
		// send RTCP data
		len += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, audioPacket, absTimecode);
		
		try
		{
			if (audioPacket.getSize() >= 4)
			{
		        int inFlags = audioPacket.getFirstByte();
		        int inType = audioPacket.getSecondByte();
		
				// skip AAC packets (codec 10) that are not raw frames (type 1)
				if (FLVUtils.getAudioCodec(inFlags) == 10 && inType != 1)
		            return len;
				
		        if (timescale < 0)
		        {
			    	AMFPacket codecConfigPkt = stream.getAudioCodecConfigPacket(absTimecode);
			    	
			    	if (codecConfigPkt != null && codecConfigPkt.getSize() >= 4)
			    	{
			    		// The config payload starts after the two FLV audio tag bytes (flags and
			    		// packet type).
			    		int headerStartOffset = 2;
			    		AACFrame frameData = AACUtils.decodeAACCodecConfig(codecConfigPkt.getData(), headerStartOffset);
			    		if (frameData != null)
			    		{
			    			timescale = frameData.getSampleRate();
			    			channels = frameData.getChannels();
			    			sampleCount = frameData.getSampleCount();
			    		}
			    			
			    	}
		        }
		

		        // With no usable codec config there is no clock rate, so the frame is dropped.
		        if (timescale <= 0)
		            return len;
		        
		        // Millisecond timecode scaled to the sample clock, for example 1000 ms at 44100 Hz
		        // gives 44100.
		        long audioTimestamp = Math.round((absTimecode * timescale) / 1000.0);
		        
		    	// correct for timecode drift - in case absTimecode is out of sync with actual timestamp
		        if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
		        {
		        	lastAACSampleRate = timescale;
		        	lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
		        }
		        else
		        {
		        	// Example at 44100 Hz with 1024 samples per frame: a last timestamp of 44100
		        	// gives 45124, which is about 1023 ms; if absTimecode is within 1 ms of that,
		        	// the stepped value is used, otherwise the timestamp is recomputed from the
		        	// timecode.
		        	long newAudioTimestamp = lastAACTimecode + sampleCount;
		            int diff = (int)Math.abs(Math.round((newAudioTimestamp * 1000.0) / lastAACSampleRate) - absTimecode);
		            
		            if (diff <= 1)
		            {
		            	audioTimestamp = newAudioTimestamp;
		                lastAACTimecode = newAudioTimestamp;
		            }
		            else
		            	lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
		        }
		        
			    byte[] inData = audioPacket.getData();
				int startOffset = 2;
				// Frame bytes follow the two FLV audio tag bytes.
				int inSize = audioPacket.getSize() - startOffset;
				
			    byte[] frameHeader = new byte[6];

			    // payload length: a run of 0xff bytes followed by the remainder
			    int ix = 0;
			    int reducinginSize = inSize;
			    // Example: a 600-byte frame writes 0xff, 0xff and then 90 (600 - 255 - 255), so ix
			    // is 3.
			    while(reducinginSize > 0xff)
			    {
			    	frameHeader[ix++]=(byte)0xff;
			    	reducinginSize -= 0xff;
			    }
			    
			    // An exact remainder of 255 needs a closing 0x00 so the length is not read as
			    // continuing; a 255-byte frame gives 0xff, 0x00.
			    if (reducinginSize == 0xff)
			    {
			    	frameHeader[ix++]=(byte)0xff;
			    	frameHeader[ix++]=(byte)0x0;
			    }
			    else
			    	frameHeader[ix++]=(byte)reducinginSize;
			    
				// 12 bytes RTP header
				int packetSize = 12 + ix + inSize;
			    byte[] packetData = new byte[packetSize];
			    
			    // The first 12 bytes of packetData are left empty for the RTP header, and the
			    // prefix and frame are copied in after queuing; writePendingBlocks is called only
			    // once both copies are done.
			    addPendingBlock(new RTPPacketizerBase.PendingBlock(packetData, packetSize, audioTimestamp));
			    
			    System.arraycopy(frameHeader, 0, packetData, 12, ix);
			    System.arraycopy(inData, startOffset, packetData, 12+ix, inSize);
				
			    len += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith(892 / 140, "")+e.toString());
            e.printStackTrace();
        }
        
		return len;
	}
	
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoSetupPacket, AMFPacket audioSetupPacket, int duration, int timescale)
	{
		StringBuffer sdpBuf = new StringBuffer();

		// Resets channels so that a failed or partial parse leaves 0 and not a value left over
		// from an earlier call.
		channels = 0;

		this.timescale = timescale;
		
		try
		{
			long audioTimecode = videoSetupPacket == null?0:videoSetupPacket.getAbsTimecode();

			String config = null;
			int indexLength = -1;
			// Defaults for the fmtp values; a negative value keeps its entry out of the fmtp line.
			int indexDeltaLength = 15;
			int fmtpValue = 2;
			int audioRate = -1;
			int audioChannels = -1;
			int fmtpSizeLength = 0;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack clientAudioTrack = rtpStream.getAudioTrack();

					String mode = clientAudioTrack==null?null:clientAudioTrack.getTrackInfo(Base64.endsWith(644 / 170, ""));
					// Client-supplied values are read only when the client track's mode info
					// matches one given value. A missing key sets its value to -1, which drops its
					// fmtp entry; a value that fails to parse keeps the default.
					if (mode != null && mode.equalsIgnoreCase(JSON.concat("", 35 * 47)))
					{
						String sizeLengthStr = clientAudioTrack.getTrackInfo(JSON.concat("", 57 * 35));
						if (sizeLengthStr != null)
						{
							try
							{
								fmtpSizeLength = Integer.parseInt(sizeLengthStr);
							}
							catch (Exception e)
							{
							}
						}
						else
							fmtpSizeLength = -1;

						String configStr = clientAudioTrack.getTrackInfo(Base64.endsWith(13 - 43, ""));
						if (configStr != null)
							config = configStr;

						String indexLengthStr = clientAudioTrack.getTrackInfo(Base64.endsWith(-44 - 34, ""));
						if (indexLengthStr != null)
						{
							try
							{
								indexLength = Integer.parseInt(indexLengthStr);
							}
							catch (Exception e)
							{
							}
						}
						else
							indexLength = -1;

						String indexDeltaLengthStr = clientAudioTrack.getTrackInfo(Base64.endsWith(111 + 96, ""));
						if (indexDeltaLengthStr != null)
						{
							try
							{
								indexDeltaLength = Integer.parseInt(indexDeltaLengthStr);
							}
							catch (Exception e)
							{
							}
						}
						else
							indexDeltaLength = -1;

						String fmtpValueStr = clientAudioTrack.getTrackInfo(JSON.concat("", 62 - 47));
						if (fmtpValueStr != null)
						{
							try
							{
								fmtpValue = Integer.parseInt(fmtpValueStr);
							}
							catch (Exception e)
							{
							}
						}
						else
							fmtpValue = -1;
						
						// These take effect later only if the rate is positive.
						audioRate = clientAudioTrack.getTimescale();
						audioChannels = clientAudioTrack.getChannelCount();
					}
				}
			}

			// Fallback config fields, used when no audio setup packet decodes.
			int forcedAudioRate = 4;
			int forcedAudioChannels = 2;
			int forcedAudioProfileObjType = 2;
			int forcedAudioSizeLength = 0;
			int forcedAudioProfileID = 255;

			byte[] forcedAudioConfig = new byte[1];
			forcedAudioConfig[0] = 0;

			AACFrame aacCodecConfigData = null;

			if (audioSetupPacket != null && audioSetupPacket.getSize() >= 4)
			{
				// The two FLV audio tag bytes are stripped so the AAC config is decoded from
				// offset 0.
				byte[] configData = new byte[audioSetupPacket.getSize() - 2];
				int startOffset = 2;
				System.arraycopy(audioSetupPacket.getData(), startOffset, configData, 0, configData.length);

				aacCodecConfigData = AACUtils.decodeAACCodecConfig(configData, 0);
				if (aacCodecConfigData != null)
				{	
					// A timescale passed in by the caller takes precedence over the rate found in
					// the config.
					if(this.timescale<=0)
						this.timescale = aacCodecConfigData.getSampleRate();
					
					channels = aacCodecConfigData.getChannels();
					forcedAudioProfileObjType = aacCodecConfigData.getProfileObjectType();
					forcedAudioRate = aacCodecConfigData.getRateIndex();
					forcedAudioChannels = aacCodecConfigData.getChannelIndex();
				}
			}

			// no config from the client: build one from the AAC codec config
			if (config == null)
			{
				// The writes below total 48 bits, which fills the six-byte buffer exactly. The
				// profile, rate index and channel index go in 5-, 4- and 4-bit fields.
				byte[] configOut = new byte[6];
				
				BitWriter bitWriter = new BitWriter(configOut);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 1);
				
				bitWriter.putInt(6, 0);
				bitWriter.putInt(4, 0);
				bitWriter.putInt(3, 0);
				bitWriter.putInt(5, forcedAudioProfileObjType);
				bitWriter.putInt(4, forcedAudioRate);
				bitWriter.putInt(4, forcedAudioChannels);
				bitWriter.putInt(3, forcedAudioSizeLength);
			
				bitWriter.putInt(1,0);
				bitWriter.putInt(1,0);
				bitWriter.putInt(1,0);
				bitWriter.putInt(8,forcedAudioProfileID);
				
				bitWriter.putInt(6,0);
			
				// The bytes are hex-encoded, and the result is upper-cased when it goes into the
				// fmtp line.
				config = BufferUtils.encodeHexString(configOut);
			}
			
			// Only a client track read above sets audioRate. If its rate is higher than the
			// current timescale, sampleCount doubles (for example 1024 to 2048) before the
			// client's rate and channels replace the current ones.
			if (audioRate > 0)
			{
				if (audioRate > this.timescale)
					sampleCount = sampleCount << 1;

				this.timescale = audioRate;
				channels = audioChannels;
			}

			// First SDP line, from payload type, timescale and channel count.
			sdpBuf.append(JSON.concat("", 11 - -12) + sdpTypeId + JSON.concat("", 13 * 55) + this.timescale + "" + channels + Base64.endsWith(91 + 60, ""));

			String fmtpStr = "";
			
			// Entries are appended in a fixed order, and each is included only if its value is
			// non-negative or present.
			if (indexDeltaLength >= 0)
				fmtpStr += JSON.concat("", 31 - 11) + indexDeltaLength;

			if (fmtpValue >= 0)
				fmtpStr += Base64.endsWith(27 * 25, "") + fmtpValue;

			if (fmtpSizeLength >= 0)
				fmtpStr += JSON.concat("", -63 - 12) + fmtpSizeLength;

			if (config != null)
				fmtpStr += Base64.endsWith(122 - 119, "") + config.toUpperCase();

			if (indexLength >= 0)
				fmtpStr += JSON.concat("", 11 * 25) + indexLength;

			// The first character of the joined entries is removed before they are written.
			if (fmtpStr.length() > 0)
				fmtpStr = fmtpStr.substring(1);

			sdpBuf.append(Base64.endsWith(37 - -35, "") + sdpTypeId + " " + fmtpStr + Base64.endsWith(37 * 25, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.concat("", 33 * 27) + e.toString());
		}

		// The result is built even after an exception, and then carries whatever SDP text was
		// built before the failure.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}


}
