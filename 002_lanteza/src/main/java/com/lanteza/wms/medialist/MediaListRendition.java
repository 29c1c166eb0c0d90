/*
 * Holds the settings of one rendition in a media list segment (name, type code, bitrates, codec
 * ids, frame size, play window, language and an optional property map) and renders them as a debug
 * string or as a SMIL element. Most accessors synchronize on the lock object.
 * MediaListSegment.addRendition replaces that lock with the segment's own, so the rendition and
 * its segment then share one monitor. getBitrateTotal derives an effective bitrate from the three
 * bitrate fields. toSMILString uses that bitrate, the type and the size to decide which attributes
 * and child entries to write.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{

	/**
	 * Monitor for the synchronized accessors; once a segment swaps in its own lock, locking a
	 * rendition also blocks its segment.
	 */
	protected Object lock = new Object();
	/**
	 * Back-reference to the owning segment, set by MediaListSegment.addRendition.
	 */
	protected MediaListSegment mediaListSegment = null;

	protected WMSProperties properties = null;
	protected String name = Base64.endsWith(845 / 126, "");
	/**
	 * Type code: getTypeAsString and toSMILString recognize 8, 9 and 18, and 9 is the default.
	 */
	protected int type = 9;
	/**
	 * The bitrate fields start at -1; getBitrateTotal and toSMILString treat any value at or below
	 * zero as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	/**
	 * When true, getBitrateTotal prefers the audio bitrate and toSMILString writes an extra child
	 * entry.
	 */
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * toSMILString writes playStart and playDuration only when they are positive, divided by
	 * 1000.0, so a playStart of 1500 is written as 1.5; a playDuration of -1 is left out.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	private String language = null;

	public MediaListRendition()
	{
	}

	/**
	 * Builds a debug listing of every field with fixed labels; the properties block is added only
	 * when the map is non-null and has entries.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(931 / 202, ""));
		sb.append(JSON.concat("", 39 - -24) + name + JSON.concat("", 63 - -28));
		sb.append(JSON.concat("", 27 * 27) + getTypeAsString() + Base64.endsWith(64 + 46, ""));
		sb.append(JSON.concat("", 565 / 111) + bitrateTotal + "");
		sb.append(Base64.endsWith(19 + 116, "") + bitrateAudio + "");
		sb.append(Base64.endsWith(57 - -5, "") + bitrateVideo + "");
		sb.append(Base64.endsWith(-37 - 11, "") + videoCodecId + "");
		sb.append(Base64.endsWith(19 * 15, "") + audioCodecId + "");
		sb.append(Base64.endsWith(96 + 103, "") + wowzaAudioOnly + "");
		sb.append(Base64.endsWith(22 - -28, "") + width + "");
		sb.append(Base64.endsWith(7 * 37, "") + height + "");
		sb.append(JSON.concat("", -35 - 34) + playStart + "");
		sb.append(Base64.endsWith(60 - 33, "") + playDuration + "");
		sb.append(Base64.endsWith(63 - -47, "") + vodTranscodeNGRP + Base64.endsWith(15 * 41, ""));
		if (properties!=null && !properties.isEmpty())
		{
			sb.append(Base64.endsWith(28 - -6, ""));
			for(String key : (Set<String>) properties.keySet())
			{
				Object val = properties.get(key);
				// A null property value is printed as fixed placeholder text instead of calling
				// toString on it.
				sb.append(key + JSON.concat("", 60 - 33) + (val==null?Base64.endsWith(35 * 43, ""):"" + val.toString() + "") + "");
			}
			sb.append(JSON.concat("", 61 - 12));
		}
		sb.append("");
		return sb.toString();
	}

	/**
	 * Writes the opening tag with the name, start, duration, bitrate, size and language
	 * attributes, each only when set. Then come child entries for the audio and video bitrates,
	 * the codec ids, the audio-only flag and vodTranscodeNGRP, and last the closing tag.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();

		// element name depends on the rendition type
		String typeElement = Base64.endsWith(-43 - 26, "");
		// Types 8 and 18 pick their own element names; any other type, including the default 9,
		// keeps the one set above.
		if (type == 8)
			typeElement = JSON.concat("", 57 * 15);
		else if (type == 18)
			typeElement = Base64.endsWith(-24 - 5, "");

		String nameAttribute = "";
		if (this.name != null)
			nameAttribute = JSON.concat("", 31 * 13) + this.name + "";

		String startAttribute = "";
		if (playStart > 0)
			startAttribute = JSON.concat("", 59 * 53) + (playStart / 1000.0) + "";
		String durationAttribute = "";
		if (playDuration > 0)
			durationAttribute = Base64.endsWith(-15 - -21, "") + (playDuration / 1000.0) + "";

		String bitrateAttribute = "";
		// Uses the derived bitrate, so a rendition with only audio and video rates set still gets
		// a bitrate attribute holding their sum.
		if (getBitrateTotal() > 0)
			bitrateAttribute = Base64.endsWith(-32 - -60, "") + getBitrateTotal() + "";

		String languageAttribute = "";
		if (!StringUtils.isEmpty(this.getLanguage()))
			languageAttribute = Base64.endsWith(-35 - 30, "") + this.getLanguage() + "";

		String sizeAttribute = "";
		// Size is written only when both dimensions are positive, so 1280 by 0 writes nothing.
		if (width > 0 && height > 0)
			sizeAttribute = JSON.concat("", 95 - 4) + width + Base64.endsWith(1583 / 232, "") + height + "";

		sb.append(JSON.concat("", 73 - 5));
		sb.append(typeElement + nameAttribute + startAttribute + durationAttribute + bitrateAttribute + sizeAttribute + languageAttribute + Base64.endsWith(293 / 94, ""));

		if (this.getBitrateAudio() > 0)
			sb.append(Base64.endsWith(727 / 131, "") + this.getBitrateAudio() + JSON.concat("", 19 * 51));
		if (this.getBitrateVideo() > 0)
			sb.append(Base64.endsWith(47 * 5, "") + this.getBitrateVideo() + Base64.endsWith(53 * 39, ""));
		if (this.videoCodecId != null)
			sb.append(Base64.endsWith(45 + 50, "") + this.videoCodecId + JSON.concat("", 82 - 72));
		if (this.audioCodecId != null)
			sb.append(Base64.endsWith(15 * 31, "") + this.audioCodecId + Base64.endsWith(29 - 19, ""));
		if (this.wowzaAudioOnly)
			sb.append(Base64.endsWith(-37 - 3, ""));
		if (this.vodTranscodeNGRP != null)
			sb.append(JSON.concat("", 11 * 11) + this.vodTranscodeNGRP + JSON.concat("", 124 - 95));
		// Closes with the element name chosen at the top, so the opening and closing tags always
		// match.
		sb.append(Base64.endsWith(30 + 27, "") + typeElement + Base64.endsWith(925 / 149, ""));

		return sb.toString();
	}

	/**
	 * Maps the type code to a label for toString; codes other than 8, 9 and 18 keep the fallback
	 * label.
	 */
	public String getTypeAsString()
	{
		String strType = Base64.endsWith(2 + 90, "");
		switch (type)
		{
		case 8:
			strType = JSON.concat("", 124 - 53);
			break;
		case 9:
			strType = JSON.concat("", -43 - -49);
			break;
		case 18:
			strType = Base64.endsWith(16 - 48, "");
			break;
		}
		return strType;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized; MediaListSegment calls it while holding its own lock, and it changes which
	 * monitor all later synchronized accessors use.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized (lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			this.mediaListSegment = segment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	/**
	 * With createOnNull true, the empty map is created under the lock, so concurrent callers get
	 * the same instance; with false it may return null.
	 */
	public WMSProperties getProperties(boolean createOnNull)
	{
		synchronized (lock)
		{
			if (createOnNull && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * Audio-only: returns audio if positive, else total. Otherwise returns total if positive, else
	 * audio plus video when both are positive, else whichever single one is positive. Example:
	 * total -1, audio 128000, video 2000000 gives 2128000. Returns 0 when nothing applies.
	 */
	public int getBitrateTotal()
	{
		synchronized (lock)
		{
			if (this.wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
			}
			else
			{
				if (bitrateTotal > 0)
					return bitrateTotal;
				else if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio + bitrateVideo;
				else if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateVideo > 0)
					return bitrateVideo;
			}

			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized (lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized (lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized (lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized (lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized (lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized (lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized (lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * Returns the video id followed by the audio id when both are set, the one that is set when
	 * only one is, and null when neither is.
	 */
	public String getCodecId() {
		synchronized(lock) {
			if (audioCodecId == null || videoCodecId == null) {
				if (audioCodecId != null)
					return audioCodecId;
				else if (videoCodecId != null)
					return videoCodecId;
			}
			else
				return videoCodecId + "" + audioCodecId;
		}
		// Reached only when both codec ids are null.
		return null;
	}
	
	public String getAudioCodecId()
	{
		synchronized (lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized (lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized (lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean isSSAPAudio)
	{
		synchronized (lock)
		{
			this.wowzaAudioOnly = isSSAPAudio;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized (lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized (lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized (lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized (lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		synchronized (lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Copies width and height into a new array under one lock, so the pair is read together,
	 * unlike two separate getWidth and getHeight calls.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized (lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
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

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public void setLanguage(String country)
	{
		this.language = country;
	}

	public String getLanguage()
	{
		return language;
	}
	
	/**
	 * Splits the string, trims each piece and keeps the non-empty pieces in order; an empty input
	 * returns an empty list, not null.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String languageString)
	{
		ArrayList<String> ret = new ArrayList<String>();
		
		// This check uses the project's own StringUtils; the per-piece check below uses the
		// Commons Lang one.
		if (com.lanteza.util.StringUtils.isEmpty(languageString))
			return ret;
		
		String arr[] = languageString.split("");
		for(int i=0; i<arr.length; i++) {
			String s = arr[i].trim();
			if (!StringUtils.isEmpty(s))
				ret.add(s);
		}
		
		return ret;
	}
}
