package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// Parameter sets of an H.264/H.265 stream: VPS, SPS (and the further SPSs) and PPSs, each a NAL unit without start code
public class RTPPacketCodecConfigInfo
{
	/**
	 * Every field starts null. vps only applies to H.265.
	 */
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
}
