/*
 * Reads an H.264/MP4 file's track data and splits it into timed chunks for an HTTP streaming
 * index, then fills each chunk with RTMP-framed packets. indexFile loads settings once and writes
 * bitrates, frame sizes, mime type and metadata onto the parent index item. It then walks the
 * video key frames, or for audio-only files fixed time steps, to add numbered child items with
 * start/stop timecodes and sample bounds. fillChunk later turns one child item into a
 * MediaReaderH264Chunk, has the base reader gather its packets and frames each one into the
 * packetizer chunk. When captions are enabled, indexFile sets up a timed-text delegate, and
 * insertCaptions merges caption data packets into a chunk's packet list.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;

	/**
	 * Passed as the first format argument of the warning logged when no caption delegate can be
	 * created.
	 */
	private static final Object captionWarnFormat = JSON.concat("", (975 / 144));
    
	/**
	 * Milliseconds taken off chunkDurationTarget when deciding whether a key frame closes a chunk:
	 * with the defaults 10000 - 150 = 9850, so a key frame 9.9 s after the chunk start closes it.
	 */
	private int chunkTolerance = 150;
	private int chunkDurationTarget = 10000;
	/**
	 * Largest distance in milliseconds between the requested play start and a key frame at or
	 * after it for that key frame to begin the first chunk.
	 */
	private int playStartTolerance = 500;
	
	/**
	 * Cleared after the first readConfigProperties call, even when no application context was
	 * found, so settings are read at most once per reader.
	 */
	private boolean needsPropertyLoad = true;
	
	protected String captionsDelegateClass = Base64.endsWith((34 - 59),"");
	/**
	 * Set by initTimedTextDelegates and read by insertCaptions; while the provider stays null no
	 * caption packets are added.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF amfCaptionProvider = null;
	
	@Override
	public void open(String mediaName, String mediaExtension)
	{
		setCursorType(0);
		super.open(mediaName, mediaExtension);
	}

	/**
	 * Each setting is read from one property set and then another, passing the current value as
	 * the default, so the later set wins and a value present only in the earlier set is kept.
	 */
	private final void  readConfigProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
    	if(needsPropertyLoad)
    	{
			IHTTPStreamerApplicationContext httpstreamerAppContext = indexItem.getIndex().getApplicationContext();
			if (httpstreamerAppContext != null)
			{
				WMSProperties httpStreamerProperties = httpstreamerAppContext.getProperties();
				WMSProperties captionProperties = httpstreamerAppContext.getAppInstance().getTimedTextProperties();
				WMSProperties sjProps = httpstreamerAppContext.getAppInstance().getHTTPStreamerProperties();

				chunkTolerance = httpStreamerProperties.getPropertyInt(JSON.concat("", (-34 - -57)), chunkTolerance); 
				chunkTolerance = sjProps.getPropertyInt(JSON.concat("", (12 - 59)), chunkTolerance);

				playStartTolerance = sjProps.getPropertyInt(Base64.endsWith((22 - -49),""), playStartTolerance); 

				chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.concat("", (18 - -38)), chunkDurationTarget);
				chunkDurationTarget = sjProps.getPropertyInt(Base64.endsWith((42 + 123),""), chunkDurationTarget);
				
				// Four keys in turn decide optimizeFileReads; whichever of them is present last
				// takes effect.
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.endsWith((177/52),""), optimizeFileReads); 
				optimizeFileReads = sjProps.getPropertyBoolean(JSON.concat("", (999/247)), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.endsWith((-106 + 109),""), optimizeFileReads); 
				optimizeFileReads = sjProps.getPropertyBoolean(Base64.endsWith((106 + 121),""), optimizeFileReads);
				
				optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(Base64.endsWith((660/216),""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = sjProps.getPropertyInt(JSON.concat("", (7 + 78)), optimizeFileReadsBufferSize);
				
				// Caption switching can come from either the streamer properties or the
				// application's timed-text properties, the later lookup winning.
				this.captionsEnabled = httpStreamerProperties.getPropertyBoolean(JSON.concat("", (56 - -15)), captionsEnabled); 
				this.captionsEnabled = captionProperties.getPropertyBoolean(Base64.endsWith((4+100),""), captionsEnabled); 
				this.captionsEnabled = httpStreamerProperties.getPropertyBoolean(JSON.concat("", 57*51), captionsEnabled); 
				this.captionsEnabled = captionProperties.getPropertyBoolean(Base64.endsWith((1279/198),""), captionsEnabled); 
				
				captionsDelegateClass = httpStreamerProperties.getPropertyStr(Base64.endsWith(63*19, ""), captionsDelegateClass); 
				captionsDelegateClass = captionProperties.getPropertyStr(JSON.concat("", (-44 - 33)), captionsDelegateClass); 
			}
			needsPropertyLoad = false;
    	}
	}

	/**
	 * Builds the caption delegate only once per reader; later calls with a delegate already set do
	 * nothing.
	 */
	@Override
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled)
		{
			if (captionsDelegate == null)
			{
				// On failure the delegate stays null, which makes insertCaptions return at once,
				// so captions are simply left out of every chunk.
				captionsDelegate   = VODTimedTextDelegateFactory.createInstance(this,new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
				if (captionsDelegate == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", (95 + 97)), captionWarnFormat, captionsDelegateClass));
					return;
				}		

				// The delegate indexes its timed text before the caption languages are asked for.
				captionsDelegate.indexTimedText();
				
				Map<String, IVODTimedTextProvider> renditionMap = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
				if(renditionMap==null || renditionMap.isEmpty())
					return;
				
				// Takes the first rendition whose provider is AMF-capable; with several such
				// renditions the map's iteration order decides which language is used.
				Iterator<String> renditionIt = renditionMap.keySet().iterator();
				while(renditionIt.hasNext())
				{
					String rendition = renditionIt.next();
					IVODTimedTextProvider provider = renditionMap.get(rendition);
					if(provider instanceof ITimedTextProviderAMF)
					{
						this.amfCaptionProvider = (ITimedTextProviderAMF)provider;
						this.captionLanguage = rendition;
						break;
					}
				}
				
			}
		}
	}
	
	/**
	 * Fills the parent index item from the open file and appends one child item per chunk; it must
	 * run before fillChunk, which reads those children's timecodes and samples.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		readConfigProperties(indexItem);
		synchronized (lock)
		{
			try
			{
				QTAtommoov atomMOOV = container.getMoovAtom();
				
				QTAtomtrak atomTRAKAudio = atomMOOV.getAudioTrack(trackIndexAudio);
				QTAtomtrak atomTRAKVideo = atomMOOV.getVideoTrack(trackIndexVideo);
				
				int audioBitrate = 0;
				int videoBitrate = 0;
				int videoWidthNative = -1;
				int videoHeightNative = -1;
				int videoWidth = -1;
				int videoHeight = -1;
				int videoLevel = -1;
				int videoProfile = -1;
				
				String mimeType = JSON.concat("", (23*49));
				
				if (atomTRAKAudio != null)
				{
					double trackDuration = 0.0;
					long trackTimescale = atomTRAKAudio.getMdiaAtom().getTimescale();
					long trackDurationNative = atomTRAKAudio.getMdiaAtom().getDuration();
					// Track seconds are duration over timescale, and the bitrate is bits over
					// seconds: 441000 / 44100 = 10 s, and 1,250,000 bytes * 8 / 10 gives
					// 1,000,000.
					trackDuration = (double)trackDurationNative/(double)trackTimescale;
					long totalTrackSize = cursor.audioGetTotalTrackSize();
					audioBitrate = trackDuration >= 0.0 ? (int)Math.round((totalTrackSize * 8L) / trackDuration) : 0;
					isPlayReadyEncryptedAudio = atomTRAKAudio.isPlayReadySampleInfo();
					extractCodecInfoAudio(atomTRAKAudio,indexItem.getCodecInfoAudio());
				}
				
				if (atomTRAKVideo != null)
				{
					QTAtomstbl atomSTBL = (atomTRAKVideo==null?null:atomTRAKVideo.getMdiaAtom().getMinfAtom().getStblAtom());
					double trackDuration = 0.0;
					long trackTimescale = atomTRAKVideo.getMdiaAtom().getTimescale();
					long trackDurationNative = atomTRAKVideo.getMdiaAtom().getDuration();
					trackDuration = (double)trackDurationNative/(double)trackTimescale;
					long totalTrackSize = cursor.videoGetTotalTrackSize();
					videoBitrate = trackDuration >= 0.0 ? (int)Math.round((totalTrackSize * 8L) / trackDuration) : 0;
					isPlayReadyEncryptedVideo = atomTRAKVideo.isPlayReadySampleInfo();
					extractCodecInfoVideo(atomTRAKVideo,indexItem.getCodecInfoVideo());
					
					// Frame sizes come from the sample table; the display sizes are kept apart
					// from the native frame sizes.
					if(atomSTBL!=null)
					{
						videoWidthNative = atomSTBL.getFrameWidth();
						videoHeightNative = atomSTBL.getFrameHeight();
						videoWidth = atomSTBL.getDisplayWidth();
						videoHeight = atomSTBL.getDisplayHeight();
					}
				}
				else
				{
					// Only audio-only files reach here; the mime type then depends on whether
					// audioCodec is 2.
					if (audioCodec == 2)
						mimeType = JSON.concat("", (1114/193));
					else
						mimeType = Base64.endsWith((-26 - -61),"");
				}
				
				// The metadata is stored both as raw bytes and as Base64 text on the index item.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if(metaDataBytes!=null)
				{
					indexItem.setMetaDataBytes(metaDataBytes);
					indexItem.setMetaData(Base64.encodeBytes(metaDataBytes,8));
				}
				
				indexItem.setDuration(duration);
				indexItem.setAudioBitrate(audioBitrate);
				indexItem.setVideoBitrate(videoBitrate);
				indexItem.setCalculatedBitrate(audioBitrate+videoBitrate);
			    // Values still at their -1 start are never written, so the index item keeps
			    // whatever it held for them.
			    if(videoWidthNative>0)
			    	indexItem.setWidth(videoWidthNative);
			    if(videoHeightNative>0)
			    	indexItem.setHeight(videoHeightNative);
			    if(videoWidth>0)
			    	indexItem.setDisplayWidth(videoWidth);
			    if(videoHeight>0)
			    	indexItem.setDisplayHeight(videoHeight);
			    if(videoLevel>0)
			    	indexItem.setAvcLevel(videoLevel);
			    if(videoProfile>0)
			    	indexItem.setAvcProfile(videoProfile);
				
				indexItem.setMimeType(mimeType);
				
				// Both are in milliseconds; a value of zero or less means no start offset or no
				// end limit.
				long playTimeStart = indexItem.getPlayStart();
				long playTimeDuration = indexItem.getPlayDuration();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				
				// Cleared only when the loop stops at the play end and has already added the
				// closing chunk.
				boolean foundLastItem = true;

				if (videoKeyFrameCount > 0)
				{
					long chunkStartSample = 0;
					long chunkStartTimecode = 0;
					// The final chunk keeps -1 as its last sample, while a chunk cut at the play
					// end gets -2.
					long chunkStopSample = -1;

					boolean startEdgeFound = false;
					long prevStartEdgeTimecode = 0;
					long prevStartEdgeSample = 0;
					
					int index = 0;
					for(int frameIndex=0; frameIndex<videoKeyFrameCount; frameIndex++)
					{
						// Negative sample numbers are skipped and add no chunk boundary.
						long sampleNum = cursor.getVideoKeyFrameSample(frameIndex);
						if(sampleNum<0)
							continue;
						
						long videoSampleTimecode = cursor.videoSampleToTimecode(sampleNum);
						long videoSampleTimecodeMS = cursor.videoTimecodeToTimeMillis(videoSampleTimecode);
							
						// Key frames before the play start are only remembered. The first one at
						// or after it starts the first chunk if it lies within playStartTolerance,
						// otherwise the last earlier one does. With start 30000, tolerance 500 and
						// key frames at 28000 and 32000, the chunk starts at 28000; with a key
						// frame at 30200 it starts there.
						if(!startEdgeFound && playTimeStart>0)
						{
							if(videoSampleTimecodeMS<playTimeStart)
							{
								prevStartEdgeTimecode = videoSampleTimecodeMS;
								prevStartEdgeSample = sampleNum;
								continue;
							}
							else if(Math.abs(videoSampleTimecodeMS-playTimeStart) < playStartTolerance)
							{
								chunkStartTimecode = videoSampleTimecodeMS;
								chunkStartSample = sampleNum;
							}
							else
							{
								chunkStartTimecode = prevStartEdgeTimecode;
								chunkStartSample = prevStartEdgeSample;
							}
						}
						// Set on the first key frame that is not skipped, and at once when there
						// is no play start, so the edge search runs only until the first chunk
						// start is fixed.
						startEdgeFound = true;
						
						// A key frame at or past the play end closes the open chunk there, with
						// its stop clipped to the file duration, and ends the walk.
						if(playTimeDuration>0 && videoSampleTimecodeMS >= playTimeStart+playTimeDuration)
						{
							HTTPStreamerSanJoseIndexItemH264 newIndexItem = new HTTPStreamerSanJoseIndexItemH264();
							index++;
							newIndexItem.setIndex(index);
							newIndexItem.setStartTimecode(chunkStartTimecode);
							newIndexItem.setStopTimecode(Math.min((playTimeStart+playTimeDuration),duration));
							newIndexItem.setStartVideoSample(chunkStartSample);
							newIndexItem.setLastVideoSample(-2);
							indexItem.addIndexItem(newIndexItem);
							foundLastItem = false;
							break;
						}
						
						// A key frame closes the open chunk once it lies at least target minus
						// tolerance after the chunk start, and then also starts the next chunk.
						// With start 0 and key frames at 4000, 8000 and 12000, the first chunk
						// runs 0 to 12000, so chunk length follows key-frame spacing.
						if((videoSampleTimecodeMS-chunkStartTimecode)>=(chunkDurationTarget-chunkTolerance))
						{
							HTTPStreamerSanJoseIndexItemH264 newIndexItem = new HTTPStreamerSanJoseIndexItemH264();
							index++;
							newIndexItem.setIndex(index);
							newIndexItem.setStartTimecode(chunkStartTimecode);
							newIndexItem.setStopTimecode(videoSampleTimecodeMS);
							newIndexItem.setStartVideoSample(chunkStartSample);
							newIndexItem.setLastVideoSample(sampleNum);
							indexItem.addIndexItem(newIndexItem);
							chunkStartSample = sampleNum;
							chunkStartTimecode = videoSampleTimecodeMS;
						}
					
					}
					// Adds the trailing chunk from the last boundary to the end of the file, or to
					// the play end when that comes first.
					if(foundLastItem && videoKeyFrameCount>0)
					{
						HTTPStreamerSanJoseIndexItemH264 newIndexItem = new HTTPStreamerSanJoseIndexItemH264();
						index++;
						newIndexItem.setIndex(index);
						newIndexItem.setStartTimecode(chunkStartTimecode);
						if(playTimeDuration>0)
							newIndexItem.setStopTimecode(Math.min((playTimeStart+playTimeDuration),duration));
						else
							newIndexItem.setStopTimecode(duration);
						newIndexItem.setStartVideoSample(chunkStartSample);
						newIndexItem.setLastVideoSample(chunkStopSample);
						indexItem.addIndexItem(newIndexItem);						
					}
				}
				else
				{
					// Without video key frames the stream is cut into fixed target-length pieces
					// with no sample bounds. With a 25000 ms stream and a 10000 ms target this
					// gives 0–10000, 10000–20000 and 20000–25000, and then stops.
					long audioChunkStart = 0;
					if(playTimeStart>0)
						audioChunkStart = playTimeStart;
					int index = 0;
					long streamDuration = duration;
					if(playTimeDuration>0)
						streamDuration = Math.min(duration, (playTimeStart+playTimeDuration));
					while(true)
					{
						long thisAudioDuration = chunkDurationTarget;
						if((audioChunkStart+chunkDurationTarget)>streamDuration)
							thisAudioDuration = streamDuration - audioChunkStart;
						if(thisAudioDuration<=0)
							break;
						HTTPStreamerSanJoseIndexItemH264 newIndexItem = new HTTPStreamerSanJoseIndexItemH264();
						index++;
						newIndexItem.setIndex(index);
						newIndexItem.setStartTimecode(audioChunkStart);
						newIndexItem.setStopTimecode(audioChunkStart+thisAudioDuration);
						newIndexItem.setStartVideoSample(-1);
						newIndexItem.setLastVideoSample(-1);
						indexItem.addIndexItem(newIndexItem);
						audioChunkStart += thisAudioDuration;
						if(audioChunkStart>=streamDuration)
							break;
					}
				}
				
				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if(session!=null)
				{
					// The duration is passed in seconds: 90500 ms becomes 90.5.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, (double)this.duration/1000.0);
					session.putFileInfo(indexItem.getStreamName(),fileInfo);
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.endsWith((102 + 10),"") + e.toString());
			}
		}
		
		// Caption setup runs after indexing and outside the lock, and the request is also kept on
		// the reader.
		if(captionsEnabled)
		{
			this.captionRequest = indexItem.getIndex().getCaptionRequest();
			initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());
		}
	}

	/**
	 * Turns one child item from indexFile into packets; the item must be an
	 * HTTPStreamerSanJoseIndexItemH264, since its sample bounds are read through a cast.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexNumberItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk streamPacketizerChunk, int bitrate)
	{
		synchronized (lock)
		{
			try
			{				
				IHTTPStreamerSession session = null;
				
				IHTTPStreamerSanJoseIndex index = indexNumberItem.getIndex();
				// With no index the session stays null and is passed on as null.
				if(index!=null)
					session = index.getHttpStreamerSession();
				
				MediaReaderH264Chunk mediaReaderChunk = new MediaReaderH264Chunk();
				
				mediaReaderChunk.timecodeStart = indexItem.getStartTimecode();
				// Chunk length is stop minus start: a child item from 10000 to 21000 gives 11000.
				mediaReaderChunk.timecodeDuration = indexItem.getStopTimecode() - mediaReaderChunk.timecodeStart;
				mediaReaderChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
				mediaReaderChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
				mediaReaderChunk.chunkDurationTarget = chunkDurationTarget;
				
				mediaReaderChunk.bitrate = bitrate;
				
				// The inherited fillChunk gathers the packets for the set timecodes and sample
				// bounds into mediaReaderChunk.packets.
				fillChunk(session, mediaReaderChunk);
				
				Iterator<MediaReaderH264Packet> videoPacketsIter = mediaReaderChunk.packets.iterator();
				while (videoPacketsIter.hasNext())
				{
					MediaReaderH264Packet videoPacket = videoPacketsIter.next();
					int videoType = videoPacket.getPacketType();
					
					AMFPacket lbPacket = videoPacket.getPacket();
					long timecode = lbPacket.getAbsTimecode();
					byte[] buf = lbPacket.getData();
					// Each packet's whole buffer is written, so the header and footer both carry
					// the full data length.
					int offset = 0;
					int len = buf.length - offset;
					
					streamPacketizerChunk.addRTMPHeader(videoType, len, timecode);
					
					streamPacketizerChunk.addBlock(buf, offset, len);

					streamPacketizerChunk.addRTMPFooter(len);
				}
				
				// Start and duration are set only after every packet has been written; an
				// exception part-way leaves the packetizer chunk with the packets already added.
				streamPacketizerChunk.setStartTimecode(mediaReaderChunk.timecodeStart);
				streamPacketizerChunk.setDuration(mediaReaderChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.concat("", (433/129)) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds caption data packets for this chunk's time window into the packet list in place.
	 */
	@Override
	protected void insertCaptions(List<MediaReaderH264Packet> audioPacketBuffer, MediaReaderH264Chunk chunk)
	{		
		if(captionsDelegate == null)
			return;
		
		if(this.amfCaptionProvider == null)
			return;
		
		long startTimeMS = chunk.timecodeStart;
		long endTimeMS = chunk.timecodeStart + chunk.timecodeDuration;
		
		// Used as the track index when the provider has no rendition for the chosen language.
		int trackIndex = 99;

		TimedTextLanguageRenditionAMF rendition = this.amfCaptionProvider.getLanguageRenditionAMF(captionLanguage);
		if(rendition!=null)
			trackIndex = rendition.getTrackIndex();
					
		// The TreeMap orders captions by key, so they are taken from the smallest key up.
		TreeMap<Long,TimedTextAMF> captionMap = new TreeMap<Long,TimedTextAMF>();
		
		TimedTextAMFDataSet amfCaptions = this.amfCaptionProvider.getTimedTextAMF(captionLanguage, startTimeMS, endTimeMS);
		if(amfCaptions==null)
			return;
			
		captionMap.putAll(amfCaptions.getTimedTextMap());
		
		if(captionMap.isEmpty())
			return;
		
		TimedTextAMF amf = captionMap.remove(captionMap.firstKey());
		long amfCaptionTime = amf.getStartTime();
		
		int index = 0;
		// The loop runs over a snapshot array so that inserting into audioPacketBuffer does not
		// disturb iteration, while index follows positions in the growing list.
		MediaReaderH264Packet[] packets = new MediaReaderH264Packet[audioPacketBuffer.size()];
		audioPacketBuffer.toArray(packets);
		
		for(MediaReaderH264Packet packet : packets)
		{
			long packetTimecode = packet.getTimecode();
				   
			if(amfCaptionTime < packetTimecode)
			{
				index++;
				continue;
			}
			else
			{			
				audioPacketBuffer.add(index, createCaptionPacket(amf,amfCaptionTime,trackIndex));
				if(captionMap.isEmpty())
				{
					amf = null;
					break;
				}
				else
				{
					amf = captionMap.remove(captionMap.firstKey());
					amfCaptionTime = amf.getStartTime();
				}
				index++;
			}
		}
		
		// A caption still held after the walk is appended at the end of the list.
		if(amf!=null)
		{
			audioPacketBuffer.add(createCaptionPacket(amf,amfCaptionTime,trackIndex));
		}
		
	}
	
	/**
	 * Wraps one caption as a data packet of type 0x12, the RTMP AMF0 data message type.
	 */
	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF amf, long captionTime, int trackIndex)
	{
		AMFDataList amfList = buildCaptionAMFList(amf, trackIndex);
		
		byte[] data = amfList.serialize(0);
		AMFPacket packet = new AMFPacket();
		packet.setType(0x12);
		packet.setAbsTimecode(captionTime);
		packet.setDataBuffer(data);
		// The millisecond time is scaled by 90, a 90 kHz clock: 2000 ms gives 180000.
		long sampleTimecode = captionTime * 90L;
		return new MediaReaderH264Packet(packet, sampleTimecode, -1, 0, false);
	}
	
	/**
	 * Builds a list of the caption's text type followed by an object holding its text, track index
	 * and language id.
	 */
	private final AMFDataList buildCaptionAMFList(TimedTextAMF amf, int trackIndex)
	{
		AMFDataList amfList = new AMFDataList();
		AMFDataObj amfDataObj = new AMFDataObj();
		amfList.add(new AMFDataItem(amf.getTextType()));
		amfList.add(amfDataObj);
		amfDataObj.put(Base64.endsWith((171/31),""), new AMFDataItem(amf.getText()));
		amfDataObj.put(JSON.concat("", (31*45)), new AMFDataItem(trackIndex));
		amfDataObj.put(Base64.endsWith((-59 - -25),""), new AMFDataItem(amf.getLanguageId()));
		return amfList;
	}

}
