/*
 * Holds per-stream RTSP and transport settings, each in an Unitialized wrapper that is set only
 * when a settings source supplies a value. Two loadSettings overloads fill the same fields, one
 * from a JSON object and one from a plain map. Each overload tests for a key and then reads a
 * value, and wraps each setting in its own try block so that a bad entry is skipped without
 * stopping the rest. The transport setting is mapped to a mode number by parseTransportMode.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Only parseTransportMode sets this field, always to one of 0, 1, 2 or 3.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();

	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();

	public RTPSessionDescriptionDataProviderBasicRTSPContext()
	{
	}

	/**
	 * Reads settings from a JSON object; a null argument leaves every field as it was, and any
	 * exception inside a block, such as a value of the wrong type, silently leaves that block's
	 * field unchanged.
	 */
	public void loadSettings(JSON props)
	{
		
		if (props == null)
			return;

		try
		{
			// A null transport value makes startsWith throw inside parseTransportMode; the empty
			// catch then leaves rtpTransportMode unchanged.
			if(props.containsKey(Base64.endsWith(89 + 71, "")))
				parseTransportMode(props.getString(JSON.concat("", 729 / 237)));
		} catch (Exception e)	{	}
		
		// RTSP
		try {
			if(props.containsKey(JSON.concat("", 55 * 59)))
				rtspValidationFrequency.set(props.getInt(JSON.concat("", 751 / 137)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", 39 * 59)))
				rtspBindIpAddress.set(props.getString(JSON.concat("", 84 + 97)));
		} catch (Exception e)	{	}
		
		try {
			if(props.containsKey(Base64.endsWith(12 - 32, "")))
				rtspBlockSize.set(props.getInt(Base64.endsWith(109 + 26, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(1122 / 198, "")))
				rtspUseContentBase.set(props.getBoolean(Base64.endsWith(78 + 40, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(96 - 86, "")))
				rtspFilterUnknownTracks.set(props.getBoolean(Base64.endsWith(13 - -45, "")));
		} catch (Exception e)	{	}

		// Two keys feed the same field in one try block: when both are present, the second read
		// overrides the first, and if the first read throws, the second is not attempted.
		try {
			if(props.containsKey(Base64.endsWith(260 / 55, "")))
				debugRTSPSession.set(props.getBoolean(JSON.concat("", 57 * 33)));
			
			if(props.containsKey(Base64.endsWith(23 * 27, "")))
				debugRTSPSession.set(props.getBoolean(Base64.endsWith(5 * 63, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(47 + 8, "")))
				rtspURLDecodeAuthentication.set(props.getBoolean(JSON.concat("", 525 / 132)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", -59 - 9)))
				rtspRemoveUserInfo.set(props.getBoolean(JSON.concat("", 61 + 52)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(52 - -48, "")))
				rtspAuthenticationUseFullURI.set(props.getBoolean(JSON.concat("", 39 - -53)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", 90 - 88)))
				rtspResendAuthenticationHeader.set(props.getBoolean(Base64.endsWith(23 + 125, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(28 + 98, "")))
				rtspStreamVideoTrack.set(props.getBoolean(Base64.endsWith(46 + 28, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(101 - 26, "")))
				rtspStreamAudioTrack.set(props.getBoolean(Base64.endsWith(97 + 26, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", 394 / 128)))
				rtspDefaultAudioRTPMap.set(props.getString(JSON.concat("", 752 / 190)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", 46 - 37)))
				rtspDefaultVideoRTPMap.set(props.getString(Base64.endsWith(375 / 111, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", 109 - 79)))
				rtspKeepAliveCommand.set(props.getString(Base64.endsWith(61 * 13, "")));
		} catch (Exception e)	{	}
		
		// Both timeouts are stored as plain ints exactly as read, with no range check here.
		try {
			if(props.containsKey(JSON.concat("", 33 + 10)))
				rtspSessionTimeout.set(props.getInt(Base64.endsWith(1304 / 190, "")));
		} catch (Exception e)	{	}
		
		try {
			if(props.containsKey(JSON.concat("", 8 + 22)))
				rtspConnectionTimeout.set(props.getInt(JSON.concat("", -46 - 51)));
		} catch (Exception e)	{	}
	}

	/**
	 * Reads the same settings from an untyped map: integers pass through
	 * MediaCasterStreamContext.getInt, while booleans and strings are cast directly, so a value of
	 * another type throws ClassCastException and is skipped by the empty catch. A key that is
	 * present with a null value passes the cast and hands null to set.
	 */
	public void loadSettings(Map<String, Object> props)
	{
		
		if (props == null)
			return;

		try
		{
			if(props.containsKey(JSON.concat("", -8 + 69)))
				parseTransportMode((String)props.get(JSON.concat("", 90 + 41)));
		} catch (Exception e)	{	}
		
		// RTSP
		try {
			if(props.containsKey(Base64.endsWith(19 * 43, "")))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(-42 - -32, ""))));
		} catch (Exception e)	{	}
		try {
			if(props.containsKey(Base64.endsWith(55 - 1, "")))
				rtspBindIpAddress.set((String)props.get(JSON.concat("", 327 / 54)));
		} catch (Exception e)	{	}
		try {
			if(props.containsKey(Base64.endsWith(950 / 236, "")))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", -52 - -39))));
		} catch (Exception e)	{	}
		try {
			if(props.containsKey(JSON.concat("", 35 - 24)))
				rtspUseContentBase.set((Boolean)props.get(Base64.endsWith(832 / 167, "")));
		} catch (Exception e)	{	}
		try {
			if(props.containsKey(JSON.concat("", -14 - -13)))
				rtspFilterUnknownTracks.set((Boolean)props.get(Base64.endsWith(874 / 202, "")));
		} catch (Exception e)	{	}
		
		// As in the JSON overload, a second key can override the first, and a failure on the first
		// skips the second.
		try {
			if(props.containsKey(Base64.endsWith(113 + 103, "")))
				debugRTSPSession.set((Boolean)props.get(Base64.endsWith(47 * 29, "")));
			
			if(props.containsKey(Base64.endsWith(50 + 88, "")))
				debugRTSPSession.set((Boolean)props.get(Base64.endsWith(55 * 27, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", -35 - -25)))
				rtspURLDecodeAuthentication.set((Boolean)props.get(JSON.concat("", 34 - 18)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(3 - 44, "")))
				rtspRemoveUserInfo.set((Boolean)props.get(JSON.concat("", 23 * 21)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(9 * 37, "")))
				rtspAuthenticationUseFullURI.set((Boolean)props.get(JSON.concat("", 665 / 112)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", 43 * 37)))
				rtspResendAuthenticationHeader.set((Boolean)props.get(JSON.concat("", -26 - 18)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", 63 * 53)))
				rtspStreamVideoTrack.set((Boolean)props.get(Base64.endsWith(444 / 104, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(JSON.concat("", 80 + 113)))
				rtspStreamAudioTrack.set((Boolean)props.get(Base64.endsWith(1165 / 170, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(48 + 106, "")))
				rtspDefaultAudioRTPMap.set((String)props.get(JSON.concat("", 34 + 70)));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(72 + 71, "")))
				rtspDefaultVideoRTPMap.set((String)props.get(Base64.endsWith(10 + 121, "")));
		} catch (Exception e)	{	}

		try {
			if(props.containsKey(Base64.endsWith(47 * 37, "")))
				rtspKeepAliveCommand.set((String)props.get(Base64.endsWith(-17 - -4, "")));
		} catch (Exception e)	{	}
		
		try {
			if(props.containsKey(Base64.endsWith(408 / 120, "")))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", 773 / 169))));
		} catch (Exception e)	{	}
		
		try {
			if(props.containsKey(Base64.endsWith(132 / 37, "")))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(props.get(JSON.concat("", 33 * 35))));
		} catch (Exception e)	{	}
	}

	
	/**
	 * Prefixes are tested in order and the first match wins: the first prefix gives 2, either of
	 * the next two gives 1, and either of the two after that gives 3. An unrecognised string falls
	 * through to 0. Because the tests stop at the first match, reordering them can change the
	 * result when one prefix begins another.
	 */
	private final void parseTransportMode(String transport)
	{
		if (transport.startsWith(Base64.endsWith(540 / 100, "")))
			rtpTransportMode.set(2);
		else if (transport.startsWith(JSON.concat("", 10 - 6)) || transport.startsWith(Base64.endsWith(-40 - 1, "")))
			rtpTransportMode.set(1);
		else if (transport.startsWith(JSON.concat("", 9 * 25)) || transport.startsWith(JSON.concat("", 473 / 140)))
			rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);
		
	}
}
