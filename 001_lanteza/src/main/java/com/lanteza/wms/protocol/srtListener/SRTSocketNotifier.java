/*
 * Runs one SRT listener connection on its own thread and relays its events. run() parses the
 * stream resource id of the wrapped socket listener into a key/value map. From that map it builds
 * an SRTListenerModeSession and media-caster items, resolves the application instance through the
 * vhost, and registers the session there. It then attaches an MPEG-TS data type that receives the
 * incoming bytes. The SRT callbacks update the connect-to-first-data timing, feed data to that
 * data type, tear the session down on a read timeout, and fan out to the registered
 * ILiveMediaSRTNotify listeners through a snapshot of the listener list. setVhost must come before
 * start(), because run() calls vhost.getApplication directly.
 */
package com.lanteza.wms.protocol.srtListener;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.srt.ILiveMediaSRTNotify;
import com.lanteza.wms.protocol.srt.SRTSessionIO;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTNativeAPI;
import com.lanteza.wms.protocol.srt.socket.SRTNativeLongByReference;
import com.lanteza.wms.protocol.srt.socket.SRTSocketSetting;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SRTSocketNotifier extends LiveMediaSRTListenerReceiver implements Runnable
{
	private static final Class<SRTSocketNotifier> notifierClass =  SRTSocketNotifier.class;
	/**
	 * Created once by start(); interrupted by onDisconnect and cancelStreamConnection.
	 */
	private Thread thread;
	/**
	 * Set by the constructor; start() appends count once, before the thread is created.
	 */
	private String threadName;
	List <SRTSocketSetting> settings;
	long srtSocketReference;
	protected SRTNativeAPI srtNativeAPI;
	protected long srtNativeSession;
	private SRTContext srtContext;
	/**
	 * Assigned only in run(), after both the application and its instance are found; onDataRead
	 * dereferences it, so data must not arrive before that point.
	 */
	private ILiveMediaSRTListenerDataType dataType2 = null;
	private String streamId;
	/**
	 * Guarded by its own monitor in addListener and in the snapshot method, so callbacks can
	 * iterate a copy while other threads add listeners.
	 */
	private final List<ILiveMediaSRTNotify> listeners2 = new ArrayList<ILiveMediaSRTNotify>();
	/**
	 * Together with dataSeen, this measures the time from each onConnectStart to the first
	 * onDataRead of that connection.
	 */
	private long connectStartTime2;
	private AtomicBoolean dataSeen = new AtomicBoolean(false);
	private int connectionId;
	private File configFile = null;
	private IVHost vhost;
	private String sessionName;
	/**
	 * Appended to the thread name in start() and passed to MediaCasterStreamItem in run(), so
	 * setCount only affects both if it is called before start().
	 */
	private int count = 0;
	private SRTListenerSocketBase socketListener ;
	private SRTListenerModeSession modeSession;
	private static final String emptyString = "";
	private static final String emptyKey = "";
	private static final String emptyTag = "";

    /**
     * Sets only the thread name; socketListener stays null, and run() reads it first, so a working
     * notifier needs the other constructor.
     */
    public SRTSocketNotifier()
	{
		int nameSeed = CommandInterfaceRequestEncoder$1.replace();
		threadName = CommandInterfaceRequestEncoder$1.replace(nameSeed * 4 % nameSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : "", 27 * 25);
	}

    /**
     * Wraps srtSocket in a new SRTListenerSocketBase. run() later reads the stream id resource
     * from that object and hands it to the mode session.
     */
    public SRTSocketNotifier(int connectionId, String streamId, long reconnectWaitTime, SRTListenerSocketBase srtSocket, SRTContext srtContext)
    {
    	int nameSeed = LiveStreamRecorderBase$1.regionMatches();
    	threadName = LiveStreamRecorderBase$1.regionMatches(1048 / 209, nameSeed * 3 % nameSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(19, ""));
    	socketListener = new SRTListenerSocketBase(connectionId,streamId, reconnectWaitTime, srtSocket);
    	socketListener.setVhost(vhost);
    	this.connectionId = connectionId;
		this.streamId = streamId;
		this.srtContext = srtContext;
    }

	/**
	 * settings must be non-null, because isEmpty is called on it. An empty list creates the native
	 * instance but applies no socket settings. A non-empty list is applied using the current
	 * srtSocketReference.
	 */
	protected void createNativeAPI(List<SRTSocketSetting> settings)
	{
		srtNativeAPI = new SRTNativeAPI();
		srtNativeAPI.initSRTStreamIDValidator(vhost);
		srtNativeSession = srtNativeAPI.createInstance();
		SRTNativeLongByReference byRef = new SRTNativeLongByReference();
		if(!settings.isEmpty())
		{
			srtNativeAPI.setSocketSettings(srtNativeSession, this.srtSocketReference, settings);		
		}
		
	}

    public void start()
    {
		// The null check makes repeated calls no-ops, so the name suffix is appended once. For
		// example, with count 3 the name gets "3" added and only one thread runs.
		if (thread == null)
		{
			threadName += count;
			thread = new Thread(this,threadName);
			thread.start();
			
		}
    }
    
    public void setVhost(IVHost vhost)
    {
    	this.vhost = vhost; 	   
       	
    }

	@Override
	public void run()
	{
		// Keys absent from the resource id come back as null from get(), which decides the
		// instance fallback below.
		Map <String, String> uri = StreamIDValidator.parseStreamResourceId(socketListener.getSRTStreamIdResource());

		int appKeySeed = LiveStreamRecorderBase$1.regionMatches();
		String applicationName = uri.get(LiveStreamRecorderBase$1.regionMatches(8 - -6, appKeySeed * 3 % appKeySeed != 0 ? LiveStreamRecorderBase$1.regionMatches(29, "") : ""));
		int streamKeySeed = LiveStreamRecorderBase$1.regionMatches();
		String sName = uri.get(LiveStreamRecorderBase$1.regionMatches(35 * 53, streamKeySeed * 4 % streamKeySeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, "")));
		int instanceKeySeed = LiveStreamRecorderBase$1.regionMatches();
		String application_instance = uri.get(LiveStreamRecorderBase$1.regionMatches(802 / 189, instanceKeySeed * 5 % instanceKeySeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 93) : ""));
		// The session is created here but started only after the media-caster fields are set. It
		// uses the inherited reconnect wait time and context string.
		modeSession  = new SRTListenerModeSession(srtContext, this.reconnectWaitTime, this, getContextStr(), false);
		this.sessionName = sName;
		this.streamName = sName;
		int typeSeed = LiveStreamRecorderBase$1.regionMatches();
		mediaCasterDef = new MediaCasterItem(streamName, LiveStreamRecorderBase$1.regionMatches(-62 - -14, typeSeed * 4 % typeSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(126, "") : ""), null);
		mediaCasterStreamItem = new MediaCasterStreamItem(this.count);
		setMediaCasterDef(mediaCasterDef);
		setMediaCasterId(sName);
		modeSession.setVhost(vhost);
		// Starts the session before the application is looked up, which is why both failure
		// branches below call cancelStreamConnection.
		modeSession.startSession(this.socketListener);
		IApplication application = vhost.getApplication(applicationName);
		if(application != null)
		{
			// An instance named in the resource id wins. If none is named, or the named one is not
			// found, the lookup below supplies the fallback instance.
			if (application_instance != null)
				appInstance = application.getAppInstance(application_instance);
			if (appInstance == null)
			{
				int defaultInstanceSeed = LiveStreamRecorderBase$1.regionMatches();
				appInstance = application.getAppInstance(LiveStreamRecorderBase$1.regionMatches(29 + 75, defaultInstanceSeed * 5 % defaultInstanceSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(78, "")));
			}
		
			// Registered under the stream name, the same sessionName that onDataReadTimeout and
			// cancelStreamConnection use to remove it.
			appInstance.addSRTListenerSession(sName, modeSession);
			appInstance.getSRTListenerModeAllowed();
			if (application != null && appInstance != null)
			{
				// The data type receives a one-element list. Its map carries the stream id and the
				// connection id, and LinkedHashMap keeps them in insertion order.
				List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
				JSON jsonObj = null;
				jsonObj = new JSON();
				Map<String, Object> param = new LinkedHashMap<String, Object>();
				int streamIdKeySeed = LiveStreamRecorderBase$1.regionMatches();
				param.put(LiveStreamRecorderBase$1.regionMatches(37 * 17, streamIdKeySeed * 5 % streamIdKeySeed != 0 ? LiveStreamRecorderBase$1.regionMatches(121, "hhhhhhh") : ""), streamId);
				int connectionIdKeySeed = LiveStreamRecorderBase$1.regionMatches();
				param.put(LiveStreamRecorderBase$1.regionMatches(1568 / 251, connectionIdKeySeed * 3 % connectionIdKeySeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : ""), connectionId);
				params.add(params.size(), param);
				dataType2 = new LiveMediaSRTListenerDataTypeMPEGTS();
				setSrtDataType(dataType2);
				// init must precede connect. Only after both does the stream count as running and
				// the stream timeout restart.
				dataType2.init(appInstance, this, (List)params);
				dataType2.connect();
				setStreamRunning(true);
				resetStreamTimeout();
				
			}	
			else
			{
				cancelStreamConnection();
				if(appInstance == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(notifierClass);
					int logSeed = LiveStreamRecorderBase$1.regionMatches();
					logger.error(LiveStreamRecorderBase$1.regionMatches(17 * 57, logSeed * 3 % logSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, "")));
					int errorSeed = LiveStreamRecorderBase$1.regionMatches();
					throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(16 + 12, errorSeed * 3 % errorSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 120) : ""));
				}	
			}
			
		} 
		else 
		{
			// Unknown application: calls cancelStreamConnection, logs an error and throws
			// IllegalArgumentException, which ends this thread's run().
			cancelStreamConnection();
			WMSLogger logger = WMSLoggerFactory.getLogger(notifierClass);
			int logSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(-16 - -47, logSeed * 3 % logSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, "")));
			int errorSeed = LiveStreamRecorderBase$1.regionMatches();
			throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(200 / 53, errorSeed * 4 % errorSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : ""));
		}
	}

	public void setCount(int count)
	{
		this.count = count;
	}
	@Override
	public void onConnectStart(SRTSessionIO srtSession)
	{
		// Resetting dataSeen here makes the first-data log in onDataRead fire once per connection,
		// not once per notifier.
		connectStartTime2 = System.currentTimeMillis();
		dataSeen.set(false);

		// With an invalid stream item, the notifier shuts down and returns before any listener
		// hears of the connect.
		if (!getMediaCasterStreamItem().isValid())
		{
			shutdown(false);
			return;
		}
	
		List<ILiveMediaSRTNotify> listeners = stopStreamSession();
		for(ILiveMediaSRTNotify listener : listeners)
		{
			listener.onConnectStart(srtSession);
		}	
	}
	@Override
	public void onConnectSuccess(SRTSessionIO srtSession)
	{	
		// Because the loop sits inside the try, a listener that throws
		// SRTSocketNotifier$ParseException stops delivery to the listeners after it, and the
		// exception is swallowed.
		try
		{
			List<ILiveMediaSRTNotify> listeners = stopStreamSession();
			for(ILiveMediaSRTNotify listener : listeners)
			{
				listener.onConnectSuccess(srtSession);
			}		
			
		}
		catch (SRTSocketNotifier$ParseException e)
		{
		}
	}
	/**
	 * Connect failures are neither handled nor passed on to listeners.
	 */
	@Override
	public void onConnectFailure(SRTSessionIO srtSession)
	{
	}
	@Override
	public void onDisconnect(SRTSessionIO srtSession)
	{
		try
		{
			// Stops the worker thread; listeners are not told of the disconnect.
			thread.interrupt();
		}
		catch (SRTSocketNotifier$ParseException e)
		{
		}
	}
	@Override
	public void onDataRead(SRTSessionIO srtSession, ByteBuffer byteBuffer)
	{
		// Hands the data type the backing array from index 0, with remaining() as the length.
		dataType2.onData(byteBuffer.array(), 0, byteBuffer.remaining());
		// getAndSet makes exactly one caller log per connection. For example, a connect at 1000 ms
		// and first data at 1250 ms logs 250.
		if (!dataSeen.getAndSet(true))
		{
			long dataSeenTime = System.currentTimeMillis() - connectStartTime2;
			WMSLogger logger = WMSLoggerFactory.getLogger(notifierClass);
			int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 3 % prefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 122), 59 * 37);
			int middleSeed = CommandInterfaceRequestEncoder$1.replace();
			String middle = CommandInterfaceRequestEncoder$1.replace(middleSeed * 3 % middleSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "", 95 + 52);
			int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.debug(prefix + this.contextStr + middle + dataSeenTime + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 5 % suffixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, ""), 59 * 49));
		}
		
		List<ILiveMediaSRTNotify> listeners = stopStreamSession();
		for(ILiveMediaSRTNotify listener : listeners)
		{
			listener.onDataRead(srtSession, byteBuffer);
		}	
		
	}
	@Override
	public void onDataReadTimeout(SRTSessionIO srtSession, long streamTimeout)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(notifierClass);
		int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
		String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 4 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 15) : "", 3 - -25);
		int middleSeed = CommandInterfaceRequestEncoder$1.replace();
		String middle = CommandInterfaceRequestEncoder$1.replace(middleSeed * 3 % middleSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64), 37 - 21);
		int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
		logger.debug(prefix + this.contextStr + middle + streamTimeout + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 2 % suffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(29, "") : "", 62 - 50) + srtSession.getSocketState());
		// The teardown order is the SRT session, then the mode session, then removal from the
		// instance by sessionName, then the data type if one was attached. Listeners are notified
		// last, after everything is closed.
		srtSession.disconnect();
		modeSession.disconnect();	
		appInstance.removeSRTSession(sessionName);
		if (dataType2 != null)
			dataType2.disconnect();
		
		List<ILiveMediaSRTNotify> listeners = stopStreamSession();
		for(ILiveMediaSRTNotify listener : listeners)
		{
			listener.onDataReadTimeout(srtSession, streamTimeout);
		}	
	}
	/**
	 * Write failures are not handled here; every call throws UnsupportedOperationException.
	 */
	@Override
	public void onDataWriteFailure(SRTSessionIO srtSession)
	{
		int messageSeed = LiveStreamRecorderBase$1.regionMatches();
		throw new UnsupportedOperationException(LiveStreamRecorderBase$1.regionMatches(31 * 9, messageSeed * 4 % messageSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 29) : ""));
		
	}

	// copy of the listeners so they can be notified without holding the lock
	private final List<ILiveMediaSRTNotify> stopStreamSession()
	{
		synchronized(listeners2)
		{
			// A new list on each call, so a listener added during a fan-out is first seen by the
			// next callback.
			return new ArrayList<>(listeners2);
		}
	} 
	
	@Override
	public void addListener(ILiveMediaSRTNotify listener)
	{
		// Duplicates are kept, and a listener added twice is notified twice per event.
		synchronized(listeners2)
		{
			listeners2.add(listener);
		}
	}
	
	/**
	 * Needs run() to have set modeSession and start() to have created the thread. Unlike the
	 * timeout path, it neither disconnects the SRT session nor notifies listeners.
	 */
	public void cancelStreamConnection()
	{
		modeSession.disconnect();	
		appInstance.removeSRTSession(sessionName);
		thread.interrupt();
		if (dataType2 != null)
			dataType2.disconnect();
	}


}
