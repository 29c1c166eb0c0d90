/*
 * Holds per-instance options (alignment flags, incomplete-frame handling, time mapping, PID,
 * program and language filters, bitrates) and fills them from either a WMSProperties map or a JSON
 * object. Both loadSettings overloads work the same way. For each option they test for a key, read
 * and convert the value, and store it in the matching public holder field. Each option is guarded
 * by its own try block, so one bad entry does not stop the rest. A holder is set only when its key
 * is present, so calling the overloads one after another layers the sources: the later call
 * overrides only the options it contains.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

/**
 * The class has no constructor logic. Every field starts as a fresh Unitialized holder per
 * instance, so two contexts never share option state.
 */
public class RTPDePacketizerMPEGTSContext
{
	/**
	 * These holders are public and mutable. loadSettings writes into the existing holder objects
	 * through set and does not replace them.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Integer options go through MediaCasterStreamContext.getInt in the WMSProperties overload and
	 * through JSON.getInt in the JSON overload, not through a plain cast.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	/**
	 * Each of the three filter options is checked against two keys in both overloads.
	 */
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	/**
	 * This is the only string-valued option. The WMSProperties path casts the value to String, so
	 * a non-string entry makes that block's catch skip it.
	 */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();

	// Each setting is read independently; a value of the wrong type is ignored and leaves the setting unchanged.
	public void loadSettings(WMSProperties props)
	{
		// A null map does nothing. No holder is touched, so values from an earlier call survive.
		if (props == null)
			return;

		// Both key checks for an option share one try block. If the set after the first key
		// throws, for example on a failed Boolean cast, the second key check in the same block
		// never runs for that call.
		try
		{
			if (props.containsKey(Base64.endsWith(41*9, "")))
				audioIsAligned.set((Boolean)props.get(Base64.endsWith(39*51, "")));
			// When both keys of a pair are present, this second check runs after the first and its
			// set overwrites the value. The second key therefore takes precedence.
			if (props.containsKey(JSON.concat("", 11*29)))
				audioIsAligned.set((Boolean)props.get(JSON.concat("", 175)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(109+39, "")))
				videoIsAligned.set((Boolean)props.get(JSON.concat("", 3)));
			if (props.containsKey(Base64.endsWith(205/31, "")))
				videoIsAligned.set((Boolean)props.get(JSON.concat("", 629/176)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(115/31, "")))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.endsWith(670/110, "")));
			if (props.containsKey(JSON.concat("", -40-57)))
				adjustBFrameTimecodes.set((Boolean)props.get(JSON.concat("", 4)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(3+93, "")))
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.concat("", 6)));
			if (props.containsKey(Base64.endsWith(37*41, "")))
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.concat("", -48 - -33)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 50+51)))
				logIncompleteVideoFrames.set((Boolean)props.get(Base64.endsWith(69+118, "")));
			if (props.containsKey(Base64.endsWith(38-42, "")))
				logIncompleteVideoFrames.set((Boolean)props.get(JSON.concat("", -63 - -50)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Only one key is consulted for this option, unlike the paired options around it.
			if (props.containsKey(Base64.endsWith(-33 - -53, "")))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", 6))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(54+86, "")))
				mapTimeToSystemTime.set((Boolean)props.get(JSON.concat("", 63+6)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// The value is cast directly to Long. An entry stored as an Integer, say 5000, throws
			// ClassCastException at the cast. The catch absorbs it and mapTimeToSystemTimeWindow
			// keeps its previous state.
			if (props.containsKey(Base64.endsWith(14-53, "")))
				mapTimeToSystemTimeWindow.set((Long)props.get(Base64.endsWith(-23 - -12, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 53-17)))
				importAC3.set((Boolean)props.get(Base64.endsWith(63-32, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			// getInt receives whatever object the map holds. Any exception from the conversion is
			// caught below, and audioPIDFilter stays as it was.
			if (props.containsKey(Base64.endsWith(229/52, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(101-33, ""))));
			if (props.containsKey(JSON.concat("", 36-5)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", 3 - -60))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(17*25, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(3*41, ""))));
			if (props.containsKey(Base64.endsWith(35*31, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", 47*17))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", -60-18)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(57*29, ""))));
			if (props.containsKey(JSON.concat("", 100+26)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", 1189/175))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(59*9, "")))
				audioLanguageFilter.set((String)props.get(JSON.concat("", -30 - -63)));
			if (props.containsKey(JSON.concat("", 3+60)))
				audioLanguageFilter.set((String)props.get(Base64.endsWith(58-15, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 17 - -45)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", 7*23))));
			if (props.containsKey(JSON.concat("", 19 - -53)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(1307/243, ""))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(6-56, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(43*27, ""))));
			if (props.containsKey(Base64.endsWith(2+85, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", 25*35))));
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * This overload mirrors the WMSProperties one option for option. It reads through the JSON
	 * object's typed getters (getBoolean, getInt, getLong, getString) instead of casts. Type
	 * mismatches therefore surface as whatever those getters throw, and the same per-option catch
	 * blocks drop them.
	 */
	public void loadSettings(JSON props)
	{
		// As in the other overload, a null object leaves every holder untouched. This lets a
		// caller pass an absent JSON section without guarding the call.
		if (props == null)
			return;

		try
		{
			if (props.containsKey(Base64.endsWith(27*31, "")))
				audioIsAligned.set(props.getBoolean(Base64.endsWith(665/186, "")));
			// The same precedence applies here: if the second key is present, it overrides a value
			// already set from the first key.
			if (props.containsKey(JSON.concat("", 18-47)))
				audioIsAligned.set(props.getBoolean(JSON.concat("", 53+123)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 25*45)))
				videoIsAligned.set(props.getBoolean(Base64.endsWith(329/99, "")));
			if (props.containsKey(JSON.concat("", 861/145)))
				videoIsAligned.set(props.getBoolean(Base64.endsWith(359/83, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 54+5)))
				adjustBFrameTimecodes.set(props.getBoolean(Base64.endsWith(661/148, "")));
			if (props.containsKey(JSON.concat("", 79-16)))
				adjustBFrameTimecodes.set(props.getBoolean(JSON.concat("", 82)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 1022/249)))
				dropIncompleteVideoFrames.set(props.getBoolean(Base64.endsWith(7*51, "")));
			if (props.containsKey(Base64.endsWith(-62+93, "")))
				dropIncompleteVideoFrames.set(props.getBoolean(JSON.concat("", 49*43)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(61+95, "")))
				logIncompleteVideoFrames.set(props.getBoolean(Base64.endsWith(63*9, "")));
			if (props.containsKey(JSON.concat("", 24+16)))
				logIncompleteVideoFrames.set(props.getBoolean(JSON.concat("", 9-62)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// This is a single-key option, read with getInt. A failure leaves
			// videoExtensionCountMax unchanged without affecting the blocks that follow.
			if (props.containsKey(JSON.concat("", -59 - -42)))
				videoExtensionCountMax.set(props.getInt(JSON.concat("", 37*57)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", -25 - -64)))
				mapTimeToSystemTime.set(props.getBoolean(JSON.concat("", 80+31)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// The value is read with getLong, so it reaches the Long holder without the cast that
			// the WMSProperties path applies.
			if (props.containsKey(JSON.concat("", 7*29)))
				mapTimeToSystemTimeWindow.set(props.getLong(Base64.endsWith(27+53, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(25+85, "")))
				importAC3.set(props.getBoolean(Base64.endsWith(33*5, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(926/251, "")))
				audioPIDFilter.set(props.getInt(Base64.endsWith(105-70, "")));
			if (props.containsKey(JSON.concat("", 15*33)))
				audioPIDFilter.set(props.getInt(JSON.concat("", 189/57)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 21*29)))
				videoPIDFilter.set(props.getInt(JSON.concat("", 19*33)));
			if (props.containsKey(Base64.endsWith(703/111, "")))
				videoPIDFilter.set(props.getInt(Base64.endsWith(76+37, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 27+75)))
				programIDFilter.set(props.getInt(JSON.concat("", 270/82)));
			if (props.containsKey(JSON.concat("", 104-53)))
				programIDFilter.set(props.getInt(Base64.endsWith(43 - -7, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.endsWith(39*27, "")))
				audioLanguageFilter.set(props.getString(JSON.concat("", -21 - -59)));
			// The second language key is checked last, so it wins when both are supplied.
			if (props.containsKey(JSON.concat("", 59+121)))
				audioLanguageFilter.set(props.getString(Base64.endsWith(1004/220, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 45-10)))
				audioBitrate.set(props.getInt(JSON.concat("", 932/157)));
			if (props.containsKey(JSON.concat("", -24 - -46)))
				audioBitrate.set(props.getInt(JSON.concat("", 19*49)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.concat("", 779/156)))
				videoBitrate.set(props.getInt(Base64.endsWith(-56 - -45, "")));
			// This is the final block: when both video bitrate keys exist, the second wins. After
			// the method returns, options absent from props keep whatever an earlier call or the
			// initial holder left.
			if (props.containsKey(JSON.concat("", 1134/198)))
				videoBitrate.set(props.getInt(JSON.concat("", 60+106)));
		}
		catch (Exception e)
		{
		}

	}
}
