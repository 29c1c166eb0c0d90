/*
 * Builds RTCP sender report packets and converts millisecond times to 64-bit NTP-style timestamps.
 * createSenderReport copies the SR_PACKET template and writes the sender fields into it, and
 * toNtpTime produces the 64-bit value of the kind held in its ntpTimestamp field.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{

	public static final byte[] SR_PACKET = {};
	
	/**
	 * Base times in milliseconds on the same scale as toNtpTime's input; times below msb0baseTime
	 * are measured from msb1baseTime and flagged by the top seconds bit.
	 */
	protected static final long msb0baseTime = 	2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	
	
	/**
	 * Writes SSRC at byte 4, the 8-byte NTP timestamp at 8, then the RTP timestamp at 16, packet
	 * count at 20 and byte count at 24, each 4 bytes, so the template must be at least 28 bytes
	 * long; exceptions are logged and rtn is returned as it stands.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTimestamp, long rtpTimestamp, long pktCount, long byteCount)
	{
		byte[] rtn = null;
		try
		{
			rtn = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET,0,rtn,0,rtn.length);
	
			long ssrc = rtpTrack.getSSRC();
	
			int offset = 4;
			BufferUtils.longToByteArray(ssrc,rtn,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(ntpTimestamp,rtn,offset,8);
			offset+=8;
			BufferUtils.longToByteArray(rtpTimestamp,rtn,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(pktCount,rtn,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(byteCount,rtn,offset,4);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.endsWith(668 / 177, "") + e.toString());
			e.printStackTrace();
		}
		return rtn;
	}
	
	
	public static long toNtpTime(long t)
	{
		boolean useBase1 = t < msb0baseTime; 
		long secondsSinceBase;
		long msb;
		if (useBase1)
		{
			msb = 0x80000000L;
			secondsSinceBase = t - msb1baseTime;
		} 
		else
		{
			msb = 0;
			secondsSinceBase = t - msb0baseTime;
		}
		// secondsSinceBase holds milliseconds here; for t = msb1baseTime + 1500 it is 1500, giving
		// 1 second with the top bit set and fractional = 500 * 2^32 / 1000 = 0x80000000, half a
		// second.
		long secondsSinceBaseTemp = secondsSinceBase / 1000;
		//fractional part truncated into 32 bits
		long fractional = ((secondsSinceBase % 1000) * 0x100000000L) / 1000;
		// set MSB to distinguish between base0 and base1
		long seconds = msb | secondsSinceBaseTemp;
		
        // seconds are upper 32 bits, fraction is lower 32 bits.
	    return (seconds << 32) | fractional;

	}	

	
	
}
