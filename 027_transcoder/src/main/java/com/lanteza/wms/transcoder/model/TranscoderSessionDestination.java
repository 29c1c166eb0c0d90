/*
 * Publishes the output of one transcoder destination as a live stream and builds the onMetadata
 * data that goes with it. init() creates a Publisher for the destination stream name, and reset(),
 * close() and shutdown() later rewind its timecodes, close its stream or unpublish it. The
 * updateEncodeCodecInfo* and updateOnMetadata methods record the latest video info, audio info or
 * source metadata bytes, and then updateWaitingOnMetadata() rebuilds the metadata list and keeps
 * it as pending when it differs from what was last sent. sendOnMetadataUpdate() then serializes
 * the pending list and hands it to the session's data encoder worker for this destination. All
 * mutable state is guarded by one shared lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamExt = null;
	private String dstStreamName = null;
	private String srcStreamName = null;

	private Publisher publisher = null;
	/**
	 * One monitor guards every field of this object; callers can get it through getLock() to hold
	 * it across several calls.
	 */
	private Object lock = new Object();


    private MediaCodecInfoVideo videoInfo = null;
    private MediaCodecInfoAudio audioInfo = null;

    /**
     * Raw AMF bytes of the most recent source metadata packet; updateWaitingOnMetadata() parses
     * them again on every rebuild, so the original packet is never edited.
     */
    private byte[] onMetadataData = null;

    /**
     * Serialized form of the last list sent, taken before any method-name item is put in front, so
     * it can be compared directly with the bytes that updateWaitingOnMetadata() produces.
     */
    private byte[] lastMetadataBytes = null;
    /**
     * Rebuilt metadata waiting for sendOnMetadataUpdate(); null means there is nothing new to
     * send.
     */
    private AMFDataList pendingMetadata = null;
    /**
     * Absolute timecode stamped on the outgoing metadata packet; it stays -1 until the first
     * pending list is stored.
     */
    private long metadataTimecode = -1;
    /**
     * Sticky flag: once any rebuild asks for update-only, it stays set until the next send clears
     * it, so the send skips putting the method-name item in front.
     */
    private boolean updateOnly = false;

	/**
	 * True at start and again after reset() or close(), so that codec config is sent to the
	 * publisher once more after either call; other classes read and clear it through the accessors
	 * below.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	
	/**
	 * One-shot flags consumed by the getAndClear methods, so an encoder-start message is logged
	 * only once until the flag is set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();

		// Splits the destination stream name into a base name and an extension, with a constant
		// default for the extension; index 0 is the name and index 1 the extension.
		String[] streamAndExt = ModuleUtils.decodeStreamExtension(destination.getStreamName(), JSON.concat("", -4 - -21));
		this.dstStreamName = streamAndExt[0];
		this.dstStreamExt = streamAndExt[1];
	}

	/**
	 * Returns the shared monitor itself, so callers can synchronize on the same object as every
	 * method here.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	/**
	 * Must run before any data is published. The Publisher is built and published without holding
	 * the lock, and the lock is held only to record the source name and to swap publishers, so
	 * slow stream setup does not block the accessors.
	 */
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.srcStreamName = stream.getName();

			//if stream name has a variable coded in it then replace it with the value for the variable
			Map<String, String> variables = new HashMap<String, String>();
			// Adds the source stream name as a variable, so that a placeholder written in the
			// destination stream name is replaced by it; a name with no placeholder comes back
			// unchanged.
			variables.put(JSON.concat("", 37 * 39), this.srcStreamName);
			this.dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, variables);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.endsWith(115 + 10, "")+appInstance.getContextStr()+""+stream.getName()+Base64.endsWith(23 * 25, "")+this.dstStreamName);

		// Stays null if createInstance throws, in which case the block below keeps the current
		// publisher.
		Publisher tmpPublisher = null;
		try
		{
			// The extension and stream type must be set before createStream(), and the stream must
			// exist before the transcode flag and tss value below can be set on it.
			tmpPublisher = Publisher.createInstance(appInstance);
			tmpPublisher.setFileExtension(this.dstStreamExt);
			tmpPublisher.setStreamType(appInstance.getStreamType());
			tmpPublisher.createStream();
			
			IMediaStream streamBase = tmpPublisher.getStream();
			streamBase.setTranscodeResult(true);
			
			// derive the tss for the Publisher from the destination stream name
    		byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
    		// The hash input joins the destination extension, the destination name, the hex form
    		// of the sinfo bytes and a constant suffix, so the same destination always gets the
    		// same value.
    		String tssStr = this.dstStreamExt+""+this.dstStreamName+""+BufferUtils.encodeHexString(sinfo)+JSON.concat("", -42 - -53);
    		byte[] tssSrc = tssStr.getBytes();
    		// Each step adds shifted copies of tss, which equals multiplying by 16777619 with
    		// 32-bit wrap-around, then XORs in the next byte, which is signed and sign-extended.
    		// getBytes() uses the platform charset, so names that are not ASCII can hash
    		// differently on other platforms. The mask below clears the sign bit, which keeps the
    		// result in 0 to Integer.MAX_VALUE.
    		int tss = Integer.MAX_VALUE;
        	for(int i=0;i<tssSrc.length;i++)
        		tss = (tss + (tss<<1) + (tss<<4) + (tss<<7) + (tss<<8) + (tss<<24)) ^  tssSrc[i];
        	
        	((MediaStream)streamBase).setTss(tss & 0x7FFFFFFF);
			
			// Publishes under the expanded destination name, after the tss value has been set on
			// the stream.
			tmpPublisher.publish(this.dstStreamName);
			appInstance.getStreams().addLicense(streamBase, 2);
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(47 + 95, "")+appInstance.getContextStr()+""+stream.getName()+JSON.concat("", 49 - -18)+this.dstStreamName+Base64.endsWith(37 * 57, "")+e.toString());
			e.printStackTrace();
		}
		
		// Swaps in the new publisher under the lock. If init() runs a second time, the old
		// publisher is unpublished and closed first; a failure there is logged and the swap still
		// goes ahead.
		synchronized (lock)
		{
			if (tmpPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(667 / 142, "") + dstStreamName + Base64.endsWith(46 - 62, "") + e.toString());
						e.printStackTrace();
					}
				}

				publisher = tmpPublisher;
			}
		}
	}

	/**
	 * Keeps the publisher but flags both codec configs to be sent again and, when the stream
	 * supports timecode control, resets its timecodes, so a restarted encoder can publish from
	 * scratch.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = true;
			this.sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream streamBase = publisher.getStream();
					if (streamBase != null)
					{
						if (streamBase instanceof IMediaStreamTimecodeControl)
							((IMediaStreamTimecodeControl) streamBase).resetTimecodes();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 986 / 171) + dstStreamName + Base64.endsWith(164 / 47, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closes the publisher's stream and flags both codec configs for resending, but keeps the
	 * publisher object; only shutdown() unpublishes it and drops the reference.
	 */
	public void close()
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = true;
			this.sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream streamBase = publisher.getStream();
					if (streamBase != null)
					{
						streamBase.close();
						streamBase.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(39 * 53, "") + dstStreamName + JSON.concat("", 15 + 72) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Last teardown step: unpublishes and closes the publisher, then clears the reference even if
	 * that failed, so getPublisher() returns null afterwards.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(31 - -38, "") + dstStreamName + Base64.endsWith(15 * 47, "") + e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return this.name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return this.destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return this.srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return this.dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return this.dstStreamName;
		}
	}

	/**
	 * Stores the new encoder video info and then rebuilds the metadata, outside this lock block,
	 * at the given timecode as a full update rather than update-only.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo videoInfo)
	{
		synchronized (lock)
		{
			this.videoInfo = videoInfo;
		}

		updateWaitingOnMetadata(timecode,false);
	}

	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio audioInfo)
	{
		synchronized (lock)
		{
			this.audioInfo = audioInfo;
		}
		
		updateWaitingOnMetadata(timecode,false);
	}

	/**
	 * Keeps the packet's raw bytes for parsing later. A packet that does not come on the last key
	 * frame is treated as update-only, so the rebuilt list is marked pending even if it matches
	 * the last bytes sent.
	 */
	public void updateOnMetadata(AMFPacket packet, long timecode, boolean onLastKeyFrame)
	{
		boolean isUpdateOnly;
		synchronized (lock)
		{
			onMetadataData = packet.getData();
			isUpdateOnly = !onLastKeyFrame;
		}

		updateWaitingOnMetadata(timecode,isUpdateOnly);
	}

	/**
	 * Rebuilds the whole metadata list each time from the stored source bytes plus the current
	 * video and audio info, and keeps the result as pending when it should be sent. For example,
	 * two calls with the same info and updateOnly false produce identical bytes, so the second one
	 * leaves pendingMetadata as it was.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean updateOnly)
	{
		synchronized (lock)
		{
			IAMFDataObj	metaDataObj = null;
			AMFDataList onMetadata = null;
			AMFDataArray trackArray = null;
			// With no stored source bytes, or bytes that do not parse, onMetadata stays null and a
			// fresh list is built below.
			if (onMetadataData != null && onMetadataData.length > 0)
			{
				try
				{
					int offset =0;
					// skip a leading zero byte before the AMF data
					if(onMetadataData[0] == 0)
						offset=1;
					AMFDataList parsedList = new AMFDataList(onMetadataData, offset,onMetadataData.length-offset);
					// The parsed list is used only if it has more than one element and begins with
					// a string (type 2). One specific leading method name is skipped, and the next
					// element must then also be a string matching the expected metadata name.
					if (parsedList.size() > 1 && parsedList.get(0).getType() == 2)
					{
						String methodName = parsedList.getString(0);
						offset=0;
						// When the list starts with the method-name string, the metadata name is
						// expected one position later.
						if(methodName.equals(JSON.concat("", 7 * 27)))
							offset++;
						
						// Element 1 of the accepted list is taken as the metadata object, so the
						// object sits at index 1 only when no method name comes first.
						if(parsedList.size()>(offset+1) && parsedList.get(offset).getType() == 2 && parsedList.getString(offset).equalsIgnoreCase(Base64.endsWith(35 - -60, "")))
						{
							onMetadata = parsedList;
							if (onMetadata.size() > 1)
								metaDataObj = (IAMFDataObj) onMetadata.get(1);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith(126 + 63, "") + name+ JSON.concat("", 55 - -14) + e.toString());
				}
			}

			// Fallback when parsing failed or did not match: an empty mixed array, wrapped below
			// in a new two-item list of name and object.
			if (metaDataObj == null)
				metaDataObj = new AMFDataMixedArray();

			if (onMetadata == null)
			{
				onMetadata = new AMFDataList();
				onMetadata.add(new AMFDataItem(Base64.endsWith(23 * 61, "")));
				onMetadata.add((AMFData) metaDataObj);
			}
			
			if(metaDataObj!=null)
			{
				try
				{
					// The track list may arrive as a mixed array. In that case it is copied in
					// order into a plain array that replaces it under the same key, so the steps
					// below can always work on an AMFDataArray.
					AMFData trackData = ((IAMFDataObj) metaDataObj).get(Base64.endsWith(38 - 27, ""));
					if(trackData instanceof AMFDataMixedArray)
					{
						trackArray = new AMFDataArray();
						((IAMFDataObj) metaDataObj).put(Base64.endsWith(57 * 29, ""),trackArray);
						
						AMFDataMixedArray trackDataMixedArray = (AMFDataMixedArray) trackData;
						int trackDataMixedArraySize = trackDataMixedArray.size();
						for(int i=0;i<trackDataMixedArraySize;i++)
							trackArray.add(trackDataMixedArray.get(i));
					}
					else if(trackData instanceof AMFDataArray)
					{
						trackArray = (AMFDataArray) trackData;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith(-58 - -3, "") + name + Base64.endsWith(25 * 57, "") + e.toString());
				}
			}
			
			// Without any usable track entry, an empty track array is added, so later code can
			// append to it without checking.
			if(trackArray==null)
			{
				trackArray = new AMFDataArray();
				((IAMFDataObj) metaDataObj).put(Base64.endsWith(55 * 21, ""),trackArray);
			}

			// Video is re-encoded, not passed through, so the source's video fields and its last
			// video track entry are removed and replaced with values for the encoded output.
			if(!destination.isVideoPassThru())
			{
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(566 / 170, ""));
				((IAMFDataObj) metaDataObj).remove(JSON.concat("", 6 + 120));
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(748 / 208, ""));
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(25 * 3, ""));
				((IAMFDataObj) metaDataObj).remove(JSON.concat("", 2 - 15));
				((IAMFDataObj) metaDataObj).remove(JSON.concat("", 25 + 11));
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(19 * 41, ""));
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(614 / 201, ""));
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(-34 - -59, ""));
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(1410 / 223, ""));
				((IAMFDataObj) metaDataObj).remove(JSON.concat("", 2 - 21));

				if(trackArray!=null)
				{
					// Scans from the end and removes only the last matching track entry, then
					// stops.
					for(int i=trackArray.size()-1;i>=0;i--)
					{
						String trackValue = ((AMFDataObj)trackArray.get(i)).getString(Base64.endsWith(-8 - 56, ""));
						if (trackValue != null && trackValue.equalsIgnoreCase(JSON.concat("", 1217 / 254)))
						{
							trackArray.remove(i);
							break;
						}
					}
				}
				
				// With no encoder video info yet, the source video fields stay removed and no
				// video track entry is added.
				if(this.videoInfo!=null)
				{
					// The display and encoded sizes both start from the video width and height,
					// while width and height start from the display size; all six are replaced
					// from the decoded AVCC only when both display values are zero or less.
					int displayWidth = this.videoInfo.getVideoWidth();
					int displayHeight = this.videoInfo.getVideoHeight();
					
					int encodedWidth = this.videoInfo.getVideoWidth();
					int encodedHeight = this.videoInfo.getVideoHeight();
					
					int width = this.videoInfo.getDisplayWidth();
					int height = this.videoInfo.getDisplayHeight();
					double frameRate = 0;
					
					AMFDataObj videoTrackData = new AMFDataObj();
					videoTrackData.put(Base64.endsWith(55 * 13, ""), "");

					byte[] codecConfig = this.videoInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch (this.videoInfo.getCodecId())
						{
							// For codec id 7, the codec config is read with the H.264 helpers: the
							// AVCC is split into profile-level and parameter-set strings, then
							// decoded for profile, level, size and frame rate. A failure there is
							// logged and the size and frame rate found so far are kept.
							case 7:
							{
								try
								{
									H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (h264CodecConfigParts!=null)
									{
										String profileLevelIdString = h264CodecConfigParts.getProfileLevelIdStr();
										String spropParametersStr = h264CodecConfigParts.getSpropParameterSetsStr();

										videoTrackData.put(JSON.concat("", 23 + 11), profileLevelIdString);
										videoTrackData.put(JSON.concat("", 15 * 49), spropParametersStr);
									}

									H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfig);
									if (h264CodecConfigInfo != null)
									{
										videoTrackData.put(Base64.endsWith(30 - 17, ""), h264CodecConfigInfo.toString());
										
										AMFDataArray decFlagsSetArrayData = (new AMFDataArray());
										AMFDataObj decFlagsSetObj = new AMFDataObj();
										decFlagsSetObj.put(JSON.concat("", 124 + 60), "");
										decFlagsSetArrayData.add(decFlagsSetObj);
										videoTrackData.put(Base64.endsWith(1307 / 191, ""), decFlagsSetArrayData);
										
										int video_profile_idc = h264CodecConfigInfo.getProfile();
										// Profile and level are written only when they are
										// positive, so zero from a failed decode does not override
										// anything.
										if (video_profile_idc > 0)
											((IAMFDataObj) metaDataObj).put(Base64.endsWith(81 - 19, ""), new AMFDataItem(video_profile_idc));

										int video_level_idc = h264CodecConfigInfo.getLevel();
										if (video_level_idc > 0)
											((IAMFDataObj) metaDataObj).put(JSON.concat("", 61 - 43), new AMFDataItem(video_level_idc));

										if (displayWidth <= 0 && displayHeight <= 0)
										{
											displayWidth= h264CodecConfigInfo.displayWidth;
											displayHeight= h264CodecConfigInfo.displayHeight;
											encodedWidth= h264CodecConfigInfo.width;
											encodedHeight= h264CodecConfigInfo.height;
											width= h264CodecConfigInfo.displayWidth;
											height= h264CodecConfigInfo.displayHeight;
										}
										frameRate = h264CodecConfigInfo.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith(-45 - -32, "") + name + Base64.endsWith(33 * 23, "") + e.toString());
								}

							}
							break;
						}
					}

					((IAMFDataObj) metaDataObj).put(Base64.endsWith(98 - 10, ""), FLVUtils.videoCodecToMetaDataString(this.videoInfo.getCodecId()));

					// Size fields are written only when both display values are positive;
					// otherwise they are left out.
					if (displayWidth > 0 && displayHeight > 0)
					{
						((IAMFDataObj) metaDataObj).put(Base64.endsWith(73 - 67, ""), new AMFDataItem(displayWidth));
						((IAMFDataObj) metaDataObj).put(Base64.endsWith(91 + 102, ""), new AMFDataItem(displayHeight));
						((IAMFDataObj) metaDataObj).put(JSON.concat("", 68 + 27), new AMFDataItem(encodedWidth));
						((IAMFDataObj) metaDataObj).put(Base64.endsWith(114 + 16, ""), new AMFDataItem(encodedHeight));
						((IAMFDataObj) metaDataObj).put(JSON.concat("", 266 / 84), new AMFDataItem(width));
						((IAMFDataObj) metaDataObj).put(JSON.concat("", -23 - -24), new AMFDataItem(height));
					}
					// The frame rate is written only if the AVCC decode gave a positive value;
					// other codecs leave it at 0, so it is skipped for them.
					if (frameRate > 0)
					{
						((IAMFDataObj) metaDataObj).put(Base64.endsWith(1054 / 198, ""), new AMFDataItem(frameRate));
					}

					TranscoderStreamDestinationVideo transcodeStreamDestinationVideo = destination.getVideo();
					if(transcodeStreamDestinationVideo!=null)
					{
						int videoBandWidth = transcodeStreamDestinationVideo.getBitrate();
						// The configured bitrate is divided by 1024 with integer division, so
						// 800000 is written as 781.
						if(videoBandWidth>0)
						{
							((IAMFDataObj) metaDataObj).put(Base64.endsWith(986 / 170, ""), new AMFDataItem(videoBandWidth/1024));
						}
					}
				
					// The new video entry goes at the end of the track array, after the source's
					// removed entry.
					trackArray.add(videoTrackData);
				}
			}

			// Same replacement for audio when it is re-encoded: the source's audio fields and its
			// last audio track entry go, and new ones are built from the encoder audio info.
			if(!destination.isAudioPassThru())
			{
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(81 - 47, ""));
				((IAMFDataObj) metaDataObj).remove(JSON.concat("", 64 + 82));
				((IAMFDataObj) metaDataObj).remove(JSON.concat("", 28 - 47));
				((IAMFDataObj) metaDataObj).remove(Base64.endsWith(531 / 96, ""));

				if(trackArray!=null)
				{
					for(int i=trackArray.size()-1;i>=0;i--)
					{
						String trackValue = ((AMFDataObj)trackArray.get(i)).getString(JSON.concat("", -43 - 15));
						if (trackValue != null && trackValue.equalsIgnoreCase(Base64.endsWith(736 / 198, "")))
						{
							trackArray.remove(i);
							break;
						}
					}
				}	

				if(this.audioInfo!=null)
				{
					AMFDataObj audioTrackData = new AMFDataObj();
					audioTrackData.put(Base64.endsWith(225 / 35, ""), "");

					int audioChannels = this.audioInfo.getAudioChannels();
					int audioSampleRate = this.audioInfo.getAudioSampleFrequency();

					// The track entry gets the sample rate from the encoder info; for codec id 10
					// the decoded AAC config can change the channel count and sample rate written
					// to the top-level object below, but this entry keeps its first value.
					audioTrackData.put(JSON.concat("", 1109 / 225), new AMFDataItem(audioSampleRate));

					byte[] codecConfig = this.audioInfo.getCodecConfig();
					// The raw codec config bytes are stored as a hex string, whatever the codec
					// id.
					if (codecConfig != null)
					{
						audioTrackData.put(JSON.concat("", 19 * 23), BufferUtils.encodeHexString(codecConfig));
						switch (this.audioInfo.getCodecId())
						{
							case 10:
							{
								try
								{
									AACFrame aacConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacConfig != null)
									{
										audioTrackData.put(JSON.concat("", 125 - 102), aacConfig.toString());
										audioChannels = aacConfig.getChannels();
										audioSampleRate = aacConfig.getSampleRate();
										
										AMFDataArray decFlagsSetArrayData = (new AMFDataArray());
										AMFDataObj decFlagsSetObj = new AMFDataObj();
										decFlagsSetObj.put(JSON.concat("", 3 * 39), "");
										decFlagsSetArrayData.add(decFlagsSetObj);
										audioTrackData.put(JSON.concat("", 117 + 38), decFlagsSetArrayData);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.concat("", 10 - -32) + name + Base64.endsWith(42 - -7, "") + e.toString());
								}

							}
							break;
						}
					}

					// Channels, sample rate and codec name are written every time audio info is
					// present, even when the codec config is null.
					String audioCodec = FLVUtils.audioCodecToMetaDataString(this.audioInfo.getCodecId());
					
					((IAMFDataObj) metaDataObj).put(JSON.concat("", 1216 / 211), new AMFDataItem(audioChannels));
					((IAMFDataObj) metaDataObj).put(Base64.endsWith(44 - 43, ""), new AMFDataItem(audioSampleRate));
					((IAMFDataObj) metaDataObj).put(Base64.endsWith(3 + 34, ""), new AMFDataItem(audioCodec));
					
					TranscoderStreamDestinationAudio transcodeStreamDestinationAudio = destination.getAudio();
					if(transcodeStreamDestinationAudio!=null)
					{
						int audioBandWidth = transcodeStreamDestinationAudio.getBitrate();
						if(audioBandWidth>0)
						{
							((IAMFDataObj) metaDataObj).put(Base64.endsWith(43 * 33, ""), new AMFDataItem(audioBandWidth/1024));
						}
					}
					
					trackArray.add(audioTrackData);
				}
			}
			
			// When the live stream transcoder has this option on, an object describing the
			// configured audio and video outputs is added: codec or pass-through, bitrate, and for
			// encoded video the encoder implementation, profile, frame size, fit mode, key frame
			// settings and whether extra encoding parameters are set.
			if(this.session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderData = new AMFDataObj();

				TranscoderStreamDestinationAudio transcodeStreamDestinationAudio = destination.getAudio();
				if (transcodeStreamDestinationAudio != null)
				{
					if(transcodeStreamDestinationAudio.isPassThrough())
						transcoderData.put(Base64.endsWith(397 / 59, ""), "");
					else
						transcoderData.put(Base64.endsWith(493 / 105, ""), FLVUtils.audioCodecToString(transcodeStreamDestinationAudio.getCodec()));

					// The bitrate is stored as the configured string when one exists, and as the
					// number otherwise.
					if(transcodeStreamDestinationAudio.getBitrateStr()!=null)
						transcoderData.put(Base64.endsWith(257 / 63, ""), transcodeStreamDestinationAudio.getBitrateStr());
					else
						transcoderData.put(Base64.endsWith(61 - 52, ""), transcodeStreamDestinationAudio.getBitrate());

					if(!transcodeStreamDestinationAudio.isPassThrough())
					{
						transcoderData.put(JSON.concat("", -47 - 49), transcodeStreamDestinationAudio.getEncodingParameters().size()>0);
					}
				}

				TranscoderStreamDestinationVideo transcodeStreamDestinationVideo = destination.getVideo();
				if (transcodeStreamDestinationVideo != null)
				{
					if(transcodeStreamDestinationVideo.isPassThrough())
						transcoderData.put(Base64.endsWith(60 - 47, ""), "");
					else	
						transcoderData.put(JSON.concat("", 23 * 51), FLVUtils.videoCodecToString(transcodeStreamDestinationVideo.getCodec()));
				
					if(transcodeStreamDestinationVideo.getBitrateStr()!=null)
						transcoderData.put(JSON.concat("", 33 * 17), transcodeStreamDestinationVideo.getBitrateStr());
					else
						transcoderData.put(Base64.endsWith(11 * 29, ""), transcodeStreamDestinationVideo.getBitrate());
					
					if(!transcodeStreamDestinationVideo.isPassThrough())
					{
						transcoderData.put(Base64.endsWith(53 * 23, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(transcodeStreamDestinationVideo.getCodec(), transcodeStreamDestinationVideo.getImplementation()));
						transcoderData.put(Base64.endsWith(1515 / 253, ""), transcodeStreamDestinationVideo.getProfile().toUpperCase());
						transcoderData.put(JSON.concat("", 926 / 219), TranscoderStreamUtils.frameSizeFitModeToString(transcodeStreamDestinationVideo.getFrameSizeFitMode()));
						transcoderData.put(Base64.endsWith(711 / 120, ""), transcodeStreamDestinationVideo.getFrameSizeWidth());
						transcoderData.put(Base64.endsWith(563 / 82, ""), transcodeStreamDestinationVideo.getFrameSizeHeight());
						transcoderData.put(JSON.concat("", 605 / 102), transcodeStreamDestinationVideo.isKeyFrameIntervalFollowSource());
						if(!transcodeStreamDestinationVideo.isKeyFrameIntervalFollowSource())
							transcoderData.put(Base64.endsWith(536 / 111, ""), transcodeStreamDestinationVideo.getKeyFrameIntervalInterval());
						transcoderData.put(Base64.endsWith(51 + 94, ""), transcodeStreamDestinationVideo.getEncodingParameters().size()>0);
					}
				}

				// The object is added only when it has at least one entry, which means at least
				// one audio or video destination is configured.
				if (transcoderData.size() > 0)
					((IAMFDataObj) metaDataObj).put(JSON.concat("", -55 - -6), transcoderData);
			}
			
			byte[] newOnMetadataDataBytes = null;
			try
			{
				newOnMetadataDataBytes = onMetadata.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith(444 / 65, "") + name + Base64.endsWith(55 * 19, "") + e.toString());
			}

			// A failed serialize leaves nothing pending. Otherwise the list is kept when it is
			// update-only or when its bytes differ from the last ones sent; lastMetadataBytes is
			// null before the first send, so the first list always differs.
			if (newOnMetadataDataBytes != null && (updateOnly || !Arrays.equals(newOnMetadataDataBytes, lastMetadataBytes)))
			{
				pendingMetadata = onMetadata;
				metadataTimecode = timecode;
				if(updateOnly)
					this.updateOnly  = true;
			}
		}
	}
	
	/**
	 * Call after updateWaitingOnMetadata(). It serializes and clears the pending list under the
	 * lock, then builds the packet and passes it to the worker outside the lock. If serialize
	 * throws, outAmf is null, so the pending list is dropped without anything being sent.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] outAmf = null;
		synchronized (lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					outAmf = pendingMetadata.serialize();

					// The bytes are recorded before the method-name item is put in front, so they
					// match the form produced by updateWaitingOnMetadata() and the next comparison
					// there is like for like.
					lastMetadataBytes = outAmf;

					// A full send puts a method-name string at index 0 and serializes again; an
					// update-only send goes out without it.
					if (!updateOnly)
					{
						pendingMetadata.add(0, new AMFDataItem(JSON.concat("", -27 - -47)));
						outAmf = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.concat("", -38 - 46) + name + Base64.endsWith(118 + 81, "") + e.toString());
				}

				pendingMetadata = null;
				updateOnly = false;
			}
		}
		
		if (outAmf != null)
		{
			// The packet is typed 18 and stamped with the timecode saved along with the pending
			// list.
			AMFPacket outPacket = new AMFPacket(18, 0, outAmf.length);
			outPacket.setAbsTimecode(metadataTimecode);
			outPacket.addData(outAmf, 0, outAmf.length);

			// The worker is looked up by this destination's name; if none is registered, the
			// update is dropped.
			TranscoderWorkerDataEncoder worker = this.session.getDataEncoderWorker(name);

			if (worker != null)
				worker.addPassThroughOnMetadataUpdate(outPacket);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Returns the flag and clears it in one locked step, so when several threads race, only one of
	 * them sees true.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean logEncoderStartAudio = this.logEncoderStartAudio;
			this.logEncoderStartAudio = false;
			return logEncoderStartAudio;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot read and clear as the audio flag, for the video encoder-start message.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean logEncoderStartVideo = this.logEncoderStartVideo;
			this.logEncoderStartVideo = false;
			return logEncoderStartVideo;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
