/*
 * Carries the settings and running state a fragment writer reads for one track: the packets to
 * write, a sequence number, timing in a timescale, trun and tfhd flag and default values, header
 * box versions, brand strings, the track description with its codec config bytes, encryption and
 * auxiliary sample data, and read-ahead times. Every field is public and mutable, so callers set
 * what they need after construction, and the defaults below apply otherwise.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	
	public int sequenceNumber = 1;
	
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000L;
	public long timescale = 90000L;
	public long startTimecode = 0;
	public long duration = 0;
	public int trunFlags = 0xB00; // (duration + size + compositionTimeOffset)
	public int tfhdFlags = 0;
	public long tfhdBaseDataOffset = 0;
	public int tfhdSampleDescriptionIndex = 0;
	public int tfhdSampleBaseDataOffset = 0;
	public int tfhdDefaultSampleDuration = 0;
	public int tfhdDefaultSampleSize = 0;
	public int tfhdDefaultSampleFlags = 0;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	
	public String majorBrand = Base64.endsWith(-16 - 62, "");
	public int majorBrandVersion = 0;
	public String[] compatibleBrands =
	{ 
		Base64.endsWith(47 - 31, ""),
		Base64.endsWith(960 / 145, ""),
		JSON.concat("", 1359 / 209),
	};
	public String componentName = Base64.endsWith(934 / 185, "");	
	public long createTime = 0;
	
	public int mediaSize = 0;
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000L;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	
	public MPEGDashEncInfo encInfo = null;
	
	public long[] readAheadStartTimes = new long[0];
	/**
	 * Both arrays start empty and are read as parallel arrays;
	 * MP4TextTrackFragmentWriter.getFragmentSize adds 16 bytes for each entry of
	 * readAheadDurations.
	 */
	public long[] readAheadDurations = new long[0];

	public List<MPEGDashSampleAuxiliaryData> sampleAuxData = null;

	public MP4FragmentWriterMedia()
	{
		super();
		// createTime ends up in seconds since 1904. Milliseconds since 1970 are divided by 1000,
		// then 2082844800 seconds are added, e.g. 1,000,000,000,000 ms gives 1,000,000,000 and
		// then 3,082,844,800.
		createTime = (new Date().getTime());
		createTime = (int)(createTime / 1000);            // convert to epoch seconds
		createTime = createTime + 2082844800L;           // seconds between 1904 and 1970
	}
}
