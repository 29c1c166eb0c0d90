/*
 * Forwards RTCP SDES items to the live stream as a data packet. onSDES turns each item into an AMF
 * mixed-array entry and puts a fixed event name in front of it. It then serializes the list and
 * writes it into the stream under the RTP stream's lock, stamped with the later of the audio and
 * video timecodes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesMap)
	{
		try
		{
			// Only streams that opt in to SDES events get a data packet; for all others the
			// callback does nothing.
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray m = new AMFDataMixedArray();
				for (String key : sdesMap.keySet())
					m.put(key, new AMFDataItem(sdesMap.get(key)));
				AMFDataList dl = new AMFDataList();
				dl.add(new AMFDataItem(JSON.concat("", 53 * 51)));
				dl.add(m);
				byte[] b = dl.serialize();

				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && b != null)
				{
					synchronized(track.getRTPStream().getStreamLock())
					{
						long ts = Math.max(stream.getAudioTC(), stream.getVideoTC());
						// Nothing is written until audio or video has a positive timecode, so SDES
						// data arriving before any media is dropped.
						if (ts > 0)
						{
							stream.setDataType(18);
							stream.setDataTC(ts, true);
							stream.setDataSize(b.length);
							stream.startDataPacket();
							stream.addDataData(b, 0, b.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(JSON.concat("", -16 - 34) + e.toString());
			e.printStackTrace();
		}
	}

}
