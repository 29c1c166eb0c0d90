/*
 * Shared video output step. sendPacket converts a reassembled frame's RTP timecode into stream
 * time through the RTCP handler and writes the frame to the track, but only once RTCP time sync is
 * ready. For codec 7 it derives codec config from the frame itself when the subclass hook reports
 * none. It writes that config before the first written frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}
	
	/**
	 * Subclass hook; with the default false and null, codec 7 frames depend on config found in the
	 * frame.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket nextPacket, boolean clonePacket)
	{
		try
		{
			int timescale = track.getTimescale();
			
			boolean isCodecConfig = isCodecConfig(track);
			
			boolean isReady = rtcpHandler.isTimeSyncReady(track, nextPacket.getTimecode());
			// Once ccInfo is found, the formatted config is stored on the track, which lets this
			// frame through the check below.
			if (nextPacket.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo ccInfo = nextPacket.getH264CodecConfigInfo(track);
				if (ccInfo != null)
				{
					byte[] profileLevelId = track.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(ccInfo.sps, ccInfo.ppss, profileLevelId);							
					track.setCodecConfig(codecConfig);
					
					isCodecConfig = true;
				}
			}
			
			// A frame that arrives before sync is ready is not queued; it is dropped after the
			// warning check.
			if (!isReady)
				checkRTCPMissingWarning();
			
			if (isReady && ((nextPacket.getCodec() != 7) || isCodecConfig))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(nextPacket.getTimecode(), timescale);
				
				// isFirstPacket is cleared after the first written frame, so codec config is
				// written at most once, at that frame's timecode.
				if (isFirstPacket)
				{
					if (nextPacket.getCodec() == 7)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.endsWith(38 - -35, "") + (codecConfig == null ? Base64.endsWith(59 - 18, "") : DebugUtils.formatBytes(codecConfig)));							

						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
					}

					isFirstPacket = false;
				}
						
				if (debugLog)
					nextPacket.setDebugLog(true);							
				
				nextPacket.write(track, adjTimecode, clonePacket);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class);
			logger.error(Base64.endsWith(1086 / 184, "") + e.toString());
			e.printStackTrace();
		}
	}


}
