/*
 * Defines the contract between a per-stream playlist index and the media readers that fill it. A
 * reader's indexing pass sets the stream mode, codec, bitrate, duration and ID3 header data on the
 * index. It then appends one item per segment through addIndexItem, and later chunk requests use
 * those items. Playback window, caption and encryption accessors let the same index also answer
 * segment, subtitle and playlist text requests.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext streamerContext, IHTTPStreamerSession session, String streamName, String mediaList, String baseFolder, long startOffset, long recLength, TimedTextRequest timedTextRequest, String transcoderProfilesURI);
	public void indexFile(IHTTPStreamerSession session);
	
	public void close();
	public void open();

	/**
	 * The MP3 reader numbers items from zero in the order it appends them and ignores the returned
	 * int.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	
	public boolean isDoEncryption();
	public String getEncURL();
	public CupertinoEncInfo getEncInfo();
	public LiveStreamPacketizerCupertinoChunk getChunk(String streamName, boolean runIndex, long timecode, boolean useExistingChunk);
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean runIndex, long chunkSequenceNum, boolean useExistingChunk);
	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	public List<String> getStreamNamesRaw();
	public String getStreamNameByBitrate(long bitrate);
	
	/**
	 * The MP3 reader stores 1 here when every stream is packetized as TS and 2 otherwise, and
	 * writes the same value on each chunk it fills.
	 */
	public int getStreamMode();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int video);
	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);

	public int getID3Bitrate(boolean useVideoFrameRate);
	/**
	 * The MP3 reader adds the chosen cover picture to the object returned here and skips that step
	 * on null.
	 */
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	/**
	 * The MP3 reader calls setters on this result directly, so a null return aborts its indexing
	 * pass.
	 */
	public MediaCodecInfoAudio getCodecInfoAudio();
	
	public String getCodecsStr(int streamMode);
	public String getCodecsAudioStr(int streamMode);
	public String getResolutionStr();
	/**
	 * The MP3 reader sets this in seconds, while its index item timecodes are in milliseconds.
	 */
	public double getDuration();
	public void setDuration(double d);
	public WMSProperties getProperties();
	/**
	 * Play start and duration are milliseconds bounding the indexed range; the MP3 reader treats a
	 * non-positive start as the file start and a non-positive duration as the file end.
	 */
	public long getPlayStart();
	
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playStart);
	
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String transcodeNGRP);
	
	public String getSubtitleChunk(String urlPath, String subchunkURI, boolean addDiscontinuity);
	
	public String getSubtitlelistStr(String urlPath);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest vodCCRequest);
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider);
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider();
	public boolean isUseWebVTTForVODCaptions();
	public void setUseWebVTTForVODCaptions(boolean isUseWebVTTForVODCaptions);
	
	public String getPlaylistStr(boolean sleep);
	
	public boolean isReloadMediaList();

}
