/*
 * Pulls a live stream from an RTP source and republishes it in the application, using a data
 * provider class, chosen by property, that supplies session description data. connect and
 * forceReset schedule a Reconnector on the vhost thread pool. It retries with a delay until
 * openRTPSession produces a session, the connection is no longer requested, or the stream item
 * turns invalid. A periodic watchdog checks that the newest play packet's sequence number keeps
 * advancing, and on a long stall forces a reset that closes the session and schedules a reconnect.
 * lock guards connection and session state; watchdogLock guards reconnectPending and
 * watchdogRunning so reconnect attempts and watchdog passes do not overlap.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Transport mode codes; rtpRequestTransportMode defaults to UDP, is replaced in init by the
	 * application instance's setting, and is otherwise only read and written through its getter
	 * and setter.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN			=0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE		=1;
	public static final int RTSPTRANSPORTMODE_UDP 				=2;
	public static final int RTSPTRANSPORTMODE_TUNNEL			=3;

	private static final Class ownerClass = RTPMediaCaster.class;

	/**
	 * Passed to the provider with every getSessionDescriptionData call; a disconnect resets only
	 * while a connection is still requested, so a disconnect that follows disconnect() does not
	 * start reconnecting again.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connectRequested)
					forceReset();
			}
		}
	};

	/**
	 * Runs one reconnect sequence on the thread pool; scheduleReconnect starts a new one only when
	 * none is pending, and every exit path here clears reconnectPending so a later connect or
	 * forceReset can schedule again.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster owner = null;
		
		public Reconnector(RTPMediaCaster owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			int cnt = 0;
			// Incremented under lock so each run logs its own sequence number at start and end.
			synchronized(lock)
			{
				reconnectCount++;
				cnt = reconnectCount;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(-12 - 46, "")+owner.hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.concat("", 458 / 120)+cnt);
			try
			{
				int attempt = 0;
				resetStreamTimecodes();
				synchronized(lock)
				{
					setStreamRunning(false);
				}
				while(true)
				{
					long currentTime = System.currentTimeMillis();
					int reconnectDelay = getReconnectDelay(currentTime);
					// The base class delay is clamped to at least 100 ms, so a zero or negative
					// delay cannot make the loop spin.
					reconnectDelay = Math.max(reconnectDelay, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-51 + 98, "")+reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					// While a watchdog pass is in progress the attempt is skipped and the loop
					// sleeps again, so the two never work on the session at the same time.
					synchronized(watchdogLock)
					{
						if (watchdogRunning)
							continue;
					}
	
					boolean isProviderValid = getMediaCasterStreamItem().isValid();
					long connectStartTime = System.currentTimeMillis();
					// Stamped before the attempt, so a success is recorded with the attempt's
					// start time rather than its end.
					setConnectLastAttempt(connectStartTime);
					resetStreamTimeout();
					synchronized(lock)
					{
						// Ends the sequence when the caster was disconnected or the stream item is
						// no longer valid.
						if (owner == null || !connectRequested || !isProviderValid)
						{
							synchronized(watchdogLock)
							{
								reconnectPending = false;
							}
							break;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						try
						{
							// The attempt number lets the provider vary its answer per retry; it
							// is incremented after the catch, so attempts that throw are counted
							// too.
							RTPSessionDescriptionData streamInfo = getStreamInfo(streamName, attempt);
							if (streamInfo.isValid())
							{
								openRTPSession(streamInfo);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(285 / 45, ""), JSON.concat("", 2 + 8), getContextStr(), e.toString()));
							e.printStackTrace();
						}
						attempt++;
						// Success is detected by openRTPSession having set the rtpSession field; a
						// rejected or failed open leaves it null.
						if (rtpSession != null)
						{
							setConnectLastSuccess(connectStartTime);
							synchronized(watchdogLock)
							{
								reconnectPending = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							// Re-enables port warnings after a success, so the next run of failed
							// attempts logs its bad ports once.
							logPortWarnings = true;
							break;
						}
						else
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 14 - -48),JSON.concat("", -37 + 55),getContextStr(), e.toString()));
				e.printStackTrace();
				synchronized(watchdogLock)
				{
					reconnectPending = false;
				}
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 105 - 41)+owner.hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.concat("", 519 / 77)+cnt);
		}
	};
	

	
	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(126 - 31, "")+hashCode()+"");
	}
	
	/**
	 * Order matters: base init, transport mode, property overrides that keep the current values as
	 * defaults, provider creation, then streamName, which Reconnector reads and so must be set
	 * before connect schedules it.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(25 * 53, "")+hashCode()+"");

		rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		streamTimeout = getProperties().getPropertyInt(Base64.endsWith(55 * 61, ""), streamTimeout);

		dataProviderClassName = getProperties().getPropertyStr(JSON.concat("", 64 + 44), dataProviderClassName);

		createDataProvider();
		
		this.streamName = streamName;

		connect();
	}
	
	/**
	 * Loads the provider by reflection through its no-argument constructor and hands it this
	 * caster; on any failure the error is logged and dataProvider stays null.
	 */
	private final void createDataProvider()
	{
		try
		{
			Class dataProviderClass = Class.forName(dataProviderClassName);
			if (dataProviderClass != null)
			{
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", -61 - -46),Base64.endsWith(119 - 27, ""),getContextStr(),dataProviderClassName,e.toString()));
		}
	}
	
	/**
	 * Returns null when no provider could be created.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName,int attempts)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, attempts, sessionHandler, this);
		return null;
	}
		
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}
	
	/**
	 * Builds and starts a session under lock, replacing any current one; on rejection or failure
	 * it returns with this.rtpSession still null, which Reconnector treats as a failed attempt.
	 */
	public void openRTPSession(RTPSessionDescriptionData streamInfo)
	{
		synchronized(lock)
		{
			if (rtpSession != null)
				closeRTPSession();
			String sdp = streamInfo.getSessionDescriptionData();
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String newSessionID = rtpSessions.getNextSessionId();

			// Per-stream context values override the timeout and reconnect wait, falling back to
			// the current values.
			MediaCasterStreamContext mediaCasterStreamContext = streamInfo.getRTPStreamContext();
			if (mediaCasterStreamContext != null)
			{
				setStreamTimeout(mediaCasterStreamContext.streamTimeout.get(streamTimeout));
				setReconnectWaitTime(mediaCasterStreamContext.reconectWaitTime.get(reconnectWaitTime));
			}
			
			String sessionKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

			RTPStream rtspstream = RTPUtils.decodeStreamInfo(appInstance,streamInfo.getRTPStreamContext(),rtpContext,sessionKey,sdp); 
			// When ports were negotiated the stream is flagged as an RTSP pull and local port
			// checks are skipped.
			rtspstream.setRTSPPull(streamInfo.isPortsNegotiated());
			
			if (!streamInfo.isPortsNegotiated())
			{
				// Every track is examined before deciding, so each invalid RTP or RTCP port is
				// logged; only ports above zero are checked, and RTCP only for tracks that use it.
				boolean allPortsOk = true;
	
				List<String> trackNames = rtspstream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack rtspTrack = rtspstream.getTrack(trackName);
					if (rtspTrack == null)
						continue;
					        	
					int rtpPort = rtspTrack.getRTPInPortNum();
					int rtcpPort = rtspTrack.getRTCPInPortNum();
				        	
					boolean validRTPPort = true;
					boolean validRTCPPort = true;
					if (rtpPort > 0)
						validRTPPort = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
					if (rtspTrack.isRTCP() && rtcpPort > 0)
						validRTCPPort = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
					
					if (!validRTPPort)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.endsWith(3 * 57, "")+sessionKey+Base64.endsWith(-11 - -15, "")+rtpPort);
						allPortsOk = false;
					}
					if (!validRTCPPort)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.concat("", 937 / 149)+sessionKey+Base64.endsWith(60 - 55, "")+rtcpPort);
						allPortsOk = false;
					}
				}

				// After the first rejection warnings stay off until a success, so repeated retries
				// do not flood the log; the reserved session id is dropped.
				if (!allPortsOk)
				{
					logPortWarnings = false;
					if (this.rtpSession == null)
						rtpSessions.removeSession(newSessionID);
					return;
				}
				
				// Port pairs are acquired only after all tracks passed validation, so a rejected
				// description acquires none.
				for(String trackName : trackNames)
				{
					RTPTrack rtspTrack = rtspstream.getTrack(trackName);
					if (rtspTrack == null)
						continue;
					        	
					int rtpPort = rtspTrack.getRTPInPortNum();
	        				        	
					if (rtpPort > 0)
						rtpContext.acquireUDPPortPair(rtpPort);
				}
			}
			
			RTPSession rtpSession = new RTPSession(newSessionID);
			rtpSessions.addSession(rtpSession);
			rtspstream.setMode(2);
			rtpSession.addRTSPStream(rtspstream);
			rtpSession.setAppInstance(appInstance);
			rtspstream.setAppName(appInstance.getApplication().getName());
			rtspstream.setAppInstanceName(appInstance.getName());
			
			// Splits the name into body and extension, using the stream item's extension as the
			// default.
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String streamNameBody = streamNameParts[0];
			String streamExt = streamNameParts[1];
			rtspstream.setStreamName(streamNameBody);
			rtspstream.setStreamNameLogging(streamNameBody);
			rtspstream.setStreamExt(streamExt);
			rtspstream.setStreamType(mediaCasterDef.getStreamType());
			
			
			// Packets are matched by source address rather than by SSRC.
			rtspstream.setCheckSSRC(false);
			rtspstream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus reqStatus = new RTPRequestStatus();
	
			// Announces, creates the stream if announcing did not, then sets up and plays each
			// track and records; the caster takes the session and notifies the provider only when
			// the stream exists.
			rtspstream.announce(reqStatus);
			if (!rtspstream.streamExists())
				rtspstream.createStream(reqStatus);
				
			if (rtspstream.streamExists())
			{
				setStream(rtspstream.getStream());
				List<String> trackNames = rtspstream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack rtpTrack = rtspstream.getTrack(trackName);
					if (rtpTrack == null)
						continue;
					rtpTrack.setup(reqStatus,null);
					rtpTrack.play(reqStatus,false);
				}
				rtspstream.record(reqStatus);
				
				rtspstream.getMetadataPacket();
				
				this.rtpSession = rtpSession;
				onSessionStart(rtpSession);
			}
			
			if (this.rtpSession == null)
				rtpSessions.removeSession(newSessionID);
		}
	}

	/**
	 * The provider is told first, even when there is no session; then the session is shut down in
	 * the RTP context, the stream's live packetizer is removed and the stream cleared.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(16 - -52, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		synchronized (lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);

			RTPSession rtspSession = rtpSession;
			if (rtspSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(rtspSession);
				IMediaStream stream = getStream();
				if (stream != null)
				{
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				}
				setStream(null);
			}
			rtpSession = null;
			// Resetting to -1 makes the watchdog's stall detection start fresh with the next
			// session.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * reconnectPending and watchdogRunning are guarded by watchdogLock, the rest by lock; where
	 * both are held, lock is taken first.
	 */
	private boolean reconnectPending = false;
	private boolean watchdogRunning = false;
	private Object watchdogLock = new Object();
	private String streamName = null;
	private boolean connectRequested = false;
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName = JSON.concat("", 663 / 124);
	private boolean logPortWarnings = true;
	private int reconnectCount = 0;
	
	private int rtpRequestTransportMode = RTSPTRANSPORTMODE_UDP; // how to pull from rtsp source

	/**
	 * Always returns true; the actual connection happens asynchronously in Reconnector.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			connectRequested = true;
			scheduleReconnect();
			return true;
		}
	}
	
	/**
	 * The pending check runs under watchdogLock, but the task is submitted after that lock is
	 * released.
	 */
	private final void scheduleReconnect()
	{
		boolean startReconnectTask = false;
		synchronized(watchdogLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				startReconnectTask = true;
			}
		}
		if (startReconnectTask)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Player registration needs no handling here.
	 */
	public void registerPlayer(IMediaStreamPlay mStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mStreamPlay)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(35 - -20, ""));
	}

	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 27 * 17));
	}

	/**
	 * Clearing connectRequested first makes a running Reconnector stop at its next check and makes
	 * the session handler ignore disconnects.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 811 / 239)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			connectRequested = false;
			setStreamRunning(false);
			closeRTPSession();
		}
	}

	/**
	 * Unlike disconnect, leaves connectRequested set, so the scheduled reconnect goes ahead.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(926 / 160, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.endsWith(117 + 93, ""));
			setStreamRunning(false);
			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Only streams supporting timecode control are reset; others just log a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.endsWith(368 / 56, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.concat("", -55 - 35));
		}
	}

	/**
	 * Behaves the same whatever immediate is: a full disconnect.
	 */
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(56 - -42, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.concat("", 49 * 31)+streamName);
		disconnect();
	}
		
	/**
	 * Skipped, returning false, while a reconnect is pending; watchdogRunning makes Reconnector
	 * hold off its attempts during the pass, and is cleared even when the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(watchdogLock)
		{
			if (reconnectPending)
				return false;
			watchdogRunning = true;
		}
		
		boolean result = false;
		try
		{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(39 * 25, ""),JSON.concat("", 18 + 40),getContextStr(), e.toString()));
		}
		
		synchronized(watchdogLock)
		{
			watchdogRunning = false;
		}
		
		return result;
	}
	
	/**
	 * Always returns false. When the provider's doIdle returns true, the stall check is skipped
	 * and reason 0 is recorded. Reason codes: 1 timeout disabled, 6 no session, 4 no stream, 100
	 * stream checked and advancing, 101 stalled.
	 */
	public boolean doWatchdogInternal()
	{
		boolean doReset = false;
		
		synchronized (lock)
		{
			if (dataProvider != null)
				doReset = dataProvider.doIdle(this);
		}
	
		if (validateMediaCaster())
		{
			boolean streamTimedOut = false;
			int streamTimeoutReason = 0;
			long stoppedInterval = 0;

			long currentTime = System.currentTimeMillis();

			if (!doReset)
			{
				if (streamTimeout <= 0)
				{
					// timeout disabled
					streamTimeoutReason = 1;
				}
				else
				{
					synchronized (lock)
					{
						if (rtpSession == null)
						{
							// no RTP session
							streamTimeoutReason = 6;
						}
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								// stream not found
								streamTimeoutReason = 4;
							}
							else
							{
								streamTimeoutReason = 100;

								// set when no new packet arrived since the last check
								boolean streamStalled = false;
								// Example: the last pass saw seq 41 and this pass again sees 41,
								// so the stream is stalled and the time is stored; a later stalled
								// pass 12000 ms after that, with streamTimeout 10000, gives
								// stoppedInterval 12000 > 10000 and times out. An empty packet
								// list also counts as stalled.
								List<AMFPacket> playPackets = stream.getPlayPackets();
								if (playPackets.size() == 0)
								{
									streamStalled = true;
								}
								else
								{
									long seq = playPackets.get(playPackets.size() - 1).getSeq();
									if (seq != streamLastSeq)
									{
										streamLastSeq = seq;
									}
									else
									{
										streamStalled = true;
									}
								}

								if (streamStalled)
								{
									streamTimeoutReason = 101;
									if (streamMissingTime == -1)
									{
										streamMissingTime = currentTime;
									}
									else
									{
										stoppedInterval = (currentTime - streamMissingTime);
										if (stoppedInterval > streamTimeout)
											streamTimedOut = true;
									}
								}
								else
									streamMissingTime = -1;

								if (streamTimedOut)
								{
									setStreamRunning(false);
									resetStreamTimeout();

									// The reset happens only when the base class allows it;
									// forceReset then closes the session and schedules a
									// reconnect, and lock is re-entered safely since it is already
									// held.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(757 / 127, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith(-16 - -57, "") + streamTimeout + JSON.concat("", -5 - 23) + stoppedInterval + JSON.concat("", -52 - -64) + streamTimeoutReason);
										setStreamTimeoutLastReset(currentTime);
										forceReset();
									}
								}
								else if (!streamStalled)
									setStreamRunning(true);
							}
						}
					}
				}
			}

			// Recorded on every pass that validateMediaCaster accepts, including passes where the
			// check was skipped.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(currentTime);
		}

		return false;
	}

	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpTransport)
	{
		this.rtpRequestTransportMode = rtpTransport;
	}

}
