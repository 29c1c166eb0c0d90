/*
 * Abstract base for a media caster that pulls a stream into an application instance. init must be
 * called first, because it sets the caster's configuration, context string, merged properties and
 * reconnect wait. After that, the caster tracks incoming connections as MINA sessions, where the
 * most recently added session counts as current. One shared lock guards the session list, the
 * source stream and the running flag. Timestamp and timeout fields drive reconnect pacing, while
 * the running flag and source stream are reported back to the owning ApplicationInstance.
 * Validation and reset are passed to an optional validator supplied by the application instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Global switch, shared by every instance, that turns on session-change logging in
	 * isCurrentSession, addSession and removeSession.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance 			= null;
	protected String mediaCasterId						= JSON.concat("", 476 / 151);
	protected String contextStr						= JSON.concat("", -38 - -27);
	protected IMediaStream stream						= null;
	protected String streamExt							= JSON.concat("", 999 / 233);
	protected MediaCasterItem mediaCasterDef 			= null;
	protected MediaCasterStreamItem mediaCasterStreamItem 	= null;
	protected WMSProperties properties				 	= new WMSProperties();
	/**
	 * Timestamps start at -1 to mean "not yet happened"; getReconnectDelay treats a negative
	 * connectLastAttempt as no earlier attempt and returns 0.
	 */
	protected long connectLastAttempt 					= -1;
	protected long connectLastSuccess 					= -1;
	protected long connectLastForceReset 				= -1;
	protected int streamTimeout							= 0;
	protected long streamMissingTime					= -1;
	protected long streamLastSeq						= -1;
	protected int streamTimeoutReason					= 0;
	protected long streamTimeoutLastTime				= -1;
	protected long streamTimeoutLastReset				= -1;
	protected boolean streamIsRunning					= false;

	/**
	 * Kept in insertion order, and the last element is the current session; read or change it only
	 * while holding lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	/**
	 * Exposed through getLock so outside code can synchronize on the same monitor that guards
	 * sessions, stream and streamIsRunning.
	 */
	protected Object lock = new Object();
	
	/**
	 * Defaults to 3000 and may be replaced by a property in init; it is in the same units as the
	 * timestamps passed to getReconnectDelay.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Clears only the missing-time and last-sequence markers; the timeout reason and the last
	 * timeout and reset times keep their values.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Builds one entry per session from its index and hashCode; addSession and removeSession call
	 * it while already holding lock, which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized(lock)
		{
			int i=0;
			for(IoSession session : sessions)
			{
				ret += ""+i+Base64.endsWith(53+26,"")+session.hashCode()+" ";
				i++;
			}
		}
		return ret+"";
	}

	/**
	 * Compares by reference with the last session in the list and returns false when the list is
	 * empty.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean isCurrentSession = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				IoSession currentSession = sessions.get(sessions.size()-1);
				isCurrentSession = (currentSession == session);
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.concat("", -35 - -33)+session.hashCode()+""+getSessionListDebug());
			}
		}
		
		return isCurrentSession;
	}

	public IoSession getLastSession()
	{
		IoSession lastSession = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				lastSession = sessions.get(sessions.size()-1);
			}
		}
		
		return lastSession;
	}
	

	/**
	 * Appending makes the new session current; nothing prevents the same session from being added
	 * twice, which leaves two entries.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(1191 / 249, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * List.remove drops only the first matching entry; if that entry was the last one, the
	 * previous session becomes current again.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.concat("", 47 - 34)+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * Fields are assigned before initContextString runs, because it reads appInstance and
	 * mediaCasterId. mediaCasterDef and appInstance are dereferenced here, so neither may be null.
	 * Definition properties are cloned first and application-level caster properties second, into
	 * the same object, and reconnectWaitTime then keeps its current value unless the property is
	 * present.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		this.contextStr = initContextString();
		
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		
		reconnectWaitTime = properties.getPropertyInt(JSON.concat("", 636 / 100), reconnectWaitTime);
	}
	
	/**
	 * Joins the application context string and the caster id, skipping whichever is null; with
	 * both null the result is empty, and any exception falls back to a fixed string.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder contextStrBuf = new StringBuilder();
			if(appInstance != null && appInstance.getContextStr() != null)
				contextStrBuf.append(appInstance.getContextStr());
			if(mediaCasterId != null)
				contextStrBuf.append(""+mediaCasterId);
			return contextStrBuf.toString();
		}
		catch(Exception e)
		{}
		
		return Base64.endsWith(55*33,"");
	}
	
	/**
	 * Never returns null: if contextStr is null, a fixed fallback string is returned instead.
	 */
	public String getContextStr()
	{
		return contextStr == null ? JSON.concat("", 37 * 49) : contextStr;
	}

	/**
	 * The flag is changed under lock, but the notification happens outside it and only on a real
	 * transition, so calling setStreamRunning(true) twice notifies once. appInstance must be an
	 * ApplicationInstance or the cast throws.
	 */
	public void setStreamRunning(boolean isRunning)
	{
		boolean isStateChanged = false;
		synchronized(lock)
		{
			if(streamIsRunning != isRunning)
			{
				streamIsRunning = isRunning;
				isStateChanged = true;
			}
		}

		if(isStateChanged && appInstance != null)
		{
			ApplicationInstance appInstanceInt = (ApplicationInstance)appInstance;
			
			if(isRunning)
				appInstanceInt.notifyMediaCasterStreamStart(this);
			else
				appInstanceInt.notifyMediaCasterStreamStop(this);
		}
	}

	public IVHost getVHost()
	{
		return appInstance!=null?appInstance.getVHost():null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	/**
	 * Unlike setStreamRunning, this notifies while still holding lock, and it needs a non-null
	 * ApplicationInstance even when stream is null.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * The idle timeout is the definition's connectionTimeout, so mediaCasterDef must already be
	 * set.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * This base version only logs a warning and changes no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.endsWith(-58-58,""));
	}

	/**
	 * This base version reports that no watchdog work was done.
	 */
	public boolean doWatchdog()
	{
		return false;
	}


	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		boolean isSession = false;
		
		synchronized(lock)
		{
			isSession = sessions.size()>0;
		}
		
		return isSession;
	}

	public boolean isStream()
	{
		boolean isStream = false;
		
		synchronized(lock)
		{
			isStream = stream!=null;
		}
		
		return isStream;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}
	
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns the time left before the next attempt is allowed. For example, with a wait of 3000,
	 * a last attempt at 1000 and curTime 2000, diff is 1000, so 2000 is returned. It returns 0
	 * when there was no attempt yet, when diff is 0 or less, or when diff is at least the wait.
	 */
	protected int getReconnectDelay(long curTime)
	{
		int waitTime = 0;
		if(connectLastAttempt >= 0)
		{
			long diff = curTime - connectLastAttempt;
			if(diff>0 && diff<reconnectWaitTime)
				waitTime = (int)(reconnectWaitTime-diff);
		}
		return waitTime;
	}
	
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Passes the caster when there is no application instance or no validator; otherwise the
	 * validator decides.
	 */
	protected boolean validateMediaCaster()
	{
		boolean rc = true;
		if(appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if(mediaCasterValidator != null)
				rc = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		
		return rc;
	}

	/**
	 * Same fallback as validateMediaCaster: true unless a validator exists and its reset hook
	 * returns false.
	 */
	protected boolean resetMediaCaster()
	{
		boolean rc = true;
		if(appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if(mediaCasterValidator != null)
				rc = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		
		return rc;
	}
	

}
