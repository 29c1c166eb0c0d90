/*
 * Cuts an indexed MP4 file into Smooth Streaming fragments in two steps. indexEntry, under the
 * reader's lock, clips the play window to the file duration. It fills an index entry with codec
 * info, media info and, per track, a map of fragments keyed by start time in 100ns units. Video
 * fragments are cut at key frames and audio fragments at fixed steps. getAudioFragment and
 * getVideoFragment look a fragment up by its exact start, read its samples through fillChunk, and
 * return a moof and mdat header followed by the sample bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Media reader that cuts an MP4 file (H.264 video, AAC audio) into Smooth Streaming fragments:
 * video fragments start at key frames at least the target duration apart, audio fragments are of the
 * target duration; each fragment is written as moof and mdat, as the live packetizer writes them.
 * Timecodes of the index are in 100ns units.
 */
public class MediaReaderH264Smooth extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Both flags start false, so unless setSmoothVideo or setSmoothAudio is called before
	 * indexEntry, no track is indexed.
	 */
	private boolean smoothVideo = false;
	private boolean smoothAudio = false;
	private int smoothStreamingMediaMajorVersion = 2;
	private int smoothStreamingMediaMinorVersion = 1;
	/**
	 * Passed to fillChunk when a fragment's samples are read, so it should be set before the
	 * fragment getters are called.
	 */
	private IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target fragment length in milliseconds. Index times are these milliseconds multiplied by
	 * MILLISTOSILVERLIGHT.
	 */
	private int fragmentDurationTarget = 2000;

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		this.smoothStreamingMediaMinorVersion = minorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	/**
	 * Bits per second over the whole track: the track size in bytes times 8, divided by the media
	 * duration in seconds. For example, 1,000,000 bytes over 8 s gives 8,000,000 / 8 = 1,000,000.
	 * A duration that is zero or negative in seconds gives 0 instead of a division by zero.
	 */
	private static int trackBitrate(QTAtomtrak track, long trackSize)
	{
		double seconds = (double)track.getMdiaAtom().getDuration() / (double)track.getMdiaAtom().getTimescale();
		return seconds > 0.0 ? (int)Math.round((trackSize * 8L) / seconds) : 0;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		synchronized(lock)
		{
			try
			{
				QTAtommoov atomMOOV = container.getMoovAtom();
				// Play window in milliseconds. Start is clamped at 0, and stop is the file
				// duration, cut to start plus playDuration when that is positive. For example,
				// duration 60000, start 10000 and playDuration 20000 give stop 30000, while
				// playDuration 0 keeps stop at 60000.
				long start = Math.max(0, indexEntry.getPlayStart());
				long stop = duration;
				if (indexEntry.getPlayDuration() > 0)
					stop = Math.min(duration, start + indexEntry.getPlayDuration());

				if (smoothVideo)
				{
					QTAtomtrak videoTrack = atomMOOV.getVideoTrack(trackIndexVideo);
					// Only video codec id 7 and audio codec id 10 are indexed. A missing track or
					// any other codec clears that track's flag on the entry instead of failing.
					if (videoTrack == null || videoCodec != 7)
						indexEntry.setVideo(false);
					else
						indexVideo(indexEntry, videoTrack, start, stop);
				}
				if (smoothAudio)
				{
					QTAtomtrak audioTrack = atomMOOV.getAudioTrack(trackIndexAudio);
					if (audioTrack == null || audioCodec != 10)
						indexEntry.setAudio(false);
					else
						indexAudio(indexEntry, audioTrack, start, stop);
				}
			}
			catch (Exception e)
			{
				// Any failure clears both flags, so the entry never keeps a partly built track.
				WMSLoggerFactory.getLogger(MediaReaderH264Smooth.class).error("MediaReaderH264Smooth.indexEntry: " + e.toString());
				indexEntry.setVideo(false);
				indexEntry.setAudio(false);
			}
		}
	}

	private final void indexVideo(HTTPStreamerSmoothStreamerIndexEntry indexEntry, QTAtomtrak videoTrack, long start, long stop)
	{
		MediaCodecInfoVideo codecInfo = indexEntry.getCodecInfoVideo();
		extractCodecInfoVideo(videoTrack, codecInfo);
		QTAtomstbl atomSTBL = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		SmoothStreamingMediaInfoVideo info = indexEntry.getMediaInfoVideo();
		// The bitrate covers the whole track size and the full track duration, not just the play
		// window.
		info.setVideoBitrate(trackBitrate(videoTrack, cursor.videoGetTotalTrackSize()));
		info.setVideoFourCC(JSON.concat("",(1145/303)));
		info.setVideoWidth(atomSTBL.getFrameWidth());
		info.setVideoHeight(atomSTBL.getFrameHeight());
		info.setDisplayWidth(atomSTBL.getDisplayWidth());
		info.setDisplayHeight(atomSTBL.getDisplayHeight());
		// The duration written is the window's stop time, not stop minus start, scaled to 100ns
		// units.
		info.setVideoTrackDuration(stop * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
		// Codec private data is set only when the codec config exists and can be split into its
		// parts. Otherwise the info keeps whatever it already held.
		byte[] avcc = codecInfo.getCodecConfig();
		if (avcc != null)
		{
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
			if (configParts != null)
				info.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(configParts));
		}

		// a fragment ends at the first key frame the target duration after its start
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		// -1 means no fragment is open yet. fragStartSample is the key frame sample where the open
		// fragment begins.
		long fragStart = -1;
		long fragStartSample = 0;
		int keyFrameCount = cursor.getVideoKeyFrameCount();
		for (int i = 0; i < keyFrameCount; i++)
		{
			// Negative key frame samples are skipped, and the scan stops at the first key frame at
			// or past stop.
			long sample = cursor.getVideoKeyFrameSample(i);
			if (sample < 0)
				continue;
			long timeMS = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(sample));
			if (timeMS >= stop)
				break;
			// The first key frame, and every key frame at or before start, restarts the open
			// fragment, so the first fragment begins at the last key frame not after start. For
			// example, with key frames at 0, 2000 and 4000 ms and start 3000, the fragment opens
			// at 0, moves to 2000, and is closed by 4000 as [2000, 4000].
			if (fragStart < 0 || timeMS <= start)
			{
				fragStart = timeMS;
				fragStartSample = sample;
				continue;
			}
			// A fragment is closed only once a key frame lies at least the target after its start;
			// closer key frames just extend it. For example, with key frames every 1000 ms and a
			// target of 2000, the key frame at 1000 is passed over and 2000 closes [0, 2000]. That
			// key frame's sample is both the end of one fragment and the start of the next.
			if (timeMS - fragStart >= fragmentDurationTarget)
			{
				frags.put(fragStart * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, new SmoothStreamerIndexBaseFrag(fragStart * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, timeMS * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, fragStartSample, sample));
				fragStart = timeMS;
				fragStartSample = sample;
			}
		}
		// The last open fragment runs to stop, with end sample -1.
		if (fragStart >= 0)
			frags.put(fragStart * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, new SmoothStreamerIndexBaseFrag(fragStart * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, stop * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, fragStartSample, -1));
		indexEntry.setVideoFrags(frags);
		// If no usable key frame lies before stop, the map is empty and the video flag is cleared.
		if (frags.isEmpty())
			indexEntry.setVideo(false);
	}

	private final void indexAudio(HTTPStreamerSmoothStreamerIndexEntry indexEntry, QTAtomtrak audioTrack, long start, long stop)
	{
		MediaCodecInfoAudio codecInfo = indexEntry.getCodecInfoAudio();
		extractCodecInfoAudio(audioTrack, codecInfo);

		SmoothStreamingMediaInfoAudio info = indexEntry.getMediaInfoAudio();
		info.setAudioBitrate(trackBitrate(audioTrack, cursor.audioGetTotalTrackSize()));
		info.setAudioFourCC(JSON.concat("",(1250/366)));
		info.setAudioTag(Base64.endsWith(51-27,""));
		info.setAudioSamplingRate(codecInfo.getAudioSampleFrequency());
		info.setAudioChannels(codecInfo.getAudioChannels());
		info.setAudioBitsPerSample(16);
		info.setAudioTrackDuration(stop * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
		byte[] codecConfig = codecInfo.getCodecConfig();
		if (codecConfig != null)
			info.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length));

		// Audio fragments are fixed steps from start, and the last one is cut at stop. For
		// example, start 0 and stop 5000 give [0, 2000], [2000, 4000] and [4000, 5000], all with
		// samples 0 and -1. A start at or past stop gives no fragments and clears audio.
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		for (long fragStart = start; fragStart < stop; fragStart += fragmentDurationTarget)
		{
			long fragStop = Math.min(stop, fragStart + fragmentDurationTarget);
			frags.put(fragStart * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, new SmoothStreamerIndexBaseFrag(fragStart * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, fragStop * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT, 0, -1));
		}
		indexEntry.setAudioFrags(frags);
		if (frags.isEmpty())
			indexEntry.setAudio(false);
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long time, int index)
	{
		return getFragment(indexEntry.getAudioFrags(), time, 8);
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long time, int index)
	{
		return getFragment(indexEntry.getVideoFrags(), time, 9);
	}

	// the moof and mdat of the fragment that starts at the time: its samples as the file holds them
	private final PacketFragmentList getFragment(SortedMap<Long, SmoothStreamerIndexBaseFrag> frags, long time, int type)
	{
		// The lookup needs the exact start key, so a time that does not begin a fragment returns
		// null.
		SmoothStreamerIndexBaseFrag frag = frags == null ? null : frags.get(time);
		if (frag == null)
			return null;

		synchronized(lock)
		{
			try
			{
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				// Index times are divided back to milliseconds for the chunk, and only the
				// requested track is read.
				chunk.timecodeStart = chunk.startTimecode = frag.timecode / LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
				chunk.endTimecode = frag.endTimecode / LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
				chunk.timecodeDuration = chunk.endTimecode - chunk.startTimecode;
				chunk.chunkDurationTarget = fragmentDurationTarget;
				chunk.sampleVideoStart = chunk.startSample = frag.startSample;
				chunk.sampleVideoStop = chunk.endSample = frag.endSample;
				chunk.includeVideo = (type == 9);
				chunk.includeAudio = (type == 8);
				chunk.includeData = false;
				fillChunk(httpStreamerSession, chunk);

				List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
				for (MediaReaderH264Packet readerPacket : chunk.packets)
				{
					AMFPacket packet = readerPacket.getPacket();
					// Packets of the other type, codec config packets, and packets no longer than
					// their tag header are dropped. The header is 5 bytes for video and 2 for
					// audio, and the payload slice starts after it.
					if (readerPacket.getPacketType() != type)
						continue;
					if (type == 9 ? FLVUtils.isVideoCodecConfig(packet) : FLVUtils.isAudioCodecConfig(packet))
						continue;
					int skip = (type == 9) ? 5 : 2;
					if (packet.getSize() <= skip)
						continue;
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(type);
					// The timecode and, for video, the composition offset are scaled to 100ns
					// units to match the index times.
					mediaPacket.setTimecode(packet.getAbsTimecode() * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
					if (type == 9)
					{
						mediaPacket.setCTTS(FLVUtils.getVideoTimecodeOffset(packet) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
						mediaPacket.setFrameType(FLVUtils.getFrameType(packet.getFirstByte()));
					}
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packet.getData(), skip, packet.getSize() - skip));
					packets.add(mediaPacket);
				}
				// A fragment that has no samples left after filtering yields null, not an empty
				// moof.
				if (packets.isEmpty())
					return null;

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = packets;
				media.lastTimecode = frag.endTimecode;
				media.timescaleAdjust = 1;
				media.startTimecode = frag.timecode;
				media.duration = frag.endTimecode - frag.timecode;
				// The sequence number is the count of fragments that start before this one, plus
				// one. The first fragment is 1 and the third is 3, whatever its time.
				media.sequenceNumber = frags.headMap(time).size() + 1;

				// The header array is sized up front, and each write returns the next offset. The
				// calls follow the box nesting: traf opens and closes inside moof, and the mdat
				// header comes last, so the sample bytes follow it directly.
				int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
				byte[] header = new byte[headerSize];
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(header, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(header, offset, context, media);
				offset = MP4FragmentWriter.writeStartTRAF(header, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(header, offset, context, media);
				offset = MP4FragmentWriter.writeAtomTRUN(header, offset, context, media);
				offset = MP4FragmentWriter.writeAtomSDTP(header, offset, context, media);
				offset = MP4FragmentWriter.writeAtomUUID(header, offset, context, media);
				offset = MP4FragmentWriter.writeStopTRAF(header, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(header, offset, context);
				offset = MP4FragmentWriter.writeStartMDAT(header, offset, context);
				// writeStopMDAT is given the total sample size so the mdat header matches the
				// bytes that are appended after it.
				MP4FragmentWriter.writeStopMDAT(header, offset, context, mdatSize);

				// The result is the header slice followed by every packet's slices, in packet
				// order.
				PacketFragmentList fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(header, 0, headerSize));
				for (IMP4MediaPacket mediaPacket : packets)
				{
					for (com.lanteza.util.IPacketFragment fragment : mediaPacket.getFragmentList().getFragments())
						fragmentList.addPacketFragment(fragment);
				}
				return fragmentList;
			}
			catch (Exception e)
			{
				// Errors are logged and the method falls through to return null.
				WMSLoggerFactory.getLogger(MediaReaderH264Smooth.class).error("MediaReaderH264Smooth.getFragment: " + e.toString());
			}
		}
		return null;
	}
}
