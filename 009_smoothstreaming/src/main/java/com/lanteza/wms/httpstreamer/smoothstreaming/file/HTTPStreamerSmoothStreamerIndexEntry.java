/*
 * Represents one stream (name, extension, bitrate label) in a Smooth Streaming index, with its
 * media and codec info, fragment maps, playback window and a reader opened on demand. open()
 * builds a disconnected stub stream and asks the reader factory for a reader keyed by the
 * extension. It configures, opens and registers a suitable reader, passes track info to any VOD
 * transcoder session, and publishes the reader under mediaReaderLock. The fragment getters
 * delegate to that reader under the same lock and can trim the result. close() releases the reader
 * and clears both references, so isOpen() reports false again.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Fragment maps keyed and ordered by a long value; both stay null until a setter supplies
	 * them.
	 */
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	protected IMediaStream stream = null;
	
	/**
	 * When open, this and mediaReader refer to the same object; the untyped reference is the one
	 * close() closes.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader; every read and write of those two fields in this class
	 * happens inside it.
	 */
	protected Object mediaReaderLock = new Object();

	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0L;
	protected long playDuration = -1;
	
	protected String vodTranscodeNGRP = null;
	
	/**
	 * Create new entry in index file
	 */
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Check whether the given entry refers to the same stream name and extension
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		return (streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt));
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long,SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long,SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	public void close()
	{
		try
		{
			// Holding the lock means a fragment getter either finishes with the reader before it
			// is closed or sees null afterwards.
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						// Close errors are swallowed so the references below are still cleared.
						baseReader.close();
					}
					catch(Exception e)
					{
					}
				}
				// Cleared even when no reader was held or closing failed, so isOpen() becomes
				// false in every path that reaches here.
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.endsWith(90 - 75, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized(mediaReaderLock)
		{
			isOpen = (mediaReader != null);			
		}
		return isOpen;
	}
	
	/**
	 * Any exception, such as from a null appInstance, is caught and logged, and the entry is left
	 * without a reader.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			// create stub stream and setup the reader
			String streamName = getStreamName();
			String streamExt = getStreamExt();
			
			MediaStreamMap streamMap = appInstance.getStreams();
			// The stub stream is not tied to a live source; it only gives the reader a stream
			// context carrying the name, extension and HTTP session.
			stream = new MediaStreamDisconnected();
			stream.init(streamMap, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
			
			// The reader key is this entry's extension with a fixed suffix, which selects the
			// reader registered for that key.
			String readerExt = this.streamExt+Base64.endsWith(39 * 41, "");
			IMediaReader baseReader = null;
			
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerExt);
			
			// A factory result that is not a Smooth Streaming reader is not used, and the entry
			// falls through to the check below.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				IMediaReaderSmoothStreamer mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				// The setters above run before init, then open, then indexEntry(this), which hands
				// this entry to the reader.
				mediaReader.init(appInstance, stream, readerExt, streamStoragePath, streamName);
				mediaReader.open(streamStoragePath, streamName);
				mediaReader.indexEntry(this);
				
				// set audio/video info for transcoding
				TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
				// The transcoder is told only about tracks with a positive bitrate; with the
				// default of 0 it gets neither audio nor video info.
				if (transcoderSession != null)
				{
					if (entryBitrateAudio > 0)
						transcoderSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					
					if (entryBitrateVideo > 0)
						transcoderSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}
				
				// The reader is published only after it is fully set up, so getters never see a
				// partly configured reader.
				synchronized(mediaReaderLock)
				{
					this.baseReader = baseReader;
					this.mediaReader = mediaReader;
				}
			}
			
			// This reads the field, not the block-local reader, so a reader kept from an earlier
			// successful open still counts.
			boolean takeDefaultAction = false;
			synchronized(mediaReaderLock)
			{
				takeDefaultAction = (mediaReader == null);
			}
			if (takeDefaultAction)
			{
				// no smooth streaming reader, so disable video and audio
				setVideo(false);
				// With both flags cleared, a later open() configures its reader with video and
				// audio both off.
				setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.concat("", 12 - -57) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only the first fragment of the list; the new fragment shares its buffer and offset but
	 * is 8 bytes shorter, e.g. length 100 becomes 92. An empty list, or a first fragment of 8
	 * bytes or fewer, gives an empty list.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList fragmentList)
	{
		PacketFragmentList newFragmentList = new PacketFragmentList();
		List<IPacketFragment> fragmentArray = fragmentList.getFragments();
		if (fragmentArray.size() > 0)
		{
			IPacketFragment fragment = fragmentArray.get(0);
			int fOff = 8;
			int fLen = fragment.getLen()-fOff;
			if (fLen > 0)
			{
				PacketFragment newFragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()-fOff);
				newFragmentList.addPacketFragment(newFragment);
			}
		}
		return newFragmentList;
	}
	
	/**
	 * Returns null while no reader is open; the trim runs outside the lock on the list the reader
	 * returned.
	 */
	public PacketFragmentList getAudioFragment(long time, int index, boolean stripHeader)
	{
		PacketFragmentList fragmentList = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getAudioFragment(this, time, index);
		}
		if (fragmentList != null && stripHeader)
		{
			fragmentList = stripFragmentHeader(fragmentList);
		}
		
		return fragmentList;
	}

	/**
	 * Same contract as getAudioFragment, but reads from the video track.
	 */
	public PacketFragmentList getVideoFragment(long time, int index, boolean stripHeader)
	{
		PacketFragmentList fragmentList = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getVideoFragment(this, time, index);
		}
		if (fragmentList != null && stripHeader)
		{
			fragmentList = stripFragmentHeader(fragmentList);
		}
		return fragmentList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers need only a null check.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length()==0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	/**
	 * Returns the entry's own instance, so changes made through it affect what open() passes to
	 * the transcoder session.
	 */
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	
}
