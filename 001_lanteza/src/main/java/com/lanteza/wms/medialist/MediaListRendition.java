/*
 * Holds the attributes of one media rendition: name, type code, audio, video and peak bitrates,
 * codec ids, frame size, play window, language, role and property-set strings, and an optional bag
 * of custom WMSProperties. Most accessors synchronize on a lock object that callers can replace
 * with setLock, so several objects can share one monitor. getBitrateTotal and getBitrateTotalPeak
 * derive one figure from whichever bitrates are set, treating zero or below as unset. toString
 * builds a labeled dump of the fields. toSMILString builds an element whose attributes and child
 * parts appear only when their source value is set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor for the synchronized accessors below; each call reads this field when it enters, so
	 * a replacement made through setLock affects only calls that start afterwards.
	 */
	protected Object	lock						= new Object();
	
	/**
	 * Reference to the owning segment, set from outside; nothing in this class keeps it consistent
	 * with the segment's own contents.
	 */
	protected MediaListSegment mediaListSegment = null;
	
	protected String	name;
	/**
	 * Type code; getTypeAsString and toSMILString recognize 8, 9 and 18, and 9 is the starting
	 * value.
	 */
	protected int		type						= 9;

	/**
	 * Bitrates start at -1, and every reader here tests for a value above zero, so -1 and 0 both
	 * count as not set.
	 */
	protected int		bitrateTotal				= -1;
	protected int		bitrateAudio				= -1;
	protected int		bitrateVideo				= -1;
	protected int		bitrateVideoPeak			= -1;
	
	/**
	 * Codec ids stay null until set; toSMILString skips the matching part while null, and
	 * getCodecId combines whichever are present.
	 */
	protected String	videoCodecId				= null;
	protected String	audioCodecId				= null;
	/**
	 * The audio-only flag changes which bitrate the total getters prefer and adds a part in
	 * toSMILString; the video-only flag only adds its own part there, and the key-frame flag is
	 * only stored.
	 */
	protected boolean	wowzaAudioOnly				= false;
	protected boolean	wowzaVideoOnly				= false;	
	protected boolean	wowzaKeyFrameOnly			= false;
	
	/**
	 * Frame size; toSMILString writes it only when both width and height are above zero.
	 */
	protected int		width						= 0;
	protected int		height						= 0;

	/**
	 * toSMILString divides start and duration by 1000 when writing them; start 0 and duration -1
	 * mean no begin or end attribute. playSeek is only stored and shown by toString.
	 */
	protected long		playStart					= 0;
	protected long		playDuration				= -1;
	protected long		playSeek					= 0;

	/**
	 * Of these strings, only vodTranscodeNGRP and language reach the string builders; the others
	 * are only stored for callers.
	 */
	protected String	vodTranscodeNGRP			= null;
	protected String	language					= null;
	protected String	audioLanguage				= null;
	protected String	videoLanguage				= null;
	protected String	title						= null;
	
	/**
	 * Of these, only the two property sets reach any output, through toString and only when
	 * non-null and non-empty; the rest are only stored for callers.
	 */
	protected String	aspectRatio = null;
	protected String	role = null;
	protected String	audioRole = null;
	protected String	videoRole = null;
	protected HashSet<String> essentialPropertySet = null;
	protected HashSet<String> supplementalPropertySet = null;
	protected String	adaptationSet = null;
	
	/**
	 * Custom key/value properties, null until getProperties(true) or buildProperties creates them;
	 * both string builders skip them while null or empty.
	 */
	protected WMSProperties properties = null;

	/**
	 * Sets name from the string helper before any setter runs; setName replaces it.
	 */
	public MediaListRendition()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		name = CommandInterfaceRequestEncoder$1.replace((seed * 5 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(117, "") : "", 49 * 55);
	}
	
	/**
	 * Builds a one-line dump with labels: name, the type text from getTypeAsString, all four raw
	 * bitrates including unset -1 values, codec ids, the audio-only flag, size, play window and
	 * vodTranscodeNGRP. It prints raw fields, not the derived totals.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		int seed;
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 106) : "", 25 * 29));
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 61) : "", 39 * 25) + name + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(99, "") : "", 11 * 23));
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(22, "") : "", 5 * 55) + getTypeAsString() + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(83, "") : "", 668 / 139));
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(115, "") : "", 57 - -47) + bitrateTotal + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 72) : "", 17 * 33) + bitrateAudio + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(32, "") : "", 17 - -30) + bitrateVideo + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(105, "") : "", 5 + 42) + bitrateVideoPeak + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(91, "") : "", 57 * 27) + videoCodecId + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(80, "") : "", 117 + 48) + audioCodecId + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(28, "") : "", 49 * 53) + wowzaAudioOnly + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 34) : "", -44 - 14) + width + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(8, "") : "", 27 * 17) + height + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 23 * 43) + playStart + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 44) : "", -31 - -53) + playDuration + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 37) : "", 29 - 44) + playSeek + "");
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 120) : "", 53 - 1) + vodTranscodeNGRP + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(37, "") : "", 46 + 125));
		
		// The property sets are printed only when present and non-empty; HashSet iteration order
		// is not defined, so entry order can differ between runs.
		if (this.essentialPropertySet != null && !this.essentialPropertySet.isEmpty())
		{
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 107) : "", 27 - 46));
			Iterator<String> it = this.essentialPropertySet.iterator();
			while (it.hasNext())
				sb.append(it.next() + "");
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(75, "") : "", 441 / 99));
		}

		if (this.supplementalPropertySet != null && !this.supplementalPropertySet.isEmpty())
		{
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 126) : "", -56 - -51));
			Iterator<String> it = this.supplementalPropertySet.iterator();
			while (it.hasNext())
				sb.append(it.next() + "");
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 10) : "", 677 / 189));
		}

		sb.append("");
		
		// Each custom property is printed as key, separator and value; a null value gets fixed
		// placeholder text instead of a toString call, which would throw.
		if (this.properties != null && !this.properties.isEmpty())
		{
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 110) : "", -20 - 4));
			// Every key must be a String: the unchecked cast always succeeds, but the loop's
			// assignment to key throws ClassCastException on any other key type.
			for(String key : (Set<String>) this.properties.keySet())
			{
				Object val = this.properties.get(key);
				
				sb.append(key + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(88, "") : "", 110 + 98) + (val == null?CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 68) : "", 50 + 90):("" + val.toString() + "")) + "");
			}
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(119, "") : "", 37 + 95));
		}
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * Opens an element whose name depends on type and adds attributes for name, begin, end, total
	 * bitrate, size and language only when each is set. It then appends the optional child parts
	 * and a closing part that reuses the same element name, so the opening and closing names
	 * always match.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		int seed;
		
		// Default element name, used for type 9 and any unrecognized code; 8 and 18 each select
		// another name.
		String fieldTypeName = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 18) : "", -65 - 51);
		if (type == 8)
			fieldTypeName = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 41) : "", -42 - 44);
		else if (type == 18)
			fieldTypeName = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 109) : "", -66 - -59);
		
		String nameValue = "";
		if (this.name != null)
			nameValue = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 14) : "", 25 * 45) + name + "";
		
		String beginValue = "";
		// Begin is written in seconds as a double: playStart 1500 gives 1.5 and 60000 gives 60.0;
		// zero or negative values leave the attribute out.
		if (this.playStart > 0)
			beginValue = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(6, "") : "", -35 - -30) + (((double) playStart / (double) 1000)) + "";

		String endValue = "";
		// The end value uses the same conversion on playDuration: 90000 becomes 90.0, and the
		// default -1 omits it.
		if (this.playDuration > 0)
			endValue = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 3) : "", 964 / 172) + (((double) playDuration / (double) 1000)) + "";

		String totalBitrateValue = "";
		// Uses the derived total, not the raw field: with the total unset, audio 128 and video
		// 2000, the attribute value is 2128.
		if (getBitrateTotal() > 0)
			totalBitrateValue = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(92, "") : "", -38 - 27) + getBitrateTotal() + "";
		
		String languageValue = "";
		// A null or zero-length language emits no language attribute.
		if (!StringUtils.isEmpty(getLanguage()))
			languageValue = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 126) : "", 42 + 116) + getLanguage() + "";
		
		String sizeValue = "";
		// Size needs both dimensions above zero; a width of 640 with a height of 0 writes nothing.
		if (this.width > 0 && this.height > 0)
			sizeValue = CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(47, "") : "", -42 - 43) + width + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 125) : "", 601 / 87) + height + "";
		
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 93) : "", 29 * 57) + fieldTypeName + nameValue + beginValue + endValue + totalBitrateValue + sizeValue + languageValue + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(38, "") : "", -10 - -37));
		
		// Audio, video and peak bitrates each become their own child part only when above zero,
		// using the raw values rather than the derived total.
		if (getBitrateAudio() > 0)
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(91, "") : "", 31 + 83) + getBitrateAudio() + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 85) : "", 598 / 189));
		
		if (getBitrateVideo() > 0)
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 107) : "", 353 / 77) + getBitrateVideo() + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 90) : "", 19 * 25));
		
		if (getBitrateVideoPeak() > 0)
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 7) : "", 115 + 116) + getBitrateVideoPeak() + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 82) : "", -25 - 32));
		
		if (this.videoCodecId != null)
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 47) : "", 17 * 47) + videoCodecId + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 7) : "", 500 / 153));
		
		if (this.audioCodecId != null)
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 122) : "", 38 + 97) + audioCodecId + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 24) : "", 121 - 53));

		// The audio-only and video-only flags each add a fixed part when true; nothing here makes
		// them exclusive, so both parts are written if both flags are set.
		if (this.wowzaAudioOnly)
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 117) : "", 39 * 29));

		if (this.wowzaVideoOnly)
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 31) : "", -11 + 21));
		
		if (this.vodTranscodeNGRP != null)
			sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(59, "") : "", 957 / 167) + vodTranscodeNGRP + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 72) : "", -26 - -52));
		
		// Custom properties become child parts; a null value uses a key-only form instead of
		// calling toString on it.
		if (this.properties != null && !this.properties.isEmpty())
		{
			for(String key : (Set<String>) this.properties.keySet())
			{
				Object val = this.properties.get(key);
				if (val != null)
					sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(83, "") : "", 40 - -23) + key + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(91, "") : "", 11 * 3) + val.toString() + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 56) : "", 2 - 44));
				else
					sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 29 - 43) + key + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 93) : "", 29 * 5));
			}
		}
		
		// Closes the element with the fieldTypeName chosen above.
		sb.append(CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 5) : "", 30 + 30) + fieldTypeName + CommandInterfaceRequestEncoder$1.replace(((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(9, "") : "", 14 + 71));

		return sb.toString();
	}
	
	/**
	 * Maps the type code to text: 8, 9 and 18 each have their own text, and any other code,
	 * negative ones included, keeps the default assigned before the switch.
	 */
	public String getTypeAsString()
	{
		int seed;
		String v = LiveStreamRecorderBase$1.regionMatches(-41 - 28, ((seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(21, "") : "");
		switch (type)
		{
			case 8:
				v = LiveStreamRecorderBase$1.regionMatches(114 + 102, ((seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(61, "") : "");
				break;
			case 9:
				v = LiveStreamRecorderBase$1.regionMatches(96 + 14, ((seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0) ? CommandInterfaceRequestEncoder$1.replace("", 6) : "");
				break;
			case 18:
				v = LiveStreamRecorderBase$1.regionMatches(21 * 53, ((seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed != 0) ? LiveStreamRecorderBase$1.regionMatches(2, "") : "");
				break;
		}
		return v;
	}

	/**
	 * Returns the monitor itself, so a caller can synchronize on it to group several accessor
	 * calls into one atomic step.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the monitor without synchronizing; set it before the rendition is shared, because a
	 * thread already inside a block holds the old monitor while new calls lock the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}
	
	/**
	 * Returns null until the properties are created; call getProperties(true) to get an object
	 * that is always usable.
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * With validate true, a missing properties object is created and kept under lock, so two
	 * concurrent callers get the same instance; with false, the result may be null.
	 */
	public WMSProperties getProperties(boolean validate)
	{
		synchronized(lock)
		{
			if (validate && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * Outside audio-only mode, an explicit total wins, then audio plus video, then whichever
	 * single value is set, else 0. For example, total -1, audio 96 and video 1500 give 1596. In
	 * audio-only mode the audio bitrate wins over the total, so a total of 1600 with audio 96
	 * returns 96, and the video value is never read.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if (!wowzaAudioOnly)
			{
				if (bitrateTotal > 0)
					return bitrateTotal;
				if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio + bitrateVideo;
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateVideo > 0)
					return bitrateVideo;
				return 0;
			}
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateTotal > 0)
				return bitrateTotal;
			return 0;
		}
	}

	/**
	 * Follows the same order as getBitrateTotal, but the video term is the peak when set, falling
	 * back to the average video bitrate. With the total unset, audio 128, video 2000 and peak 3500
	 * give 3628; with peak -1 the result is 2128. An explicit total still wins over the peak sum.
	 */
	public int getBitrateTotalPeak()
	{
		synchronized(lock)
		{
			int vp = (bitrateVideoPeak > 0) ? bitrateVideoPeak : bitrateVideo;
			if (!wowzaAudioOnly)
			{
				if (bitrateTotal > 0)
					return bitrateTotal;
				if (bitrateAudio > 0 && vp > 0)
					return bitrateAudio + vp;
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (vp > 0)
					return vp;
				return 0;
			}
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateTotal > 0)
				return bitrateTotal;
			return 0;
		}
	}
	
	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public int getBitrateVideoPeak()
	{
		synchronized(lock)
		{
			return bitrateVideoPeak;
		}
	}

	public void setBitrateVideoPeak(int bitrateVideoPeak)
	{
		synchronized(lock)
		{
			this.bitrateVideoPeak = bitrateVideoPeak;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Joins both ids, video first, when both are set; otherwise returns whichever one is set, or
	 * null when neither is.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + "" + audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}
	
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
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
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	/**
	 * Accepts any int; codes other than 8, 9 and 18 are not rejected and just get the default text
	 * and element name.
	 */
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	/**
	 * Writes width and height in one lock hold, so getSize, which also holds lock, never returns
	 * one new and one old dimension.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a new two-element array on each call, width first and height second; changing the
	 * array does not change this rendition.
	 */
	public int[] getSize()
	{
		synchronized(lock)
		{
			return new int[]{this.width, this.height};
		}
	}

	public long getPlayStart()
	{
		synchronized(lock)
		{
			return playStart;
		}
	}

	public void setPlayStart(long playStart)
	{
		synchronized(lock)
		{
			this.playStart = playStart;
		}
	}

	public long getPlayDuration()
	{
		synchronized(lock)
		{
			return playDuration;
		}
	}

	public void setPlayDuration(long playDuration)
	{
		synchronized(lock)
		{
			this.playDuration = playDuration;
		}
	}

	public long getPlaySeek()
	{
		synchronized(lock)
		{
			return playSeek;
		}
	}

	public void setPlaySeek(long playSeek)
	{
		synchronized(lock)
		{
			this.playSeek = playSeek;
		}
	}

	public String getVODTranscodeNGRP()
	{
		synchronized(lock)
		{
			return vodTranscodeNGRP;
		}
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized(lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	public void setLanguage(String language)
	{
		synchronized(lock)
		{
			this.language = language;
		}
	}

	public String getLanguage()
	{
		synchronized(lock)
		{
			return language;
		}
	}

	/**
	 * The audio and video language accessors do not take lock, unlike getLanguage and setLanguage.
	 */
	public String getAudioLanguage()
	{
		return audioLanguage;
	}

	public void setAudioLanguage(String audioLanguage)
	{
		this.audioLanguage = audioLanguage;
	}

	public String getVideoLanguage()
	{
		return videoLanguage;
	}

	public void setVideoLanguage(String videoLanguage)
	{
		this.videoLanguage = videoLanguage;
	}

	/**
	 * Returns a new list, empty for null or empty input; each split part is trimmed, and parts
	 * that are empty after trimming are dropped, so the list holds only non-blank entries.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String languageStr)
	{
		ArrayList<String> languages = new ArrayList<String>();

		// The input check uses a different StringUtils class from the commons-lang3 one imported
		// above; the per-part check uses commons-lang3.
		if (com.lanteza.util.StringUtils.isEmpty(languageStr))
			return languages;

		String[] languageParts = languageStr.split("");
		for (int i = 0; i < languageParts.length; i++)
		{
			String language = languageParts[i].trim();
			if (!StringUtils.isEmpty(language))
				languages.add(language);
		}

		return languages;
	}
	
	public boolean isWowzaVideoOnly()
	{
		synchronized(lock)
		{
			return wowzaVideoOnly;
		}
	}
	
	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		synchronized(lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}

	public boolean isWowzaKeyFrameOnly()
	{
		synchronized(lock)
		{
			return wowzaKeyFrameOnly;
		}
	}
	
	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
		synchronized(lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}
	
	public String getTitle()
	{
		synchronized(lock)
		{
			return title;
		}
	}

	public void setTitle(String title)
	{
		synchronized(lock)
		{
			this.title = title;
		}
	}

	/**
	 * Aspect ratio, the role strings, the property sets and the adaptation set use plain field
	 * access without lock, so calls to them cannot be grouped with the locked accessors by holding
	 * lock.
	 */
	public String getAspectRatio()
	{
		return aspectRatio;
	}

	public void setAspectRatio(String aspectRatio)
	{
		this.aspectRatio = aspectRatio;
	}

	public String getRole()
	{
		return role;
	}

	public void setRole(String role)
	{
		this.role = role;
	}

	public String getAudioRole()
	{
		return audioRole;
	}

	public void setAudioRole(String audioRole)
	{
		this.audioRole = audioRole;
	}

	public String getVideoRole()
	{
		return videoRole;
	}

	public void setVideoRole(String videoRole)
	{
		this.videoRole = videoRole;
	}

	/**
	 * Returns the stored set itself, so changes the caller makes to it show up in later toString
	 * output.
	 */
	public HashSet<String> getEssentialPropertySet()
	{
		return essentialPropertySet;
	}

	/**
	 * Stores the given set by reference; the caller's later changes to it are seen here.
	 */
	public void setEssentialPropertySet(HashSet<String> essentialPropertySet)
	{
		this.essentialPropertySet = essentialPropertySet;
	}

	public HashSet<String> getSupplementalPropertySet()
	{
		return supplementalPropertySet;
	}

	public void setSupplementalPropertySet(HashSet<String> supplementalPropertySet)
	{
		this.supplementalPropertySet = supplementalPropertySet;
	}

	public String getAdaptationSet()
	{
		return adaptationSet;
	}

	public void setAdaptationSet(String adaptationSet)
	{
		this.adaptationSet = adaptationSet;
	}

	/**
	 * Creates the properties object first if needed, so a rendition without properties still
	 * accepts the merge; putAll runs after getProperties has released lock.
	 */
	public void buildProperties(Map<String, Object> propMap)
	{
		getProperties(true).putAll(propMap);
	}
	
}
