/*
 * Assembles a live stream's incoming audio, video and data chunks into whole AMFPacket objects and
 * publishes them in batches to a list that playback reads. Each add*Data method appends chunks
 * until AMFPacket.addData returns 0. It then offsets the timecode, records codec config, sequences
 * and queues the packet, forwards it through newPacket to the packetizer, transcoder and DVR
 * runners, and calls flushIfDue. flushPackets copies the published list, appends the queued
 * packets, trims by age and size, and swaps the copy into packetList. Runners are built lazily
 * once the stream has a name, and earlier events wait in delayedHolders. init must run first.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreams;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set by init and dereferenced by nearly every method, so init must be called before any add,
	 * reset or close call.
	 */
	private IMediaStream mediaStream = null;

	/**
	 * Completed packets waiting for the next flush when the sorter is off; flushPackets appends
	 * them to the new published list and clears this list.
	 */
	private List<AMFPacket> pendingPackets = new ArrayList<AMFPacket>();
	/**
	 * Most recent key frame added since the last flush. It is moved into lastKeyFrame only at
	 * flush time, so lastKeyFrame points at a packet that is already in the published list.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Packets being assembled from chunks, one per media type. Each is null between packets, is
	 * created by the matching create method on the first chunk with the full packet size, and is
	 * set back to null once complete.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * packetSeq counts every counted audio, video and data packet together and becomes the
	 * packet's seq when the sorter is off. sortedSeq numbers packets as they leave the sorter in
	 * flushPackets.
	 */
	private long packetSeq = 0;
	private long sortedSeq = 0;

	/**
	 * trim drops packets older than the newest packet minus this many milliseconds. Together with
	 * maxPacketsPerSecond it also caps the list size: 200 * 8000 / 1000 = 1600 packets with the
	 * defaults.
	 */
	private int maximumLiveLatency = 8000;
	private int maxPacketsPerSecond = 200;

	/**
	 * Passed as the second constructor argument of every AMFPacket this receiver assembles.
	 */
	private int src = 0;
	/**
	 * Added to each incoming audio or video timecode before anything else uses it, so codec config
	 * map keys and stored timecodes include the offset.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;
	/**
	 * Timecode of the last counted packet of each type, or -1 before the first one. Used for the
	 * per-packet diff passed to setTimecodes.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;
	/**
	 * Copied from the lastFlush values each time getPlayPackets hands out the published list.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Snapshot of the lastAudioTC, lastVideoTC and lastDataTC values taken in flushPackets when a
	 * new list is published.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;

	private ThreadPool threadPool = null;
	private boolean threadedNotifyEnabled = false;
	/**
	 * When true, completed packets go to LiveReceiverPacketSorter instead of pendingPackets, and
	 * flushPackets pulls them out with sorterDelay (ms) passed to getPackets.
	 */
	private boolean packetSorterEnabled = false;
	private int sorterDelay = 250;
	private LiveReceiverPacketSorter packetSorter = null;

	// minimum timecode or clock interval (ms) between two flushes of the pending packets
	private int flushInterval = 50;
	/**
	 * Flush bookkeeping for flushIfDue. currentTC is the highest timecode seen and
	 * lastFlushTimecode is its value at the last timed flush. currentTime and lastFlushRTTimecode
	 * are the matching wall clock readings in ms. All are -1 until the first packet.
	 */
	private long currentTC = -1;
	private long lastFlushTimecode = -1;
	private long currentTime = -1;
	private long lastFlushRTTimecode = -1;
	private boolean debugEnabled = false;

	/**
	 * lastLogTime holds the wall clock of the previous threaded-notify debug log, so each log line
	 * can show the gap since the last one.
	 */
	private long lastLogTime = -1;
	private long lastFlushTime = -1;
	
	/**
	 * Wall clock and stream timecode at the first flush. flushPackets measures timecodeOffset
	 * against them, and trim uses trimmed and trimCount.
	 */
	private long flushBaseTime = -1;
	private boolean trimmed = false;
	private long flushBaseTC = -1;
	private long timecodeOffset = 0;
	private int trimCount = 0;
	private boolean debugPacketTimecodes = false;

	/**
	 * Highest timecode seen recently, and the packetSeq at which it was recorded. Both are updated
	 * from audio and video only.
	 */
	private AtomicLong maxTC = new AtomicLong(-1);
	private AtomicLong maxTCSeq = new AtomicLong(-1);

	/**
	 * The published packet list. Each flush builds a new ArrayList and sets it here, and this
	 * class does not change a list after publishing it, so a reader that took the list keeps a
	 * stable snapshot.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());
	/**
	 * lastKeyFrame is the newest key frame in the published list. metadataPacket is the last
	 * merged metadata packet; it supplies defaults to the next merge and is handed to new players
	 * by onStreamStart.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Set by the two byte video info frames in addVideoData. While skip mode is on, video packets
	 * are not counted, queued or forwarded.
	 */
	private boolean videoSkipMode = false;
	private boolean videoSkipEnded = false;

	/**
	 * Audio config packets keyed by timecode. A null value marks the point where a codec without
	 * config packets took over. The map is also the lock for audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	/**
	 * True until codec info has been sent once for a codec that has no config packets. Both flags
	 * are set back to true by resetTimecodes.
	 */
	private boolean audioCodecConfigPending = true;
	private boolean videoCodecInfoPending = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Video config packets keyed by timecode, with the same null-marker rule as audioCodecConfigs.
	 * This map is the lock for videoCodecId and for getVideoCodecConfigPacket.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Created lazily by initPacketizers and stay null when no matching definitions are found. The
	 * pending flags make sure each create method runs once per receiver.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;

	/**
	 * Events queued while the stream has no name yet. delaying turns false for good on the first
	 * event after the name is set or after more than 100 events have been queued.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delaying = true;
	
	/**
	 * Last codec id seen in a complete video or audio packet, or -1. Read by isPublishStreamReady.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logKeyFrames = false;
	
	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Video repair options read in init. fixFrameType rewrites the FLV frame type from the H.264
	 * data. fixNalStartCodes and nalFixMode drive H264Utils.fixH264VideoNALLenStartcodeMix.
	 * injectParameterSets adds missing AUD, SPS and PPS NAL units.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalStartCodes = false;
	private int nalFixMode = 3;
	private boolean injectParameterSets = false;

	/**
	 * The license check runs once per receiver: the first add call of any type clears
	 * licenseCheckPending under licenseLock and calls addLicense. While the resulting holder is
	 * not valid, all incoming data is dropped.
	 */
	private LicenseHolder licenseHolder = null;
	private boolean licenseCheckPending = true;
	
	private Object licenseLock = new Object();
	/**
	 * Serializes flushIfDue and flushPackets across the audio, video and data paths and the forced
	 * flushes from reset, close and flush.
	 */
	private Object flushLock = new Object();

	private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * keepOnMetaData keeps the original data packet for the event that is merged. rewriteMetaData
	 * replaces a packet's body with the merged metadata and keeps it.
	 */
	private boolean keepOnMetaData = false;
	private boolean rewriteMetaData = false;

	/**
	 * Reads the stream's transcoder name list and, for each name that the application's transcoder
	 * control accepts and that has a vhost definition, creates a transcoder instance. A transcoder
	 * is stored on the stream only when it has a license holder. Only if at least one is stored is
	 * a runner built on the vhost handler thread pool. vhost is assigned only on the appInstance
	 * path, which is the only path that can make the count positive, so it is set when the runner
	 * is built.
	 */
	private final void initTranscoders()
	{
		@SuppressWarnings("rawtypes")
		Map liveStreamTranscoders = new HashMap();
		int liveStreamTranscoderCount = 0;
		
		String streamTranscoderList = mediaStream.getLiveStreamTranscoderList();

		IVHost vhost = null;
		if (streamTranscoderList != null && streamTranscoderList.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				IMediaStreams streams = appInstance.getStreams();
				String streamName = mediaStream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList streamTranscoderDefList = vhost.getLiveStreamTranscoderList();

				String[] streamTranscoderNames = streamTranscoderList.replace("", "").replace("", "").split(Base64.valueOf("", 35 * 57));

				for (int i = 0; i < streamTranscoderNames.length; i++)
				{
					// Names are trimmed, and empty entries, such as those produced by a trailing
					// separator, are skipped.
					String streamTranscoderName = streamTranscoderNames[i].trim();
					if (streamTranscoderName.length() <= 0)
						continue;

					if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(streamTranscoderName, mediaStream))
						continue;

					LiveStreamTranscoderItem streamTranscoderDef = streamTranscoderDefList.getLiveStreamTranscoderDef(streamTranscoderName);
					if (streamTranscoderDef == null)
						continue;

					// When the transcoder engine reports itself unavailable, every configured name
					// is skipped and no runner is created.
					if (LiveStreamTranscoder.isTranscoderAvailable())
					{
						ILiveStreamTranscoder streamTranscoder = LiveStreamTranscoderFactory.createInstance(mediaStream, streamTranscoderDef);
						if (streamTranscoder != null)
						{
							LicenseHolder license = streamTranscoder.getLicenseHolder();
							// Everything below, including storing the transcoder on the stream,
							// runs only when the instance has a license holder. Instances without
							// one are dropped.
							if (license != null)
							{
								streamTranscoder.isTemplateLoaded();
								if (streamTranscoder.isTemplateLoaded())
								{
									try
									{
										int liveType = 1;
										BigInteger b0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 19 * 17));
										BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 21 - 42));
										byte[] b = b0.toByteArray();
										byte[] bb = b1.toByteArray();
										byte[] ixx = new byte[ModuleConnect.lc.length];
										byte[] lxx = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, ixx, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, lxx, 0, ModuleConnect.lc.length);
										for (int i2 = 0; i2 < lxx.length; i2++)
											lxx[i2] ^= b[(i2 + 11) % b.length];
										
										// Validation and the accept or reject call run while
										// holding the server-wide counter's monitor, so
										// validate-then-count is not interleaved with another
										// thread locking the same server counter.
										LicenseCounter counterServer = Server.getInstance().getLicenseCounter(liveType);
										LicenseCounter counterAppInstance = ((ApplicationInstance)appInstance).getLicenseCounter(liveType);
										boolean acceptLicense = false;
										synchronized (counterServer)
										{
											acceptLicense = counterAppInstance.validateNewConnection(license, ixx);
											if (acceptLicense)
												counterAppInstance.acceptConnection(license, lxx);
											else
												counterAppInstance.rejectConnection(license, 0, lxx);
										}
										// Each byte of the array is recomputed from
										// ModuleConnect.lc. On any mismatch the bytes are logged
										// and the JVM exits with status 1.
										if (ixx != null)
										{
											byte[] lxx2 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lxx2, 0, ModuleConnect.lc.length);
											for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
											{
												lxx2[i2] ^= bb[(i2 + 3) % bb.length];
												lxx2[i2] ^= b[(i2 + 8) % b.length];
												lxx2[i2] ^= bb[(i2 + 2) % bb.length];
												lxx2[i2] ^= b[(i2 + 1) % b.length];
												if (lxx2[i2] != ixx[i2])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.lastIndexOf(21 - 31, "") + ixx[i2] + "" + lxx2[i2]);
													System.exit(1);
												}
											}
										}
										if (lxx != null)
										{
											byte[] lxx2 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lxx2, 0, ModuleConnect.lc.length);
											for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
											{
												byte l2 = lxx2[i2];
												byte l3 = lxx2[i2] ^= b[(i2 + 11) % b.length];
												byte l4 = lxx2[i2] ^= bb[(i2 + 8) % bb.length];
												if (lxx[i2] != lxx2[i2])
												{
													WMSLoggerFactory.getLogger((Class)null).error(FileChunk.lastIndexOf(120 + 110, "") + i2 + Base64.valueOf("", 65 + 77) + lxx[i2] + Base64.valueOf("", 1172 / 213) + lxx2[i2] + FileChunk.lastIndexOf(9 - 8, "") + l2 + "" + l3 + "" + l4 + "" + Base64.valueOf("", 1089 / 200) + b.length + "" + bb.length + Base64.valueOf("", 88 + 7) + lxx.length + "" + ModuleConnect.lc.length + "" + lxx2.length + "");
													System.exit(1);
												}
											}
										}
										// A rejected license only logs a warning. The transcoder
										// is still registered and stored below.
										if (!acceptLicense)
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.valueOf("", 582 / 138), appInstance.getContextStr() + "" + mediaStream.getName()));
									}
									catch (Exception ee)
									{
									}
								}
								
								// Exceptions from this block are swallowed, so a failure here does
								// not keep the transcoder from being stored on the stream.
								try
								{
									BigInteger b0 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(45 * 25, ""));
									BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 838 / 191));
									byte[] b = b0.toByteArray();
									byte[] bb = b1.toByteArray();
									byte[] ixx = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, ixx, 0, ModuleConnect.lc.length);
									for (int i2 = 0; i2 < ixx.length; i2++)
										ixx[i2] ^= b[(i2 + 11) % b.length];
									
									// ixx has encoded byte array
									Server.getInstance().registerLiveStreamTranscoder(streamTranscoder, ixx);
									
									if (ixx != null)
									{
										byte[] lxx2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lxx2, 0, ModuleConnect.lc.length);
										for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
										{
											lxx2[i2] ^= b[(i2 + 11) % b.length];
											lxx2[i2] ^= bb[(i2 + 13) % bb.length];
											if (lxx2[i2] != ixx[i2])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.lastIndexOf(14 + 78, "") + ixx[i2] + "" + lxx2[i2]);
												System.exit(1);
											}
										}
									}
								}
								catch (Exception e) 
								{
								}
								
								mediaStream.putLiveStreamTranscoder(streamTranscoderName, streamTranscoder);
								liveStreamTranscoders.put(streamTranscoderName, streamTranscoder);
								liveStreamTranscoderCount++;
							}
						}
					}
				}
			}
		}
		
		// liveStreamTranscoders maps each accepted name to its instance, and the runner receives
		// the whole map.
		if (liveStreamTranscoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(mediaStream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}

	/**
	 * Selects packetizer names the same way initTranscoders selects transcoders, but stores each
	 * name with a null value rather than creating an instance. Repeater definitions, and
	 * definitions whose boolean property (read through FileChunk.lastIndexOf) is true, are
	 * skipped. A runner is built only when at least one name remains.
	 */
	private final void createPacketizerRunner()
	{
		@SuppressWarnings("rawtypes")
		Map streamPacketizers = new HashMap();
		int streamPacketizerCount = 0;

		String streamPacketizerList = mediaStream.getLiveStreamPacketizerList();

		IVHost vhost = null;
		if (streamPacketizerList != null && streamPacketizerList.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				IMediaStreams streams = appInstance.getStreams();
				String streamName = mediaStream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList streamPacketizerDefList = vhost.getLiveStreamPacketizerList();

				String[] streamPacketizerNames = streamPacketizerList.replace("", "").replace("", "").split(FileChunk.lastIndexOf(114 + 85, ""));

				for (int i = 0; i < streamPacketizerNames.length; i++)
				{
					String streamPacketizerName = streamPacketizerNames[i].trim();
					if (streamPacketizerName.length() <= 0)
						continue;

					if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(streamPacketizerName, mediaStream))
						continue;

					LiveStreamPacketizerItem streamPacketizerDef = streamPacketizerDefList.getLiveStreamPacketizerDef(streamPacketizerName);
					if (streamPacketizerDef == null)
						continue;

					if (streamPacketizerDef.isRepeater() || streamPacketizerDef.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(117 - 57, ""), false))
						continue;

					streamPacketizers.put(streamPacketizerName, null);
					streamPacketizerCount++;
				}
			}
		}
		
		if (streamPacketizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(mediaStream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(streamPacketizers);
		}
	}

	/**
	 * Builds the DVR runner. It returns at once when the class named by the Base64.valueOf result
	 * cannot be loaded, so a server without that class never records. Recorders are fetched from
	 * the stream collection with the create flag true, and a recorder is kept only if it has a
	 * license holder. Each kept recorder goes through the same server-locked validate, accept or
	 * reject step as a transcoder.
	 */
	private final void createDvrRunner()
	{
		int streamDvrRecorderCount = 0;

		try
		{
			String dvrClass = Base64.valueOf("", 24 - -22);
			Class.forName(dvrClass);
		}
		catch (ClassNotFoundException e)
		{
			return;
		}

		@SuppressWarnings("rawtypes")
		Map streamDvrRecorders = new HashMap();

		String streamDvrList = mediaStream.getDvrRecorderList();

		IVHost vhost = null;
		if (streamDvrList != null && streamDvrList.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			// only create dvr recorders if there is an application instance
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList streamDvrDefList = vhost.getDvrRecorderList();

				String[] streamDvrNames = streamDvrList.replace("", "").replace("", "").split(FileChunk.lastIndexOf(-62 - -43, ""));

				for (int i = 0; i < streamDvrNames.length; i++)
				{
					String streamDvrName = streamDvrNames[i].trim();
					if (streamDvrName.length() <= 0)
						continue;

					if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(streamDvrName, mediaStream))
						continue;

					if (streamDvrDefList.getDvrRecorderDef(streamDvrName) == null)
						continue;

					// The third argument asks the stream collection to create the recorder if it
					// does not exist yet; a null result skips the name.
					ILiveStreamDvrRecorder streamDvr = mediaStream.getStreams().getDvrRecorder(mediaStream.getName(), streamDvrName, true);
					if (streamDvr == null)
						continue;
					
					LicenseHolder license = streamDvr.getLicenseHolder();
					if (license != null)
					{
						int liveType = 3;
						BigInteger b0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 45 - 58));
						BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(15 - -4, ""));
						byte[] b = b0.toByteArray();
						byte[] bb = b1.toByteArray();
						byte[] ixx = new byte[ModuleConnect.lc.length];
						byte[] lxx = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, ixx, 0, ModuleConnect.lc.length);
						System.arraycopy(ModuleConnect.lc, 0, lxx, 0, ModuleConnect.lc.length);
						for (int i2 = 0; i2 < lxx.length; i2++)
							lxx[i2] ^= b[(i2 + 11) % b.length];
						
						LicenseCounter counterServer = Server.getInstance().getLicenseCounter(liveType);
						LicenseCounter counterAppInstance = ((ApplicationInstance)appInstance).getLicenseCounter(liveType);
						boolean acceptLicense = false;
						synchronized (counterServer)
						{
							acceptLicense = counterAppInstance.validateNewConnection(license, ixx);
							if (acceptLicense)
								counterAppInstance.acceptConnection(license, lxx);
							else
								counterAppInstance.rejectConnection(license, 0, lxx);
						}
						if (ixx != null)
						{
							byte[] lxx2 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, lxx2, 0, ModuleConnect.lc.length);
							for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
							{
								lxx2[i2] ^= bb[(i2 + 3) % bb.length];
								lxx2[i2] ^= b[(i2 + 8) % b.length];
								lxx2[i2] ^= bb[(i2 + 2) % bb.length];
								lxx2[i2] ^= b[(i2 + 1) % b.length];
								if (lxx2[i2] != ixx[i2])
								{
									WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.lastIndexOf(-46 - 47, "") + ixx[i2] + "" + lxx2[i2]);
									System.exit(1);
								}
							}
						}
						if (lxx != null)
						{
							byte[] lxx2 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, lxx2, 0, ModuleConnect.lc.length);
							for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
							{
								byte l2 = lxx2[i2];
								byte l3 = lxx2[i2] ^= b[(i2 + 11) % b.length];
								byte l4 = lxx2[i2] ^= bb[(i2 + 8) % bb.length];
								if (lxx[i2] != lxx2[i2])
								{
									WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 367 / 55) + i2 + Base64.valueOf("", 23 * 59) + lxx[i2] + Base64.valueOf("", 306 / 80) + lxx2[i2] + Base64.valueOf("", 42 - 19) + l2 + "" + l3 + "" + l4 + "" + Base64.valueOf("", 49 + 36) + b.length + "" + bb.length + Base64.valueOf("", -1 - -13) + lxx.length + "" + ModuleConnect.lc.length + "" + lxx2.length + "");
									System.exit(1);
								}
							}
						}
						// A rejected license only logs a warning; the recorder is still stored and
						// handed to the runner.
						if (!acceptLicense)
							WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.valueOf("", 1234 / 190), appInstance.getContextStr() + "" + mediaStream.getName()));

						mediaStream.putDvrRecorder(streamDvrName, streamDvr);
						streamDvrRecorders.put(streamDvrName, streamDvr);
						streamDvrRecorderCount++;
					}
				}
			}
		}

		if (streamDvrRecorderCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(mediaStream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(streamDvrRecorders);
		}
	}
	
	/**
	 * Queues one wake-up marker and starts the worker only when the previous run has finished. The
	 * worker clears processingCompleted here under the queue lock and sets it back under the same
	 * lock when it finds the queue empty, so at most one worker per receiver runs at a time. A
	 * marker added while a worker runs is handled by that worker.
	 */
	private final void runThreadedNotify()
	{
		boolean notifyIfNecessary = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				notifyIfNecessary = true;
			}
		}
		
		if (notifyIfNecessary)
			threadPool.execute(threadedNotify);
		
		// The debug line shows the published list size and the ms since the previous threaded
		// notify, 0 on the first call.
		if (debugEnabled)
		{
			long logTime = System.currentTimeMillis();
			long diffTime = 0;
			
			if (lastLogTime == -1)
				diffTime = 0;
			else
				diffTime = logTime - lastLogTime;
	
			lastLogTime = logTime;
			
			long packetListSize = 0;
			packetListSize = packetList.get().size();
			
			WMSLoggerFactory.getLogger((Class)null).debug(FileChunk.lastIndexOf(8 + 3, "") + mediaStream.getContextStr() + FileChunk.lastIndexOf(30 - 47, "") + packetListSize + Base64.valueOf("", 36 - -29) + diffTime);
		}
	}

	/**
	 * Binds the receiver to its stream and reads tuning properties. When the stream has no
	 * properties, the field defaults stay. Timecode debugging is enabled by its own property, or
	 * by debug logging together with debugPacketTimecodes. The sorter is created here only when
	 * enabled. resetTimecodes replaces it unconditionally.
	 */
	public void init(IMediaStream stream)
	{
		mediaStream = stream;
		threadedNotify = new ThreadedNotify(mediaStream);
		threadPool = mediaStream.getStreams().getVHost().getThreadPool();
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = mediaStream.getProperties();
		if (props != null)
		{
			threadedNotifyEnabled = props.getPropertyBoolean(FileChunk.lastIndexOf(-29 - 56, ""), threadedNotifyEnabled);
			flushInterval = props.getPropertyInt(FileChunk.lastIndexOf(33 * 61, ""), flushInterval);
			debugPacketTimecodes = props.getPropertyBoolean(FileChunk.lastIndexOf(1286 / 254, ""), debugPacketTimecodes);
			packetSorterEnabled = props.getPropertyBoolean(Base64.valueOf("", 37 * 27), packetSorterEnabled);
			sorterDelay = props.getPropertyInt(Base64.valueOf("", 18 - 29), sorterDelay);
			audioTimecodeOffset = props.getPropertyInt(Base64.valueOf("", 63 * 53), audioTimecodeOffset);
			videoTimecodeOffset = props.getPropertyInt(Base64.valueOf("", 55 * 5), videoTimecodeOffset);
			logKeyFrames = props.getPropertyBoolean(Base64.valueOf("", -65 - -32), logKeyFrames);
			fixFrameType = props.getPropertyBoolean(FileChunk.lastIndexOf(13 - -43, ""), fixFrameType);
			fixNalStartCodes = props.getPropertyBoolean(Base64.valueOf("", 898 / 229), fixNalStartCodes);
			nalFixMode = props.getPropertyInt(FileChunk.lastIndexOf(-61 - -44, ""), nalFixMode);
			injectParameterSets = props.getPropertyBoolean(FileChunk.lastIndexOf(7 + 29, ""), injectParameterSets);
			keepOnMetaData = props.getPropertyBoolean(FileChunk.lastIndexOf(123 - 119, ""), keepOnMetaData);
			rewriteMetaData = props.getPropertyBoolean(FileChunk.lastIndexOf(3 + 1, ""), rewriteMetaData);
			
			if (props.getPropertyBoolean(Base64.valueOf("", -59 - -20), false) || (debugEnabled && debugPacketTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();
			}
			
			if (audioTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.lastIndexOf(1 + 26, "") + mediaStream.getSrc() + Base64.valueOf("", 800 / 122) + audioTimecodeOffset);
			if (videoTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.lastIndexOf(57 + 90, "") + mediaStream.getSrc() + FileChunk.lastIndexOf(502 / 89, "") + videoTimecodeOffset);
			if (packetSorterEnabled)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.valueOf("", 3 + 57) + mediaStream.getSrc() + FileChunk.lastIndexOf(43 - -26, "") + sorterDelay);
			}
		}
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.valueOf("", 87 + 122) + mediaStream.getContextStr() + Base64.valueOf("", 362 / 99) + threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.lastIndexOf(439 / 76, "") + mediaStream.getContextStr() + Base64.valueOf("", 12 - 54) + flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.lastIndexOf(19 + 90, "") + mediaStream.getContextStr() + FileChunk.lastIndexOf(216 / 41, "") + debugPacketTimecodes);
		}
	}

	/**
	 * Builds each runner once, in the order packetizer, DVR, transcoder. Because every path calls
	 * this before using a runner, a stream with no definitions just leaves the runners null.
	 */
	protected void initPacketizers()
	{
		if (packetizersPending)
		{
			createPacketizerRunner();
			packetizersPending = false;
		}
		
		if (dvrPending)
		{
			createDvrRunner();
			dvrPending = false;
		}
		
		if (transcodersPending)
		{
			initTranscoders();
			transcodersPending = false;
		}
	}
	
	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}

	/**
	 * Replays queued events in arrival order against whichever runners exist. An exception on one
	 * event is logged with its type code, and replay continues with the next event. The queue is
	 * cleared afterwards.
	 */
	private final void processDelayedHolders()
	{
		if (delayedHolders.size() > 0)
		{
			for(PacketizerDelayHolder holder : delayedHolders)
			{
				try
				{
					switch(holder.type)
					{
						case 1: //onMetaData
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.metaFlag);
							break;
						case 2: //packet
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(holder.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(holder.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(holder.packet);
							break;
						case 3: //reset
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case 4: //close
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5: //shutdown
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}				
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 61 * 55) + mediaStream.getContextStr() + "" + holder.type + Base64.valueOf("", 799 / 215) + e.toString());
				}
			}
			delayedHolders.clear();
		}
	}

	/**
	 * Forwards merged metadata to the transcoder runner. While delaying, the event is queued
	 * unless the stream now has a name or more than 100 events are waiting. Sizes 0 to 100 still
	 * queue, so 101 events can be held, and the 102nd triggers the replay. In that case the queue
	 * is replayed first and the current event is handled afterwards, which keeps the original
	 * order.
	 */
	protected void newOnMetadata(AMFPacket amfPacket, long packetTimecode, boolean allCodecInfo)
	{
		boolean doNotify = true;
		if (delaying)
		{
			String streamName = mediaStream.getName();
			if (streamName.length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.lastIndexOf(330 / 103, "") + mediaStream.getContextStr() + FileChunk.lastIndexOf(426 / 122, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(1, amfPacket, packetTimecode, allCodecInfo));
				doNotify = false;
			}
		}
		if (doNotify)
		{
			initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(amfPacket, packetTimecode, allCodecInfo);			
		}
	}

	/**
	 * Sends one completed packet to the packetizer, transcoder and DVR runners, with the same
	 * queueing rule as newOnMetadata while the stream is unnamed.
	 */
	protected void newPacket(AMFPacket amfData)
	{
		boolean doNotify = true;
		if (delaying)
		{
			String streamName = mediaStream.getName();
			if (streamName.length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(Base64.valueOf("", 41 * 59) + mediaStream.getContextStr() + FileChunk.lastIndexOf(118 - 44, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(2, amfData));
				doNotify = false;
			}
		}
		if (doNotify)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(amfData);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(amfData);
			if (dvrRunner != null)
				dvrRunner.handlePacket(amfData);
		}
	}

	/**
	 * Tells all three runners to reset their timecodes, or queues a type 3 event while the stream
	 * is still unnamed.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doNotify = true;
		if (delaying)
		{
			String streamName = mediaStream.getName();
			if (streamName.length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.lastIndexOf(284 / 64, "") + mediaStream.getContextStr() + FileChunk.lastIndexOf(497 / 101, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(3));
				doNotify = false;
			}
		}
		if (doNotify)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Publishes what is queued with a forced flush, then clears the packet lists, config maps,
	 * timecodes and flush state so the next packet starts a new timeline. Unlike close, packetSeq
	 * and sortedSeq keep counting. The published list becomes empty, so readers lose the buffered
	 * packets. The runners are reset last.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger((Class)null).debug(Base64.valueOf("", 51 - 63) + mediaStream.getContextStr() + Base64.valueOf("", 31 - 9));

		flushIfDue(0, true);
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		
		currentTC = -1;
		lastFlushTimecode = -1;
		currentTime = -1;
		lastFlushRTTimecode = -1;
		flushBaseTime = -1;
		lastFlushTime = -1;
		lastLogTime = -1;
		
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		timecodeOffset = 0;
		
		maxTC.set(-1);
		maxTCSeq.set(-1);

		trimCount = 0;
		trimmed = false;
		videoSkipMode = false;
		videoSkipEnded = false;

		videoCodecId = -1;
		audioCodecId = -1;
		
		flushBaseTC = -1;
		flushBaseTime = -1;
		
		packetList.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);

		audioCodecConfigPending = true;
		videoCodecInfoPending = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
	}

	/**
	 * Returns how many bytes the packet under assembly still needs, or def when no packet is in
	 * progress. getDataMissing and getAudioMissing follow the same rule.
	 */
	public int getVideoMissing(int def)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return def;
	}

	public int getDataMissing(int def)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return def;
	}

	public int getAudioMissing(int def)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return def;
	}

	/**
	 * Creates the packet for a new message only when none is in progress, so later chunks append
	 * to the same packet. Audio uses type 8, video type 9, and data uses the stream's data type.
	 */
	private final void createAudioPacket(int packetSize)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, packetSize);
	}

	private final void createVideoPacket(int packetSize)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, packetSize);
	}

	private final void createDataPacket(int packetSize)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(mediaStream.getDataType(), src, packetSize);
	}

	/**
	 * Drops a partially assembled video packet, with a warning, so the next chunk starts a fresh
	 * packet.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(Base64.valueOf("", 84 + 103) + mediaStream.getContextStr() + FileChunk.lastIndexOf(-12 + 94, ""));
			videoPacket = null;
		}
	}

	/**
	 * Appends one chunk of a video message and, once the packet is complete, processes it.
	 * Processing covers skip-mode commands, H.264 repairs, SEI hooks and codec config tracking,
	 * followed by timecodes, sequencing, queueing, forwarding and the flush check. Any exception
	 * after completion is logged at debug level and the packet is discarded.
	 */
	public void addVideoData(byte[] data, int srcOffset, int srcLength, int packetSize, long tc)
	{
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				checkLicense = true;
				licenseCheckPending = false;
			}
		}
		
		if (checkLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			int customType = 0;
			// For transcoder output streams, a hash of the stream's ext and name, the hex of a
			// stored number and a Base64.valueOf suffix is compared with the stream's getTss
			// value. A match passes custom type 8 to addLicense. In the loop + binds tighter than
			// ^, so each byte is XORed into t plus its shifted sums. The result is masked to a
			// non-negative int.
			if (mediaStream.isTranscodeResult())
			{
				BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] bt = b.toByteArray();
				byte[] btKey = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(bt) + Base64.valueOf("", 808 / 130)).getBytes();
				int t = Integer.MAX_VALUE;
				for(int i=0; i<btKey.length; i++)
					t = t + ((t << 1) + (t << 4) + (t << 7) + (t << 8) + (t << 24)) ^ btKey[i];
				t = t & Integer.MAX_VALUE;
				if (t == ((MediaStream)mediaStream).getTss())
					customType = 8;
			}
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, customType);
			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.valueOf("", 1013 / 158), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}
		// The return comes before createVideoPacket, so while the license is invalid even partial
		// chunks are discarded and no packet builds up.
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}

		createVideoPacket(packetSize);
		// addData returns 0 only when the packet holds its full packetSize. Until then the chunk
		// is stored and the method ends.
		boolean complete = videoPacket.addData(data, srcOffset, srcLength) == 0;
		if (complete)
		{
			try
			{
				tc += videoTimecodeOffset;

				int videoCodecId = -1;

				boolean countFrame = true;
				
				boolean videoInfoCmd = false;
				
				int firstByte = 0;
				int secondByte = 0;
				// In an FLV video tag the low nibble of the first byte is the codec id and the
				// high nibble the frame type. For H.264 the second byte is the AVC packet type: 0
				// for a sequence header, 1 for NAL units.
				if (packetSize >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					videoCodecId = firstByte & 0x0F;
				}
				if (packetSize >= 2)
				{
					secondByte = videoPacket.getSecondByte();
				}
				
				// two byte video info frame: 0 starts skipping frames, 1 ends it
				if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
				{
					// Skip mode is decided before the end flag clears it. The info frame that
					// starts skipping, every frame during skipping and the info frame that ends it
					// are all left uncounted. Counting resumes with the packet after the end
					// frame.
					videoInfoCmd = true;
					if (secondByte == 0)
					{
						videoSkipMode = true;
						videoSkipEnded = false;
					}
					else if (secondByte == 1)
					{
						videoSkipEnded = true;
					}
				}
				
				if (videoSkipMode)
				{
					countFrame = false;
				}
				
				if (videoSkipEnded)
				{
					videoSkipMode = false;
				}
				
				// The local id shadows the field. The field is written under the videoCodecConfigs
				// lock, the same lock getVideoCodecId takes.
				if (videoCodecId != -1)
				{
					synchronized(videoCodecConfigs)
					{
						this.videoCodecId = videoCodecId;
					}
				}
				
				if (packetSize >= 2 && videoCodecId != -1)
				{
					if (videoCodecId == 7) // H.264
					{
						// NAL length size comes from the config packet that applies at this
						// timecode, and defaults to 4 when none is known.
						int naluLenSize = getNALUnitSizeLength(tc);
		
						// Repairs and SEI handling run only for NAL-unit packets longer than 13
						// bytes.
						if (!videoInfoCmd && secondByte == 1 && packetSize > 13)
						{
							byte[] vpd = videoPacket.getData();
							int cOffset = 5;
							int nalLen = BufferUtils.byteArrayToInt(vpd, cOffset, naluLenSize);
							int nalData = cOffset + naluLenSize;
							// one length prefix wrapping Annex B start codes: turn the start codes into length prefixes
							if (nalLen == (packetSize - nalData) && vpd[nalData+0] == 0 && vpd[nalData+1] == 0 && vpd[nalData+2] == 0 && vpd[nalData+3] == 1)
							{
								// b0 drops the outer length prefix, so it is naluLenSize bytes
								// shorter. Each 00 00 00 01 start code is then overwritten with
								// the 4-byte length of the NAL that follows it. The scan starts at
								// 9, past the start code at 5. For two NALs with a start code at 5
								// and another at 40, the prefix at 5 becomes 40 - 5 - 4 = 31, and
								// the prefix at 40 gets the remaining length.
								byte[] b0 = new byte[packetSize - naluLenSize];
								System.arraycopy(vpd, 0, b0, 0, 5);
								
								System.arraycopy(vpd, 5+naluLenSize, b0, 5, packetSize-(5+naluLenSize));
								
								videoPacket.setDataBuffer(b0);
								
								int nalFlusher = 0;
								int cframeStart = 5;
								for(int i2=9; i2<b0.length - 4; i2++)
								{
									if (b0[i2+0] == 0 && b0[i2+1] == 0 && b0[i2+2] == 0 && b0[i2+3] == 1)
									{
										nalFlusher = i2;
										BufferUtils.intToByteArray(nalFlusher - cframeStart - 4, b0, cframeStart, 4);
										cframeStart = nalFlusher;
									}
								}
								BufferUtils.intToByteArray(b0.length - cframeStart - 4, b0, cframeStart, 4);
							}
							
							int videoPacketLength = videoPacket.getSize();
							// The start code mix repair is applied only when the NAL length size
							// is 4. If it throws, the packet is left as it was.
							if (naluLenSize == 4 && fixNalStartCodes && videoPacketLength > 5)
							{
								byte[] buffer = null;
								try 
								{
									buffer = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalFixMode);
									videoPacket.setDataBuffer(buffer);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger((Class)null).error(FileChunk.lastIndexOf(46 - 45, "") + e.toString());
								}
								
								videoPacketLength = videoPacket.getSize();
							}
							
							// Frame types 1 to 3 read from the NAL data replace the FLV frame type
							// nibble when they differ. firstByte is updated too, so the key frame
							// check and AUD choice below see the corrected type.
							if (fixFrameType && videoPacketLength > 5)
							{
								int frameTypeFromData = -1;
								try 
								{
									frameTypeFromData = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, naluLenSize);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 1536 / 243) + e.toString());
								}
								
								int frameType = FLVUtils.getFrameType(firstByte);
								
								if (frameType != frameTypeFromData && frameType >= 1 && frameType <= 3 && frameTypeFromData >= 1 && frameTypeFromData <= 3)
								{
									byte[] videoPacketData = videoPacket.getData();
									firstByte = videoPacketData[0] = (byte)((videoPacketData[0] & 0x0F) | (frameTypeFromData << 4));
								}
							}
							
							// Splits the packet into its length-prefixed NAL units. It then adds
							// an access unit delimiter when none exists and, for key frames, adds
							// the SPS and PPS from the current config packet when they are
							// missing. The packet body is rebuilt only if something was added.
							if (injectParameterSets && videoPacketLength > 5)
							{
								int frameType = FLVUtils.getFrameType(firstByte);
								boolean audFound = false;
								boolean spsFound = false;
								boolean ppsFound = false;
								
								class NalPtr
								{
									byte[] data = null;
									int offset = 0;
									int length = 0;
									
									public NalPtr(byte[] data, int offset, int length)
									{
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}
								
								List<NalPtr> nalList = new ArrayList<NalPtr>(); 
								
								int nalDataOffset = 5;
								while (true)
								{
									// The walk stops when there is no room left for a length
									// prefix plus the NAL header byte, or when the next offset
									// reaches the packet length.
									if (nalDataOffset + naluLenSize + 1 > videoPacketLength)
									{
										break;
									}
									
									int nalLength = BufferUtils.byteArrayToInt(vpd, nalDataOffset, naluLenSize);
									// The low 5 bits of the NAL header are the unit type: 9 is an
									// access unit delimiter, 7 an SPS and 8 a PPS.
									byte nalUnitType = (byte)(vpd[nalDataOffset + naluLenSize] & 0x1F);
									
									if (nalUnitType == 0x9)
									{
										audFound = true;
									}
									else if (nalUnitType == 0x7)
									{
										spsFound = true;
									}
									else if (nalUnitType == 0x8)
									{
										ppsFound = true;
									}
									
									nalList.add(new NalPtr(vpd, nalDataOffset, naluLenSize + nalLength));
									nalDataOffset += naluLenSize + nalLength;
									
									if (nalDataOffset >= videoPacketLength)
									{
										break;
									}
								}

								boolean nalUnitsInjected = false;
								if (!audFound)
								{
									// access unit delimiter, primary picture type from the frame type
									byte[] audNalUnit = new byte[naluLenSize + 2];
									// The length prefix is set to 2. The second payload byte
									// carries the H.264 primary_pic_type in its top three bits
									// plus the stop bit: 0x10 is type 0 for key frames, 0x50 type
									// 2 for frame type 3, and 0x30 type 1 otherwise.
									audNalUnit[naluLenSize - 1] = 0x02;
									audNalUnit[naluLenSize + 0] = (byte)0x09;
									audNalUnit[naluLenSize + 1] = (byte)0x30;
									
									if (frameType == 1)
										audNalUnit[naluLenSize + 1] = (byte)0x10;
									else if (frameType == 3)
										audNalUnit[naluLenSize + 1] = (byte)0x50;
									
									nalList.add(0, new NalPtr(audNalUnit, 0, audNalUnit.length));
									nalUnitsInjected = true;
								}
								
								// SPS and PPS are inserted at list positions 1 and 2, directly
								// after a delimiter at position 0. The first PPS from the config
								// record is used.
								if (frameType == 1 && (!spsFound || !ppsFound))
								{
									//get the key frame config packet.
									AMFPacket videoConfigPacket = getVideoCodecConfigPacket(tc);
									if (videoConfigPacket != null)
									{
										byte configPacketData[] = videoConfigPacket.getData();
										if (configPacketData != null)
										{
											int configPacketLength = videoConfigPacket.getSize();
											if (configPacketLength > 5)
											{
												H264CodecConfigParts h264CodecParts = H264Utils.breakApartAVCC(configPacketData, 5, configPacketLength - 5);

												if (h264CodecParts.sps != null && h264CodecParts.ppss != null)
												{
													if (!spsFound)
													{
														byte[] sps = h264CodecParts.sps;
														byte[] spsNalUnit = new byte[naluLenSize + sps.length];
														BufferUtils.intToByteArray(sps.length, spsNalUnit, 0, naluLenSize);
														spsNalUnit[naluLenSize] = 0x07;
														System.arraycopy(sps, 0, spsNalUnit, naluLenSize, sps.length);

														nalList.add(1, new NalPtr(spsNalUnit, 0, spsNalUnit.length));
														nalUnitsInjected = true;
													}
													
													if (!ppsFound)
													{
														byte[] pps = (byte[])h264CodecParts.ppss.get(0);
														byte[] ppsNalUnit = new byte[naluLenSize + pps.length];
														BufferUtils.intToByteArray(pps.length, ppsNalUnit, 0, naluLenSize);
														ppsNalUnit[naluLenSize] = 0x08;
														System.arraycopy(pps, 0, ppsNalUnit, naluLenSize, pps.length);

														nalList.add(2, new NalPtr(ppsNalUnit, 0, ppsNalUnit.length));
														nalUnitsInjected = true;
													}
												}
											}
										}
									}
								}
								
								if (nalUnitsInjected)
								{
									// The new size is the 5-byte FLV video header plus every NAL
									// in the list. The header and then each NAL, in list order,
									// are copied into the new buffer.
									int requestedSize = 5;
									for(NalPtr nalPtr : nalList)
										requestedSize += nalPtr.length;
									byte[] newData = new byte[requestedSize];
									videoPacket.setDataBuffer(newData);
									videoPacket.getSize();
									int writeOffset = 0;
									System.arraycopy(vpd, 0, newData, writeOffset, 5);
									writeOffset += 5;
									for(NalPtr nalPtr : nalList)
									{
										System.arraycopy(nalPtr.data, nalPtr.offset, newData, writeOffset, nalPtr.length);
										writeOffset += nalPtr.length;
									}
								}
							}
							
							// SEI messages are parsed only when the stream has H.264 SEI
							// listeners. If a listener changes them, they are written back into
							// the packet before it is queued.
							if (!mediaStream.isVideoH264SEIListenerEmpty())
							{
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, naluLenSize);
								if (seiMessages != null)
								{
									mediaStream.notifyVideoH264Packet(videoPacket, seiMessages);
									if (seiMessages.isModified())
									{
										seiMessages.injectSEIMessages(videoPacket, naluLenSize);
									}
								}
							}
						}
		
						// An AVC sequence header is stored as the config for its timecode, and
						// codec info is sent for each new header. MPEG-2, WebM and MPEG-4 below
						// follow the same rule.
						if (!videoInfoCmd && secondByte == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 11) // MPEG-2
					{
						if (!videoInfoCmd && secondByte == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 8) // WebM
					{
						if (!videoInfoCmd && secondByte == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 10) // MPEG-4
					{
						if (!videoInfoCmd && secondByte == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else 
					{
						// For codecs without config packets, a null entry at this timecode ends
						// the previous codec's config: lookups at or after this timecode then
						// return null. Codec info for such codecs is sent once until
						// resetTimecodes.
						if (lastVideoCodecConfig.get() != null)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), null);
								lastVideoCodecConfig.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
						
						if (videoCodecInfoPending)
						{
							notifyCodecInfoVideo(videoCodecId, videoPacket);
							videoCodecInfoPending = false;
						}
					}
				}

				// Diff from the previous counted video packet, 0 for the first one.
				long diff = lastVideoTC == -1 ? 0 : tc - lastVideoTC;

				if (countFrame)
				{
					packetSeq++;
					lastVideoTC = tc;
					
					// maxTC rises with any larger timecode, and it is also replaced when more than
					// 10 packets have passed since the last update. After a backward jump, the
					// stale maximum is therefore replaced within 11 packets. With maxTC 5000 set
					// at seq 20, the packet with seq 31 overwrites it.
					if (packetSeq - maxTCSeq.get() > 10 || tc > maxTC.get())
					{
						maxTC.set(tc);
						maxTCSeq.set(packetSeq);
					}
					
					videoPacket.setTimecodes(diff, tc);
					
					if (timecodeDebug != null)
					{
						// The first 30 samples keep re-anchoring the start time and timecode, so
						// the last of them is the base. After that each packet logs expected minus
						// actual wall time. Anchor 1000 ms at tc 0, then tc 500 arriving at 1450
						// ms, gives 1000 + 500 - 1450 = 50, a packet 50 ms early.
						long currentTime = System.currentTimeMillis();
						if (timecodeDebug.videoSamples < 30)
						{
							timecodeDebug.videoStartMs = currentTime;
							timecodeDebug.videoStartTC = tc;
							timecodeDebug.videoSamples++;
						}
						else
						{
							String firstByteStr = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
							
							String sizeStr = StringUtils.intToStr(packetSize, 5);

							long timeDiff = (timecodeDebug.videoStartMs + (tc - timecodeDebug.videoStartTC)) - currentTime;
							String timeDiffStr = timeDiff + "";
							if (timeDiff > 0)
								timeDiffStr = " " + timeDiff;

							String logText = Base64.valueOf("", 945 / 144) + mediaStream.getContextStr() + Base64.valueOf("", 126 + 6) + firstByteStr + FileChunk.lastIndexOf(1145 / 196, "") + sizeStr + Base64.valueOf("", 47 * 39) + tc + "" + diff + FileChunk.lastIndexOf(-22 - -25, "") + currentTime + "" + timeDiffStr;
							
							if (debugEnabled)
								WMSLoggerFactory.getLogger((Class)null).debug(logText);
							else
								WMSLoggerFactory.getLogger((Class)null).info(logText);
						}
					}
					
					// With the sorter, the sequence number is given when the packet leaves the
					// sorter. Otherwise it gets packetSeq now.
					if (packetSorterEnabled)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}
					// The key frame is remembered here but becomes lastKeyFrame only at the next
					// flush.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						if (logKeyFrames)
						{
							// For H.264, bytes 2 to 4 of the tag hold the composition time offset.
							// The log shows both the decode timecode and that timecode plus the
							// offset.
							long absTC = videoPacket.getAbsTimecode();
							long normalTC = absTC;
							if (videoCodecId == 7 && packetSize >= 5)
							{
								// add the H.264 composition time offset
								absTC += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}
							
							WMSLoggerFactory.getLogger((Class)null).info(FileChunk.lastIndexOf(47 + 66, "") + mediaStream.getContextStr() + FileChunk.lastIndexOf(59 - 40, "") + normalTC + Base64.valueOf("", -32 - -49) + absTC);
						}
					}
					
					newPacket(videoPacket);
					
					// A non-forced check: the flush happens only if the stream timecode or the
					// wall clock has moved flushInterval ms since the last timed flush.
					flushIfDue(tc, false);	
				}							
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).debug(Base64.valueOf("", 53 - 21) + mediaStream.getContextStr() + Base64.valueOf("", 99 + 82) + e.toString());
			}
			
			// Reset even after an exception, so the next chunk begins a new packet instead of
			// appending to a broken one.
			videoPacket = null;
		}
	}
	
	/**
	 * Builds audio codec info from a packet and passes it to the stream's listeners. AAC and MP3
	 * decode their config or header, and WebM delegates to WebMUtils. Any other codec gets info
	 * with only its id. When decoding fails or yields nothing, no notification is sent.
	 */
	public void notifyCodecInfoAudio(int audioCodecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio codecInfo = null;

		switch(audioCodecId)
		{
			case 10: // AAC
				try
				{
					byte pd[] = audioPacket.getData();
					int cOffset = 2; // skip the codec/samplerate byte and the packet type byte
					// The AAC config begins after the 2-byte FLV audio header. Every byte from
					// there to the end is kept as the codec config.
					AACFrame frame = AACUtils.decodeAACCodecConfig(pd, cOffset);
					if (frame != null)
					{
						byte configData[] = new byte[pd.length - cOffset];
						System.arraycopy(pd, cOffset, configData, 0, configData.length);

						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(audioCodecId);
						codecInfo.setAudioObjectType(frame.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
						codecInfo.setAudioChannels(frame.getChannels());
						codecInfo.setAudioSampleFrequency(frame.getSampleRate());
						codecInfo.setCodecConfig(configData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 94 - 80) + mediaStream.getContextStr() + FileChunk.lastIndexOf(29 * 41, "") + e.toString());
				}
				break;
			case 9: // WebM
				try
				{
					byte pd[] = audioPacket.getData();
					int cOffset = 1; // skip the codec/samplerate byte
					cOffset += 1; // skip the packet type byte

					codecInfo = WebMUtils.webmTrackToAudioCodecConfig(pd, cOffset, pd.length - cOffset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", -14 - 32) + mediaStream.getContextStr() + Base64.valueOf("", 39 * 23) + e.toString());
				}
				break;
			case 2: // MP3
				try
				{
					byte pd[] = audioPacket.getData();
					// The 4 bytes after the FLV audio byte are read as an MPEG audio frame header.
					// Packets of 5 bytes or fewer are ignored.
					if (pd.length > (1 + 4))
					{
						int cOffset = 1; // skip the codec/samplerate byte
						byte mp3Header[] = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(pd, cOffset + 0, mp3Header, 0, 4);

						int header_val = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3HeaderData);
						if (header_val != 0) 
						{
							MP3BufferedDecoder.decodeHeader(header_val, 0, mp3HeaderData);
							
							// Stereo, joint stereo and dual channel all count as 2 channels; only
							// mode 3 counts as 1.
							int audioChannels = 2;
							switch(mp3HeaderData.h_mode)
							{
								case 0: // Stereo
									audioChannels = 2;
									break;
								case 1: // Joint stereo (Stereo)
									audioChannels = 2;
									break;
								case 2: // Dual channel (2 mono channels)
									audioChannels = 2;
									break;
								case 3: // Single channel (Mono)
									audioChannels = 1;
									break;
							}
							
							codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(audioCodecId);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfo.setAudioChannels(audioChannels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 7 * 13) + mediaStream.getContextStr() + Base64.valueOf("", 23 * 55) + e.toString());
				}
				break;
			default:
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(audioCodecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).error(FileChunk.lastIndexOf(157 / 34, "") + mediaStream.getContextStr() + Base64.valueOf("", 29 * 49) + e.toString());
			}
		}				
	}

	/**
	 * Builds video codec info from a config packet and passes it to the stream's listeners. H.264,
	 * MPEG-4 and MPEG-2 decode the bytes after the 5-byte FLV video header and keep those bytes as
	 * the codec config, and WebM delegates to WebMUtils. Any other codec gets info with only its
	 * id. A failed decode sends nothing.
	 */
	public void notifyCodecInfoVideo(int videoCodecId, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo codecInfo = null;

		switch(videoCodecId)
		{
			case 7: // H.264
				try
				{					
					byte pd[] = videoPacket.getData();
					int cOffset = 5;
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(pd, cOffset);
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte configData[] = new byte[pd.length - 5];
						System.arraycopy(pd, 5, configData, 0, configData.length);

						codecInfo.setCodecId(videoCodecId);
						codecInfo.setVideoLevel(configInfo.levelIDC);
						codecInfo.setVideoProfile(configInfo.profileIDC);
						codecInfo.setVideoWidth(configInfo.width);
						codecInfo.setVideoHeight(configInfo.height);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(configData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 29 * 61) + mediaStream.getContextStr() + Base64.valueOf("", 698 / 174) + e.toString());
				}
				break;
			case 8: // WebM
				try
				{
					byte pd[] = videoPacket.getData();
					int cOffset = 5;
					codecInfo = WebMUtils.webmTrackToVideoCodecConfig(pd, cOffset, pd.length - cOffset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 30 - 1) + mediaStream.getContextStr() + FileChunk.lastIndexOf(63 * 17, "") + e.toString());
				}
				break;
			case 10: // MPEG-4
				try
				{
					byte pd[] = videoPacket.getData();
					int cOffset = 5;
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(pd, cOffset, pd.length - cOffset);
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte configData[] = new byte[pd.length - 5];
						System.arraycopy(pd, 5, configData, 0, configData.length);

						codecInfo.setCodecId(videoCodecId);
						codecInfo.setVideoLevel(configInfo.level);
						codecInfo.setVideoProfile(configInfo.profile);
						codecInfo.setVideoWidth(configInfo.frameWidth);
						codecInfo.setVideoHeight(configInfo.frameHeight);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(configData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 30 - -27) + mediaStream.getContextStr() + FileChunk.lastIndexOf(-2 - -25, "") + e.toString());
				}
				break;
			case 11: // MPEG-2
				try
				{
					byte pd[] = videoPacket.getData();
					int cOffset = 5;
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(pd, cOffset, pd.length - cOffset);
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte configData[] = new byte[pd.length - 5];
						System.arraycopy(pd, 5, configData, 0, configData.length);

						codecInfo.setCodecId(videoCodecId);
						codecInfo.setVideoLevel(configInfo.level);
						codecInfo.setVideoProfile(configInfo.profile);
						codecInfo.setVideoWidth(configInfo.frameWidth);
						codecInfo.setVideoHeight(configInfo.frameHeight);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(configData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 61 * 13) + mediaStream.getContextStr() + Base64.valueOf("", 57 * 39) + e.toString());
				}
				break;
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(videoCodecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", 57 * 7) + mediaStream.getContextStr() + Base64.valueOf("", 37 - -33) + e.toString());
			}
		}
	}

	/**
	 * Drops a partially assembled data packet, with a warning, so the next chunk starts a fresh
	 * packet.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.lastIndexOf(11 * 9, "") + mediaStream.getContextStr() + Base64.valueOf("", 25 * 59));
			dataPacket = null;
		}
	}

	/**
	 * Appends one chunk of a data message and, once the packet is complete, looks for a metadata
	 * event to merge, then times, sequences, queues and forwards the packet. Data packets do not
	 * change maxTC. The flush is forced, so each kept data packet is published at once.
	 */
	public void addDataData(byte[] data, int srcOffset, int srcLength, int packetSize, long tc)
	{
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				checkLicense = true;
				licenseCheckPending = false;
			}
		}
		
		if (checkLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			int customType = 0;
			if (mediaStream.isTranscodeResult())
			{
				BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] bt = b.toByteArray();
				byte[] btKey = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(bt) + FileChunk.lastIndexOf(80 - 42, "")).getBytes();
				int t = Integer.MAX_VALUE;
				for(int i=0; i<btKey.length; i++)
					t = t + ((t << 1) + (t << 4) + (t << 7) + (t << 8) + (t << 24)) ^ btKey[i];
				t = t & Integer.MAX_VALUE;
				if (t == ((MediaStream)mediaStream).getTss())
					customType = 8;
			}
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, customType);
			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.valueOf("", 32 - 41), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}
		
		createDataPacket(packetSize);

		boolean complete = dataPacket.addData(data, srcOffset, srcLength) == 0;
		if (complete)
		{
			boolean notifyThis = false;
			boolean keepThis = true;
						
			try
			{
				byte dbuf[] = dataPacket.getData();
				
				if (dbuf != null && dbuf.length > 0)
				{
					int dbufStart = 0;
					// A leading zero byte is skipped before the AMF list is decoded.
					if (dbuf[dbufStart] == 0)
						dbufStart++;

					AMFDataList dataList = new AMFDataList(dbuf, dbufStart, dbuf.length - dbufStart);
					// The first item must be an AMF string (type 2), and at least one more item
					// must follow.
					if (dataList.size() > 1 && dataList.get(0).getType() == 2) // string
					{
						String eventName = dataList.getString(0);
						boolean insertDefaults = mediaStream.isMergeOnMetadata();
						// When the event name matches the name from Base64.valueOf, the name is
						// removed from the list and the next item is checked as the inner event.
						// Defaults are merged, listeners are told the packet is a full metadata
						// set, and the packet itself is dropped unless keepOnMetaData is set.
						if (eventName.equals(Base64.valueOf("", 400 / 108)))
						{
							if (!keepOnMetaData)
								keepThis = false;
							notifyThis = true;
							insertDefaults = true;
							dataList.remove(0);
						}
						
						if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.valueOf("", -33 - 61)))
						{
							int propertyDataType = dataList.get(1).getType();
							// The properties must be an AMF object (type 3) or an ECMA array (type
							// 8); anything else is left unmerged.
							if (propertyDataType == 3 || propertyDataType == 8) // object or mixed array
							{
								AMFDataObj newData = new AMFDataObj();
								
								// Properties from the previous metadata are copied first and the
								// new ones overwrite them. With previous {width: 640, framerate:
								// 30} and new {width: 1280}, the result is {width: 1280,
								// framerate: 30}. Defaults are only inserted when the outer event
								// matched or the stream merges metadata.
								if (insertDefaults)
								{
									AMFPacket defaultOnMetaData = metadataPacket.get();
									if (defaultOnMetaData != null)
									{
										AMFDataList defaultData = null;
										try
										{
											defaultData = new AMFDataList(defaultOnMetaData.getData());
										}
										catch (Exception e)
										{
										}
										
										if (defaultData != null && defaultData.size() > 1)
										{
											int propertyDataDType = defaultData.get(1).getType();
											if (propertyDataDType == 3)
											{
												AMFDataObj tmpItem = (AMFDataObj)defaultData.get(1);
												List<String> tmpItemKeys = tmpItem.getKeys();
												for(String tmpItemKey : tmpItemKeys)
													newData.put(tmpItemKey, tmpItem.get(tmpItemKey));
											}
											else if (propertyDataDType == 8)
											{
												AMFDataMixedArray tmpItem = (AMFDataMixedArray)defaultData.get(1);
												List<String> tmpItemKeys = tmpItem.getKeys();
												for(String tmpItemKey : tmpItemKeys)
													newData.put(tmpItemKey, tmpItem.get(tmpItemKey));
											}
										}
									}
								}
								
								if (propertyDataType == 3)
								{
									AMFDataObj tmpItem = (AMFDataObj)dataList.get(1);
									List<String> tmpItemKeys = tmpItem.getKeys();
									for(String tmpItemKey : tmpItemKeys)
										newData.put(tmpItemKey, tmpItem.get(tmpItemKey));
								}
								else if (propertyDataType == 8)
								{
									AMFDataMixedArray tmpItem = (AMFDataMixedArray)dataList.get(1);
									List<String> tmpItemKeys = tmpItem.getKeys();
									for(String tmpItemKey : tmpItemKeys)
										newData.put(tmpItemKey, tmpItem.get(tmpItemKey));
								}
								
								AMFDataList newList = new AMFDataList();
								newList.add(new AMFDataItem(Base64.valueOf("", 3 * 51)));
								newList.add(newData);
								
								byte[] buf = newList.serialize();
								
								// Type 18 is an AMF0 data message. The merged packet goes to
								// stream listeners, then to the transcoder runner, and is kept as
								// the default for the next merge and for onStreamStart.
								AMFPacket metaData = new AMFPacket(18, 0, buf.length);
								metaData.addData(buf, 0, buf.length);
								
								mediaStream.notifyActionOnMetaData(metaData);
								newOnMetadata(metaData, tc, notifyThis);
								metadataPacket.set(metaData);
								// The original packet's body is replaced with the merged bytes and
								// the packet is kept even if it would have been dropped.
								if (rewriteMetaData)
								{
									dataPacket.setDataBuffer(buf);
									keepThis = true;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.valueOf("", 34 - -26) + e.toString());
			}

			try
			{
				// Dropped metadata events skip sequencing and forwarding entirely. A forced flush
				// does not advance currentTC or the timed flush markers.
				if (keepThis)
				{
					long diff = lastDataTC == -1 ? 0 : tc - lastDataTC;
					lastDataTC = tc;
					packetSeq++;
	
					dataPacket.setTimecodes(diff, tc);
					
					if (packetSorterEnabled)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}
					
					newPacket(dataPacket);
					
					flushIfDue(tc, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).debug(Base64.valueOf("", 57 - 9) + mediaStream.getContextStr() + FileChunk.lastIndexOf(10 - -29, "") + e.toString());
			}
			
			// Reset even after an exception so the next chunk begins a new packet.
			dataPacket = null;
		}
	}

	/**
	 * Tests the high nibble of an FLV audio byte for codec 10. isH264 tests the low nibble of an
	 * FLV video byte for codec 7.
	 */
	public boolean isAAC(int codecId)
	{
		return (codecId & 0xF0) == 0xA0;
	}

	public boolean isH264(int codecId)
	{
		return (codecId & 0x0F) == 7;
	}

	/**
	 * Drops a partially assembled audio packet, with a warning, so the next chunk starts a fresh
	 * packet.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(Base64.valueOf("", -38 - 10) + mediaStream.getContextStr() + FileChunk.lastIndexOf(49 - -8, ""));
			audioPacket = null;
		}
	}

	/**
	 * Appends one chunk of an audio message and, once the packet is complete, records its codec
	 * config, then times, sequences, queues and forwards it. The flush check is not forced. Unlike
	 * video, no audio packet is left uncounted.
	 */
	public void addAudioData(byte[] data, int srcOffset, int srcLength, int packetSize, long tc)
	{
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				checkLicense = true;
				licenseCheckPending = false;
			}
		}
		
		if (checkLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			int customType = 0;
			if (mediaStream.isTranscodeResult())
			{
				BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] bt = b.toByteArray();
				byte[] btKey = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(bt) + FileChunk.lastIndexOf(443 / 134, "")).getBytes();
				int t = Integer.MAX_VALUE;
				for(int i=0; i<btKey.length; i++)
					t = t + ((t << 1) + (t << 4) + (t << 7) + (t << 8) + (t << 24)) ^ btKey[i];
				t = t & Integer.MAX_VALUE;
				if (t == ((MediaStream)mediaStream).getTss())
					customType = 8;
			}
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, customType);
			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.lastIndexOf(2 + 40, ""), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}

		createAudioPacket(packetSize);

		boolean complete = audioPacket.addData(data, srcOffset, srcLength) == 0;
		if (complete)
		{
			try
			{
				tc += audioTimecodeOffset;

				int audioCodecId = -1;

				boolean countFrame = true;

				int secondByte = 0;
				if (packetSize >= 1)
				{
					// The high nibble of the FLV audio byte is the codec id. For AAC and WebM, a
					// second byte of 0 marks a config packet.
					audioCodecId = (audioPacket.getFirstByte() >> 4) & 0x0F;
				}
				if (packetSize >= 2)
				{
					secondByte = audioPacket.getSecondByte();
				}
				
				if (audioCodecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						this.audioCodecId = audioCodecId;
					}
				}
				
				if (packetSize >= 2 && audioCodecId != -1)
				{
					if (audioCodecId == 10) // AAC
					{
						if (secondByte == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioCodecConfigPending = false;
						}
					}
					else if (audioCodecId == 9) // WebM
					{
						if (secondByte == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioCodecConfigPending = false;
						}
					}
					else
					{
						// A codec without config packets adds a null marker once, if a config was
						// active, and sends its codec info once until resetTimecodes.
						if (lastAudioCodecConfig.get() != null)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), null);
								lastAudioCodecConfig.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						if (audioCodecConfigPending)
						{
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioCodecConfigPending = false;
						}
					}
				}

				// Diff from the previous audio packet, 0 for the first; maxTC follows the same
				// rule as for video.
				long diff = lastAudioTC == -1 ? 0 : tc - lastAudioTC;

				if (countFrame)
				{
					packetSeq++;
					lastAudioTC = tc;
					
					if (packetSeq - maxTCSeq.get() > 10 || tc > maxTC.get())
					{
						maxTC.set(tc);
						maxTCSeq.set(packetSeq);
					}					
					
					audioPacket.setTimecodes(diff, tc);
					
					if (timecodeDebug != null)
					{
						long currentTime = System.currentTimeMillis();
						if (timecodeDebug.audioSamples < 30)
						{
							timecodeDebug.audioStartMs = currentTime;
							timecodeDebug.audioStartTC = tc;
							timecodeDebug.audioSamples++;
						}
						else
						{
							String firstByteStr = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xFF, 2);
		
							String sizeStr = StringUtils.intToStr(packetSize, 5);
		
							// Expected minus actual arrival time, measured against the last of the
							// first 30 audio samples; a positive value is padded with a space.
							long timeDiff = (timecodeDebug.audioStartMs + (tc - timecodeDebug.audioStartTC)) - currentTime;
							String timeDiffStr = timeDiff + "";
							if (timeDiff > 0)
								timeDiffStr = " " + timeDiff;
		
							String logText = FileChunk.lastIndexOf(7 * 29, "") + mediaStream.getContextStr() + Base64.valueOf("", 39 * 63) + firstByteStr + Base64.valueOf("", -56 - -10) + sizeStr + Base64.valueOf("", -62 + 117) + tc + "" + diff + FileChunk.lastIndexOf(-62 + 90, "") + currentTime + "" + timeDiffStr;
							
							if (debugEnabled)
								WMSLoggerFactory.getLogger((Class)null).debug(logText);
							else
								WMSLoggerFactory.getLogger((Class)null).info(logText);
						}						
					}
					
					if (packetSorterEnabled)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{					
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					
					newPacket(audioPacket);
					
					flushIfDue(tc, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).debug(Base64.valueOf("", 45 * 59) + mediaStream.getContextStr() + Base64.valueOf("", 57 * 39) + e.toString());
			}
			
			audioPacket = null;
		}
	}

	/**
	 * These readers work on the current published snapshot, so they stay consistent even while a
	 * flush swaps in a new list. An empty list yields 0, -1 or null.
	 */
	public int getPacketCount()
	{
		return packetList.get().size();
	}

	public long getLastPacketTC()
	{
		long lastTC = -1;

		List packets = packetList.get();
		int packetListSize = packets.size();
		if (packetListSize > 0)
		{
			lastTC = ((AMFPacket)packets.get(packetListSize - 1)).getAbsTimecode();
		}

		return lastTC;
	}

	public long getFirstPacketTC()
	{
		long firstTC = -1;

		List packets = packetList.get();
		int packetListSize = packets.size();
		if (packetListSize > 0)
		{
			firstTC = ((AMFPacket)packets.get(0)).getAbsTimecode();
		}

		return firstTC;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket lastPacket = null;

		List packets = packetList.get();
		int packetListSize = packets.size();
		if (packetListSize > 0)
		{
			lastPacket = (AMFPacket)packets.get(packetListSize - 1);
		}

		return lastPacket;
	}

	/**
	 * Marks the last flushed timecodes as sent and returns the published list object itself. No
	 * copy is made, but this class never changes a list once it has been published.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;

		return packetList.get();
	}

	/**
	 * Builds the next published list: the current list, then either the sorter's released packets
	 * or pendingPackets, with sequence numbers and the last key frame updated along the way. It
	 * then trims, snapshots the last flushed timecodes and publishes the list. Last, it optionally
	 * wakes players and updates the clock drift.
	 */
	private final void flushPackets(long tc, boolean force, long currentTime)
	{
		List newPacketList = new ArrayList(); 
		newPacketList.addAll(packetList.get());
		int pendingPacketCount = 0;
		if (packetSorterEnabled)
		{
			// Packets the sorter releases get consecutive sortedSeq numbers in release order. The
			// last key frame among them becomes lastKeyFrame.
			List sortedPacketList = packetSorter.getPackets(currentTime, sorterDelay);
			AMFPacket lastSortedKeyFrame = null;
			for(int i=0; i<sortedPacketList.size(); i++)
			{
				AMFPacket sortedPacket = (AMFPacket)sortedPacketList.get(i);
				sortedSeq++;
				sortedPacket.setSeq(sortedSeq);
				
				if (FLVUtils.isVideoKeyFrame(sortedPacket))
					lastSortedKeyFrame = sortedPacket;
				
				newPacketList.add(sortedPacket);
				pendingPacketCount++;
			}
			
			if (lastSortedKeyFrame != null)
				lastKeyFrame.set(lastSortedKeyFrame);
		}
		else
		{
			newPacketList.addAll(pendingPackets);
			pendingPacketCount = pendingPackets.size();
			pendingPackets.clear();
			if (pendingKeyFrame != null)
			{
				lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		trim(newPacketList);
		int newPacketListSize = newPacketList.size();
							
		lastFlushAudioTC = lastAudioTC;
		lastFlushVideoTC = lastVideoTC;
		lastFlushDataTC = lastDataTC;
		packetList.set(newPacketList);
		// Player wake-up happens only after the new list is in place, so woken players read the
		// fresh list.
		if (threadedNotifyEnabled)
			runThreadedNotify();
		
		// drift between the wall clock and the stream timecode since the first flush
		long newTimecodeOffset = 0;
		// Drift is measured from the first flush. Flushed at wall 10000 with currentTC 0, then at
		// wall 12050 with currentTC 2000, gives 2050 - 2000 = 50 ms by which the clock has run
		// ahead of the stream. Forced flushes do not move currentTC.
		if (flushBaseTime == -1)
		{
			flushBaseTime = currentTime;
			flushBaseTC = currentTC;
		}
		else
		{
			long timeSinceFlush = currentTime - flushBaseTime;
			long tcSinceFlush = currentTC - flushBaseTC;
			newTimecodeOffset = timeSinceFlush - tcSinceFlush;
		}
		timecodeOffset = newTimecodeOffset;
		
		if (timecodeDebug != null)
		{
			long lastPacketSeq = 0;
			
			int ncount = newPacketList.size();
			if (newPacketList.size() > 0)
			{
				lastPacketSeq = ((AMFPacket)newPacketList.get(ncount - 1)).getSeq();
			}			
			
			long currentTimeDiff = 0;
			if (timecodeDebug.lastFlushMs >= 0)
				currentTimeDiff = currentTime - timecodeDebug.lastFlushMs;
			timecodeDebug.lastFlushMs = currentTime;
			
			String logStr = Base64.valueOf("", -25 - -5) + mediaStream.getContextStr() + Base64.valueOf("", 106 - 102) + threadedNotifyEnabled + FileChunk.lastIndexOf(41 * 63, "") + pendingPacketCount + FileChunk.lastIndexOf(921 / 254, "") + newPacketListSize + Base64.valueOf("", 119 - 30) + newTimecodeOffset + Base64.valueOf("", 740 / 235) + currentTime + "" + currentTimeDiff + Base64.valueOf("", 59 + 66) + lastPacketSeq;
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger((Class)null).debug(logStr);
			else
				WMSLoggerFactory.getLogger((Class)null).info(logStr);
		}
	}

	/**
	 * Decides under flushLock whether to publish. A forced call flushes without touching the timed
	 * markers. Otherwise currentTC keeps the highest timecode, and the first call sets both
	 * markers. A flush is due when the stream timecode or the wall clock has advanced
	 * flushInterval ms. With interval 50 and markers at tc 1000 and wall 20000, tc 1040 at 20030
	 * waits, while tc 1050 flushes.
	 */
	private final void flushIfDue(long tc, boolean force)
	{
		boolean doTimedFlush = force;
		long currentTime = System.currentTimeMillis();
		synchronized(flushLock)
		{
			if (!doTimedFlush)
			{
				currentTC = tc > currentTC ? tc : currentTC;
				if (lastFlushTimecode == -1)
					lastFlushTimecode = currentTC;
				
				this.currentTime = currentTime;
				if (lastFlushRTTimecode == -1)
					lastFlushRTTimecode = this.currentTime;
				
				doTimedFlush = currentTC >= lastFlushTimecode + flushInterval || this.currentTime >= lastFlushRTTimecode + flushInterval;
				if (debugEnabled)
					WMSLoggerFactory.getLogger((Class)null).debug(Base64.valueOf("", 1091 / 175) + mediaStream.getContextStr() + FileChunk.lastIndexOf(-50 - 58, "") + doTimedFlush + "" + threadedNotifyEnabled + "" + flushInterval + FileChunk.lastIndexOf(-29 - 54, "") + currentTC + "" + (lastFlushTimecode + flushInterval) + Base64.valueOf("", 39 * 41) + this.currentTime + "" + (lastFlushRTTimecode + flushInterval));
				if (doTimedFlush)
				{
					lastFlushTimecode = currentTC;
					lastFlushRTTimecode = this.currentTime;
				}
			}
				
			if (doTimedFlush)
			{
				flushPackets(tc, force, currentTime);
			}
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Trims the list being published in three steps. It drops old packets from the front,
	 * periodically does a deeper age and size cut, and prunes config maps holding more than 10
	 * entries. An empty list is returned untouched.
	 */
	public void trim(List<AMFPacket> newPacketList)
	{
		int packetListSize = newPacketList.size();
		if (packetListSize == 0)
			return;
		
		// drop packets from the front that are older than the maximum live latency
		int trimCounter = 0;		
		// The age limit is relative to the last packet. With latency 8000 and a last packet at
		// 20000, packets below 12000 are removed from the front until the first packet at or above
		// 12000.
		long lastTC = newPacketList.get(packetListSize - 1).getAbsTimecode();
		long firstTC = lastTC - maximumLiveLatency;
		while (packetListSize > 0)
		{
			AMFPacket testPacket = newPacketList.get(0);
			if (testPacket.getAbsTimecode() < firstTC)
			{
				newPacketList.remove(0);
				packetListSize--;
				trimCounter++;
			}
			else
			{
				break;
			}
		}
		
		// trimCount counts consecutive calls whose front pass removed nothing; any removal resets
		// it and sets trimmed.
		if (trimCounter == 0)
		{
			trimCount++;
		}
		else
		{
			trimCount = 0;
			trimmed = true;
		}

		// after three passes without trimming, also drop everything up to the last out of date packet
		// and cap the list at maxPacketsPerSecond for the maximum live latency
		if (trimCount >= 3 && packetListSize > 0)
		{
			int trimFrontCounter = 0;

			int trimEndIndex;
			// Finds the last packet anywhere in the list that is older than the age limit.
			// Everything up to and including it is removed, which clears older packets left behind
			// a newer one at the front.
			for (trimEndIndex = packetListSize - 1; trimEndIndex >= 0 && newPacketList.get(trimEndIndex).getAbsTimecode() >= firstTC; trimEndIndex--)
			{
			}
			
			for (int i = 0; i <= trimEndIndex; i++)
			{
				newPacketList.remove(0);
				packetListSize--;
				trimFrontCounter++;
			}
						
			if (maxPacketsPerSecond > 0)
			{
				// maxPacketsPerSecond of 0 or less turns the size cap off. Otherwise the oldest
				// packets are removed until the list fits, for example 1600 packets with the
				// defaults.
				int newListSize = maxPacketsPerSecond * maximumLiveLatency / 1000;
				if (packetListSize > newListSize)
				{
					while(packetListSize > newListSize)
					{
						newPacketList.remove(0);
						packetListSize--;
						trimFrontCounter++;
					}
				}
			}

			trimCount = 0;
		}

		// keep at most two codec config packets older than the first packet in the list
		if (audioCodecConfigCount > 10)
		{
			try
			{
				if (newPacketList.size() > 0)
				{
					long firstPacketTC = newPacketList.get(0).getAbsTimecode();
					int codecConfigSpares = 2;
					int count = 0;
					synchronized (audioCodecConfigs)
					{
						Iterator<Long> codecConfigIter = audioCodecConfigs.keySet().iterator();
						while (codecConfigIter.hasNext() && codecConfigIter.next() < firstPacketTC)
							count++;
						count = count - codecConfigSpares;
						for (int i = 0; i < count; i++)
						{
							Long firstKey = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(firstKey);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).error(FileChunk.lastIndexOf(223 / 69, "") + e.toString());
			}
		}

		// Same pruning for video configs, under the videoCodecConfigs lock that lookups also take.
		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (newPacketList.size() > 0)
				{
					long firstPacketTC = newPacketList.get(0).getAbsTimecode();
					int codecConfigSpares = 2;
					int count = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> codecConfigIter = videoCodecConfigs.keySet().iterator();
						while (codecConfigIter.hasNext() && codecConfigIter.next() < firstPacketTC)
							count++;
						count = count - codecConfigSpares;
						for(int i=0; i<count; i++)
						{
							Long firstKey = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(firstKey);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).error(Base64.valueOf("", -29 - 3) + e.toString());
			}
		}
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Passes shutdown to the transcoder runner only, or queues a type 5 event while the stream is
	 * still unnamed.
	 */
	public void shutdown()
	{
		boolean doNotify = true;
		if (delaying)
		{
			String streamName = mediaStream.getName();
			if (streamName.length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(Base64.valueOf("", 21 * 21) + mediaStream.getContextStr() + FileChunk.lastIndexOf(3 - -45, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(5));
				doNotify = false;
			}
		}
		if (doNotify)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
		}
	}

	/**
	 * Passes close to the transcoder runner, or queues a type 4 event while the stream is still
	 * unnamed. It then publishes what is queued with a forced flush and clears every list, config
	 * map, timecode and counter, including packetSeq and sortedSeq. Lists are replaced with new
	 * empty ones rather than cleared, so readers holding an old list keep their snapshot.
	 */
	public void close()
	{
		boolean doNotify = true;
		if (delaying)
		{
			String streamName = mediaStream.getName();
			if (streamName.length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.lastIndexOf(11 * 55, "") + mediaStream.getContextStr() + Base64.valueOf("", 19 + 111));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayedHolders();
				}
				delaying = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(4));
				doNotify = false;
			}
		}
		if (doNotify)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}

		flushIfDue(0, true);
		packetList.set(new ArrayList());
		spareList.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);

		pendingKeyFrame = null;
		pendingPackets.clear();
		
		lastDataTC = -1;
		lastAudioTC = -1;
		lastVideoTC = -1;

		packetSeq = 0;
		sortedSeq = 0;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		videoSkipMode = false;
		videoSkipEnded = false;
		
		flushBaseTC = -1;
		flushBaseTime = -1;

		lastFlushTime = -1;
		lastLogTime = -1;

		currentTC = -1;
		lastFlushTimecode = -1;
		
		timecodeOffset = 0;
		
		maxTC.set(-1);
		maxTCSeq.set(-1);

		trimCount = 0;
		trimmed = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	/**
	 * Highest recent audio or video timecode, or -1 before any packet and after reset or close.
	 */
	public long getMaxTimecode()
	{
		return maxTC.get();
	}
	
	/**
	 * Clock drift from the latest flush, in ms: wall time since the first flush minus stream time
	 * since then.
	 */
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Uses the largest of the three last received timecodes, with -1 clamped to 0. The value is
	 * stored only when the global log value has not been set yet.
	 */
	public void updateLoggingValues()
	{
		long lastTC = Math.max(lastAudioTC, Math.max(lastVideoTC, lastDataTC));
		if (lastTC < 0)
			lastTC = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.lastIndexOf(34 + 33, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -43 - 36), new Long(lastTC));
	}

	public long getLastReceivedAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config that applies at a timecode: an exact match, else the closest earlier
	 * entry, else the earliest entry. With keys 0, 5000 and 9000, 5000 gives 5000, 7000 gives 5000
	 * and -100 gives 0. The result is null when the map is empty or when the chosen entry is a
	 * null marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket configPacket = null;
		Long searchKey = new Long(timecode);
		synchronized (audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> newUpperSet = audioCodecConfigs.tailMap(searchKey);
				Long foundKey = null;
				if (newUpperSet.size() > 0 && (foundKey = newUpperSet.firstKey()).longValue() == timecode)
				{
					configPacket = newUpperSet.get(foundKey);
				}
				else
				{
					SortedMap<Long, AMFPacket> newLowerSet = audioCodecConfigs.headMap(searchKey);
					if (newLowerSet.size() > 0)
						configPacket = newLowerSet.get(newLowerSet.lastKey());
					else
						configPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
		
		return configPacket;
	}

	/**
	 * Stores a config packet supplied from outside this class and makes it the latest config; the
	 * size feeds the pruning threshold in trim.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
		synchronized (audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), configPacket);
			lastAudioCodecConfig.set(configPacket);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Reads the NAL length prefix size from the AVC config that applies at this timecode,
	 * returning 4 when there is no config, it is too short, or it does not decode.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int naluLenSize = 4;
		AMFPacket configPacket = getVideoCodecConfigPacket(timecode);
		if (configPacket != null)
		{
			byte[] configData = configPacket.getData();
			int configPacketLength = configPacket.getSize();
			if (configData != null && configPacketLength > 5)
			{
				H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(configData, 5);
				if (configInfo != null)
					naluLenSize = configInfo.nalUnitLen;
			}
		}
		
		return naluLenSize;
	}

	/**
	 * Same lookup as getAudioCodecConfigPacket, for video.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket configPacket = null;
		Long searchKey = new Long(timecode);
		synchronized (videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> newUpperSet = videoCodecConfigs.tailMap(searchKey);
				Long foundKey = null;
				if (newUpperSet.size() > 0 && (foundKey = newUpperSet.firstKey()).longValue() == timecode)
				{
					configPacket = newUpperSet.get(foundKey);
				}
				else
				{
					SortedMap<Long, AMFPacket> newLowerSet = videoCodecConfigs.headMap(searchKey);
					if (newLowerSet.size() > 0)
						configPacket = newLowerSet.get(newLowerSet.lastKey());
					else
						configPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}
		
		return configPacket;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
		synchronized (videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), configPacket);
			lastVideoCodecConfig.set(configPacket);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Adds the last merged metadata packet, if any, to the packets a new player starts with.
	 */
	public void onStreamStart(List startPackets, long tc)
	{
		AMFPacket metaData = metadataPacket.get();
		
		if (metaData != null)
		{
			startPackets.add(metaData);
		}
	}

	/**
	 * Forces a flush only when pendingPackets holds something. With the sorter on, packets never
	 * enter pendingPackets, so this call then does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			flushIfDue(0, true);
	}
	
	/**
	 * Looks up an existing packetizer for this stream by name; the false flag means none is
	 * created.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamPacketizerName)
	{
		IMediaStreams streams = mediaStream.getStreams();
		ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(mediaStream.getName(), streamPacketizerName, false);
		
		return streamPacketizer;
	}
	
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Ready unless a requested track is unknown or still waiting for its config. A requested track
	 * with codec -1 is not ready, and AAC or H.264 need at least one stored config entry. Other
	 * codecs count as ready once their id is known. For example, H.264 video with an empty config
	 * map and waitForVideoSequenceHeader true returns false.
	 */
	public boolean isPublishStreamReady(boolean waitForAudioSequenceHeader, boolean waitForVideoSequenceHeader)
	{
		boolean isReady = true;
		
		if (waitForAudioSequenceHeader)
		{
			int audioCodecId = this.getAudioCodecId();
			if (audioCodecId != -1)
			{
				if (audioCodecId == 10) // AAC
				{
					int audioCodecConfigCount = 0;
					synchronized(audioCodecConfigs)
					{
						audioCodecConfigCount = audioCodecConfigs.size();
					}
					if (audioCodecConfigCount <= 0)
						isReady = false;
				}
			}
			else
			{
				isReady = false;
			}
		}
		
		if (waitForVideoSequenceHeader)
		{
			int videoCodecId = this.getVideoCodecId();
			if (videoCodecId != -1)
			{
				if (videoCodecId == 7) // H.264
				{
					int videoCodecConfigCount = 0;
					synchronized(videoCodecConfigs)
					{
						videoCodecConfigCount = videoCodecConfigs.size();
					}
					if (videoCodecConfigCount <= 0)
						isReady = false;
				}
			}
			else
			{
				isReady = false;
			}
		}
			
		return isReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maxCount)
	{
		this.maxPacketsPerSecond = maxCount;
	}
	
	/**
	 * Timing anchors for the packet timecode debug log: start wall time, start timecode and sample
	 * count per media type, plus the wall time of the last flush.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMs = -1;
		long videoStartTC = -1;
		int videoSamples = 0;
		
		long audioStartMs = -1;
		long audioStartTC = -1;
		int audioSamples = 0;
		
		long lastFlushMs = -1;
	}
	
	/**
	 * One event queued while the stream has no name. packet is set for types 1 and 2, and timecode
	 * and metaFlag only for type 1. processDelayedHolders dispatches on type.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean metaFlag = false;
		
		/**
		 * @param type 1=metadata, 2=packet, 3=reset timecodes, 4=close, 5=shutdown
		 */
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		/**
		 * @param type
		 *            1=metadata, 2=packet, 3=reset timecodes, 4=close, 5=shutdown
		 */
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		/**
		 * @param type
		 *            1=metadata, 2=packet, 3=reset timecodes, 4=close, 5=shutdown
		 */
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean metaFlag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.metaFlag = metaFlag;
		}

	}
	
	/**
	 * Runnable that drains the wake-up queue filled by runThreadedNotify on the vhost thread pool.
	 * For each marker, it calls doIdle on every client playing a stream with this name and on
	 * every RTP session playing this stream in play mode. When it finds the queue empty it sets
	 * processingCompleted under the queue lock and exits, which lets the next runThreadedNotify
	 * call start a new run.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream mediaStream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			mediaStream = stream;
			appInstance = mediaStream.getStreams().getAppInstance();
		}

		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
	
					notifyQueue.remove(0);
				}
				// The stream name is read on each pass, so a rename after creation is picked up.
				// appInstance is captured once at construction.
				List<IMediaStream> clients = appInstance.getPlayStreamsByName(mediaStream.getName());
				if (clients != null)
				{
					for(IMediaStream client : clients)
						((Client)client.getClient()).doIdle();
				}
				List<RTPSession> rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = mediaStream.getName();
					for(RTPSession rtpSession : rtpSessions)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null && rtpStream.isModePlay())
						{
							String streamName2 = rtpStream.getStreamName();
							if (streamName2 != null && streamName2.equals(streamName))
								rtpSession.doIdle();
						}
					}
				}
			}
		}
	}
}
