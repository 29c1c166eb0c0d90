package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

/**
 * Media reader that cuts a file into Smooth Streaming fragments: indexes an entry's fragments and
 * gives the bytes (moof, mdat) of one fragment
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean smoothVideo);

	public void setSmoothAudio(boolean smoothAudio);

	public void setSmoothStreamingMediaMajorVersion(int majorVersion);

	public void setSmoothStreamingMediaMinorVersion(int minorVersion);

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);

	/**
	 * Fills the entry's fragment tables. The fragment getters look fragments up by their start
	 * times in these tables.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	/**
	 * time must be a fragment start as the entry's audio table lists it.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long time, int index);

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long time, int index);
}
