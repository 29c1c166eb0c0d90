/*
 * Bridges an SRT listener-mode session to the media-caster contract. SRT events (connect start,
 * success and failure, data read, read timeout, write failure and disconnect) update run state,
 * pass payload bytes to the configured data type, notify the application instance, then go to
 * registered ILiveMediaSRTNotify listeners. A periodic doWatchdog call compares the source
 * stream's newest play-packet sequence against streamTimeout, and when the stream is absent or
 * stalled and the validator agrees it forces a reset. The SRT session, data type, application
 * instance and stream item come in through setters and are dereferenced without null checks on
 * most event paths, so they must be set before events arrive. Stall-tracking fields and run-state
 * transitions are guarded by the shared lock object.
 */
package com.lanteza.wms.protocol.srtListener;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.srt.ILiveMediaSRTNotify;
import com.lanteza.wms.protocol.srt.SRTInternalNotifier;
import com.lanteza.wms.protocol.srt.SRTSessionIO;
import com.lanteza.wms.protocol.srt.socket.SRTNativeTraceStats;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.common.IoSession;

public class LiveMediaSRTListenerReceiver implements SRTInternalNotifier, IMediaCaster {
	private static final Class<LiveMediaSRTListenerReceiver> selfClass = LiveMediaSRTListenerReceiver.class;
    /**
     * Guarded by its own monitor rather than lock; every dispatch loop iterates a copy from
     * snapshotListeners, so adding a listener during a callback cannot break the iteration and
     * only takes effect from the next event.
     */
    private final List<ILiveMediaSRTNotify> listeners = new ArrayList<ILiveMediaSRTNotify>();
    private static final String placeholderPrefix = "";
    private static final String placeholderSuffix = "";
    public static final int DEFAULT_SRT_STREAMTIMEOUT = 5000;
    private static final String uriKey = "uri";
    private static final String placeholderAlt = "";
    private static final String placeholderExtra = "";
    /**
     * Set through setSrtReceiverSession; shutdown checks it for null, but forceReset and
     * getSRTNativeStats dereference it directly.
     */
    private SRTListenerModeSession srtSession = null;
    /**
     * Receives every payload through onData, is connected on connect success and disconnected when
     * the stream session stops.
     */
    private ILiveMediaSRTListenerDataType dataType = null;
    private boolean debugEnabled = false;
    /**
     * Cleared at each connect start so the first data read after each connect logs its latency
     * exactly once.
     */
    private AtomicBoolean dataReadFlag = new AtomicBoolean(false);
    /**
     * Wall-clock millis of the latest onConnectStart, the base for the first-data latency logged
     * in onDataRead.
     */
    private long connectStartTime;
    private boolean unusedFlag = false;
    public static boolean debugLog = false;
    /**
     * Default for streamTimeout, the stall limit in milliseconds used by checkStreamProgress.
     */
    public static final int DEFAULT_STREAMTIMEOUT = 12000;
    public static final int DEFAULT_RECONNECTWAITTIME = 3000;
    protected IApplicationInstance appInstance = null;
    protected String streamName;
    protected volatile IMediaStream stream = null;
    protected String streamExt = MediaStream.BASE_STREAM_EXT;
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamItem mediaCasterStreamItem = null;
    protected WMSProperties properties = new WMSProperties();
    /**
     * For this field and the two below, -1 means the event has not been recorded.
     */
    protected long connectLastAttempt = -1L;
    protected long connectLastSuccess = -1L;
    protected long connectLastForceReset = -1L;
    protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
    /**
     * -1 while packets are advancing or after a reset; otherwise the millis at which the watchdog
     * first saw no new packet.
     */
    protected volatile long streamMissingTime = -1L;
    /**
     * Sequence of the newest play packet seen by the watchdog; -1 before any was seen or after
     * resetStreamTimeout.
     */
    protected volatile long streamLastSeq = -1L;
    /**
     * Result code of the latest watchdog check: 4 when there is no stream, 101 when stalled past
     * streamTimeout, 100 otherwise.
     */
    protected int streamTimeoutReason = 0;
    protected volatile long streamTimeoutLastTime = -1L;
    protected volatile long streamTimeoutLastReset = -1L;
    protected volatile boolean streamIsRunning = false;
    /**
     * Incremented on each not-running to running transition, so readers can tell that a restart
     * happened between two reads.
     */
    protected volatile long streamRunningIndex = 0L;
    /**
     * Nothing in this class adds to this list, so isSession reports false unless a subclass fills
     * it.
     */
    protected List<IoSession> sessions = new ArrayList<IoSession>();
    /**
     * Guards the stall-tracking fields, run-state transitions and stream assignment; handed out by
     * getLock so outside code can coordinate with the watchdog.
     */
    protected final Object lock = new Object();
    protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
    protected int mediaCasterType = 0;
    protected volatile String contextStr;

    /**
     * Seeds streamName and contextStr with default text, then rebuilds contextStr from
     * initContextString, which replaces the first value assigned to it here.
     */
    public LiveMediaSRTListenerReceiver() {
        int nameSeed = CommandInterfaceRequestEncoder$1.replace();
        this.streamName = CommandInterfaceRequestEncoder$1.replace(nameSeed * 2 % nameSeed == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(20, ""), 5 + 9);
        int contextSeed = CommandInterfaceRequestEncoder$1.replace();
        this.contextStr = CommandInterfaceRequestEncoder$1.replace(contextSeed * 2 % contextSeed == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(83, ""), 47 * 33);
        // Type code reported by getMediaCasterType until setMediaCasterType changes it.
        this.mediaCasterType = 6;
        // appInstance is still null at this point, so only streamName contributes; contextStr is
        // not rebuilt later when setAppInstance or setMediaCasterId run.
        this.contextStr = this.initContextString();
    }

    /**
     * Empty: the values it receives reach this object only through the individual setters.
     */
    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt) {
    }

    @Override
    public void registerPlayer(IMediaStreamPlay mediaStreamPlay) {
    }

    @Override
    public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay) {
    }

    /**
     * Empty, like sessionClosed, because this receiver keeps no MINA sessions.
     */
    @Override
    public void sessionOpened(IoSession session) {
    }

    @Override
    public void sessionClosed(IoSession session) {
    }

    /**
     * Disconnects the SRT session if one is set, then stops the stream session only while running,
     * so the data type is disconnected and timecodes reset at most once per run; finally logs with
     * the context string.
     */
    @Override
    public void shutdown(boolean suppressKeepAlive) {
        if (this.srtSession != null) {
            this.srtSession.disconnect();
        }

        if (this.streamIsRunning) {
            this.stopStreamSession();
        }

        int seed = CommandInterfaceRequestEncoder$1.replace();
        WMSLoggerFactory.getLogger(selfClass).info(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0
                ? CommandInterfaceRequestEncoder$1.replace("", 65)
                : "", -12 - -29) + this.contextStr + "");
    }

    /**
     * Does nothing when not running, so repeated calls are harmless. Otherwise it stops the stream
     * session first (clearing the running flag, disconnecting the data type, resetting timecodes)
     * and only then resets the SRT session, which must already be set.
     */
    @Override
    public void forceReset() {
        if (this.streamIsRunning) {
            this.stopStreamSession();
            this.srtSession.resetSession();
        }

    }

    /**
     * Always returns false; any exception is logged with the context string instead of
     * propagating. Example with streamTimeout 12000: a check at 1000 ms that sees no new packet
     * records a missing time of 1000 and gives 100; a check at 13000 ms still without a new packet
     * finds 12000 >= 12000, gives 101, and resets if the validator allows. The missing time is
     * cleared only by resetStreamTimeout on the next connect success, so later checks keep giving
     * 101 while forceReset does nothing.
     */
    @Override
    public boolean doWatchdog() {
        try {
            if (this.validateMediaCaster()) {
                long timeNow = System.currentTimeMillis();
                int reasonCode = this.evaluateStreamStatus(timeNow);
                // The code and the time are recorded on every validated check, even when nothing
                // is reset, so the getters reflect the latest evaluation.
                this.setStreamTimeoutReason(reasonCode);
                this.setStreamTimeoutLastTime(timeNow);
                // Because of the short-circuit, the validator's reset hook is consulted only when
                // the stream is missing or stalled.
                if (reasonCode != 100 && this.resetMediaCaster()) {
                    if (this.debugEnabled) {
                        int seed = CommandInterfaceRequestEncoder$1.replace();
                        WMSLoggerFactory.getLogger(selfClass).info(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
                                ? LiveStreamRecorderBase$1.regionMatches(46, "")
                                : "", 81 + 87) + reasonCode);
                    }

                    this.forceReset();
                }
            }
        } catch (Exception e) {
            int formatSeed = CommandInterfaceRequestEncoder$1.replace();
            String format = CommandInterfaceRequestEncoder$1.replace(formatSeed * 2 % formatSeed != 0
                    ? LiveStreamRecorderBase$1.regionMatches(98, "")
                    : "", 98 - 21);
            int argSeed = CommandInterfaceRequestEncoder$1.replace();
            WMSLoggerFactory.getLogger(selfClass).error(String.format(format, CommandInterfaceRequestEncoder$1.replace(argSeed * 4 % argSeed != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 107)
                    : "", 15 * 37), this.contextStr), e);
        }

        return false;
    }

    /**
     * Maps the stream state to a watchdog code: 4 for no stream, 101 when checkStreamProgress
     * reports a stall, 100 otherwise.
     */
    private final int evaluateStreamStatus(long timeNow) {
        IMediaStream s = this.getStream();
        if (s == null) {
            return 4;
        } else {
            return !this.checkStreamProgress(s, timeNow) ? 101 : 100;
        }
    }

    /**
     * Allows the reset by default when there is no application instance or no validator. A
     * LiveMediaSRTListenerReceiver$IOException here vetoes the reset instead of reaching
     * doWatchdog.
     */
    protected boolean resetMediaCaster() {
        try {
            boolean allow = true;
            if (this.appInstance != null) {
                IMediaCasterValidateMediaCaster vmc = this.appInstance.getMediaCasterValidator();
                if (vmc != null) {
                    allow = vmc.onResetMediaCaster(this.appInstance, this);
                }
            }

            return allow;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
            return false;
        }
    }

    public void setStreamTimeoutReason(int streamTimeoutReason) {
        try {
            this.streamTimeoutReason = streamTimeoutReason;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
        try {
            this.streamTimeoutLastTime = streamTimeoutLastTime;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    /**
     * Same default-allow rule as resetMediaCaster, but an exception here goes to doWatchdog's
     * catch and skips the whole check.
     */
    protected boolean validateMediaCaster() {
        boolean allow = true;
        if (this.appInstance != null) {
            IMediaCasterValidateMediaCaster vmc = this.appInstance.getMediaCasterValidator();
            if (vmc != null) {
                allow = vmc.onValidateMediaCaster(this.appInstance, this);
            }
        }

        return allow;
    }

    /**
     * Clears both stall-tracking fields together under the lock, so the next watchdog check starts
     * its count from scratch; called on each connect success.
     */
    public void resetStreamTimeout() {
        synchronized (this.lock) {
            this.streamMissingTime = -1L;
            this.streamLastSeq = -1L;
        }
    }

    /**
     * Progress means that the newest play packet's sequence differs from the last one seen. Any
     * change counts, including a lower sequence after a restart. An empty packet list is handled
     * like an unchanged sequence.
     */
    private final boolean checkStreamProgress(IMediaStream s, long timeNow) {
        synchronized (this.lock) {
            List<AMFPacket> playPackets = s.getPlayPackets();
            if (playPackets.size() != 0) {
                long lastPacketId = ((AMFPacket)playPackets.get(playPackets.size() - 1)).getSeq();
                if (lastPacketId != this.streamLastSeq) {
                    this.streamLastSeq = lastPacketId;
                    this.streamMissingTime = -1L;
                    return true;
                }
            }

            // A stall is reported only after a missing time was already recorded by an earlier
            // check, so at least two checks are needed before returning false.
            if (this.streamMissingTime != -1L && timeNow - this.streamMissingTime >= (long)this.streamTimeout) {
                return false;
            }

            // The first check without progress starts the timer and still reports progress.
            if (this.streamMissingTime == -1L) {
                this.streamMissingTime = timeNow;
            }
            return true;
        }
    }

    /**
     * Clears the running flag first, which sends the stop notification, then disconnects the data
     * type and resets timecodes. A LiveMediaSRTListenerReceiver$IOException from any step ends the
     * sequence quietly.
     */
    private final void stopStreamSession() {
        try {
            this.setStreamRunning(false);
            this.dataType.disconnect();
            this.resetStreamTimecodes();
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    /**
     * Does nothing without a stream; resets timecodes only when the stream supports
     * IMediaStreamTimecodeControl and logs a warning otherwise.
     */
    private final void resetStreamTimecodes() {
        IMediaStream in = this.getStream();
        if (in != null) {
            if (in instanceof IMediaStreamTimecodeControl) {
                if (this.debugEnabled) {
                    int seed = LiveStreamRecorderBase$1.regionMatches();
                    WMSLoggerFactory.getLogger(selfClass).info(LiveStreamRecorderBase$1.regionMatches(-9 - -49,
                            seed * 5 % seed != 0
                            ? LiveStreamRecorderBase$1.regionMatches(15, "")
                            : "") + this.contextStr + "");
                }

                ((IMediaStreamTimecodeControl)in).resetTimecodes();
            } else {
                int seed = LiveStreamRecorderBase$1.regionMatches();
                WMSLoggerFactory.getLogger(selfClass).warn(LiveStreamRecorderBase$1.regionMatches(1068 / 221,
                        seed * 3 % seed == 0
                        ? ""
                        : CommandInterfaceRequestEncoder$1.replace("", 75)));
            }
        }

    }

    /**
     * Copies the list under its monitor so callers can iterate without holding it while listener
     * code runs.
     */
    private List<ILiveMediaSRTNotify> snapshotListeners() {
        synchronized (this.listeners) {
            return new ArrayList(this.listeners);
        }
    }    

    /**
     * There is no duplicate check: a listener added twice is called twice for every event.
     */
    public void addListener(ILiveMediaSRTNotify listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Records the start time and clears the first-read flag before anything else. When the stream
     * item is not valid the receiver shuts down, and neither the application nor the listeners
     * hear about this attempt.
     */
    @Override
    public void onConnectStart(SRTSessionIO session) {
        try {
            this.connectStartTime = System.currentTimeMillis();
            this.dataReadFlag.set(false);
            if (!this.getMediaCasterStreamItem().isValid()) {
                this.shutdown(false);
            } else {
                this.appInstance.notifyMediaCasterConnectStart(this);
                Iterator listenerIterator = this.snapshotListeners().iterator();

                while(listenerIterator.hasNext()) {
                    ILiveMediaSRTNotify listener = (ILiveMediaSRTNotify)listenerIterator.next();
                    listener.onConnectStart(session);
                }
            }
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    /**
     * Logs the socket state, notifies the application, then connects the data type before marking
     * the stream running. The stall timer is cleared last, so the watchdog measures from this
     * connection; listeners are called after all of that.
     */
    @Override
    public void onConnectSuccess(SRTSessionIO session) {
        int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
        String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 4 % prefixSeed != 0
                ? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 120 + 24);
        int stateSeed = CommandInterfaceRequestEncoder$1.replace();
        WMSLoggerFactory.getLogger(selfClass).info(prefix + this.contextStr + CommandInterfaceRequestEncoder$1.replace(stateSeed * 2 % stateSeed == 0
                ? ""
                : LiveStreamRecorderBase$1.regionMatches(34, ""), 55 * 23) + session.getSocketState());
        this.appInstance.notifyMediaCasterConnectSuccess(this);
        this.dataType.connect();
        this.setStreamRunning(true);
        this.resetStreamTimeout();
        Iterator listenerIterator = this.snapshotListeners().iterator();

        while(listenerIterator.hasNext()) {
            ILiveMediaSRTNotify listener = (ILiveMediaSRTNotify)listenerIterator.next();
            listener.onConnectSuccess(session);
        }

    }

    /**
     * Logs only when debug is on and changes no run state; it reports the failure to the
     * application and the listeners.
     */
    public void onConnectFailure(SRTSessionIO session) {
        if (this.debugEnabled) {
            int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
            String prefix = LiveStreamRecorderBase$1.regionMatches(-27 - -52,
                    prefixSeed * 4 % prefixSeed == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(53, ""));
            int stateSeed = LiveStreamRecorderBase$1.regionMatches();
            WMSLoggerFactory.getLogger(selfClass).info(prefix + this.contextStr + LiveStreamRecorderBase$1.regionMatches(31 * 39,
                    stateSeed * 4 % stateSeed == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(103, "")) + session.getSocketState());
        }

        this.appInstance.notifyMediaCasterConnectFailure(this);
        Iterator listenerIterator = this.snapshotListeners().iterator();

        while(listenerIterator.hasNext()) {
            ILiveMediaSRTNotify listener = (ILiveMediaSRTNotify)listenerIterator.next();
            listener.onConnectFailure(session);
        }

    }

    /**
     * Only forwards to listeners; the running flag stays as it is, and stopping is left to
     * shutdown, forceReset or the watchdog path.
     */
    @Override
    public void onDisconnect(SRTSessionIO session) {
        try {
            Iterator listenerIterator = this.snapshotListeners().iterator();

            while(listenerIterator.hasNext()) {
                ILiveMediaSRTNotify listener = (ILiveMediaSRTNotify)listenerIterator.next();
                listener.onDisconnect(session);
            }
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }    

	@Override
	public void onDataRead(SRTSessionIO session, ByteBuffer data) {
        // Reads remaining() bytes from index 0 of the backing array, so the buffer must be
        // array-backed with its content starting at index 0 of that array.
        this.dataType.onData(data.array(), 0, data.remaining());
        // getAndSet makes exactly one caller log per connect, even if reads arrive concurrently.
        if (!this.dataReadFlag.getAndSet(true)) {
            // Example: connect start at 1000 ms and first data at 1350 ms gives 350 ms in the log
            // line.
            long millis = System.currentTimeMillis() - this.connectStartTime;
            int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
            String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 4 % prefixSeed == 0
                    ? ""
                    : LiveStreamRecorderBase$1.regionMatches(72, ""), 51 - 48);
            int middleSeed = CommandInterfaceRequestEncoder$1.replace();
            String middle = CommandInterfaceRequestEncoder$1.replace(middleSeed * 3 % middleSeed == 0
                    ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 52), 35 * 35);
            int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
            WMSLoggerFactory.getLogger(selfClass).info(prefix + this.contextStr + middle + millis + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 3 % suffixSeed != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 23) : "", 59 * 33));
        }
      
        Iterator listenerIterator = this.snapshotListeners().iterator();
        while(listenerIterator.hasNext()) {
            ILiveMediaSRTNotify listener = (ILiveMediaSRTNotify)listenerIterator.next();
            listener.onDataRead(session, data);
        }
	}

	/**
	 * Logs the timeout and socket state, reports it to the application as a connect failure, and
	 * leaves the session running; no reset happens here.
	 */
	@Override
	public void onDataReadTimeout(SRTSessionIO session, long timeOutMs) {
        int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
        String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 2 % prefixSeed != 0
                ? LiveStreamRecorderBase$1.regionMatches(92, "")
                : "", 1177 / 214);
        int middleSeed = CommandInterfaceRequestEncoder$1.replace();
        String middle = CommandInterfaceRequestEncoder$1.replace(middleSeed * 4 % middleSeed != 0
                ? LiveStreamRecorderBase$1.regionMatches(72, "")
                : "", 81 + 39);
        int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
        WMSLoggerFactory.getLogger(selfClass).info(prefix + this.contextStr + middle + timeOutMs + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 3 % suffixSeed == 0
                ? ""
                : CommandInterfaceRequestEncoder$1.replace("", 69), 597 / 168) + session.getSocketState());
        this.appInstance.notifyMediaCasterConnectFailure(this);
        Iterator listenerIterator = this.snapshotListeners().iterator();

        while(listenerIterator.hasNext()) {
            ILiveMediaSRTNotify listener = (ILiveMediaSRTNotify)listenerIterator.next();
            listener.onDataReadTimeout(session, timeOutMs);
        }

    }

    /**
     * Reports a connect failure, then forces a reset (a no-op if the stream is not running) before
     * telling the listeners, so they see the receiver already stopped.
     */
    @Override
    public void onDataWriteFailure(SRTSessionIO session) {
        int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
        String prefix = LiveStreamRecorderBase$1.regionMatches(63 * 11,
                prefixSeed * 3 % prefixSeed == 0
                ? ""
                : CommandInterfaceRequestEncoder$1.replace("", 115));
        int stateSeed = LiveStreamRecorderBase$1.regionMatches();
        WMSLoggerFactory.getLogger(selfClass).info(prefix + this.contextStr + LiveStreamRecorderBase$1.regionMatches(55 + 9,
                stateSeed * 2 % stateSeed == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(30, "")) + session.getSocketState());
        this.appInstance.notifyMediaCasterConnectFailure(this);
        this.forceReset();
        Iterator listenerIterator = this.snapshotListeners().iterator();

        while(listenerIterator.hasNext()) {
            ILiveMediaSRTNotify listener = (ILiveMediaSRTNotify)listenerIterator.next();
            listener.onDataWriteFailure(session);
        }

    }


    /**
     * Reads the statistics without the clear option.
     */
    public SRTNativeTraceStats getSRTNativeStats() {
		try {
			return getSRTNativeStats(false);
		} catch (LiveMediaSRTListenerReceiver$IOException e) {
			return null;
		}
	}
	
	/**
	 * Passes the clear option straight to the SRT session; a
	 * LiveMediaSRTListenerReceiver$IOException gives null.
	 */
	public SRTNativeTraceStats getSRTNativeStats(boolean clear) {
		try {
			return srtSession.getSRTStatistics(clear);
		} catch (LiveMediaSRTListenerReceiver$IOException e) {
			return null;
		}
	}
	
	/**
	 * Must be called before forceReset or the statistics getters are used.
	 */
	public void setSrtReceiverSession(SRTListenerModeSession session) {
		try {
			this.srtSession = session;
		} catch (LiveMediaSRTListenerReceiver$IOException e) {
		}
	}

	/**
	 * Must be called before onConnectSuccess, onDataRead or a stream stop, which all call into the
	 * data type.
	 */
	public void setSrtDataType(ILiveMediaSRTListenerDataType dataT) {
		try {
			this.dataType = dataT;
		} catch (LiveMediaSRTListenerReceiver$IOException e) {
		}
	}

	/**
	 * Joins the application context string, when present, and the stream name with no separator;
	 * if building fails it returns fixed fallback text.
	 */
	protected String initContextString() {
        try {
            StringBuilder sb = new StringBuilder();
            if (this.appInstance != null && this.appInstance.getContextStr() != null) {
                sb.append(this.appInstance.getContextStr());
            }

            if (this.streamName != null) {
                sb.append("" + this.streamName);
            }

            return sb.toString();
        } catch (Exception e) {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            return CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0
                    ? LiveStreamRecorderBase$1.regionMatches(91, "")
                    : "", 112 + 100);
        }
    }

    /**
     * Returns fallback text when contextStr is null instead of returning null.
     */
    public String getContextStr() {
        if (this.contextStr == null) {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            return LiveStreamRecorderBase$1.regionMatches(32 - 62,
                    seed * 5 % seed != 0
                    ? LiveStreamRecorderBase$1.regionMatches(86, "") : "");
        }
        return this.contextStr;
    }

    @Override
    public IVHost getVHost() {
        try {
            return this.appInstance != null ? this.appInstance.getVHost() : null;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
            return null;
        }
    }

    @Override
    public String getMediaCasterId() {
        return this.streamName;
    }

    @Override
    public void setMediaCasterId(String streamName) {
        try {
            this.streamName = streamName;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    @Override
    public IMediaStream getStream() {
        return this.stream;
    }

    /**
     * Assigns the stream and notifies the application while holding the lock; appInstance must
     * already be set, since it is called without a null check.
     */
    @Override
    public void setStream(IMediaStream stream) {
        synchronized (this.lock) {
            this.stream = stream;
            this.appInstance.notifyMediaCasterSetSourceStream(this, stream);
        }
    }

    @Override
    public IApplicationInstance getAppInstance() {
        return this.appInstance;
    }

    @Override
    public void setAppInstance(IApplicationInstance appInstance) {
        try {
            this.appInstance = appInstance;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    @Override
    public MediaCasterItem getMediaCasterDef() {
        return this.mediaCasterDef;
    }

    @Override
    public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
        try {
            this.mediaCasterDef = mediaCasterDef;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    /**
     * Requires mediaCasterDef to be set; the value is the definition's connection timeout.
     */
    @Override
    public int getIdleTimeout() {
        try {
            return this.mediaCasterDef.getConnectionTimeout();
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
            return 0;
        }
    }

    @Override
    public MediaCasterStreamItem getMediaCasterStreamItem() {
        return this.mediaCasterStreamItem;
    }

    @Override
    public int getStreamTimeout() {
        return this.streamTimeout;
    }

    @Override
    public void setStreamTimeout(int streamTimeout) {
        try {
            this.streamTimeout = streamTimeout;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    /**
     * Read under the lock so it agrees with the latest update from checkStreamProgress.
     */
    @Override
    public long getStreamMissingTime() {
        synchronized (this.lock) {
            return this.streamMissingTime;
        }
    }

    @Override
    public long getStreamLastSeq() {
        synchronized (this.lock) {
            return this.streamLastSeq;
        }
    }

    @Override
    public int getStreamTimeoutReason() {
        return this.streamTimeoutReason;
    }

    @Override
    public long getStreamTimeoutLastTime() {
        return this.streamTimeoutLastTime;
    }

    @Override
    public long getStreamTimeoutLastReset() {
        return this.streamTimeoutLastReset;
    }

    /**
     * Locked because sessions is a plain list shared with any code that holds getLock.
     */
    @Override
    public boolean isSession() {
        synchronized (this.lock) {
            return this.sessions.size() > 0;
        }
    }

    @Override
    public boolean isStream() {
        try {
            return this.stream != null;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
            return false;
        }
    }

    @Override
    public long getConnectLastAttempt() {
        return this.connectLastAttempt;
    }

    @Override
    public long getConnectLastSuccess() {
        return this.connectLastSuccess;
    }

    @Override
    public long getConnectLastForceReset() {
        return this.connectLastForceReset;
    }

    @Override
    public void setConnectLastForceReset(long connectLastForceReset) {
        this.connectLastForceReset = connectLastForceReset;
    }

    @Override
    public boolean isStreamIsRunning() {
        return this.streamIsRunning;
    }

    @Override
    public int getReconnectWaitTime() {
        return this.reconnectWaitTime;
    }

    @Override
    public void setReconnectWaitTime(int reconnectWaitTime) {
        try {
            this.reconnectWaitTime = reconnectWaitTime;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

    @Override
    public int getMediaCasterType() {
        return this.mediaCasterType;
    }

    @Override
    public void setMediaCasterType(int type) {
        try {
            this.mediaCasterType = type;
        } catch (LiveMediaSRTListenerReceiver$IOException e) {
        }

    }

	/**
	 * Notifies only on a real transition: false to true increments streamRunningIndex (say 0 to 1)
	 * and sends start, true to false sends stop, and repeating the same value does nothing. The
	 * notification runs after the lock is released, so application callbacks never run while this
	 * lock is held.
	 */
	@Override
	public void setStreamRunning(boolean running) {
		boolean changed = false;

		synchronized (this.lock) {
			if (this.streamIsRunning != running) {
				this.streamIsRunning = running;
				changed = true;
				if (changed && running) {
					++this.streamRunningIndex;
				}
			}
		}

		if (changed) {
			IApplicationInstance appInstance = this.appInstance;
			if (appInstance != null) {
				if (running) {
					appInstance.notifyMediaCasterStreamStart(this);
				} else {
					appInstance.notifyMediaCasterStreamStop(this);
				}
			}
		}

	}

    /**
     * Volatile read without the lock; a value higher than an earlier read means the stream was
     * restarted in between.
     */
    public long getStreamRunningIndex() {
        return this.streamRunningIndex;
    }

    // the IMediaCaster members that an SRT receiver fills from its fields; it has no MINA sessions
    public void addSession(IoSession session) {
    }

    public void removeSession(IoSession session) {
    }

    public IoSession getLastSession() {
        return null;
    }

    public boolean isCurrentSession(IoSession session) {
        return false;
    }

    public String getSessionListDebug() {
        return "";
    }

    /**
     * Outside code can synchronize on this to change the stall-tracking fields atomically with the
     * watchdog.
     */
    public Object getLock() {
        return this.lock;
    }

    public WMSProperties getProperties() {
        return this.properties;
    }

    public String getStreamExt() {
        return this.streamExt;
    }

    public void setStreamExt(String streamExt) {
        this.streamExt = streamExt;
    }

    public void setConnectLastAttempt(long connectLastAttempt) {
        this.connectLastAttempt = connectLastAttempt;
    }

    public void setConnectLastSuccess(long connectLastSuccess) {
        this.connectLastSuccess = connectLastSuccess;
    }

    public void setStreamLastSeq(long streamLastSeq) {
        synchronized (this.lock) {
            this.streamLastSeq = streamLastSeq;
        }
    }

    /**
     * A volatile write without the lock; setting -1 makes the next watchdog check start the stall
     * count again.
     */
    public void setStreamMissingTime(long streamMissingTime) {
        this.streamMissingTime = streamMissingTime;
    }

    public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
        this.streamTimeoutLastReset = streamTimeoutLastReset;
    }
}
