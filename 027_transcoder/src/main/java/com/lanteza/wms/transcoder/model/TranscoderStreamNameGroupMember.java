/*
 * Builds the playlist rendition description for one named output of a live transcoder.
 * checkRediness finds the destination under this member's name in both the stream configuration
 * and the running session. It then fills the MediaListRendition with bitrates, codec strings and
 * display size, taken from the encoder template or, when the template codec is -1, from the
 * source. Values not yet known are reported as flags on a shared
 * TranscoderStreamNameGroupRediness, and isAllReady latches once a call finds nothing missing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Guards name, isAllReady and the rendition reference; setLock replaces it, so code that must
	 * exclude this member has to use the same object.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();


	/**
	 * Both default to true and nothing in this class changes them; when false, the codec getters
	 * return -1 and checkRediness skips that track.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	protected boolean isAllReady = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock=lock;
	}

	/**
	 * Returns the template's audio codec, or the session's source codec when the template holds
	 * -1. Returns -1 when audio is off, when the stream or the session has no destination under
	 * this name, or when there is no audio template.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream currentTranscoderStream)
	{
		int retval = -1;
		if (isAudio)
		{
			TranscoderStreamDestination dstStreamCur = currentTranscoderStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination dstStreamSessionCur = transcodingSession.getSessionDestination(name);

			if (dstStreamCur != null && dstStreamSessionCur != null)
			{
				TranscoderStreamDestinationAudio audioTemplate = dstStreamCur.getAudio();
				if (audioTemplate != null)
				{
					int config = audioTemplate.getCodec();
					if (config != -1)
						retval = config;
					else
						retval = transcodingSession.getSourceAudioCodec();
				}
			}
		}
		return retval;
	}

	/**
	 * Mirrors getAudioCodec for video, using the video template and the session's source video
	 * codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream currentTranscoderStream)
	{
		int retval = -1;
		// video
		if (isVideo)
		{
			TranscoderStreamDestination dstStreamCur = currentTranscoderStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination dstStreamSessionCur = transcodingSession.getSessionDestination(name);

			if (dstStreamCur != null && dstStreamSessionCur != null)
			{
				TranscoderStreamDestinationVideo videoTemplate = dstStreamCur.getVideo();
				if (videoTemplate != null)
				{
					int config = videoTemplate.getCodec();
					if (config != -1) // copy
						retval = config;
					else
						retval = transcodingSession.getSourceVideoCodec();
				}
			}
		}
		return retval;
	}

	/**
	 * Flags on rediness are only ever set to true, never cleared, so one rediness object can
	 * gather what is missing across several members. Only the ready check and the final latch hold
	 * the lock; the filling in between does not.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness,LiveStreamTranscoder liveStreamTranscoder,TranscoderStream currentTranscoderStream)
	{
		synchronized(lock)
		{
			if (isAllReady)
				return;
		}

		// Both destinations must exist; otherwise nothing is filled, no flag is set and the member
		// stays not ready.
		TranscoderStreamDestination dstStreamCur = currentTranscoderStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination dstStreamSessionCur = transcodingSession.getSessionDestination(name);

		if (dstStreamCur != null && dstStreamSessionCur != null)
		{
			// The rendition name is the session destination's extension text followed by its
			// stream name.
			String tmpRenditionName = dstStreamSessionCur.getDstStreamExt()+""+dstStreamSessionCur.getDstStreamName();
			mediaListRendition.setName(tmpRenditionName);

			boolean bMissingAudioBitrate = false;
			boolean bMissingAudioCodec = false;
			boolean bMissingVideoBitrate = false;
			boolean bMissingVideoCodec = false;
			boolean bMissingSize = false;

			// get and init the audio codec & bitrate
			if (dstStreamCur.isEnable())
			{
				// Reached only for an enabled destination; a disabled one sets no flag and so
				// latches ready with an unfilled rendition.
				if (isAudio)
				{
					TranscoderStreamDestinationAudio audioTemplate = dstStreamCur.getAudio();
					if (audioTemplate != null)
					{
						int config = audioTemplate.getCodec();
						// -1 means bitrate and codec come from the session's source instead of the
						// template.
						if (config == -1)
						{
							// get source codec and bitrate
							if (transcodingSession.isSourceAudioBitrateAvailable())
								mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
							else
								bMissingAudioBitrate = true;

							// get the source codec
							int iAudioCodec = transcodingSession.getSourceAudioCodec();

							// For source codecs 10 and 2 the codec string needs the session's
							// codec info, which may not exist yet; any other codec gets a string
							// built from the id alone, which cannot be missing.
							if(iAudioCodec != -1)
							{
								// if AAC see if we can get the codec string from the stream
								if(iAudioCodec == 10)
								{
									MediaCodecInfoAudio aci = transcodingSession.getSessionAudio().getCodecInfo();

									if(aci != null)
										mediaListRendition.setAudioCodecId(aci.toCodecsStr());
									else
										bMissingAudioCodec = true;
								}
								else if(iAudioCodec == 2)
								{
									MediaCodecInfoAudio aci = transcodingSession.getSessionAudio().getCodecInfo();

									if(aci != null)
										mediaListRendition.setAudioCodecId(aci.toCodecsStr());
									else
										bMissingAudioCodec = true;
								}
								else
								{
									// for all other formats use a default audio codec str
									MediaCodecInfoAudio aci = new MediaCodecInfoAudio();
									aci.setCodecId(iAudioCodec);
									mediaListRendition.setAudioCodecId(aci.toCodecsStr());
								}
							}
							else
								bMissingAudioCodec = true;
						}
						else
						{
							// For codecs 10 and 9 the codec string comes from this member's
							// encoder, looked up by name, and is missing until that encoder has
							// codec info. A template bitrate of 0 or less counts as missing.
							if (config == 10 || config == 9)
							{
								// try to get the bitrate and the codec str
								int bitrate = audioTemplate.getBitrate();
								if(bitrate > 0)
									mediaListRendition.setBitrateAudio(bitrate);
								else
									bMissingAudioBitrate = true;

								// get the codec str from the encoder
								MediaCodecInfoAudio aci = null;
								TranscoderSessionAudioEncode ae = transcodingSession.getSessionAudio().getEncode(name);
								if(ae != null)
									aci = ae.getCodecInfo();

								if(aci != null)
									mediaListRendition.setAudioCodecId(aci.toCodecsStr());
								else
									bMissingAudioCodec = true;
							}
							else
							{
								int bitrate = audioTemplate.getBitrate();
								if(bitrate > 0)
									mediaListRendition.setBitrateAudio(bitrate);
								else
									bMissingAudioBitrate = true;

								MediaCodecInfoAudio aci = new MediaCodecInfoAudio();
								aci.setCodecId(config);
								mediaListRendition.setAudioCodecId(aci.toCodecsStr());
							}
						}
					}
					else
					{
						// With no audio template, audio counts as complete, whereas a missing
						// video template marks bitrate, codec and size missing.
						bMissingAudioBitrate = false;
						bMissingAudioCodec = false;
					}
				}
				if (isVideo)
				{
					TranscoderStreamDestinationVideo videoTemplate = dstStreamCur.getVideo();
					if (videoTemplate != null)
					{
						int config = videoTemplate.getCodec();
						if (config == -1) // copy
						{
							// get source codec and bitrate
							if (transcodingSession.isSourceVideoBitrateAvailable())
								mediaListRendition.setBitrateVideo((int)transcodingSession.getSourceVideoBitrate());
							else
								bMissingVideoBitrate = true;

							// get the source codec
							int iVideoCodec = transcodingSession.getSourceVideoCodec();

							// For source codec 7 the codec string and size come from the session's
							// video codec info; any other source codec sets only an id-based
							// string, and size is then neither set nor reported missing.
							if(iVideoCodec != -1)
							{
								if(iVideoCodec == 7)
								{
									MediaCodecInfoVideo vci = transcodingSession.getSessionVideo().getCodecInfo();

									if(vci != null)
									{
										mediaListRendition.setVideoCodecId(vci.toCodecsStr());
										mediaListRendition.setSize(vci.getDisplayWidth(),vci.getDisplayHeight());
									}
									else
									{
										bMissingVideoCodec = true;
										bMissingSize = true;
									}
								}
								else
								{
									// for all other formats use a default video codec str
									MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
									vci.setCodecId(iVideoCodec);
									mediaListRendition.setVideoCodecId(vci.toCodecsStr());
								}
							}
							else
							{
								bMissingVideoCodec = true;
								bMissingSize = true;
							}
						}
						else
						{
							// try to get the bitrate, the codec str and the size
							if (config == 7 || config == 8)
							{
								// For codecs 7 and 8 the codec string and display size come from
								// this member's encoder; other configured codecs leave size unset
								// without flagging it.
								int bitrate = videoTemplate.getBitrate();
								if(bitrate > 0)
									mediaListRendition.setBitrateVideo(bitrate);
								else
									bMissingVideoBitrate = true;

								// get the codec str from the encoder
								MediaCodecInfoVideo vci = null;
								TranscoderSessionVideoEncode ve = transcodingSession.getSessionVideo().getEncode(name);
								if(ve != null)
									vci = ve.getCodecInfo();

								if(vci != null)
								{
									mediaListRendition.setVideoCodecId(vci.toCodecsStr());
									mediaListRendition.setSize(vci.getDisplayWidth(),vci.getDisplayHeight());
								}
								else
								{
									bMissingVideoCodec = true;
									bMissingSize = true;
								}
							}
							else
							{
								int bitrate = videoTemplate.getBitrate();
								if(bitrate > 0)
									mediaListRendition.setBitrateVideo(bitrate);
								else
									bMissingVideoBitrate = true;

								MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
								vci.setCodecId(config);
								mediaListRendition.setVideoCodecId(vci.toCodecsStr());
							}
						}
					}
					else
					{
						bMissingVideoBitrate = true;
						bMissingVideoCodec = true;
						bMissingSize = true;
					}
				}

			}

			// Audio and video share one bitrate flag: an audio template bitrate of 0 with a video
			// bitrate of 800000 still sets bitrateMissing.
			if (bMissingAudioBitrate || bMissingVideoBitrate)
				rediness.bitrateMissing=true;
			if (bMissingAudioCodec)
				rediness.audioCodecIdMissing=true;
			if (bMissingVideoCodec)
				rediness.videoCodecIdMissing=true;
			if (bMissingSize)
				rediness.sizeMissing=true;

			// everything is here
			synchronized(lock)
			{
				if (!bMissingAudioBitrate && !bMissingAudioCodec && !bMissingVideoBitrate && !bMissingVideoCodec && !bMissingSize)
					isAllReady=true;
			}
		}
	}

	/**
	 * Replaces each occurrence of a marker text in the name with sourceContextName; a null name is
	 * first replaced by generated text.
	 */
	public String getName(String sourceContextName)
	{
		String fullName=getName();
		if (fullName==null)
		{
			// generate local rendition name
			fullName=Base64.endsWith(53 - 52, "")+name;
		}
		fullName=fullName.replace(Base64.endsWith(-43 - -10, ""), sourceContextName);

		return fullName;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name=name;
		}
	}


	/**
	 * Returns the live object, not a copy, so callers see later updates made by checkRediness.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}


}
