/*
 * Runs a thread that publishes a WebM file from an application's stream storage as a live stream,
 * replaying it in a loop until stopRunning is called. run resolves the application instance,
 * creates and starts a Publisher, then calls parseHeader once. parseHeader's ParseHeader listener
 * records codec ids, sends one metadata packet and builds the audio and video codec config
 * packets. run then calls parseBody repeatedly. Each pass feeds every cluster sample through
 * ParseBody into pushSample, which prefixes the sample bytes, shifts its timestamp past all
 * earlier passes and sleeps to keep pace with the wall clock.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderFile;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Reads a WebM file from the application's stream storage and publishes it as a live stream
 * in an endless loop until stopped.
 */
public class PublisherWebMDemoInfinite extends Thread
{

	/**
	 * Guarded by lock. Cleared only by stopRunning; run checks it before and after each pass, and
	 * pushSample and injectMetdata report it to the parser so parsing can stop early.
	 */
	private boolean running = true;
	private Publisher publisher = null;
	private Object lock = new Object();
	private String appName;
	private String srcStream;
	private String streamFilePath = null;
	private String dstStream;
	private String streamType;
	private String streamExt;
	/**
	 * Milliseconds of media already published by earlier passes; added to every sample timestamp
	 * so the stream's time keeps rising across loops.
	 */
	private long timeOffset = 0;
	/**
	 * Cluster time of the first audio or video sample in the current pass, or -1 until one is
	 * seen; run resets it before each pass.
	 */
	private long baseTimestamp = -1;
	/**
	 * Largest cluster time seen in the current pass; run uses it with baseTimestamp to measure the
	 * pass length.
	 */
	private long lastTimestamp = 0;
	/**
	 * Set only while parseBody runs, and is the same file object the WebM parser reads from, so
	 * pushSample must restore its position after reading sample bytes.
	 */
	private RandomAccessFile mediaFile = null;
	/**
	 * Wall-clock time when looping started; pushSample measures elapsed real time from it to pace
	 * output.
	 */
	private long lastSyncTime = 0;
	private IVHost vHost = null;
	/**
	 * Can be switched off by ParseHeader when the track's codec is not recognised. Stays off for
	 * all later passes.
	 */
	private boolean publishAudio = true;
	private boolean publishVideo = true;

	/**
	 * Fills the names with default values from helper calls; the setters replace them and must be
	 * called, along with setVHost, before the thread starts.
	 */
	public PublisherWebMDemoInfinite()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		appName = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(111, "") : "", 374 / 71);
		seed = CommandInterfaceRequestEncoder$1.replace();
		srcStream = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94), -63 - 8);
		seed = CommandInterfaceRequestEncoder$1.replace();
		dstStream = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 9), 291 / 43);
		seed = CommandInterfaceRequestEncoder$1.replace();
		streamType = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 63) : "", 92 + 76);
		seed = CommandInterfaceRequestEncoder$1.replace();
		streamExt = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(37, "") : "", 1171 / 192);
	}

	public boolean isPublishAudio()
	{
		return publishAudio;
	}

	public void setPublishAudio(boolean publishAudio)
	{
		this.publishAudio = publishAudio;
	}

	public boolean isPublishVideo()
	{
		return publishVideo;
	}

	public void setPublishVideo(boolean publishVideo)
	{
		this.publishVideo = publishVideo;
	}

	/**
	 * Takes effect at the next check of running: after the current sample's sleep in pushSample,
	 * or between passes in run.
	 */
	public void stopRunning()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	/**
	 * Built once by extractCodecConfigInfo and sent once before the first audio sample. Stays null
	 * if the header had no usable audio track.
	 */
	private byte audioConfig[] = null;
	/**
	 * Never reset, so the config packet goes out only once per run, not once per loop pass.
	 */
	private boolean firstAudio = true;

	private byte videoConfig[] = null;
	private boolean firstVideo = true;

	/**
	 * -1 until the header pass resolves them; pushSample writes these into the first byte of every
	 * sample packet.
	 */
	private int audioCodecId = -1;
	private int videoCodecId = -1;

	/**
	 * Listener for the header pass: once the track list is read it fixes codec ids, sends metadata
	 * and builds config packets, then stops the parser so no cluster data is read.
	 */
	class ParseHeader extends PublisherWebMDemoListenerBase
	{
		WebMReaderContext readerContext = null;

		public ParseHeader(WebMReaderContext readerContext)
		{
			super();
			this.readerContext = readerContext;
		}

		@Override
		public void onTracksEnd()
		{
			super.onTracksEnd();

			if (trackAudio != null)
			{
				// A codec string that WebMUtils cannot map yields -1, which disables publishing
				// that track for the whole run.
				audioCodecId = trackAudio.codecId = WebMUtils.codecIdStrToCodecId(trackAudio.trackCodecId, -1);
				if (trackAudio.codecId == -1)
					publishAudio = false;
			}
			if (trackVideo != null)
			{
				videoCodecId = trackVideo.codecId = WebMUtils.codecIdStrToCodecId(trackVideo.trackCodecId, -1);
				trackVideo.codecVersion = WebMUtils.codecIdStrToVideoCodecVersion(trackVideo.trackCodecId, 0);
				if (trackVideo.codecId == -1)
					publishVideo = false;
			}

			// set the codec ids on the published stream
			if (publishAudio && trackAudio != null)
				publisher.getStream().setPublishAudioCodecId(trackAudio.codecId);
			if (publishVideo && trackVideo != null)
				publisher.getStream().setPublishVideoCodecId(trackVideo.codecId);

			// Ends the header pass here; samples are read by the separate body pass.
			readerContext.setStopParsing(true);

			// Called after the codec ids and publish flags are settled, because both methods read
			// them.
			injectMetdata(trackAudio, trackVideo);
			extractCodecConfigInfo(trackAudio, trackVideo);
		}
	}

	/**
	 * Listener for each body pass: forwards every cluster sample to pushSample and stops the
	 * parser once pushSample reports the thread was stopped.
	 */
	class ParseBody extends PublisherWebMDemoListenerBase
	{
		WebMReaderContext readerContext = null;

		public ParseBody(WebMReaderContext readerContext)
		{
			super();
			this.readerContext = readerContext;
		}

		@Override
		public void onClusterSample(int trackIndex, long clusterTime, long sampleFilePos, int sampleSize, boolean sampleIsKeyFrame, int sampleDuration)
		{
			super.onClusterSample(trackIndex, clusterTime, sampleFilePos, sampleSize, sampleIsKeyFrame, sampleDuration);
			// pushSample returns true only when running is false.
			if (pushSample(trackIndex, clusterTime, sampleFilePos, sampleSize, sampleIsKeyFrame, sampleDuration))
				readerContext.setStopParsing(true);
		}

	}

	/**
	 * Builds the audio and video codec config packets sent ahead of the first sample of each type.
	 * Skips a track that is disabled or absent, leaving its packet null. Always returns false.
	 */
	public boolean extractCodecConfigInfo(PublisherWebMDemoTrackAudio trackAudio, PublisherWebMDemoTrackVideo trackVideo)
	{
		if (publishAudio && trackAudio != null)
		{
			// we clear the audio codec info
			MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();

			// copy the basic audio codec info
			if (trackAudio.samplingFreq > 0.0)
				audioCodecInfo.setAudioSampleFrequency((int) (trackAudio.samplingFreq));

			if (trackAudio.channels > 0)
				audioCodecInfo.setAudioChannels((int) (trackAudio.channels));

			if (trackAudio.privateData != null)
				audioCodecInfo.setCodecConfig(trackAudio.privateData);

			// Bytes 0 and 1 are then overwritten. For example, a codec id of 2 gives a first byte
			// of 0x2F, and the second byte is 0. Audio sample packets in pushSample use a second
			// byte of 1, which tells config apart from data.
			audioConfig = WebMUtils.audioCodecConfigToWebMTrack(audioCodecId, audioCodecInfo, 0, 2);

			// overwrite the two leading header bytes of the audio config packet
			audioConfig[0] = (byte) (trackAudio.codecId << 4 | 0xf);
			audioConfig[1] = 0;
		}

		if (publishVideo && trackVideo != null)
		{
			// we clear the video codec info
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();

			videoCodecInfo.setCodecId(trackVideo.codecId);
			// The display size fills both the video and display dimensions here, while the
			// metadata in injectMetdata uses the pixel size.
			videoCodecInfo.setVideoWidth((int) (trackVideo.displayWidth));
			videoCodecInfo.setVideoHeight((int) (trackVideo.displayHeight));
			videoCodecInfo.setDisplayWidth((int) (trackVideo.displayWidth));
			videoCodecInfo.setDisplayHeight((int) (trackVideo.displayHeight));

			if (trackVideo.frameRate > 0.0)
				videoCodecInfo.setFrameRate((double) (trackVideo.frameRate));

			videoCodecInfo.setCodecVersion(trackVideo.codecVersion);

			videoConfig = WebMUtils.videoCodecConfigToWebMTrack(trackVideo.codecId, videoCodecInfo, 0, 5);

			// overwrite the five leading header bytes of the video config packet
			videoConfig[0] = (byte) (trackVideo.codecId + 16);
			// Byte 0 is codecId + 16. For example, codec id 7 gives 23, the same value a keyframe
			// sample gets in pushSample. Bytes 1–4 are zero here, while sample packets carry 1 in
			// byte 1.
			videoConfig[1] = 0;
			videoConfig[2] = 0;
			videoConfig[3] = 0;
			videoConfig[4] = 0;
		}

		// Callers ignore this result.
		return false;
	}

	/**
	 * Builds one data packet describing the enabled tracks and hands it to the publisher. It holds
	 * a top-level mixed array of summary values plus a list with one object per enabled track.
	 * Returns true if the thread has been stopped.
	 */
	public boolean injectMetdata(PublisherWebMDemoTrackAudio trackAudio, PublisherWebMDemoTrackVideo trackVideo)
	{

		try
		{

			// Top-level array; the per-track objects are attached to it under one key at the end.
			AMFDataMixedArray outMetadata = new AMFDataMixedArray();
			AMFDataArray outMetadataList = new AMFDataArray();

			int channels = 0;
			int sampleRate = 0;
			String aCodecStr = "";
			// A disabled or absent track adds neither summary values nor a list entry.
			if (publishAudio && trackAudio != null)
			{
				AMFDataObj metadata = new AMFDataObj();
				int seed = LiveStreamRecorderBase$1.regionMatches();
				metadata.put(LiveStreamRecorderBase$1.regionMatches(343 / 58, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 105)), new AMFDataItem((long) trackAudio.samplingFreq));
				seed = LiveStreamRecorderBase$1.regionMatches();
				String name = LiveStreamRecorderBase$1.regionMatches(-20 - 53, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : "");
				seed = LiveStreamRecorderBase$1.regionMatches();
				metadata.put(name, new AMFDataItem(LiveStreamRecorderBase$1.regionMatches(20 + 94, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(3, "") : "")));

				AMFDataArray codecHeader = new AMFDataArray();
				AMFDataObj codec = new AMFDataObj();
				seed = LiveStreamRecorderBase$1.regionMatches();
				codec.put(LiveStreamRecorderBase$1.regionMatches(318 / 70, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : ""), new AMFDataItem(FLVUtils.audioCodecToString(trackAudio.codecId)));
				codecHeader.add(codec);
				seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(61 * 49, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59));
				seed = LiveStreamRecorderBase$1.regionMatches();
				metadata.put(name, LiveStreamRecorderBase$1.regionMatches(32 - 17, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : ""));
				aCodecStr = FLVUtils.audioCodecToMetaDataString(trackAudio.codecId);
				// Channel count and sample rate are cast to int for the summary values. The rate
				// is rounded, so 44100.6 becomes 44101, while the per-track entry above truncates
				// it to 44100.
				channels = (int) (trackAudio.channels);
				sampleRate = (int) (Math.round(trackAudio.samplingFreq));
				
				if (trackAudio.privateData != null)
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					metadata.put(LiveStreamRecorderBase$1.regionMatches(24 + 72, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : ""), BufferUtils.encodeHexString(trackAudio.privateData));
				}

				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(544 / 115, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 32)), new AMFDataItem(channels));
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(-44 - 13, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 23)), new AMFDataItem(sampleRate));
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(51 * 3, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57)), new AMFDataItem(aCodecStr));
				
				// Audio's object is added before video's, so the list order is audio then video
				// when both are present.
				outMetadataList.add(metadata);
			}

			String vCodecStr = "";
			int width = 0;
			int height = 0;
			if (publishVideo && trackVideo != null)
			{
				AMFDataObj metadata = new AMFDataObj();

				int seed = LiveStreamRecorderBase$1.regionMatches();
				String name = LiveStreamRecorderBase$1.regionMatches(3 * 9, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 93) : "");
				seed = LiveStreamRecorderBase$1.regionMatches();
				metadata.put(name, LiveStreamRecorderBase$1.regionMatches(1232 / 242, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 58) : ""));

				// Pixel size is used here, unlike the display size used for the codec config.
				width = (int) (trackVideo.pixelWidth);
				height = (int) (trackVideo.pixelHeight);

				vCodecStr = FLVUtils.videoCodecToMetaDataString(trackVideo.codecId);
				
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(7 * 35, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(116, "")), new AMFDataItem(vCodecStr));
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(19 - 2, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(111, "") : ""), new AMFDataItem(width));
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(33 * 51, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 84)), new AMFDataItem(height));
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(-22 - -60, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54)), new AMFDataItem(width));
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(820 / 185, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61)), new AMFDataItem(height));
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(31 * 63, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(1, "")), new AMFDataItem(width));
				seed = LiveStreamRecorderBase$1.regionMatches();
				outMetadata.put(LiveStreamRecorderBase$1.regionMatches(-39 - -57, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 60) : ""), new AMFDataItem(height));

				outMetadataList.add(metadata);
			}
			
			int seed = LiveStreamRecorderBase$1.regionMatches();
			outMetadata.put(LiveStreamRecorderBase$1.regionMatches(35 * 15, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82)), outMetadataList);
			// The packet is a two-item list: a name string followed by the metadata array.
			AMFDataList dataList = new AMFDataList();
			seed = LiveStreamRecorderBase$1.regionMatches();
			dataList.add(new AMFDataItem(LiveStreamRecorderBase$1.regionMatches(73 + 103, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""))));
			dataList.add(outMetadata);
			byte[] metadataBytes = dataList.serialize();

			seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(LiveStreamRecorderBase$1.regionMatches(51 * 53, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(19, "") : "") + publisher.getAppInstance().getContextStr() + "" + dstStream);
			// Sent at timestamp 0, before any sample has been pushed.
			publisher.addDataData(metadataBytes, metadataBytes.length, 0);
		}
		catch (Exception e)
		{
			// Any failure while building the packet is logged and no metadata is sent; header
			// handling continues.
			int seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(LiveStreamRecorderBase$1.regionMatches(13 * 33, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(89, "")) + e.toString());
		}

		// Lets the caller know the thread was stopped while metadata was built.
		synchronized (lock)
		{
			if (!running)
				return true;
		}

		return false;
	}

	/**
	 * Publishes one cluster sample, then sleeps until its media time is due. Returns true once
	 * stopped so the parser can halt. Only track indexes 1 and 2 are published; other tracks still
	 * update lastTimestamp and go through the pacing step.
	 */
	public boolean pushSample(int trackIndex, long clusterTime, long sampleFilePos, int sampleSize, boolean sampleIsKeyFrame, int sampleDuration)
	{
		// Keeps the highest cluster time seen even if samples arrive out of order, so the pass
		// length covers its latest sample.
		if (clusterTime > lastTimestamp)
			lastTimestamp = clusterTime;

		try
		{
			// track 2 carries audio, track 1 carries video
			if (trackIndex == 2 || trackIndex == 1)
			{

				// The parser reads through this same file, so its position is saved here and
				// restored after the sample bytes are read.
				long filePos = mediaFile.getFilePointer();

				mediaFile.seek(sampleFilePos);

				// The first published-track sample of each pass sets the zero point for that
				// pass's timestamps.
				if (baseTimestamp < 0)
					baseTimestamp = clusterTime;

				if (trackIndex == 2)
				{
					if (publishAudio)
					{
						// Leaves two bytes in front for the packet header; the sample bytes start
						// at offset 2.
						byte[] data = new byte[sampleSize + 2];
						mediaFile.read(data, 2, sampleSize);
						data[0] = (byte) (audioCodecId << 4);
						data[1] = 1;

						if (firstAudio)
						{
							// The config packet gets the same timestamp as the first audio sample
							// and is skipped if the header pass built none.
							if (audioConfig != null)
								publisher.addAudioData(audioConfig, timeOffset + clusterTime - baseTimestamp);
							firstAudio = false;
						}

						// For example, with timeOffset 4000, baseTimestamp 1000 and clusterTime
						// 1500, the packet is stamped 4500.
						publisher.addAudioData(data, timeOffset + clusterTime - baseTimestamp);
					}
				}
				else if (trackIndex == 1)
				{
					if (publishVideo)
					{
						// Five header bytes in front of the sample, matching the layout of the
						// video config packet.
						byte[] data = new byte[sampleSize + 5];
						mediaFile.read(data, 5, sampleSize);
						// Keyframes set bit 16 and other frames bit 32 on top of the codec id. For
						// example, codec id 7 gives 23 for a keyframe and 39 otherwise.
						data[0] = (byte) (videoCodecId | (sampleIsKeyFrame ? 16 : 32));
						data[1] = 1;
						data[2] = 0;
						data[3] = 0;
						data[4] = 0;

						if (firstVideo)
						{
							if (videoConfig != null)
								publisher.addVideoData(videoConfig, timeOffset + clusterTime - baseTimestamp);
							firstVideo = false;
						}

						publisher.addVideoData(data, timeOffset + clusterTime - baseTimestamp);
					}
				}

				// Returns the shared file to where the parser left it so parsing continues
				// correctly.
				mediaFile.seek(filePos);
			}

		}
		catch (Exception e)
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(LiveStreamRecorderBase$1.regionMatches(25 * 33, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(125, "")) + e.toString());
		}

		// Pacing runs even when publishing the sample failed.
		long currentTime = System.currentTimeMillis();

		// Media time minus elapsed real time since looping started. For example, a sample due at
		// 2000 ms when 1500 ms have passed gives a sleep of 500 ms; a negative value means output
		// is behind, and no sleep happens.
		long timeDelta = timeOffset + (clusterTime - baseTimestamp) - (currentTime - lastSyncTime);

		if (timeDelta > 0)
		{
			// A gap over 100 ms is logged before sleeping.
			if (timeDelta > 100)
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).warn(LiveStreamRecorderBase$1.regionMatches(72 + 96, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 107) : "") + timeDelta);
			}
			try
			{
				// An interrupted sleep is ignored and the method carries on to the stop check.
				Thread.sleep(timeDelta);
			}
			catch (Exception e)
			{
			}
		}

		// Checked after the sleep, so a stop request waits at most one sample's delay.
		synchronized (lock)
		{
			if (!running)
				return true;
		}

		return false;
	}

	/**
	 * Runs the header pass on its own file handle, which is closed before the body passes open
	 * theirs. If parsing fails, the error is logged and the codec ids stay -1 and the config
	 * packets stay null.
	 */
	public void parseHeader()
	{
		RandomAccessFile ra = null;

		try
		{
			WebMReaderContext readerContext = new WebMReaderContext();
			readerContext.setParserListener(new ParseHeader(readerContext));
			// ParseHeader stops the parser once tracks are read, so this returns without touching
			// cluster data.
			ra = new WowzaRandomAccessFile(new File(streamFilePath), "");
			WebMReaderParser.parseFile(new WebMRandomAccessReaderFile(ra), readerContext);
		}
		catch (Exception e)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 63), 21 * 51) + e.toString());
		}

		// Closing is attempted even after a parse failure; a close error is only logged.
		try
		{
			if (ra != null)
				ra.close();

			ra = null;
		}
		catch (Exception e)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "", 59 * 57) + e.toString());
		}
	}

	/**
	 * Runs one full playback pass of the file, publishing each sample through ParseBody. Returns
	 * when the file ends, the parser is stopped, or an error is logged.
	 */
	public void parseBody()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class);
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String prefix = LiveStreamRecorderBase$1.regionMatches(77 + 15, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110, ""));
		long offset = timeOffset;
		seed = LiveStreamRecorderBase$1.regionMatches();
		logger.info(prefix + offset + LiveStreamRecorderBase$1.regionMatches(63 * 57, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(34, "") : "") + publisher.getAppInstance().getContextStr() + "" + dstStream);

		RandomAccessFile ra = null;

		try
		{
			WebMReaderContext readerContext = new WebMReaderContext();
			readerContext.setParserListener(new ParseBody(readerContext));
			// mediaFile and the parser share this handle, which is why pushSample saves and
			// restores its position.
			ra = mediaFile = new WowzaRandomAccessFile(new File(streamFilePath), "");
			WebMReaderParser.parseFile(new WebMRandomAccessReaderFile(ra), readerContext);
		}
		catch (Exception e)
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(LiveStreamRecorderBase$1.regionMatches(35 * 63, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110, "")) + e.toString());
		}

		try
		{
			if (ra != null)
				ra.close();

			ra = null;
			// Cleared so no stale handle is kept between passes.
			mediaFile = null;
		}
		catch (Exception e)
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(LiveStreamRecorderBase$1.regionMatches(115 + 105, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28)) + e.toString());
		}
	}

	/*
	 * Returns the application instance, or logs a warning and returns null
	 * if the application does not exist in the virtual host.
	 */
	private final IApplicationInstance resolveAppInstance(IVHost vhost, String appName, String appInstanceName)
	{
		// Looks up the instance only when the application exists; otherwise logs and returns null,
		// which makes run exit.
		if (vhost.getApplication(appName) != null)
			return vhost.getApplicationInstance(appName, appInstanceName);

		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String prefix = LiveStreamRecorderBase$1.regionMatches(88 - 17, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 52));
		seed = LiveStreamRecorderBase$1.regionMatches();
		logger.warn(prefix + appName + LiveStreamRecorderBase$1.regionMatches(52 + 103, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11)));
		return null;
	}

	/**
	 * Publishing thread body. It sets up the publisher and checks the source file exists. It then
	 * parses the header once and loops body passes until stopped, then closes the publisher.
	 */
	@Override
	public void run()
	{
		Server.getInstance().getProperties();

		int seed = CommandInterfaceRequestEncoder$1.replace();
		// The instance name comes from a helper call; vHost must already be set through setVHost.
		IApplicationInstance appInstance = resolveAppInstance(vHost, appName, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, ""), 1302 / 238));

		// Without an application instance nothing is published and no publisher is created.
		if (appInstance == null)
			return;

		// Created before the file check; the listener callbacks use this field.
		publisher = Publisher.createInstance(appInstance);

		// set up the file extension and stream type of the published stream
		publisher.setFileExtension(streamExt);
		publisher.setStreamType(streamType);

		// start publishing the named stream
		publisher.publish(dstStream);

		// The path is the storage path with srcStream appended.
		streamFilePath = appInstance.getStreamStoragePath() + "" + srcStream;

		try
		{
			File streamFileRef = new File(streamFilePath);
			// A missing file ends the thread after logging; an exception from the check is ignored
			// and playback continues.
			if (!streamFileRef.exists())
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).warn(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(26, "") : "", 529 / 76) + streamFilePath);
				return;
			}
		}
		catch (Exception e)
		{
		}

		String contextStr = publisher.getAppInstance().getContextStr() + "" + dstStream;
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class);
		seed = CommandInterfaceRequestEncoder$1.replace();
		String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""), 63 * 31);
		String filePath = streamFilePath;
		seed = CommandInterfaceRequestEncoder$1.replace();
		logger.info(prefix + filePath + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(107, "") : "", 48 + 79) + contextStr);

		// Must run before the loop: it sets the codec ids and config packets that pushSample
		// relies on.
		parseHeader();

		// The first pass starts at media time zero.
		timeOffset = 0;

		// Set once for the whole run, since timeOffset keeps media time continuous across passes.
		lastSyncTime = System.currentTimeMillis();

		// loop until we get stopped. Then close and dispose of all resources
		while (true)
		{
			synchronized (lock)
			{
				if (!running)
					break;
			}
			// Reset per pass so each pass measures its own span from its first to its last sample.
			baseTimestamp = -1;
			lastTimestamp = 0;
			parseBody();
			// For example, a pass spanning cluster times 1000 to 5000 adds 4000, so the next
			// pass's first sample is stamped 4000.
			timeOffset += (lastTimestamp - baseTimestamp);
			// A stop during a pass ends the loop here without starting another pass.
			synchronized (lock)
			{
				if (!running)
					break;
			}
		}

		WMSLogger endLogger = WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class);
		seed = CommandInterfaceRequestEncoder$1.replace();
		String endPrefix = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(42, ""), 39 - 60);
		String endFilePath = streamFilePath;
		seed = CommandInterfaceRequestEncoder$1.replace();
		endLogger.info(endPrefix + endFilePath + CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, ""), 23 + 84) + contextStr);

		// Closing ends the published stream; the field is cleared once the run has finished.
		publisher.close();
		publisher = null;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getSrcStream()
	{
		return srcStream;
	}

	public void setSrcStream(String srcStream)
	{
		this.srcStream = srcStream;
	}

	public String getDstStream()
	{
		return dstStream;
	}

	public void setDstStream(String dstStream)
	{
		this.dstStream = dstStream;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
}
