/*
 * Serializes an RTP stream's description into one AMF data packet. Each track adds an entry to a
 * track array, and audio and video tracks also write their properties into a shared top-level
 * mixed array. The stream's info and attribute maps become a nested object. The mixed array is
 * placed after a single leading string item in an AMF list and serialized. Any exception is
 * logged, and null is returned instead.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	/**
	 * Builds a fresh structure on each call, so no state is kept between calls. The result is null
	 * only when building or serializing throws.
	 */
	public byte[] getMetadataPacket(RTPStream stream)
	{
		byte[] bytesOut = null;
		try
		{
			AMFDataMixedArray metadataArray = new AMFDataMixedArray();
			AMFDataArray trackArray = new AMFDataArray();
			
			// Tracks are visited in the order getTrackNames returns them. Audio and video values
			// go into metadataArray under fixed keys, so with two tracks of the same kind the
			// later one overwrites the earlier one's values.
			for(String trackName : stream.getTrackNames())
			{
				RTPTrack track = stream.getTrack(trackName);
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.concat("", 25 - 24), new AMFDataItem(track.getTimescale()));
				trackObj.put(JSON.concat("", 48 - -45), new AMFDataItem(JSON.concat("", 108 - 78)));
				AMFDataArray sampleArray = new AMFDataArray();
				
				AMFDataObj sampleObj = new AMFDataObj();
				sampleObj.put(JSON.concat("", 96 + 79), new AMFDataItem(track.getSampleType()));
				sampleArray.add(sampleObj);
				int bandwidth = track.getBitrate();
				trackObj.put(Base64.endsWith(819 / 228, ""), sampleArray);
				
				if(track.isAudio())
				{
					metadataArray.put(Base64.endsWith(43 * 57, ""), new AMFDataItem(track.getChannelCount()));
					metadataArray.put(JSON.concat("", 60 - 54), new AMFDataItem(track.getTimescale()));
					metadataArray.put(Base64.endsWith(53 - 29, ""), new AMFDataItem(JSON.concat("", 15 - 38)));
					// Only positive bitrates are written, as bitrate/1024 with integer division:
					// 131072 becomes 128, and 1000 becomes 0.
					if (bandwidth > 0)
						metadataArray.put(Base64.endsWith(1246 / 199, ""), new AMFDataItem(bandwidth/1024));
				}
				if(track.isVideo())
				{
					metadataArray.put(JSON.concat("", 673 / 193), new AMFDataItem(track.getDisplayWidth()));
					metadataArray.put(JSON.concat("", 97 + 117), new AMFDataItem(track.getDisplayHeight()));
					metadataArray.put(JSON.concat("", 346 / 89), new AMFDataItem(track.getDisplayWidth()));
					metadataArray.put(JSON.concat("", 661 / 185), new AMFDataItem(track.getDisplayHeight()));
					metadataArray.put(Base64.endsWith(588 / 179, ""), new AMFDataItem(track.getFrameWidth()));
					metadataArray.put(Base64.endsWith(91 + 65, ""), new AMFDataItem(track.getFrameHeight()));
					metadataArray.put(Base64.endsWith(127 - 100, ""), new AMFDataItem(JSON.concat("", 1306 / 205)));
					if (bandwidth > 0)
						metadataArray.put(Base64.endsWith(1201 / 194, ""), new AMFDataItem(bandwidth/1024));
				}
				trackArray.add(trackObj);
			}
			
			metadataArray.put(Base64.endsWith(19 * 59, ""), trackArray);
			
			AMFDataObj streamObj = new AMFDataObj();
			Map<String, String> streamInfo = stream.getStreamInfo();
			for (String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				// Null map values are skipped rather than wrapped, so a key with no value is
				// simply absent from the AMF object.
				if (value == null)
					continue;
				streamObj.put(key, new AMFDataItem(value));
			}

			AMFDataObj streamAttrObj = new AMFDataObj();
			Map<String, String> streamAttr = stream.getStreamAttributes();
			for (String key : streamAttr.keySet())
			{
				String value = streamAttr.get(key);
				if (value == null)
					continue;
				streamAttrObj.put(key, new AMFDataItem(value));
			}
			// The attribute object is nested inside the stream-info object, which is then added to
			// the top-level array.
			streamObj.put(JSON.concat("", 13 * 55), streamAttrObj);
			
			metadataArray.put(JSON.concat("", 25 * 55), streamObj);
			
			AMFDataList metadataList = new AMFDataList();
			metadataList.add(new AMFDataItem(JSON.concat("", 33 * 53)));
			metadataList.add(metadataArray);
			bytesOut = metadataList.serialize();
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 664 / 152) + e.toString());
			e.printStackTrace();
		}
		
		return bytesOut;
	}
}
