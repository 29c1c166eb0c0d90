/*
 * Provides the shared machinery that concrete RTP depacketizers build on: header helpers that
 * strip padding and skip extensions, per-stream source checks, one-time codec-id setters and clock
 * alignment. init must run after setProperties, because it reads the RTCP-missing interval from
 * the merged properties. checkRTPSSRC and checkRTCPSSRC screen incoming packets and share
 * expectedSSRC and one warning flag, so whichever packet arrives first fixes the expected SSRC for
 * both. handleRTPPacket matches the track's RTP-Info sequence number to seed the RTCP handler's
 * time sync, and subclasses reach it through super before their own payload handling.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
    /**
     * SSRC of the first checked RTP or RTCP packet; -1 means none has been seen yet.
     */
    private long expectedSSRC = -1;
    /**
     * Shared by both IP-change warnings and the RTP SSRC warning, so at most one of those three is
     * logged per depacketizer.
     */
    private boolean ssrcWarningLogged = false;
    private boolean rtcpSSRCWarningLogged = false;
    protected boolean debugLog = false;

    /**
     * True until the first checkRTPSSRC call, which then caches the stream's check settings and
     * source host once.
     */
    private boolean rtpSSRCChecked = true;
    private boolean rtpCheckSSRC = true;
    private String rtpSourceHost = null;

    private boolean rtcpSSRCChecked = true;
    private boolean rtcpCheckSSRC = true;
    private String rtcpSourceHost = null;

    /**
     * Milliseconds without time sync before checkRTCPMissingWarning logs; init may override it
     * from properties, and zero or less turns the warning off.
     */
    protected int rtcpMissingWarningTime = 6000;
    protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Subclasses feed this handler with RTCP packets, and handleRTPPacket seeds its time sync from
	 * RTP-Info.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected int removeRTPPadding(byte[] rtpPacketBuffer, int rtpPacketOffset, int rtpPacketLength)
	{
		int newPacketPayloadLength = rtpPacketLength;
		if (rtpPacketLength > 0)
		{
	        // Bit 5 of the first header byte is the RTP padding flag; when it is set the last byte
	        // holds the pad count. Example: 172 bytes ending in 4 gives 168, and a count larger
	        // than the packet clamps to 0.
	        boolean hasRTPPadding = ((rtpPacketBuffer[rtpPacketOffset + 0] >> 5) & 0x01) == 1 ? true : false; 
			if (hasRTPPadding && rtpPacketBuffer[rtpPacketOffset + rtpPacketLength - 1] != 0)
			{
				newPacketPayloadLength = newPacketPayloadLength - (rtpPacketBuffer[rtpPacketOffset + rtpPacketLength - 1] & 0xff);
				if (newPacketPayloadLength < 0)
					newPacketPayloadLength = 0;
			}			
		}
		return newPacketPayloadLength;
	}
	
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		// Only the first call per depacketizer reaches the track; later calls, even with another
		// codec id, are ignored.
		if (setVideoCodecId)
			return;
		track.setPublishVideoCodecId(codecId);
		setVideoCodecId = true;
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (setAudioCodecId)
			return;
		track.setPublishAudioCodecId(codecId);
		setAudioCodecId = true;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing properties rather than replacing them, so keys set earlier
		// survive unless overwritten.
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// The default of 6000 stays when the property is absent.
		rtcpMissingWarningTime = properties.getPropertyInt(JSON.concat("", 21 * 61), rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	public void checkRTCPMissingWarning()
	{
		// The first call only starts the clock. After that a warning is logged whenever more than
		// rtcpMissingWarningTime ms have passed since the last one; with the default, calls at 0
		// and 6001 ms log once and restart the interval.
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0)
		{
			if ((System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.concat("", 37 * 17));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}
	
	public boolean checkRTPSSRC(SocketAddress sourceAddress, RTPTrack track, byte[] rtpDataBuffer, int rtpDataOffset, int rtpDataLength)
	{
        // The stream's SSRC and IP-check settings are read only on the first packet, and when IP
        // checking is on that packet's host becomes the reference.
        if (rtpSSRCChecked)
        {
        	rtpCheckSSRC = track.getRTPStream().isCheckSSRC();
            
        	if (track.getRTPStream().isCheckIpAddr() && sourceAddress != null && sourceAddress instanceof InetSocketAddress)
        		rtpSourceHost = ((InetSocketAddress)sourceAddress).getAddress().getHostAddress();
	            
        	rtpSSRCChecked = false;
        }

        boolean ipChecksOut = true;

		// make sure the IP address doesn't change during the stream
        if (rtpSourceHost != null && (sourceAddress != null && sourceAddress instanceof InetSocketAddress)
			&& !((InetSocketAddress)sourceAddress).getAddress().getHostAddress().equals(rtpSourceHost))
        {
            ipChecksOut = false;
			if (!ipChecksOut && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith(91 - 52, "") + ((InetSocketAddress)sourceAddress).getAddress().getHostAddress() + "" + rtpSourceHost);
				ssrcWarningLogged = true;
			}
        }

        boolean rtpSSRCChecksOut = true;

        if (rtpCheckSSRC)
        {
        	rtpSSRCChecksOut = false;
            
			// make sure the SSRC doesn't change during the stream
    		long rtpSSRC = BufferUtils.byteArrayToLong(rtpDataBuffer, rtpDataOffset + 8, 4);

            // The first SSRC seen, from RTP or RTCP, is accepted as the expected one; any later
            // different value fails.
            if (expectedSSRC == -1)
            {
            	expectedSSRC = rtpSSRC;
            	rtpSSRCChecksOut = true;
            }
            else if (rtpSSRC == expectedSSRC)
            	rtpSSRCChecksOut = true;

			if (!rtpSSRCChecksOut && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith(43 * 59, "") + Long.toHexString(expectedSSRC) + "" + Long.toHexString(rtpSSRC));
				ssrcWarningLogged = true;
			}			
        }
        
        // Both checks must pass; false tells callers to drop the packet.
        return (ipChecksOut && rtpSSRCChecksOut);
	}

	public boolean checkRTCPSSRC(SocketAddress sourceAddress, RTPTrack track, byte[] rtcpDataBuffer, int rtcpDataOffset, int rtcpDataLength)
	{
        if (rtcpSSRCChecked)
        {
        	rtcpCheckSSRC = track.getRTPStream().isCheckSSRC();
            
        	if (track.getRTPStream().isCheckIpAddr() && sourceAddress != null && sourceAddress instanceof InetSocketAddress)
        		rtcpSourceHost = ((InetSocketAddress)sourceAddress).getAddress().getHostAddress();
	            
        	rtcpSSRCChecked = false;
        }

        boolean ipChecksOut = true;

		// make sure the IP address doesn't change during the stream
        if (rtcpSourceHost != null && (sourceAddress != null && sourceAddress instanceof InetSocketAddress)
			&& !((InetSocketAddress)sourceAddress).getAddress().getHostAddress().equals(rtcpSourceHost))
        {
            ipChecksOut = false;
			if (!ipChecksOut && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.concat("", 43 - 60) + ((InetSocketAddress)sourceAddress).getAddress().getHostAddress() + "" + rtpSourceHost);
				ssrcWarningLogged = true;
			}
        }

        boolean rtcpSSRCChecksOut = true;

        if (rtcpCheckSSRC)
        {
        	rtcpSSRCChecksOut = false;
            
			// make sure the SSRC doesn't change during the stream
    		long rtcpSSRC = BufferUtils.byteArrayToLong(rtcpDataBuffer, rtcpDataOffset + 4, 4);

            if (expectedSSRC == -1)
            {
            	expectedSSRC = rtcpSSRC;
            	rtcpSSRCChecksOut = true;
            }
            else if (rtcpSSRC == expectedSSRC)
            	rtcpSSRCChecksOut = true;

			if (!rtcpSSRCChecksOut && !rtcpSSRCWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.concat("", -20 + 79) + Long.toHexString(expectedSSRC) + "" + Long.toHexString(rtcpSSRC));
				rtcpSSRCWarningLogged = true;
			}			
        }
        
        return (ipChecksOut && rtcpSSRCChecksOut);
	}
	
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		// Nothing is registered when the track's stream has no application instance.
		if (track.getStream().getAppInstance() != null)
		{
	        // The listener class is named by a property and created by reflection, so it needs an
	        // accessible no-argument constructor and must implement IRTCPEventNotify; if creation
	        // or the cast throws, the error is logged and no listener is added.
	        String rtcpEventNotifyClass = properties.getPropertyStr(Base64.endsWith(1313 / 204, ""));
        	if (rtcpEventNotifyClass != null)
        	{
        		try
        		{
            		Class<?> rtcpEventClass = Class.forName(rtcpEventNotifyClass);
            		if(rtcpEventClass != null)
            		{
                		IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)(rtcpEventClass.newInstance());
                		if (rtcpEventNotify != null)
                		{
                			rtcpEventNotify.setTimecodeProvider(timecodeProvider);
                			rtcpHandler.addEventListener(rtcpEventNotify);
                		}
                		else
	                		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.endsWith(45 * 53, "") + rtcpEventNotifyClass);
            		}
            		else
                		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.endsWith(534 / 156, "") + rtcpEventNotifyClass);
        		}
        		catch (Exception e)
        		{
	                WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.concat("", 19 * 3) + e.toString());
        		}
        	}
		}
		
	}	
	
	public int skipRTPExtensions(byte[] rtpDataBuffer, int rtpDataOffset, int rtpDataLength, int payloadOffet)
	{
		int newPayloadOffset = payloadOffet;
		// Bit 4 of the first byte is the RTP extension flag. Example: an extension length field of
		// 2 after a 12-byte header moves the offset by (2 + 1) * 4 = 12, to 24.
		if (((rtpDataBuffer[rtpDataOffset + 0] >> 4) & 0x01) == 1)
		{
			// extension header length is given in 32-bit words, plus the 4-byte header itself
			newPayloadOffset += (((rtpDataBuffer[rtpDataOffset + newPayloadOffset + 2] & 0xff) << 8) + ((rtpDataBuffer[rtpDataOffset + newPayloadOffset + 3] & 0xff)) + 1) << 2;
			// An extension that would run past the packet is ignored and the original offset is
			// returned.
			if (newPayloadOffset >= rtpDataLength)
				newPayloadOffset = payloadOffet;
		}
		
		return newPayloadOffset;
	}
	
	/**
	 * The G711 subclass hands it every received RTP packet, including ones the source checks later
	 * reject.
	 */
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}

	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] rtpDataBuffer, int rtpDataOffset, int rtpDataLength)
	{
    	long ntpTime = track.getRTPInfoSeq();
		// Only the packet whose sequence number (bytes 2 and 3) equals the track's RTP-Info
		// sequence is used, and only while that sequence is non-negative; bytes 4 to 7 give its
		// RTP timestamp.
		if (ntpTime >= 0 && rtpDataLength >= 12 && BufferUtils.byteArrayToLong(rtpDataBuffer, rtpDataOffset + 2, 2) == ntpTime)
		{
			long rtpTime = BufferUtils.byteArrayToLong(rtpDataBuffer, rtpDataOffset + 4, 4);
			
	    	ntpTime = track.getRTPInfoNTPTime();
	    	// convert the unsigned 32.32 fixed-point NTP time to milliseconds
	    	byte[] bytes = new byte[9];
	    	// The leading zero byte makes BigInteger read the 64-bit NTP value as unsigned.
	    	// Example: 0x0000000180000000 is 1.5 seconds, so ntpTimeTS becomes 1500 ms.
	    	bytes[0] = 0;
	    	BufferUtils.longToByteArray(ntpTime, bytes, 1, 8);
	    	BigInteger val = new BigInteger(bytes); 
	    	long ntpTimeTS = Math.round(new BigDecimal(val).divide(new BigDecimal(4294967296l)).doubleValue() * 1000);
	    	
	    	rtcpHandler.setTimeSyncValues(track, ntpTimeTS, rtpTime);
			// Resetting the sequence to -1 makes the sync run only once per RTP-Info value.
			track.setRTPInfoSeq(-1);
		}
	}

	/**
	 * Empty here; subclasses override it and call it through super.
	 */
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] rtcpDataBuffer, int rtcpDataOffset,int rtcpDataLength)
	{
	}

}
