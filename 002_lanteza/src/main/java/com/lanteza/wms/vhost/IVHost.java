/*
 * Declares what a virtual host implementation must provide: lookup of clients by integer id and of
 * applications and instances by name, access to its thread pools, I/O scheduler and per-protocol
 * counters, getter and setter pairs for timeouts, pool sizes and idle-worker tuning, and lifecycle
 * calls for applications, host ports and startup streams. It also fixes integer and byte codes for
 * license counters, protocol counters, codecs, file formats and content types, which callers pass
 * around as plain numbers. Methods written with and without the abstract keyword are identical,
 * since every interface method is implicitly public and abstract.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	/**
	 * A fixed host name string kept in one place so every caller uses the same text; like every
	 * field in an interface it is implicitly public static final.
	 */
	public static final String VHOST_DEFAULT = "_defaultVHost_";

	/**
	 * License counter slots run without gaps from 0 to 19, so LICENSECOUNTER_TOTAL (20) equals
	 * their count and can size an array indexed by them.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	/**
	 * This is a count, not a slot: indexes 0 to 19 are all taken, so an array of this length holds
	 * one entry per counter, and index 20 would be out of bounds.
	 */
	public static final int LICENSECOUNTER_TOTAL = 20;
	
	/**
	 * Protocol counter slots run from 0 to 7, with COUNTER_TOTAL (8) as their count; the int
	 * overloads of getIoPerformanceCounter and getConnectionCounter take a parameter named
	 * protocolCounterType.
	 */
	public static final int COUNTER_RTMP = 0;
	public static final int COUNTER_RTP = 1;
	public static final int COUNTER_HTTPCUPERTINO = 2;
	public static final int COUNTER_HTTPSMOOTH = 3;
	public static final int COUNTER_HTTPSANJOSE = 4;
	public static final int COUNTER_HTTPWEBM = 5;
	public static final int COUNTER_HTTPMPEGDASH = 6;
	public static final int COUNTER_HTTPDVRCHUNKS = 7;
	public static final int COUNTER_TOTAL = 8;

	/**
	 * Unknown is -1, which lies outside the range 2 to 11 used by the named video codecs, so it
	 * cannot collide with a real code.
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	public static final int CODEC_VIDEO_SPARK = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	public static final int CODEC_AUDIO_UNKNOWN = -1;
	public static final int CODEC_AUDIO_PCM_BE = 0;
	public static final int CODEC_AUDIO_PCM_SWF = 1;
	/**
	 * Shares the value 1 with CODEC_AUDIO_PCM_SWF, so a switch on audio codec values cannot list
	 * both as separate case labels, and the two compare equal.
	 */
	public static final int CODEC_AUDIO_AC3 = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_PCM_LE = 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	public static final int CODEC_AUDIO_RESERVED = 9;
	/**
	 * Shares 9 with CODEC_AUDIO_RESERVED, so the same equal-value rule as the AC3 and PCM_SWF pair
	 * applies.
	 */
	public static final int CODEC_AUDIO_VORBIS = 9;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_AUDIO_SPEEX = 11;
	public static final int CODEC_AUDIO_MP3_8 = 15;

	/**
	 * Stream and file format codes also use -1 for unknown.
	 */
	public static final int CODEC_STREAM_UNKNOWN = -1;
	public static final int CODEC_STREAM_MP2T = 0;

	public static final int FILEFORMAT_UNKNOWN = -1;
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;

	/**
	 * Content type codes are bytes; CONTENTTYPE_UKNOWN is spelled as it stands, and every
	 * reference must match that spelling.
	 */
	public static final byte CONTENTTYPE_UKNOWN = 0x00;
	public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x01;


	public static final byte CONTENTTYPE_WATCHDOG = 0x03;

	public static final byte CONTENTTYPE_BUFFERSIZE = 0x04;
	public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
	public static final byte CONTENTTYPE_SETBANDWIDTH = 0x06;

	public static final byte CONTENTTYPE_AUDIO = 0x08;
	public static final byte CONTENTTYPE_VIDEO = 0x09;

	/**
	 * 0x12 and (byte)18 are the same value, so CONTENTTYPE_DATA and CONTENTTYPE_DATA0 are
	 * interchangeable; DATA3 is 15, three lower.
	 */
	public static final byte CONTENTTYPE_DATA = 0x12;
	public static final byte CONTENTTYPE_DATA0 = (byte)18;
	public static final byte CONTENTTYPE_DATA3 = (byte)15;

	/**
	 * Same pattern: 0x13 equals 19 for SHAREDOBJECTS0, and SHAREDOBJECTS3 is 16, three lower.
	 */
	public static final byte CONTENTTYPE_SHAREDOBJECTS = 0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS0 = (byte)19;
	public static final byte CONTENTTYPE_SHAREDOBJECTS3 = (byte)16;

	/**
	 * Same pattern again: 0x14 equals 20 for FUNCTION0, and FUNCTION3 is 17; MEDIACHUNK at 22 sits
	 * outside these triples.
	 */
	public static final byte CONTENTTYPE_FUNCTION = 0x14;
	public static final byte CONTENTTYPE_FUNCTION0 = (byte)20;
	public static final byte CONTENTTYPE_MEDIACHUNK = (byte)22;
	public static final byte CONTENTTYPE_FUNCTION3 = (byte)17;

	/**
	 * 0x7f is 127, the largest positive byte, so the cast keeps the value positive.
	 */
	public static final byte CONTENTTYPE_PLAYCALLBACK = (byte)0x7f;

	/**
	 * String constants; callers that refer to them by these names stay consistent if the text
	 * changes.
	 */
	public static final String ACCEPTORS_ACCEPTOR = "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
	
	/**
	 * init takes a name and shutdown takes nothing; isShuttingDown and setShuttingDown expose a
	 * separate flag that the interface does not link to either call.
	 */
	public abstract void init(String vhostName);

	public abstract void shutdown();

	public abstract StreamList getStreamTypes();

	public abstract String getProperty(String propertyName);

	public abstract int getClientTimeout();

	public abstract int getNextNetConnectionId();

	/**
	 * Two lookups by integer id; the second adds an isRaw flag whose meaning is left to the
	 * implementation.
	 */
	public abstract IClient getClient(int clientId);

	public abstract IClient getClient(int clientId, boolean isRaw);

	/**
	 * removeClient and killClient take the same int id and return nothing, so a caller cannot tell
	 * from the call whether the id was known.
	 */
	public abstract void removeClient(int clientId);

	public abstract void killClient(int clientId);

	/**
	 * Takes a String session id, unlike the int ids used by the client calls above.
	 */
	public abstract void killRTSPSession(String mWowzaRTSPSessionId);

	/**
	 * Declared without abstract but identical in effect; it takes both an application name and an
	 * instance name, while getApplication takes the application name alone.
	 */
	public IApplicationInstance getApplicationInstance(String appName, String appInstName);
	public abstract IApplication getApplication(String appName);

	public abstract boolean isApplicationLoaded(String appName);

	public abstract String getHomePath();

	public abstract WMSProperties getProperties();

	/**
	 * Pool sizes and timeouts from here on come as int getter and setter pairs, and the interface
	 * sets no range on any of them.
	 */
	public abstract int getCoreTransportPoolSize();

	public abstract void setCoreTransportPoolSize(int coreTransportPoolSize);

	public abstract int getCoreHandlerPoolSize();

	public abstract void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public abstract int getFileIOPoolSize();

	public abstract void setFileIOPoolSize(int fileIOPoolSize);

	public abstract void setClientTimeout(int clientTimeout);

	public abstract HostPortList getHostPortsList();

	/**
	 * All three ThreadPool getters carry NoMBean, as do init, terminate, execute and getExecutor
	 * in ThreadPool itself.
	 */
	@NoMBean
	public abstract ThreadPool getThreadPool();
	@NoMBean
	public abstract ThreadPool getTransportThreadPool();
	@NoMBean
	public abstract ThreadPool getHandlerThreadPool();

	public abstract String getName();

	public abstract void setAdminInterfaceHostPort(HostPort admin);

	public abstract int getClientCount();

	public abstract int getNetConnectionProcessorCount();

	public abstract void setNetConnectionProcessorCount(int netConnectionProcessorCount);

	/**
	 * Listeners are registered through add and remove pairs that take the same notify type, so one
	 * object can be added and later removed.
	 */
	public abstract void addApplicationListener(IApplicationNotify notify);

	public abstract void removeApplicationListener(IApplicationNotify notify);

	public abstract void addAcceptorListener(IAcceptorNotify notify);

	public abstract void removeAcceptorListener(IAcceptorNotify notify);

	public abstract IOScheduler getIOScheduler();

	public abstract IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * The overloads that take protocolCounterType return per-protocol objects; the no-argument
	 * getConnectionCounter returns a ConnectionCounter, while the per-protocol one returns a
	 * ConnectionCounterSimple.
	 */
	public abstract IOPerformanceCounter getIoPerformanceCounter(int protocolCounterType);

	public abstract ConnectionCounter getConnectionCounter();

	public abstract ConnectionCounterSimple getConnectionCounter(int protocolCounterType);

	/**
	 * Uptime is offered three ways: a String start date, a String duration and a double count of
	 * seconds.
	 */
	public abstract String getDateStarted();

	public abstract String getTimeRunning();

	public abstract double getTimeRunningSeconds();

	public abstract int getConnectionLimit();

	public abstract MediaReaderList getMediaReaders();

	public abstract MediaWriterList getMediaWriters();

	/**
	 * Returns a raw Map, so entries come back untyped and need casts at the call site.
	 */
	public abstract Map getMp3TagMap();

	public abstract CEACaptionConversionContext getCEACaptionConversionContext();

	public abstract void updateLoggingDuration();

	public abstract int getApplicationTimeout();

	public abstract void setApplicationTimeout(int applicationTimeout);

	public abstract int getPingTimeout();

	public abstract void setPingTimeout(int pingTimeout);

	public abstract int getValidationFrequency();

	public abstract void setValidationFrequency(int validationFrequency);

	public abstract int getMaximumPendingWriteBytes();

	public abstract void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public abstract int getMaximumPendingReadBytes();

	public abstract void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public abstract int getMaximumSetBufferTime();

	public abstract void setMaximumSetBufferTime(int maximumSetBufferTime);

	/**
	 * Returns the read-write lock instead of taking it, so callers acquire and release it
	 * themselves and control the order.
	 */
	public abstract WMSReadWriteLock getApplicationLock();

	public abstract int getClientIdleFrequency();

	public abstract void setClientIdleFrequency(int clientIdleFrequency);

	public abstract int getRTPIdleFrequency();

	public abstract void setRTPIdleFrequency(int rtpIdleFrequency);

	public abstract int getNetConnectionIdleFrequency();

	public abstract void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public abstract int getIdleCheckFrequency();

	public abstract void setIdleCheckFrequency(int idleCheckFrequency);

	public abstract int getIdleWorkerCount();

	public abstract void setIdleWorkerCount(int numIdleWorkerCount);

	public abstract int getKeepAliveTimeout();

	public abstract void setKeepAliveTimeout(int keepAliveTimeout);

	/**
	 * Idle-worker listeners follow the same add and remove pairing as the application and acceptor
	 * listeners.
	 */
	public abstract void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);

	public abstract void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);

	public abstract HostPortConfig getNetConnectionHostPortConfig();
	
	public abstract MediaCasterSettings getMediaCasterSettings();
	
	public abstract MediaCasterList getMediaCasterList();

	/**
	 * Returns a raw List; neither this method nor getApplicationFolderNames fixes the element type
	 * in its signature.
	 */
	public List getApplicationNames();

	public List getApplicationFolderNames();

	public boolean applicationExists(String applicationName);

	public RTPContext getRTPContext();
	
	public HTTPStreamerContext getHTTPStreamerContext();

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	public AuthenticationList getAuthenticationList();

	public abstract int getIdleMinimumWaitTime();

	public abstract void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	public abstract IdleWorkersUtil getIdleWorkers();

	public abstract boolean isShuttingDown();

	public abstract void setShuttingDown(boolean vhostShuttingDown);

	public void reparentClient(IClient client);

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);
	
	public void shutdownApplication(String appName);

	/**
	 * The one-argument shutdownApplication leaves out the isRestart flag that this form takes.
	 */
	public void shutdownApplication(String applicationName, boolean isRestart);

	public void unbindAllHostPorts();

	public void suspendAllHostPorts();

	/**
	 * Closes a single HostPort with a flag named setRunningState, whereas unbindAllHostPorts and
	 * suspendAllHostPorts act on all ports and take no arguments.
	 */
	public void closeHostPort(HostPort hostPort, boolean setRunningState);

	public boolean isSuspended();

	/**
	 * touch and start each come in a form without an instance name and a form with one, and all
	 * four return boolean.
	 */
	public abstract boolean touchApplicationInstance(String applicationName);

	public abstract boolean touchApplicationInstance(String applicationName, String instanceName);

	public abstract boolean startApplicationInstance(String applicationName);

	public abstract boolean startApplicationInstance(String applicationName, String instanceName);

	public UDPTransportManager getUDPTransportManager();

	public HTTPStreamerList getHTTPStreamerList();

	/**
	 * The parameter is spelled adatperId as it stands; it is the same String id type that
	 * putHTTPStreamerAdapter takes, and getHTTPStreamerAdapterIDs returns such ids as a
	 * List<String>.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adatperId);
	
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter);
	
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	public TimedTextProviderConfiguration getTimedTextProviderConfig();
	
	/**
	 * Startup streams are StartupStream beans: addStartupStream takes one at a time, and
	 * getStartupStreams returns a typed list.
	 */
	public List<StartupStream> getStartupStreams();
	
	public void addStartupStream(StartupStream startupStream);
	
	/**
	 * The accessor pair is spelled StartStarup as it stands; it is separate from
	 * startStartupStreams and stopStartupStreams, which take no arguments.
	 */
	public boolean isStartStarupStreams();
	
	public void setStartStarupStreams(boolean startStartupStreams);

	public void startStartupStreams();
	
	public void stopStartupStreams();
	
	public boolean createApplication(String applicationName, String sourceFolder, String sourceFile);

	public boolean removeApplication(String applicationName);

	/**
	 * readVHostConfig returns the configuration as a String, and writeVHostConfig takes it back as
	 * confXML with a boolean result, so a read, edit and write round trip works on plain text.
	 */
	public String readVHostConfig(String configFile);
	
	public boolean writeVHostConfig(String configFile, String confXML);

	public DvrRecorderList getDvrRecorderList();

	public DvrStoreList getDvrStoreList();
	
	public int getMediaReaderContentType(String streamName);
	
	/**
	 * Returns nothing: results go into the caller's boolean array, which the caller must allocate
	 * at whatever length the implementation expects.
	 */
	public void getProtocolUsage(boolean usedProtocols[]);

	public TranscoderVODContext getTranscoderVODContext();
	
	/**
	 * HTTP streamer and RTSP each get a validator getter and setter pair and a separate int
	 * maximum path length pair.
	 */
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator();

	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator requestValidator);
	
	public int getHTTPStreamerMaxPathLen();

	public void setHTTPStreamerMaxPathLen(int maxPathLen);
	
	public IVHostRTSPRequestValidator getRTSPRequestValidator();

	public void setRTSPRequestValidator(IVHostRTSPRequestValidator requestValidator);
	
	public int getRTSPMaxPathLen();

	public void setRTSPMaxPathLen(int maxPathLen);

	/**
	 * The timeout is in seconds, as the setter's parameter name timeoutSeconds states.
	 */
	public int getUnidentifiedSessionTimeout();

	public void setUnidentifiedSessionTimeout(int timeoutSeconds);

	public SRTContext getSRTListenerContext();
}
