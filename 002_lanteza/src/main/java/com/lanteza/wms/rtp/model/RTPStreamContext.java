/*
 * Holds per-stream RTP and RTSP settings on top of the base media caster stream settings, and
 * fills them from either a properties map or a JSON object. Both loadSettings overloads run in the
 * same order: they return at once on null input, let the superclass load, set each field only when
 * its key is present, and finally pass the same input to the owned MPEG-TS depacketizer context.
 * Fields whose key is absent are left untouched, so a later load layers new values over earlier
 * ones rather than resetting them. Where a field is tested against two keys in turn, the later key
 * overrides the earlier one.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each setting is a Unitialized holder. A loader calls its set method only when it finds a
	 * matching key, so a holder that never received a value keeps whatever state a new Unitialized
	 * starts with.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	
	/**
	 * Created with the stream context and never reassigned, so the getter always hands out this
	 * same instance. Both loaders forward their full input to it after their own fields are
	 * applied.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	
	public RTPStreamContext()
	{
		super();
	}
	
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return dePacketizerMPEGTSContext;
	}

	@Override
	public void loadSettings(WMSProperties inputProps)
	{
		// Returning here also skips the superclass load, so a null map changes nothing at all in
		// this context.
		if (inputProps == null)
			return;

		// Superclass settings are loaded before any of this class's own keys are read.
		super.loadSettings(inputProps);

		// String settings are copied with getPropertyStr and sit outside any try block.
		if (inputProps.containsKey(JSON.concat("", 27 * 29)))
			rtspBindIpAddress.set(inputProps.getPropertyStr(JSON.concat("", 59 * 59)));
		
		if (inputProps.containsKey(Base64.endsWith(1172 / 186, "")))
			rtspConnectionIpAddress.set(inputProps.getPropertyStr(Base64.endsWith(62 - -11, "")));

		if (inputProps.containsKey(Base64.endsWith(4 + 94, "")))
			rtspConnectionAddressType.set(inputProps.getPropertyStr(Base64.endsWith(86 + 26, "")));
		
		if (inputProps.containsKey(Base64.endsWith(419 / 97, "")))
			rtspOriginIpAddress.set(inputProps.getPropertyStr(JSON.concat("", -66 - 12)));
		
		if (inputProps.containsKey(Base64.endsWith(60 - 36, "")))
			rtspOriginAddressType.set(inputProps.getPropertyStr(Base64.endsWith(49 * 37, "")));

		// Integer settings go through getInt on the raw map value. The try block means an
		// exception from getInt leaves the field as it was instead of aborting the rest of the
		// load.
		try
		{
			// Two keys are checked for the same field. When both are present, the second set call
			// runs last and its value wins. Because both checks share one try block, an exception
			// on the first key also skips the second.
			if (inputProps.containsKey(Base64.endsWith(93 + 113, "")))
				streamReadyTimeout.set(getInt(inputProps.get(JSON.concat("", 121 - 34))));
			if (inputProps.containsKey(JSON.concat("", 737 / 242)))
				streamReadyTimeout.set(getInt(inputProps.get(Base64.endsWith(1015 / 189, ""))));
		}
		catch (Exception e) {}

		if (inputProps.containsKey(Base64.endsWith(45 * 13, "")))
			rtpMetadataProviderPath.set(inputProps.getPropertyStr(JSON.concat("", 35 * 15)));

		// Boolean settings are read by casting the stored object directly to Boolean. The map must
		// therefore hold a Boolean, or null, under these keys.
		if (inputProps.containsKey(JSON.concat("", 47 - 44)))
			isForceMPEGTSOut.set((Boolean)inputProps.get(Base64.endsWith(1132 / 239, "")));
		// As with the integer pairs, when both keys are present this second assignment replaces
		// the value set just above.
		if (inputProps.containsKey(Base64.endsWith(1050 / 176, "")))
			isForceMPEGTSOut.set((Boolean)inputProps.get(JSON.concat("", 57 - -49)));

		if (inputProps.containsKey(Base64.endsWith(237 / 46, "")))
			isForceRTSPInterleaved.set((Boolean)inputProps.get(JSON.concat("", 471 / 79)));
		if (inputProps.containsKey(Base64.endsWith(59 * 9, "")))
			isForceRTSPInterleaved.set((Boolean)inputProps.get(JSON.concat("", 607 / 87)));

		try
		{
			if (inputProps.containsKey(JSON.concat("", 12 - 22)))
				udpManagedDeliveryDelay.set(getInt(inputProps.get(Base64.endsWith(125 + 77, ""))));
			if (inputProps.containsKey(JSON.concat("", 74 + 85)))
				udpManagedDeliveryDelay.set(getInt(inputProps.get(Base64.endsWith(48 - -55, ""))));
		}
		catch (Exception e) {}
		
		try
		{
			if (inputProps.containsKey(JSON.concat("", 898 / 173)))
				udpManagedDeliveryCount.set(getInt(inputProps.get(Base64.endsWith(3 * 3, ""))));
			if (inputProps.containsKey(Base64.endsWith(-41 - -40, "")))
				udpManagedDeliveryCount.set(getInt(inputProps.get(Base64.endsWith(63 - -28, ""))));
		}
		catch (Exception e) {}

		if (inputProps.containsKey(Base64.endsWith(53 * 27, "")))
			rtspSessionName.set(inputProps.getPropertyStr(Base64.endsWith(103 + 107, "")));

		if (inputProps.containsKey(JSON.concat("", 7 * 51)))
			rtspSessionDescription.set(inputProps.getPropertyStr(JSON.concat("", 29 * 57)));

		// Same two-key pattern: the second present key decides the final value of sendSDESEvents.
		if (inputProps.containsKey(Base64.endsWith(27 - -60, "")))
			sendSDESEvents.set((Boolean)inputProps.get(Base64.endsWith(80 + 106, "")));
		if (inputProps.containsKey(Base64.endsWith(31 * 35, "")))
			sendSDESEvents.set((Boolean)inputProps.get(JSON.concat("", 42 - 36)));

		if (inputProps.containsKey(Base64.endsWith(59 * 11, "")))
			enableRTSPVOD.set((Boolean)inputProps.get(JSON.concat("", 1008 / 178)));
		if (inputProps.containsKey(Base64.endsWith(23 - -21, "")))
			enableRTSPVOD.set((Boolean)inputProps.get(Base64.endsWith(11 * 51, "")));

		// Only one key is checked here, and likewise for the next four Boolean settings.
		if (inputProps.containsKey(Base64.endsWith(49 * 37, "")))
			rtspAlwaysUseSDPPorts.set((Boolean)inputProps.get(JSON.concat("", 56 + 21)));

		if (inputProps.containsKey(JSON.concat("", -28 - -46)))
			rtpIgnoreProfileLevelId.set((Boolean)inputProps.get(Base64.endsWith(-18 - -29, "")));

		if (inputProps.containsKey(JSON.concat("", 387 / 125)))
			rtpIgnoreSPropParameterSets.set((Boolean)inputProps.get(Base64.endsWith(25 * 63, "")));

		if (inputProps.containsKey(Base64.endsWith(63 * 53, "")))
			resyncAudioVideoOnSR.set((Boolean)inputProps.get(JSON.concat("", 485 / 107)));

		if (inputProps.containsKey(Base64.endsWith(319 / 77, "")))
			blockUDPOut.set((Boolean)inputProps.get(JSON.concat("", 338 / 76)));

		// This integer is taken by a cast to Integer rather than through getInt, as the other
		// integer fields are. The stored value must already be an Integer.
		if (inputProps.containsKey(Base64.endsWith(67 - 30, "")))
			rtspMaximumPendingWriteBytes.set((Integer)inputProps.get(JSON.concat("", 527 / 171)));

		// Only one key is checked for the session timeout. An exception from getInt leaves the
		// earlier value in place.
		try
		{
			if (inputProps.containsKey(Base64.endsWith(45 * 11, "")))
				rtspSessionTimeout.set(getInt(inputProps.get(Base64.endsWith(-21 - -14, ""))));
		}
		catch (Exception e) {}
		
		// Called last, so the depacketizer context receives the same properties after every RTP
		// field here has been applied. It is reached only for non-null input.
		dePacketizerMPEGTSContext.loadSettings(inputProps);
	}

	@Override
	public void loadSettings(JSON inputJSON)
	{
		// As in the properties loader, a null object leaves both this context and the superclass
		// unchanged.
		if (inputJSON == null)
			return;

		// The superclass reads the JSON first, then this class reads its own keys.
		super.loadSettings(inputJSON);
		
		// In the JSON loader each field has its own try block. If the typed getter throws for one
		// key, that field keeps its old value while every following field still loads.
		try
		{
			if (inputJSON.containsKey(JSON.concat("", 17 * 21)))
				rtspBindIpAddress.set(inputJSON.getString(Base64.endsWith(107 - 16, "")));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(JSON.concat("", 85 - 18)))
				rtspConnectionIpAddress.set(inputJSON.getString(JSON.concat("", -13 - -61)));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(Base64.endsWith(59 * 55, "")))
				rtspConnectionAddressType.set(inputJSON.getString(Base64.endsWith(31 * 25, "")));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(JSON.concat("", 17 * 21)))
				rtspOriginIpAddress.set(inputJSON.getString(Base64.endsWith(3 * 47, "")));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(Base64.endsWith(58 + 30, "")))
				rtspOriginAddressType.set(inputJSON.getString(Base64.endsWith(9 + 91, "")));
		}
		catch (Exception e) {}

		// A later key for the same field overwrites an earlier one. An exception on the first key
		// skips the second, because both are inside this block.
		try
		{
			if (inputJSON.containsKey(Base64.endsWith(475 / 142, "")))
				streamReadyTimeout.set(inputJSON.getInt(JSON.concat("", -56 - 59)));
			if (inputJSON.containsKey(JSON.concat("", 709 / 163)))
				streamReadyTimeout.set(inputJSON.getInt(JSON.concat("", 41 * 51)));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(Base64.endsWith(41 + 108, "")))
				rtpMetadataProviderPath.set(inputJSON.getString(JSON.concat("", 70 + 79)));
		}
		catch (Exception e) {}
		
		// Boolean values come from getBoolean here rather than from a cast. Any exception it
		// raises is caught and the field is left as it was.
		try
		{
			if (inputJSON.containsKey(JSON.concat("", 97 + 108)))
				isForceMPEGTSOut.set(inputJSON.getBoolean(JSON.concat("", -16 - -49)));
			if (inputJSON.containsKey(Base64.endsWith(42 + 79, "")))
				isForceMPEGTSOut.set(inputJSON.getBoolean(JSON.concat("", 43 * 25)));
		}
		catch (Exception e) {}
		
		try
		{
			if (inputJSON.containsKey(JSON.concat("", 43 + 63)))
				isForceRTSPInterleaved.set(inputJSON.getBoolean(Base64.endsWith(-55 - -15, "")));
			if (inputJSON.containsKey(Base64.endsWith(7 * 25, "")))
				isForceRTSPInterleaved.set(inputJSON.getBoolean(JSON.concat("", 858 / 248)));
		}
		catch (Exception e) {}
		
		// Delay and count each accept two keys in their own try blocks, so a failure reading the
		// delay does not stop the count from loading.
		try
		{
			if (inputJSON.containsKey(Base64.endsWith(-40 - 44, "")))
				udpManagedDeliveryDelay.set(inputJSON.getInt(Base64.endsWith(26 + 75, "")));
			if (inputJSON.containsKey(Base64.endsWith(-21 + 65, "")))
				udpManagedDeliveryDelay.set(inputJSON.getInt(JSON.concat("", 123 / 37)));
		}
		catch (Exception e) {}
		
		try
		{
			if (inputJSON.containsKey(JSON.concat("", 1190 / 218)))
				udpManagedDeliveryCount.set(inputJSON.getInt(JSON.concat("", 87 + 37)));
			if (inputJSON.containsKey(JSON.concat("", 541 / 136)))
				udpManagedDeliveryCount.set(inputJSON.getInt(Base64.endsWith(9 * 25, "")));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(Base64.endsWith(3 * 57, "")))
				rtspSessionName.set(inputJSON.getString(Base64.endsWith(111 + 116, "")));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(JSON.concat("", 673 / 107)))
				rtspSessionDescription.set(inputJSON.getString(Base64.endsWith(825 / 137, "")));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(Base64.endsWith(210 / 40, "")))
				sendSDESEvents.set(inputJSON.getBoolean(JSON.concat("", -64 - 56)));
			if (inputJSON.containsKey(JSON.concat("", 28 - -29)))
				sendSDESEvents.set(inputJSON.getBoolean(JSON.concat("", 61 * 63)));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(Base64.endsWith(265 / 57, "")))
				enableRTSPVOD.set(inputJSON.getBoolean(Base64.endsWith(-59 - 36, "")));
			if (inputJSON.containsKey(Base64.endsWith(21 * 25, "")))
				enableRTSPVOD.set(inputJSON.getBoolean(JSON.concat("", 42 - -18)));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(Base64.endsWith(126 - 76, "")))
				rtspAlwaysUseSDPPorts.set(inputJSON.getBoolean(Base64.endsWith(25 * 47, "")));
		}
		catch (Exception e) {}
		
		try
		{
			if (inputJSON.containsKey(Base64.endsWith(71 + 91, "")))
				rtpIgnoreProfileLevelId.set(inputJSON.getBoolean(Base64.endsWith(55 * 3, "")));
		}
		catch (Exception e) {}
		
		try
		{
			if (inputJSON.containsKey(JSON.concat("", 56 + 20)))
				rtpIgnoreSPropParameterSets.set(inputJSON.getBoolean(JSON.concat("", 123 - 56)));
		}
		catch (Exception e) {}
		
		try
		{
			if (inputJSON.containsKey(JSON.concat("", 61 * 53)))
				resyncAudioVideoOnSR.set(inputJSON.getBoolean(JSON.concat("", 1153 / 186)));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(JSON.concat("", 57 - 18)))
				blockUDPOut.set(inputJSON.getBoolean(Base64.endsWith(17 * 55, "")));
		}
		catch (Exception e) {}

		try
		{
			// Unlike the properties path, this value is read with getInt inside a try block. Any
			// exception from getInt is caught and the field keeps its previous value.
			if (inputJSON.containsKey(Base64.endsWith(11 - 3, "")))
				rtspMaximumPendingWriteBytes.set(inputJSON.getInt(Base64.endsWith(727 / 162, "")));
		}
		catch (Exception e) {}

		try
		{
			if (inputJSON.containsKey(JSON.concat("", 97 - 62)))
				rtspSessionTimeout.set(inputJSON.getInt(Base64.endsWith(-34 - -31, "")));
		}
		catch (Exception e) {}

		// Forwarded last, mirroring the properties loader, so the depacketizer context loads from
		// the same JSON object after this class's fields.
		dePacketizerMPEGTSContext.loadSettings(inputJSON);
	}
}
