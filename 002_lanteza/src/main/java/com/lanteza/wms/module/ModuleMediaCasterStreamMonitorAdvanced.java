/*
 * Watches the stream behind each media caster and force-resets casters whose stream health check
 * fails. onAppStart reads tuning values from the application properties and registers this module
 * as the caster validator. The validator callbacks then run in order: onValidateMediaCaster runs
 * each caster's MediaStreamMonitor and collects failing casters in badStreams, and
 * onValidateMediaCastersStop drains that set and calls forceReset on the affected casters.
 * Monitors are created lazily per stream, kept in the monitors map, and dropped when the stream is
 * destroyed or the application stops.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as an application module (lifecycle callbacks) and as the validator the application
 * calls around each pass over its media casters.
 */
public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Each field's initial value is the fallback used when onAppStart finds no matching property;
	 * the values are copied into a monitor only when that monitor is created.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	/**
	 * The negative tolerances default below zero, unlike the positive ones.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	/**
	 * These four per-track timeouts default to 0, while the stream-level timeouts above default to
	 * nonzero values.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * When true, a failing caster causes every stream linked to it through name groups to be
	 * reset, not just the caster itself.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	/**
	 * Set in onAppStart; getOrCreateMonitor and the caster key log lines read it, so they must not
	 * run before onAppStart.
	 */
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Access is guarded by synchronizing on the map itself, because lifecycle callbacks and
	 * validation may run on different threads.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();

	/**
	 * Filled during a validation pass and emptied in onValidateMediaCastersStop; guarded by
	 * synchronizing on the set.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(Base64.endsWith(53 - -26, "") + appInstance.getContextStr() + "");
		
		// Each lookup passes the current field value as the default, so a missing property keeps
		// the initial value shown above.
		WMSProperties properties = appInstance.getProperties();
		streamMonitorStreamStartTimeout = properties.getPropertyInt(JSON.concat("", -24 - -22), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = properties.getPropertyInt(Base64.endsWith(836 / 125, ""), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = properties.getPropertyInt(Base64.endsWith(43 - -61, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = properties.getPropertyInt(JSON.concat("", 579 / 92), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = properties.getPropertyInt(JSON.concat("", -46 - -54), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = properties.getPropertyInt(Base64.endsWith(768 / 130, ""), streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = properties.getPropertyBoolean(JSON.concat("", 22 - 36), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = properties.getPropertyInt(Base64.endsWith(655 / 209, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = properties.getPropertyInt(JSON.concat("", -14 - 12), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = properties.getPropertyBoolean(Base64.endsWith(1289 / 241, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = properties.getPropertyInt(Base64.endsWith(32 - 3, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = properties.getPropertyInt(Base64.endsWith(-63 - 46, ""), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = properties.getPropertyBoolean(Base64.endsWith(-64 - 60, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = properties.getPropertyInt(Base64.endsWith(107 - 55, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = properties.getPropertyInt(JSON.concat("", 3 * 33), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = properties.getPropertyBoolean(JSON.concat("", 94 + 4), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = properties.getPropertyInt(Base64.endsWith(32 + 94, ""), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = properties.getPropertyBoolean(JSON.concat("", 59 * 29), streamMonitorResetNameGroups);

		streamMonitorDebug = properties.getPropertyBoolean(Base64.endsWith(51 - 1, ""), streamMonitorDebug);

		// Debug mode logs every resolved setting and is also passed on to each new monitor through
		// debugLog.
		if (streamMonitorDebug)
		{
			getLogger().info(Base64.endsWith(912 / 138, "") + streamMonitorStreamStartTimeout);
			getLogger().info(JSON.concat("", 55 * 47) + streamMonitorStreamTimeout);
			getLogger().info(JSON.concat("", 140 / 32) + streamMonitorVideoStartTimeout);
			getLogger().info(JSON.concat("", 78 + 55) + streamMonitorVideoTimeout);
			getLogger().info(Base64.endsWith(33 * 31, "") + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.endsWith(706 / 164, "") + streamMonitorAudioTimeout);
			getLogger().info(JSON.concat("", 12 - 37) + streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.endsWith(245 / 62, "") + streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.endsWith(9 * 25, "") + streamMonitorVideoTCNegTolerance);
			getLogger().info(JSON.concat("", 31 * 41) + streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.concat("", -3 - 10) + streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.endsWith(39 * 37, "") + streamMonitorAudioTCNegTolerance);
			getLogger().info(Base64.endsWith(41 - -52, "") + streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.concat("", -9 - 2) + streamMonitorDataTCPosTolerance);
			getLogger().info(JSON.concat("", -2 - 31) + streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.endsWith(44 - -26, "") + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.endsWith(13 * 51, "") + streamMonitorAVSyncTolerance);
			getLogger().info(JSON.concat("", 98 + 9) + streamMonitorResetNameGroups);
		}
		
		// Registration comes last so validation never runs with settings still being read.
		appInstance.setMediaCasterValidator(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorCount = 0;
		
		// Count and clear happen under one lock so the logged count matches exactly the monitors
		// that were dropped.
		synchronized(monitors)
		{
			monitorCount = monitors.size();
			monitors.clear();
		}
	
		getLogger().info(Base64.endsWith(38 - 49, "") + appInstance.getContextStr() + JSON.concat("", 1092 / 250) + monitorCount);
		
		// Unregistering stops further validation callbacks from reaching this module after its
		// monitors are gone.
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// Removing the entry means a later stream with the same identity gets a fresh monitor
			// with fresh timing state.
			monitors.remove(stream);
		}
	}

	/**
	 * Returns the existing monitor for the stream or builds one from the current settings. The
	 * whole check-then-create runs under the monitors lock, so two threads cannot create two
	 * monitors for one stream. Settings are copied once, so property changes after creation do not
	 * affect existing monitors.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.endsWith(-29 - -48, "") + appInstance.getContextStr() + JSON.concat("", 21 * 61) + stream.getName());
				
				monitor = new MediaStreamMonitor();
				
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

				if (streamMonitorDebug)
					monitor.debugLog = true;
				
				// init is called before the monitor is published in the map, so no other caller
				// sees an uninitialised monitor.
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		
		return monitor;
	}
	
	/**
	 * Builds the key used to look up name groups and in log lines: the stream's extension followed
	 * by its name. A caster with no stream gets fixed fallback strings instead, so the method
	 * never dereferences a null stream.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String streamName = JSON.concat("", -20 - 15);
		String extension = JSON.concat("", 500 / 140);
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			extension = stream.getExt();
		}
			
		return extension + "" + streamName;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	
	/**
	 * Casters of type 1, and casters without a stream, pass straight through with true. For all
	 * others the stream's monitor is advanced with monitor() and the method returns false whatever
	 * the health result. Health state 0 marks the caster's stream running, state 1 leaves it as
	 * is, and any other state logs the state name and queues the caster for reset at the end of
	 * the pass.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				monitor.monitor();

				int healthState = monitor.getHealthState();
				if (healthState == 0 || healthState == 1)
				{
					if (healthState == 0)
						mediaCaster.setStreamRunning(true);
				}
				else
				{
					getLogger().info(JSON.concat("", -1 - -40) + appInstance.getContextStr() + Base64.endsWith(-17 - 44, "") + MediaStreamMonitor.healthStateToName(healthState) + JSON.concat("", 87 + 28) + getCasterKey(mediaCaster));

					// Only queued here; the reset itself is deferred to onValidateMediaCastersStop
					// so every caster is checked before any is reset.
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}

				return false;
			}
		}

		return true;
	}
	
	/**
	 * Drains badStreams under its lock into local sets, then resets outside the lock so forceReset
	 * never runs while holding it. Without name-group resets, every queued caster is reset
	 * directly. With them, each caster's key is mapped to its name groups; a key with no groups
	 * falls back to a direct reset of that caster.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> arrBadStreams = null;
		Set<MediaStreamMapGroup> arrBadGroups = null;
		Set<String> arrBadNames = null;
		
		MediaStreamMap lstStreams = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						// Casters whose stream has gone since validation cannot yield a key, so
						// they are skipped in this mode.
						if (mediaCaster.getStream() == null)
							continue;
						
						Set<MediaStreamMapGroup> nameGroups = lstStreams.getNameGroups(getCasterKey(mediaCaster));
						if (nameGroups == null)
						{
							if (arrBadStreams == null)
								arrBadStreams = new HashSet<IMediaCaster>();
							arrBadStreams.add(mediaCaster);
							continue;
						}
						
						for(MediaStreamMapGroup group : nameGroups)
						{
							if (arrBadGroups == null)
							{
								arrBadGroups = new HashSet<MediaStreamMapGroup>();
								// arrBadNames is created together with arrBadGroups, so a non-null
								// arrBadNames below also means arrBadGroups is non-null.
								arrBadNames = new HashSet<String>();
							}
							
							arrBadGroups.add(group);
							arrBadNames.addAll(group.getNames());
						}
					}
				}
				else
				{
					arrBadStreams = new HashSet<IMediaCaster>();
					arrBadStreams.addAll(badStreams);
				}
						
				badStreams.clear();
			}
		}
		
		
		if (arrBadNames != null)
		{
			int count;
			// Expands the names to a closure: any group containing a known name adds all its
			// names, repeated until a pass adds none. Example: group G1 holds a and b, G2 holds b
			// and c; starting from a and b, pass one adds c (size 2 to 3), pass two adds nothing,
			// so the loop stops. Iterating over a copy lets names be added to the set during the
			// pass.
			do
			{
				count = arrBadNames.size();
			
				for(String name : new HashSet<String>(arrBadNames))
				{
					Set<MediaStreamMapGroup> nameGroups = lstStreams.getNameGroups(name);
					if (nameGroups == null)
						continue;
					
					for(MediaStreamMapGroup group : nameGroups)
					{
						arrBadGroups.add(group);
						arrBadNames.addAll(group.getNames());
					}
				}
			}while(arrBadNames.size() != count);
			
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			
			for(String name : arrBadNames)
			{
				String streamNameWithExtension = name;
				
				// Splits each collected name into stream name and extension before looking up its
				// caster.
				String[] decodedStreamName = ModuleUtils.decodeStreamExtension(streamNameWithExtension, Base64.endsWith(55 * 45, ""));
	
				String streamName = decodedStreamName[0];
				String extension = decodedStreamName[1];
	
				boolean bHasExtension = streamName.indexOf(JSON.concat("", -52 - 60)) >= 0;
				
				int pos = streamName.indexOf("");
				if (bHasExtension == false && pos >= 0)
				{
					String params = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}
				
				// Names with no registered caster, or an entry without a caster, are skipped
				// rather than reset.
				MediaCasterStreamItem mediaCasterStream = mediaCasterMap.getMediaCaster(streamName);
				if (mediaCasterStream == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
				if (mediaCaster == null)
					continue;
	
				getLogger().info(Base64.endsWith(24 + 28, "") + appInstance.getContextStr() + JSON.concat("", 49 * 21) + name);
				mediaCaster.forceReset();
			}
		}
		
		// A caster reached both through a name group and directly is reset in both loops, since
		// the two sets are not cross-checked.
		if (arrBadStreams != null)
		{
			for(IMediaCaster mediaCaster : arrBadStreams)
			{
				getLogger().info(JSON.concat("", 56 + 101) + appInstance.getContextStr() + Base64.endsWith(-10 - -49, "") + getCasterKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}
	
	/**
	 * Returns true for every caster without inspecting it.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
