/*
 * Records a live stream's interleaved audio, video and data packets into a QuickTime-style file,
 * one batch of packets per call to writePackets. The first call of a recording has isAppendSeg
 * set: it prepares the output file, which means loading the existing file for append, versioning
 * it or deleting it, and it writes a new header when not appending. Codec configuration for each
 * track is read once from the first batches that carry frames, and tracks come from the shared
 * QTWriterContext. Packets are then rebased against the first written timecode and added to their
 * track, with a sibling temporary file set as the context's temporary output. The call with
 * isLastSeg set flushes the temporary data, writes the moov atom, deletes the temporary file and
 * notifies the application once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream mediaStream = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Extra metadata entries that putMetaData adds and setExtraMetadata replaces as a whole;
	 * nothing in this class reads them.
	 */
	private Map extraMetadata = new HashMap();
	private boolean versionFile = false;
	/**
	 * The three config flags clear once that track's codec setup has run, so the setup happens at
	 * most once per writer instance.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	/**
	 * These flags force the first written audio packet and the first written video packet to
	 * timecode 0, even when the base timecode was set by another track.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean onTimeCoordInfoPending = true;

	private int audioCodecId = -1;
	private int videoCodecId = -1;

	/**
	 * Count of FLV header bytes stripped before each payload is written; the codec setup raises it
	 * to 2 for AAC and 5 for H.264.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;

	private int unusedCounter = 1;
	
	private QTWriterContext writerContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	
	/**
	 * Interleaving state handed to FLVUtils.interleavePackets on every call, so it carries across
	 * batches.
	 */
	private long[] interleaveTimes = new long[3];

	private boolean audioCodecWarnPending = true;
	private boolean videoCodecWarnPending = true;
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudioPackets = false;
	private boolean keyFrameSeen = false;

	/**
	 * Absolute timecode of the first packet actually written, subtracted from every later packet.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet = false;
	private double pendingOffset = 0.0;

	/**
	 * Largest rebased timecode written to any track, in milliseconds; appendDurationMillis is not
	 * included.
	 */
	private long duration = 0;
	
	private boolean debugEnabled = false;
	
	private long appendDurationMillis = 0L;
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Re-armed on every append segment and cleared after the write-complete notification, so each
	 * recording notifies once.
	 */
	protected boolean notifyWriteComplete = true;
	
	/**
	 * True until the stream properties have been read once; the first call clears it.
	 */
	private boolean propertiesLoaded = true;
	
	public MediaWriterH264()
	{
		if (debugEnabled) WMSLoggerFactory.getLogger(null).info(JSON.concat("", 57 - -23));
	}

	public void setMediaWriterItem(MediaWriterItem MediaWriterItem)
	{
		if (debugEnabled) WMSLoggerFactory.getLogger(null).info(JSON.concat("", -20 - -21)+describeClient()+JSON.concat("", 43 * 7)+MediaWriterItem);
		
		this.mediaWriterItem = MediaWriterItem;
	}

	public void setParent(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;

		if (debugEnabled) WMSLoggerFactory.getLogger(null).info(JSON.concat("", 474 / 139)+describeClient()+JSON.concat("", -43 - -1)+mediaStream);
	}
	
	/**
	 * Writes the batch and then empties every source list, so the caller can refill the same lists
	 * for the next batch; extraListSrc may be null.
	 */
	public void writePackets(List aFramesSrc, List vFramesSrc, List dataPacketsSrc, List aTimecodesSrc, List vTimecodesSrc, List dataTimecodesSrc, List extraListSrc, boolean isAppendSeg, boolean isLastSeg)
	{
		if (debugEnabled) WMSLoggerFactory.getLogger(null).info(JSON.concat("", 800 / 254)+describeClient()+Base64.endsWith(26 + 110, "")+isAppendSeg+JSON.concat("", 92 + 12)+isAppendSeg);
			
		writePacketsInternal(aFramesSrc, vFramesSrc, dataPacketsSrc, aTimecodesSrc, vTimecodesSrc, dataTimecodesSrc, extraListSrc, isAppendSeg, isLastSeg);
		aFramesSrc.clear();
		vFramesSrc.clear();
		dataPacketsSrc.clear();
		aTimecodesSrc.clear();
		vTimecodesSrc.clear();
		dataTimecodesSrc.clear();
		if (extraListSrc != null)
			extraListSrc.clear();
	}
	

	/**
	 * Returns the stream client's id as text, or a fixed default string when there is no stream or
	 * no client.
	 */
	private final String describeClient() {
		String clientDesc = JSON.concat("", 47 * 3);
		if (mediaStream != null) {
			IClient client = mediaStream.getClient();
			if (client != null)
				clientDesc = client.getClientId()+"";
		}
		return clientDesc;
	}
	
	/**
	 * Handles one batch. An append segment first settles whether the existing output is continued,
	 * versioned or removed. Then per-track codec config is extracted, the packets are interleaved
	 * and each one is written to its track in the output file. A last segment ends by finalizing
	 * the file structure.
	 */
	public void writePacketsInternal(List<ByteBuffer> aFramesSrc, List<ByteBuffer> vFramesSrc, List<ByteBuffer> dataPacketsSrc, List<Long> aTimecodesSrc, List<Long> vTimecodesSrc, List<Long> dataTimecodesSrc, List extraListSrc, boolean isAppendSeg, boolean isLastSeg)
	{
		if (debugEnabled) WMSLoggerFactory.getLogger(null).info(JSON.concat("", 486 / 116)+describeClient()+JSON.concat("", 118 + 9)+isAppendSeg+JSON.concat("", -39 - -22)+isAppendSeg+JSON.concat("", 3 * 55)+mediaStream.isAppend());

		// Stays false unless this batch starts an append segment and the existing file loads for
		// append, so writeNewFileHeader runs only at the start of a fresh file.
		boolean isAppend = false;
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.endsWith(9 - -13, "")+isAppendSeg+Base64.endsWith(3 * 13, "")+isLastSeg+JSON.concat("", -66 - 10)+aFramesSrc.size()+JSON.concat("", 31 + 106)+vFramesSrc.size()+Base64.endsWith(41 * 9, "")+dataPacketsSrc.size());
			
		File outFile = mediaStream.getStreamFileForWrite();
		// The temporary file lives next to the output under the same path plus a suffix. It
		// becomes the writer context's temporary output and is deleted after the last segment.
		File outFileTmp = new File(outFile.getAbsolutePath() + JSON.concat("", 608 / 134));
		
		// The two record flags are overridden from the stream properties only on the first call;
		// later changes to the properties have no effect.
		if (propertiesLoaded) {
			if (mediaStream != null) {
				WMSProperties streamProps = mediaStream.getProperties();
				recordData = streamProps.getPropertyBoolean(Base64.endsWith(-55 - 37, ""), recordData);
				recordOnMetaData = streamProps.getPropertyBoolean(Base64.endsWith(47 + 82, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
        }	
		
		if (isAppendSeg == true)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.concat("", -51 - 1)+outFile.getAbsolutePath()+Base64.endsWith(55 * 47, "")+outFileTmp.getAbsolutePath());
			
			boolean doVersionFile = versionFile;
			
			isAppend = mediaStream.isAppend();
			notifyWriteComplete = true;

			writerContext.setOutPath(outFile.getAbsolutePath());
			
			// A leftover temporary file from an earlier recording is removed so its bytes are not
			// mixed into this one.
			if (outFileTmp.exists())
			{
				if (debugEnabled) WMSLoggerFactory.getLogger(null).info(JSON.concat("", -36 - 39)+describeClient()+JSON.concat("", 19 + 95));

				try{outFileTmp.delete();}catch(Exception e){}
			}
			
			if (outFile.exists())
			{
				if (isAppend)
				{
					RandomAccessFile rafOutFile = null;
					RandomAccessFile rafOutTmp = null;
					
					try { rafOutFile = new WowzaRandomAccessFile(outFile, Base64.endsWith(-57 - -47, "")); } catch (Exception e) {}
					
					if (rafOutFile != null)
					{
						try { rafOutTmp = new WowzaRandomAccessFile(outFileTmp, Base64.endsWith(506 / 93, "")); } catch (Exception e) {}
					
						if (rafOutTmp != null)
						{
							// If the existing file cannot be loaded for append, the writer falls
							// back to a fresh file and versions the old one instead of deleting
							// it.
							if (!QTWriterUtils.loadForAppend(rafOutFile, rafOutTmp, writerContext))
							{
								doVersionFile = true;
								isAppend = false;
							}
							// Length of the existing recording; cue-point timecodes in this
							// recording are shifted by it.
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					
					try { if (rafOutTmp != null) rafOutTmp.close(); } catch (Exception e) {}
					rafOutTmp = null;
					
					try { if (rafOutFile != null) rafOutFile.close();} catch (Exception e) {}
					rafOutFile = null;
				}

				// When not appending, an existing file is either versioned aside, if requested, or
				// deleted, so the new header starts an empty file.
				if (!isAppend)
				{
					if (doVersionFile)
						FileUtils.versionFile(outFile);
					else
						try{outFile.delete();}catch(Exception e){}
				}
			}
			else
			{
				isAppend = false;
			}
		}

		// Audio setup runs on the first batch that has audio. It looks for an AAC frame whose
		// second byte is 0, which is the AAC sequence header carrying the codec config, and wraps
		// it in an AMFPacket for the AAC extractor; it stays null if the batch has none.
		if (audioConfigPending && aFramesSrc.size() > 0)
		{
			AMFPacket audioCodecInfoPacket = null;
			int audioSize = aFramesSrc.size();
			for(int a=0; a<audioSize; a++)
			{
				ByteBuffer audioFrameBuffer = (ByteBuffer) aFramesSrc.get(a);
				if (audioFrameBuffer.limit() < 2)
					continue;	
					
				byte audioByte = audioFrameBuffer.get(0);
				byte audioCodecIDPacketType = audioFrameBuffer.get(1);
				
				if (FLVUtils.getAudioCodec(audioByte)==10 && audioCodecIDPacketType==0)
				{
					//Allocate an AMFPack to temp. hold the codec config info
					audioCodecInfoPacket = new AMFPacket();
					audioCodecInfoPacket.setType(8);
					audioCodecInfoPacket.setTimecode(0L);
					audioCodecInfoPacket.setAbsTimecode(0L);
					audioCodecInfoPacket.setDataBuffer(audioFrameBuffer);
					break;
				}
			}
					
			long timePacket = (Long)aTimecodesSrc.get(0);
			ByteBuffer audioFrameBuffer = (ByteBuffer) aFramesSrc.get(0);

			if (audioFrameBuffer.limit() > 0)
			{
				byte audioByte = audioFrameBuffer.get(0);
				// The codec id is the high nibble of the FLV audio flags byte; for example, 0xAF
				// gives 0xA, which is 10, meaning AAC.
				audioCodecId = (int) ((audioByte >> 4) & 0x000F);
				String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecId);
				
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.endsWith(1594 / 247, "")+timePacket+JSON.concat("", 35 * 51)+Integer.toHexString(audioCodecId)+JSON.concat("", 61 * 25)+audioCodecName+JSON.concat("", 648 / 160)+audioHeaderLength);
	

				if (audioCodecId == 10)
				{
					// AAC frames carry a flags byte plus an AAC packet-type byte, so two header
					// bytes are stripped; MP3 and Speex keep the one-byte header.
					audioHeaderLength = 2;
					if (audioTrack == null) // cache the values for this track locally
						audioTrack = writerContext.getAudioTrack();
					
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(mediaStream, audioTrack, timePacket, audioCodecInfoPacket);
				}
				else if (audioCodecId == 2)
				{
					// MP3 and Speex setup reads the first frame's backing array directly, and only
					// that frame.
					byte[] packetData = (byte[]) aFramesSrc.get(0).array();
					if (audioTrack == null) // cache the values for this track locally
						audioTrack = writerContext.getAudioTrack();
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packetData, audioTrack);
				}
				else if (audioCodecId == 11)
				{
					byte[] packetData = (byte[]) aFramesSrc.get(0).array();
					if (audioTrack == null) // cache the values for this track locally
						audioTrack = writerContext.getAudioTrack();
					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(packetData, audioTrack);
				}
				else
				{
					if (audioCodecWarnPending)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith(1532 / 246, "")+audioCodecName);
						audioCodecWarnPending = false;
					}
				}

				// Set even for unsupported codecs, so setup is not retried on later batches; such
				// audio is later dropped during writing.
				audioConfigPending = false;
			}
		}
		// Video setup mirrors the audio path: an H.264 frame whose second byte is 0 is the AVC
		// sequence header, and it is passed to the H.264 config extractor.
		if (videoConfigPending && vFramesSrc.size() > 0)
		{
			AMFPacket videoCodecInfoPacket = null;
			int videoSize = vFramesSrc.size();
			for(int v=0; v<videoSize; v++)
			{
				ByteBuffer videoFrameBuffer = (ByteBuffer)vFramesSrc.get(v);
				if (videoFrameBuffer.limit() < 2)
					continue;	
					
				byte videoByte = videoFrameBuffer.get(0);
				byte videoPacketType = videoFrameBuffer.get(1);

				if (FLVUtils.getVideoCodec(videoByte)==7 && videoPacketType==0)
				{
					//Allocate an AMFPack to temp. hold the codec config info
					videoCodecInfoPacket = new AMFPacket();
					videoCodecInfoPacket.setType(9);
					videoCodecInfoPacket.setTimecode(0L);
					videoCodecInfoPacket.setAbsTimecode(0L);
					videoCodecInfoPacket.setDataBuffer(videoFrameBuffer);
					break;
				}
			}
			
			
			long timePacket = (Long)vTimecodesSrc.get(0);
			ByteBuffer videoFrameBuffer = (ByteBuffer) vFramesSrc.get(0);

			if (videoFrameBuffer.limit() > 0)
			{
				byte videoByte = videoFrameBuffer.get(0);
				// The video codec id is the low nibble of the flags byte; for example, 0x17 gives
				// 7, meaning H.264.
				videoCodecId = (int) (videoByte & 0x000F);
				String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecId);

				
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.endsWith(41 * 37, "")+timePacket+Base64.endsWith(18 + 70, "")+Integer.toHexString(videoCodecId)+JSON.concat("", -44 - 58)+videoCodecName+Base64.endsWith(55 - 52, "")+videoHeaderLength);

				if (videoCodecId == 7)
				{
					// H.264 frames carry a flags byte, a packet-type byte and a three-byte
					// composition time offset, so five header bytes are stripped.
					videoHeaderLength = 5;
					if (videoTrack == null)	// cache the values for this track locally
						videoTrack = writerContext.getVideoTrack();
					
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(mediaStream, videoTrack, timePacket, videoCodecInfoPacket);
				}
				else
				{
					if (videoCodecWarnPending)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.concat("", 97 + 116)+videoCodecName);
						videoCodecWarnPending = false;
					}

				}

				videoConfigPending = false;
			}
		}

		// The data track is configured with two data types, sample type 3 and a 1000 timescale, so
		// its timecodes are plain milliseconds. The flag stays set, and setup is retried, while
		// the context returns no data track.
		if (dataConfigPending && dataPacketsSrc.size() > 0)
		{
			if (dataTrack == null) // cache the values for this track locally
				dataTrack = writerContext.getDataTrack();
			
			if (dataTrack != null) {
				QTWriterTrackCodecConfigData trackCodecConfigData = new QTWriterTrackCodecConfigData();
				trackCodecConfigData.addDataType(Base64.endsWith(35 * 3, "")); 
				trackCodecConfigData.addDataType(Base64.endsWith(57 - 16, "")); 
				dataTrack.addCodecConfig(trackCodecConfigData, true);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000L);
				dataConfigPending = false;
			}
		}
		
		// When waiting for a key frame, audio is held back on an append segment with more than two
		// video frames, until the first key frame clears the flag below.
		if (isAppendSeg && waitForVideoKeyFrame)
		{
			skipAudioPackets = vFramesSrc.size() > 2;
		}	
		
		RandomAccessFile rafOutFile = null;
		RandomAccessFile rafOutTmp = null;
		
		try
		{
			// Both files are opened and positioned at their ends, so each batch adds to what
			// earlier batches wrote.
			rafOutFile = new WowzaRandomAccessFile(outFile, Base64.endsWith(3 * 15, ""));
			rafOutFile.seek(rafOutFile.length());
			
			rafOutTmp = new WowzaRandomAccessFile(outFileTmp, Base64.endsWith(76 - 65, ""));
			rafOutTmp.seek(rafOutTmp.length());

			writerContext.setTmpOut(rafOutTmp);
			
			if (isAppendSeg == true && isAppend == false)
			{
				QTWriterUtils.writeNewFileHeader(rafOutFile, writerContext);
			}
			
			List<AMFPacket> interleavedPackets = (List<AMFPacket>) (List) FLVUtils.interleavePackets(aFramesSrc, vFramesSrc, dataPacketsSrc, aTimecodesSrc, vTimecodesSrc, dataTimecodesSrc, extraListSrc, interleaveTimes);
			
			for(AMFPacket amfPacket : interleavedPackets)
			{
				// Timecodes are rebased and clamped at 0. For example, with the base at 5000, a
				// packet at 5040 is written at 40 and a late packet at 4990 at 0.
				long currentTimecode = (amfPacket.getAbsTimecode() - baseTimecode);
				if (currentTimecode < 0)
					currentTimecode = 0;
				
				byte[] packetData;
				int packetSize;
				int packetType = amfPacket.getType();

				// Data packets are dropped when data recording is off, and onMetaData packets are
				// also dropped unless recordOnMetaData is set.
				if (packetType==18 || packetType==15 ) {
					if (recordData == false || (recordOnMetaData == false && FLVUtils.isOnMetadataPacket(amfPacket))) {
						//skip metadata packet
						continue;
					}
				}
				packetData = amfPacket.getData();
				packetSize = amfPacket.getSize();
				// Empty packets are skipped before any track or base timecode is touched.
				if (packetSize <= 0)
					continue;
				int firstByte = amfPacket.getFirstByte();
				
				if (packetType==18 || packetType==15 ) {

					// Establish the base timecode from the first written packet
					if (baseTimecodeSet == false)
					{
						baseTimecode = currentTimecode;
						currentTimecode = 0;
						baseTimecodeSet = true;
					}

					// A single onTimeCoordInfo packet is written at time 0 ahead of the first data
					// packet of this writer.
					if (onTimeCoordInfoPending) {
						// write the onTimeCoordInfo packet
						byte[] onTimeCoordInfoPacketData = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (onTimeCoordInfoPacketData != null) {
							dataTrack.addPacket(rafOutFile, onTimeCoordInfoPacketData, 0, onTimeCoordInfoPacketData.length, false, dataTrack.millisToTimecode(0));
						}
						onTimeCoordInfoPending = false;
					}

					// Cue-point times are moved into the timeline of the whole appended file. For
					// example, a cue at 1500 ms after 60000 ms of existing recording becomes
					// 61500; a null clone means the packet is kept unchanged.
					AMFPacket amfPacketClone = FLVUtils.updateOnCuePointTimecode(amfPacket, currentTimecode + appendDurationMillis);
					if (amfPacketClone != null) {
						amfPacket = amfPacketClone;
						packetData = amfPacket.getData();
						packetSize = amfPacket.getSize();
					}
					
					dataTrack.addPacket(rafOutFile, packetData, 0, packetSize, false, dataTrack.millisToTimecode(currentTimecode));
					if (currentTimecode > duration)
						duration = currentTimecode;
					continue;
				}
				if (packetType == 8)
				{
					// Shadows the field of the same name; this is the codec of this packet, not
					// the one detected during setup.
					int audioCodecId = FLVUtils.getAudioCodec(firstByte);
					if (audioCodecId == 10)
					{
						// AAC packets
						if (packetSize >= 2)
						{
							int audioCodecIDPacketType = amfPacket.getSecondByte();

							// Only AAC raw frames, whose packet type is 1, are written; sequence
							// headers are skipped because the config was already taken during
							// setup.
							if (audioCodecId == 10 && audioCodecIDPacketType != 1)
								continue;
						}
					}
					else if (audioCodecId == 2 || audioCodecId == 11)
					{
						// do nothing
					}
					else
					{
						// Audio in a codec with no config support is warned about once and never
						// written.
						if (audioCodecWarnPending)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith(514 / 112, "")+audioCodecName);
							audioCodecWarnPending = false;
						}
						continue;
					}

					
					if (skipAudioPackets)
					{
						continue;
					}
					if (baseTimecodeSet == false)
					{
						baseTimecode = currentTimecode;
						currentTimecode = 0;
						baseTimecodeSet = true;
					}
					if (firstAudioPacket)
					{
						currentTimecode = 0;
						firstAudioPacket = false;
					}
					// Only the payload after the header bytes is stored, stamped in the audio
					// track's own timescale.
					audioTrack.addPacket(rafOutFile, packetData, audioHeaderLength, packetSize - audioHeaderLength, false, audioTrack.millisToTimecode(currentTimecode));
					if (currentTimecode > duration)
						duration = currentTimecode;
					continue;
				}
				if (packetType == 9)
				{
					int videoCodecId = FLVUtils.getVideoCodec(firstByte);

					if (videoCodecId == 7)
					{
						if (packetSize >= 2)
						{
							int videoCodecIDPacketType = amfPacket.getSecondByte();

							 // Skips two-byte packets whose flags byte has both bits of mask 0x50
							 // set and whose packet type is 0 or 1, and also every AVC packet that
							 // is not a NALU packet (type 1).
							 if ((packetSize == 2 && (firstByte & 0x50) == 80 && (videoCodecIDPacketType == 0 || videoCodecIDPacketType == 1)) || (videoCodecId == 7 && videoCodecIDPacketType != 1))
								continue;



						}
					}
					else
					{
						if (videoCodecWarnPending)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.concat("", 47 * 15)+videoCodecName);
							videoCodecWarnPending = false;
						}
						continue;
					}

					// FLV frame type 1 marks a key frame, which is also passed to the track as the
					// sync flag.
					boolean isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);

					// Until the first key frame, inter frames are dropped; that key frame also
					// releases any held-back audio.
					if (waitForVideoKeyFrame && keyFrameSeen == false)
					{
						if (isKeyFrame == false)
						{
							continue;
						}
						else
						{
							keyFrameSeen = true;
							skipAudioPackets = false;
						}
					}

					if (baseTimecodeSet == false)
					{
						baseTimecode = currentTimecode;
						currentTimecode = 0;
						baseTimecodeSet = true;
					}

					if (firstVideoPacket)
					{
						currentTimecode = 0;
						firstVideoPacket = false;
					}

					
					long timecodeOffsetMillis = 0L;
					// The composition offset from the FLV header is converted into track timescale
					// units as the difference of two converted timecodes, so rounding matches the
					// decode timecode.
					if (videoCodecId == 7 && packetSize > 5)
					{
						long varTimecodeOffsetMillis = FLVUtils.getVideoTimecodeOffset(packetData);
						if (varTimecodeOffsetMillis != 0)
							timecodeOffsetMillis = (videoTrack.millisToTimecode(currentTimecode + varTimecodeOffsetMillis) - videoTrack.millisToTimecode(currentTimecode));
					}
					
					videoTrack.addPacket(rafOutFile, packetData, videoHeaderLength, packetSize - videoHeaderLength, isKeyFrame, videoTrack.millisToTimecode(currentTimecode), timecodeOffsetMillis);
					if (currentTimecode > duration)
						duration = currentTimecode;
					continue;
				}
			}
			
			// Only the last segment joins the temporary data into the output and writes the moov
			// atom; earlier batches leave the file without it.
			if (isLastSeg == true)
			{
				QTWriterUtils.flush(rafOutFile, rafOutTmp, writerContext);
				QTWriterUtils.writeMOOVAtom(rafOutFile, writerContext);
			}
		}
		catch(Exception e)
		{
			// Any failure is only logged; the files are still closed below, and on a last segment
			// the temporary file is still deleted and completion still notified.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(JSON.concat("", 20 - 48)+outFile.getPath()+JSON.concat("", 11 + 16) + e.toString());
			e.printStackTrace();
		}
		
		try {if (rafOutFile != null) rafOutFile.close();} catch(Exception e){}
		rafOutFile = null;
		
		try {if (rafOutTmp != null) rafOutTmp.close();} catch(Exception e){}
		rafOutTmp = null;
		
		if (isLastSeg == true)
		{
			try {if (outFileTmp.exists()) outFileTmp.delete();} catch(Exception e){}
			
			// Notification happens once per recording and only when a stream is attached.
			if (mediaStream != null && notifyWriteComplete) {
				mediaStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(mediaStream,outFile);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile()
	{
		if (debugEnabled) WMSLoggerFactory.getLogger(null).info(Base64.endsWith(53 * 41, "")+describeClient()+"");
		
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugEnabled) WMSLoggerFactory.getLogger(null).info(JSON.concat("", 108 - 12)+describeClient()+Base64.endsWith(45 * 47, "")+versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Adds into the current map, so entries go into whatever map setExtraMetadata last installed.
	 */
	public void putMetaData(String metaName, AMFData metaValue)
	{
		this.extraMetadata.put(metaName, metaValue);
	}
	
	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	/**
	 * Affects only batches written after the change; keyFrameSeen is not reset, so after the first
	 * key frame this no longer drops frames.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Reports the largest rebased timecode written so far, in milliseconds, across all tracks.
	 */
	public long getDuration() {
		return duration;
	}

	public boolean isRecordData() {
		return recordData;
	}

	/**
	 * Overridden by the stream property on the first write if that property is present, so set it
	 * before writing, or through the property.
	 */
	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}
	
}
