/*
 * Checks the health of media-caster streams during each validation pass and force-resets casters
 * whose streams are unhealthy. It keeps one MediaStreamMonitor per stream in the monitors map.
 * Stream listener callbacks drop a monitor when its stream is destroyed. A pass runs
 * onValidateMediaCastersStart, then onValidateMediaCaster for each caster, then
 * onValidateMediaCastersStop. The per-caster step adds unhealthy casters to badStreams, and the
 * stop step drains that set and resets the casters, optionally widening the reset to every name
 * linked through stream-map name groups. Settings are copied into a monitor only when it is
 * created, and both shared collections are locked on themselves.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{

	/**
	 * Stream-level timeouts handed to each new monitor at creation; changing them later does not
	 * reach monitors that already exist.
	 */
	protected int streamStartTimeout = 20000;	
	protected int streamTimeout = 12000;

	/**
	 * Per-track timecode checks: the enable flags default to false, and the positive and negative
	 * bounds go to the monitor exactly as stored, so a negative bound stays negative.
	 */
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;

	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;	

	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;

	/**
	 * Audio/video sync check, off by default; avSyncTolerance is passed to the monitor only
	 * together with this flag's value.
	 */
	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;	
	
	/**
	 * Per-track timeouts default to 0 and are passed through unchanged; how the monitor treats 0
	 * is decided inside MediaStreamMonitor.
	 */
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;		
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;

	/**
	 * True makes the stop step reset every name reachable through the name groups of a bad caster;
	 * false resets only the bad casters themselves.
	 */
	protected boolean resetNameGroups = true;
	
	/**
	 * Adds every setting to the init log line and switches on debugLog in each monitor created
	 * afterwards.
	 */
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream, keyed by the stream object; every read and write locks this map.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current pass; filled by onValidateMediaCaster, drained
	 * and cleared by onValidateMediaCastersStop, and a caster reported twice in one pass is stored
	 * once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	
	/**
	 * Registers with the application's stream map so onMediaStreamDestroy is called; a null
	 * appInstance fails here with a NullPointerException.
	 */
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		appInstance.getStreams().addMediaStreamListener(this);
	}
	
	/**
	 * Only logs the current settings and changes no state, so it reports meaningful values only
	 * when called after the setters.
	 */
	public void init()
	{
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			
			// Debug form: appends each setting after its label in a fixed order, then logs the
			// whole buffer behind the application context string.
			if (debugLog)
			{
				StringBuffer logBuffer = new StringBuffer();
				int seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 100), 73 + 21)+streamStartTimeout );
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "", 681 / 122)+streamTimeout);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 87) : "", 15 * 47)+videoStartTimeout);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 837 / 206)+videoTimeout);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(10, "") : "", 565 / 111)+audioStartTimeout);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(89, "") : "", -54 - 19)+audioTimeout);
				
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 93) : "", 43 + 117)+videoTCToleranceEnable);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 123), 49 * 53)+videoTCPosTolerance);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(26, ""), 24 + 60)+videoTCNegTolerance);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 109) : "", -14 - -49)+audioTCToleranceEnable);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : "", 52 - -57)+audioTCPosTolerance);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(121, ""), 20 - -6)+audioTCNegTolerance);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 5), 521 / 117)+dataTCToleranceEnable);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(4, "") : "", 59 * 15)+dataTCPosTolerance);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(7, "") : "", -15 - -48)+dataTCNegTolerance);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(19, ""), 40 + 125)+avSyncToleranceEnable);
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(81, "") : "", 37 * 17)+avSyncTolerance);
				
				seed = CommandInterfaceRequestEncoder$1.replace();
				logBuffer.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""), 999 / 251)+resetNameGroups);
				
				seed = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 113), 53 * 15);
				String contextStr = appInstance.getContextStr();
				seed = CommandInterfaceRequestEncoder$1.replace();
				logger.info(prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(107, "") : "", 47 * 11)+logBuffer.toString());
			}
			else
			{
				// Non-debug form logs only a short line with the application context string.
				int seed = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(78, "") : "", -17 - -23);
				String contextStr = appInstance.getContextStr();
				seed = CommandInterfaceRequestEncoder$1.replace();
				logger.info(prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "", 902 / 183));
			}
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}
	
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Drops the stream's monitor so the map does not keep destroyed streams; a stream that never
	 * had a monitor produces no log line.
	 */
	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			removeMonitor(stream);
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}
	
	/**
	 * Removes under the map lock and logs outside it; returns the removed monitor, or null when
	 * the stream had none, in which case nothing else happens.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.remove(stream);
		}
		if (monitor != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(106, ""), 408 / 63)+appInstance.getContextStr()+""+stream.getName()+"");
			
		}
		return monitor;
	}

	/**
	 * Lookup and creation happen under one lock, so two concurrent callers for the same stream end
	 * up sharing a single monitor.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		boolean created = false;
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				created = true;
				monitor = new MediaStreamMonitor();
				
				// The new monitor receives a snapshot of the current settings; setters called
				// later do not affect it.
				monitor.setStreamMonitorStreamStartTimeout(this.streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(this.streamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				
				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
	
				monitor.setStreamMonitorVideoStartTimeout(this.videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(this.videoTimeout);
				
				monitor.setStreamMonitorAudioStartTimeout(this.audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(this.audioTimeout);

				// The flag is only ever switched on here, so a monitor created while debugLog is
				// false keeps the monitor's own default.
				if (debugLog)
					monitor.debugLog = true;			
				
				// The monitor is initialised with its stream before it is published in the map, so
				// other callers never see an uninitialised monitor.
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		
		// Logging happens after the lock is released and only for a newly created monitor, not on
		// every lookup.
		if (created)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(LiveStreamRecorderBase$1.regionMatches(4 + 61, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : "")+appInstance.getContextStr()+""+stream.getName()+"");
			
		}
		return monitor;
	}
	
	/**
	 * Builds the key that onValidateMediaCastersStop passes to getNameGroups from the stream's
	 * extension and name. When the caster has no stream, it falls back to BASE_STREAM_EXT and a
	 * default name. Returns null if a ParseException is thrown.
	 */
	private final String getCasterName(IMediaCaster mediaCaster)
	{
		try
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String streamName = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : "", -35 - -55);
			String ext = MediaStream.BASE_STREAM_EXT;
			
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				streamName = stream.getName();
				ext = stream.getExt();
			}
			
			return ext+""+streamName;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
			return null;
		}
	}

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns true at once for casters of type 1 and for casters without a stream, and creates no
	 * monitor for them. Every other caster returns false, healthy or not.
	 */
	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		if (mediaCaster.getMediaCasterType() == 1)
			return true;

		IMediaStream stream = mediaCaster.getStream();
		if (stream == null)
			return true;
		
		MediaStreamMonitor monitor = getOrCreateMonitor(stream);
		
		// Runs one check before reading the state, so the health reflects this pass and not the
		// previous one.
		monitor.monitor();
		int health = monitor.getHealthState();
		// Only state 0 marks the stream running. State 1 is accepted without any change, and every
		// other state is logged and queued for reset; for example, health 1 neither sets running
		// nor adds the caster to badStreams.
		if (health == 0 || health == 1)
		{
			if (health == 0)
			{
				mediaCaster.setStreamRunning(true);
			}
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(55 + 8, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : "");
			String contextStr = appInstance.getContextStr();
			seed = LiveStreamRecorderBase$1.regionMatches();
			String stateLabel = LiveStreamRecorderBase$1.regionMatches(19 * 49, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "");
			String stateName = MediaStreamMonitor.healthStateToName(health);
			seed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(prefix+contextStr+stateLabel+stateName+LiveStreamRecorderBase$1.regionMatches(725 / 208, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, ""))+getCasterName(mediaCaster));
			
			// Locks the same object the stop step drains, so an add cannot slip between that
			// step's iteration and its clear.
			synchronized(badStreams)
			{
				badStreams.add(mediaCaster);
			}
		}	
		
		return false;
	}
	
	/**
	 * Resolves the casters collected this pass in three stages. First, under the badStreams lock,
	 * it splits them into direct resets and name groups. Next it widens the group names until no
	 * new name appears. Finally it force-resets each caster found and removes its monitor, so the
	 * next pass starts with a fresh monitor built from the current settings.
	 */
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> mediaCasters = null;
		Set<MediaStreamMapGroup> nameGroups = null;
		Set<String> names = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			// With no bad casters, all three locals stay null and both reset loops below are
			// skipped.
			if (badStreams.size() > 0)
			{
				if (resetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						// In name-group mode, a caster without a stream is skipped here and still
						// dropped by the clear below, so it is not reset this pass.
						if (stream == null)
							continue;
		
						Set<MediaStreamMapGroup> groups = streamMap.getNameGroups(getCasterName(mediaCaster));
						// A caster whose name has no group is reset on its own; otherwise every
						// group it belongs to and every name in those groups is collected.
						if (groups == null)
						{
							if (mediaCasters == null)
								mediaCasters = new HashSet<IMediaCaster>();
							mediaCasters.add(mediaCaster);
						}
						else
						{
							for (MediaStreamMapGroup nameGroup : groups)
							{
								// nameGroups and names are created together, so names is non-null
								// exactly when nameGroups is, which the expansion loop relies on
								// when it adds to nameGroups.
								if (nameGroups == null)
								{
									nameGroups = new HashSet<MediaStreamMapGroup>();
									names = new HashSet<String>();
								}
								nameGroups.add(nameGroup);
								names.addAll(nameGroup.getNames());
							}
						}
					}
				}
				else
				{
					mediaCasters = new HashSet<IMediaCaster>();
					mediaCasters.addAll(badStreams);
				}				
				// Cleared while still holding the lock, so a caster reported after this point
				// belongs to the next pass.
				badStreams.clear();
			}
		}
		
		// Expands names until a round adds nothing. Example: a bad caster is in group G1 {a, b}
		// and b is also in G2 {b, c}; round one adds c (size 2 to 3), round two finds nothing new
		// (3 to 3) and stops.
		if (names != null)
		{
			int lastCount;
			do
			{
				lastCount = names.size();
				// New names go into a separate list because adding to names while iterating it
				// would throw ConcurrentModificationException.
				List<String> newNames = new ArrayList<String>();
				for(String name : names)
				{
					Set<MediaStreamMapGroup> groups = streamMap.getNameGroups(name);
					if (groups == null)
						continue;
					for (MediaStreamMapGroup nameGroup : groups)
					{
						nameGroups.add(nameGroup);
						newNames.addAll(nameGroup.getNames());
					}
				}
				names.addAll(newNames);
			}
			while (names.size() != lastCount);

			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();

			for (String name : names)
			{
				String extension = MediaStream.BASE_STREAM_EXT;
				String nameStr = name;

				// Splits the name with its default extension; element 0 is the name used for the
				// caster lookup below.
				String[] extArray = ModuleUtils.decodeStreamExtension(name, extension);
				nameStr = extArray[0];
				String basename = extArray[1];

				int seed = CommandInterfaceRequestEncoder$1.replace();
				boolean hasExtension = nameStr.indexOf(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 16), 48 - 51)) >= 0;
				
				int extensionIndex = nameStr.indexOf("");
				if (!hasExtension && extensionIndex >= 0)
				{
					basename = nameStr.substring(extensionIndex + 1);
					nameStr = nameStr.substring(0, extensionIndex);
				}
				
				// Names with no caster entry, or whose entry holds no caster, are skipped without
				// logging.
				MediaCasterStreamItem mediaCaster = mediaCasterMap.getMediaCaster(nameStr);
				if (mediaCaster == null)
					continue;
				
				IMediaCaster mc = mediaCaster.getMediaCaster();
				if (mc == null)
					continue;

				// The stream is read before forceReset so the monitor for that stream can be
				// removed after the reset.
				IMediaStream stream = mc.getStream();

				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				seed = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : "", 1059 / 216);
				String contextStr = appInstance.getContextStr();
				seed = CommandInterfaceRequestEncoder$1.replace();
				logger.info(prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(63, "") : "", 41 * 9)+name);
				
				mc.forceReset();
				if (stream != null)
					removeMonitor(stream);
			}
		}
		
		// Resets the casters that had no name group, or every bad caster when resetNameGroups is
		// false, each one individually.
		if (mediaCasters != null)
		{
			for(IMediaCaster mediaCaster : mediaCasters)
			{
				// A caster may lack a stream here when resetNameGroups is false; it is still
				// reset, and only the monitor removal is skipped.
				IMediaStream stream = mediaCaster.getStream();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""), 7 * 15);
				String contextStr = appInstance.getContextStr();
				seed = CommandInterfaceRequestEncoder$1.replace();
				logger.info(prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(10, "") : "", 30 - 21)+getCasterName(mediaCaster));
				
				mediaCaster.forceReset();
				if (stream != null)
					removeMonitor(stream);
			}
		}
	}

	/**
	 * Returns true for every caster without inspecting it.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
	
	public int getStreamStartTimeout()
	{
		return this.streamStartTimeout;
	}

	/**
	 * Like the other setters below, this only stores the value; it takes effect for monitors
	 * created after the call.
	 */
	public void setStreamStartTimeout(int streamStartTimeout)
	{
		try
		{
			this.streamStartTimeout = streamStartTimeout;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getStreamTimeout()
	{
		return this.streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		try
		{
			this.streamTimeout = streamTimeout;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}
	
	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		try
		{
			this.videoTCToleranceEnable = videoTCToleranceEnable;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		try
		{
			this.videoTCPosTolerance = videoTCPosTolerance;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		try
		{
			this.videoTCNegTolerance = videoTCNegTolerance;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		try
		{
			this.audioTCToleranceEnable = audioTCToleranceEnable;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		try
		{
			this.audioTCPosTolerance = audioTCPosTolerance;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		try
		{
			this.audioTCNegTolerance = audioTCNegTolerance;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		try
		{
			this.dataTCToleranceEnable = dataTCToleranceEnable;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		try
		{
			this.dataTCPosTolerance = dataTCPosTolerance;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		try
		{
			this.dataTCNegTolerance = dataTCNegTolerance;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		try
		{
			this.avSyncToleranceEnable = avSyncToleranceEnable;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	/**
	 * Used by a monitor only together with the AV sync enable flag it receives in the same
	 * creation step.
	 */
	public void setAVSyncTolerance(int avSyncTolerance)
	{
		try
		{
			this.avSyncTolerance = avSyncTolerance;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		try
		{
			this.videoStartTimeout = videoStartTimeout;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		try
		{
			this.videoTimeout = videoTimeout;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		try
		{
			this.audioStartTimeout = audioStartTimeout;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		try
		{
			this.audioTimeout = audioTimeout;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	/**
	 * Read at each stop step, so a change applies from the next pass onward.
	 */
	public void setResetNameGroups(boolean resetNameGroups)
	{
		try
		{
			this.resetNameGroups = resetNameGroups;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Set this before init to get the full settings log; monitors created earlier keep their own
	 * debug setting.
	 */
	public void setDebugLog(boolean debugLog)
	{
		try
		{
			this.debugLog = debugLog;
		}
		catch (MediaCasterStreamValidator$ParseException e)
		{
		}
	}
	

}
