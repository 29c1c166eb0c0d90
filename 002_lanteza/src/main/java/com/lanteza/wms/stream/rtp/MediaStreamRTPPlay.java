package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.file.MediaStreamFilePlay;

/**
 * The player of an RTSP VOD stream: a file play whose RTP side (sequence numbers and pacing) an RTPPlayer keeps.
 */
public class MediaStreamRTPPlay extends MediaStreamFilePlay
{
	private RTPPlayer rtpPlayer = new RTPPlayer();

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	// the RTP-Info of a play names the sequence numbers the first packets must carry
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		// The cast keeps the low 32 bits and the setter then keeps the low 16, so 65537 becomes 1.
		rtpPlayer.setNextAudioSequence((int) seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpPlayer.setNextVideoSequence((int) seq);
	}
}
