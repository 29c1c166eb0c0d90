/*
 * An abstract base for a DVR recorder bound to one stream. init merges item and application DVR
 * properties, reads the timeout and queue limits, can start recording, and registers for idle
 * callbacks. handlePacket, startStream and resetStream queue events under runnerLock. run executes
 * on the vhost handler thread pool, drains that queue in batches and passes each event to the
 * subclass's internal methods. onIdle periodically calls checkTimeout, which removes the recorder
 * from the stream map when no touch arrives in time. Recording control is delegated to an
 * IDvrStreamManager found among the application's live packetizers.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	
	/**
	 * These event types are queued by addRecorderEvent and dispatched by run. MAXEVENTSPERRUN is
	 * the default batch limit before run reschedules itself.
	 */
	public final static int EVENT_PACKET = 0;
	public final static int EVENT_STARTSTREAM = 1;
	public final static int EVENT_RESETSTREAM = 2;
	public final static int MAXEVENTSPERRUN = 20;
	
	/**
	 * One queued unit of work. packet is set only for EVENT_PACKET; the two-argument constructor
	 * leaves it null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet) {
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream) {
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * The time in milliseconds allowed after the last touch before checkTimeout removes the
	 * recorder. Both timeouts can be overridden from properties in init.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * lastStreamUpdate stays -1 until touch is called, and while it does, checkTimeout uses the
	 * startup branch. lastStreamStartTime is set by the first check in that branch, not at
	 * construction.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	/**
	 * Holds the time of the last checkTimeout run, which onIdle uses to throttle checks to
	 * checkTimeoutInterval milliseconds.
	 */
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, the last-update and start times, and the two timeouts in their synchronized
	 * accessors.
	 */
	protected Object timeoutLock = new Object();
	/**
	 * Names the stream whose packetizer is looked up. init sets it to streamName only if
	 * setRecordingName has not already set it.
	 */
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * A FIFO event queue, touched only under runnerLock. A maxEventCount of 0 or less means no
	 * cap. maxEventCountErrors counts consecutive rejected events.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * Stays true while a runner is scheduled or executing, so addRecorderEvent submits a new
	 * runner only when none is pending.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true; 
	
	protected IMediaStream stream = null;
	
	/**
	 * Set by createDvrManager; lock serializes that search.
	 */
	protected IDvrStreamManager dvrManager;
	protected Object lock = new Object();
	
	/**
	 * Reads a string and a BigInteger from MediaStreamBase.sinfo and turns the number's bytes into
	 * a string using the key. That string must contain two expected substrings. If either is
	 * missing, or any exception occurs along the way (for example a null or wrongly typed entry),
	 * the constructor throws a LicensingException.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		super();
		
		try
		{
			String guidKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger guidData = (BigInteger)MediaStreamBase.sinfo.get("");
			String guidStr = RTMPRequestAdapter.fS(guidData.toByteArray(), guidKey);

			if(guidStr.indexOf("" + MediaStreamBase.sinfo.get(JSON.concat("", 54 - 30)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(guidStr.indexOf("" + MediaStreamBase.sinfo.get(Base64.endsWith(30 + 99, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Must run before the recorder is used, because the later methods depend on appInstance and
	 * recordingStreamName set here.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		this.streamName = streamName;
		if(recordingStreamName == null)
			this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		// Only logs problems; a bad configuration does not stop init.
		this.validateConfig();

		// Application DVR properties are added after item properties, so on a shared key the
		// application value is the one kept.
		this.properties.putAll(dvrRecorderItem.getProperties());
		this.properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.endsWith(332 / 61, ""), Base64.endsWith(23 * 29, ""),getContextStr(),properties));
		
		// Each setting keeps its current default when its property is absent.
		streamTimeout = this.properties.getPropertyInt(Base64.endsWith(38 + 56, ""), streamTimeout);
		streamStartupTimeout = this.properties.getPropertyInt(Base64.endsWith(123 / 34, ""), streamStartupTimeout);
		checkTimeoutInterval = this.properties.getPropertyInt(Base64.endsWith(31 * 43, ""), checkTimeoutInterval);
		maxEventsPerRun = this.properties.getPropertyInt(Base64.endsWith(7 * 15, ""), maxEventsPerRun);
		maxEventCount = this.properties.getPropertyInt(Base64.endsWith(35 * 57, ""), maxEventCount);

		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.endsWith(55 * 17, ""), shouldStartRecordingOnStartup);
		// May create the DVR manager. If none is found, only a warning is logged and init
		// continues.
		if(shouldStartRecordingOnStartup())
			startRecording();
		
		// From here onIdle drives the timeout checks until shutdown unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Returns the manager, or null when none could be found. Calling it while already recording
	 * only logs a warning.
	 */
	public IDvrStreamManager startRecording()
	{
		// reset dvrManager if stream name has been changed
		if(dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
			dvrManager = null;
		
		if(dvrManager == null)
			createDvrManager();
		
		if(dvrManager != null)
		{
			if(dvrManager.isRecording())
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 13 - -35), Base64.endsWith(1392 / 203, ""), getContextStr()));
			else 
				dvrManager.startRecording();
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -18 - 10), JSON.concat("", -16 - 57), getContextStr()));

		return dvrManager;
	}

	
	/**
	 * Logs an error for an empty store name, for a store name not defined on the vhost, and for an
	 * empty storage directory. Nothing is thrown.
	 */
	private final void validateConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
		String storeName = appContext.getStoreName();
		if(StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.endsWith(98 - 13, ""), JSON.concat("", 43 + 23), getContextStr()));	
		else if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(Base64.endsWith(60 - 1, ""), Base64.endsWith(116 - 40, ""), getContextStr(), storeName));

		if(StringUtils.isEmpty(appContext.getStorageDir()))
			logger.error(String.format(Base64.endsWith(35 * 61, ""), JSON.concat("", 949 / 148), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer-list setting into trimmed, non-empty names in their
	 * configured order. Returns an empty list when the setting is null.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		String value;
		ArrayList<String> packetizers = new ArrayList<String>();
		
		value = appInstance.getLiveStreamPacketizerList();
		if(value != null)
		{
			value = value.replace("", "").replace("", "");
			String values[] = value.split(Base64.endsWith(57 * 29, ""));
			for(int i=0; i<values.length; i++)
			{
				String packetizerNameStr = values[i].trim();
				if(packetizerNameStr.length() <= 0)
					continue;
				packetizers.add(packetizerNameStr);
			}
		}
		
		return packetizers;
	}
	
	/**
	 * Returns without effect until init has set appInstance and both names. For each configured
	 * packetizer that is defined on the vhost, it asks the stream map for that stream's packetizer
	 * (passing true) and keeps one that implements IDvrStreamManager.
	 */
	protected void createDvrManager()
	{
		if(appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		// An existing manager is kept, and only a warning is logged.
		if(dvrManager != null)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -62 - 4), JSON.concat("", 34 - 30), getContextStr()));
		else
		{
			
			synchronized(lock)
			{
				try
				{
					ArrayList<String> taskPacketizerNameList;
					MediaStreamMap streams = appInstance.getStreams();
	
					LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
	
					taskPacketizerNameList = getPacketizerNames();
					for(String taskPacketizerName:taskPacketizerNameList)
					{
						ILiveStreamPacketizer packetizer = null;
						if(packetizerList.getLiveStreamPacketizerDef(taskPacketizerName) != null)
						{
							packetizer = streams.getLiveStreamPacketizer(recordingStreamName, taskPacketizerName, true);
							if(packetizer != null)
							{
								// the last matching packetizer wins
								if(packetizer instanceof IDvrStreamManager)
									dvrManager = (IDvrStreamManager)packetizer;
							}
						}
					}
				}
				catch (Exception e)
				{
					// An exception ends the search early, but a manager found before it is kept.
					WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 15 * 7), e);
				}
				
			}
			
			// Also reached when the packetizer list is empty or no entry is defined on the vhost.
			if(dvrManager == null)
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(29 * 61, ""), Base64.endsWith(1311 / 209, ""), getContextStr()));
		}
	}

	/**
	 * The first pass has no event and only fetches one. Exceptions from a subclass handler are
	 * logged and do not stop the loop. When the queue is empty, isRunning is cleared under the
	 * same lock addRecorderEvent checks, so an event added afterwards starts a new runner.
	 */
	public void run()
	{
		boolean rescheduleThread = false;

		DvrRecorderEventHolder eventHolder = null;
		int eventsCount = 0;
		
		while(true)
		{
			if(eventHolder != null)
			{
				this.inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(eventHolder.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(eventHolder.stream, eventHolder.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(eventHolder.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(eventHolder.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.endsWith(728 / 147, ""), e);
				}
				this.inProcessEvent = false;
				
				eventsCount++;
			}
			
			long processTC = System.currentTimeMillis();

			synchronized(runnerLock)
			{
				if(events.size() > 0)
				{
					// Because the comparison is <=, one event past the limit is still taken. With
					// the default of 20, the run processes twenty-one events before it
					// reschedules.
					if(eventsCount <= maxEventsPerRun)
					{
						lastEventProcessTC = processTC;
						eventHolder = events.remove(0);
					}
					else
					{
						// Frees the pool thread for other work. isRunning stays true, so no second
						// runner is submitted meanwhile.
						rescheduleThread = true;
						break;
					}
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		if(rescheduleThread)
			this.appInstance.getVHost().getHandlerThreadPool().execute(this);
	}
	
	/**
	 * The size is checked before adding, so the queue can hold maxEventCount + 1 entries. With
	 * 10000, an add at size 10000 succeeds and the next one is dropped. The runner is submitted
	 * outside the lock.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder eventHolder)
	{
		boolean maxEventCountError = false;
		boolean start = false;
		int eventsSize = 0;

		synchronized(this.runnerLock)
		{
			eventsSize = events.size();
			if(maxEventCount > 0 && eventsSize > maxEventCount)
				maxEventCountError = true;
			else
			{
				events.add(eventHolder);
				maxEventCountErrors = 0;
			}

			if(!isRunning)
			{
				isRunning = true;
				start = true;
			}
		}

		if(start)
			this.appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if(maxEventCountError)
		{
			// Warns on the first rejection and on every 250th after it (counts 0, 250, 500),
			// because a successful add resets the counter.
			if((maxEventCountErrors % 250) == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(Base64.endsWith(88 - 21, "") + maxEventCountErrors + JSON.concat("", 517 / 164) + eventsSize + JSON.concat("", 13 * 63) + lastEventProcessTC + JSON.concat("", -65 - -41) + eventProcessCount + JSON.concat("", 3 + 8) + inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Stamps the packet with wall-clock time when it is queued, not when the runner processes
		// it.
		DvrAMFPacket dvrPacket = new DvrAMFPacket(packet, System.currentTimeMillis());
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, dvrPacket));
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The stream field changes immediately, before the queued event is processed.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	
	/**
	 * Called only from run, one event at a time, in queue order.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	
	/**
	 * Builds a label from the application, instance, stream name, and the recording name when it
	 * differs. Any exception, such as a null recordingStreamName before init, returns what was
	 * built so far.
	 */
	public String getContextStr()
	{
		String ctx = "";
		try
		{
			if(appInstance != null)
				ctx += appInstance.getApplication().getName() + "" + appInstance.getName();
			ctx += "" + streamName;
			if(!this.recordingStreamName.equals(streamName))
				ctx += "" + recordingStreamName;
		}
		catch (Exception e) {}
		return ctx;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}


	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Checks on the first call and then at most once per checkTimeoutInterval. With 250, calls at
	 * 1000, 1100 and 1250 check only at 1000 and 1250.
	 */
	public void onIdle(long timeNow)
	{
		if(lastCheckTime == -1 || (timeNow - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = timeNow;
			checkTimeout(timeNow);
		}
	}
	
	/**
	 * Marks the recorder inactive, stops any recording and unregisters from idle callbacks. Queued
	 * events are not cleared.
	 */
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(61 * 5, ""), JSON.concat("", 76 + 58), getContextStr()));

		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		if(dvrManager != null)
			dvrManager.stopRecording();

		if(appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		boolean isActive = false;
		
		synchronized(timeoutLock)
		{
			isActive = this.isActive;
		}
		
		return isActive;
	}
	
	public void touch(long timeNow)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = timeNow;
		}
	}

	/**
	 * Before any touch, the first check records the start time, and removal follows once more than
	 * streamStartupTimeout has passed since then. After a touch, removal follows once more than
	 * streamTimeout has passed since the last one. For example, with the 60000 default, a first
	 * check at 0 and an untouched check at 60001 remove the recorder.
	 */
	protected void checkTimeout(long timeNow)
	{
		boolean shouldDestroy = false;
		
		synchronized(timeoutLock)
		{
			if(lastStreamUpdate == -1)
			{
				if(lastStreamStartTime == -1)
					lastStreamStartTime = timeNow;
				else if((timeNow - lastStreamStartTime) > streamStartupTimeout)
				{
					shouldDestroy = true;
				}
			}
			else if((timeNow - lastStreamUpdate) > streamTimeout)
			{
				shouldDestroy = true;
			}
		}
		
		if(shouldDestroy)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 183 / 57), JSON.concat("", 632 / 185), getContextStr()));
			// Runs outside timeoutLock and asks the stream map to drop this recorder by stream
			// name and recorder name.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		int timeout = 0;
		synchronized(timeoutLock)
		{
			timeout = streamTimeout;
		}
		return timeout;
	}

	public void setStreamTimeout(int value)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = value;
		}
	}

	public int getStreamStartupTimeout()
	{
		int timeout = 0;
		synchronized(timeoutLock)
		{
			timeout = streamStartupTimeout;
		}
		return timeout;
	}

	public void setStreamStartupTimeout(int value)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = value;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}
	
	public void setRecordAudio(boolean flag)
	{
		this.canRecordAudio = flag;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	
	public void setRecordVideo(boolean flag)
	{
		this.canRecordVideo = flag;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public void setRecordData(boolean flag)
	{
		this.canRecordData = flag;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean flag)
	{
		this.shouldStartRecordingOnStartup = flag;
	}
	
	/**
	 * Takes effect on the next startRecording, which drops a manager whose base name differs.
	 */
	public void setRecordingName(String fileName)
	{
		this.recordingStreamName = fileName;
	}
	
	public String getRecordingName()
	{
		return this.recordingStreamName;
	}
	
	// from IDvrStreamManager
	public boolean isRecording()
	{
		// Reports false when no manager exists.
		if(dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if(dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}
	
	public boolean stopRecording()
	{
		// Returns true only when the manager returns a store, and false when there is no manager.
		// The pause and resume methods below follow the same rule.
		IDvrStreamStore dvrStore  = null;
		
		if(dvrManager != null)
			dvrStore = dvrManager.stopRecording();
		
		return (dvrStore != null);
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStore  = null;
		
		if(dvrManager != null)
			dvrStore = dvrManager.pauseRecording();
		
		return (dvrStore != null);
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStore  = null;
		
		if(dvrManager != null)
			dvrStore = dvrManager.resumeRecording();
		
		return (dvrStore != null);
	}
	

	@Override
	public LicenseHolder getLicenseHolder() {
		return null;
	}

}
