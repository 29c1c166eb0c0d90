package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * The Client class represents an RTMP client.<br>
 * These are the public interface for client specific information to modules and other objects that use client data.<br>
 * Some functions exist that are used internally by Wowza Media Server
 */

public class Client implements IClient {
     
    public static final int CONFIRM_BYTESRECEIVED = 625500;
    public static final int VALIDATIONFREQUENCY = 8000;
    public static final int MAXIMUMPENDINGWRITEBYTES = 0;
    public static final int MAXIMUMPENDINGREADBYTES = 524288;
    public static final int MAXIMUMSETBUFFERTIME = 0;
    
    public static final int SMALLCHUNKSIZE = 512;
    public static final int LARGECHUNKSIZE = 4096;
    
    class FCSubscribeHolder
    {
    	String streamName = null;
    	String mediaCasterName = null;
    	int refCount = 0;
    	List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
    }

    private String flashVer = JSON.concat("", -23 - 16);

    /** Track responses made						*/
    private int responseIndex = 0;

    /** Last request type received					*/
    private int lastRequestType = 0;

    /** Array of playing IInStreams					*/
    private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();

    /** Array of publishing InStreams				*/
    private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

    /** Lock for the sending flag */
    private Object sendLock = new Object();

    /** Flag that indicates if we are currently sending */
    private boolean sending = false;

    /** The Vhost this client has been attached to */
    private IVHost vhost = null;

    /** Determines if the connection was accepted or not
     * This comes from the module.acceptConnection
     * and related functions
     */
    private boolean acceptConnection = true;

    /** Result object for acceptConnection
     */
    private AMFData acceptConnectionObj = null;
    private AMFDataObj acceptConnectionExObj = null;
    private boolean acceptConnectionExIsRedirect = false;

    private String acceptConnectionDescription = null;

    private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();


    /** Media STream type
     */
    private String streamType = Base64.endsWith(7 * 7, "");

    /** IP address of this client
     */
    private String ip = Base64.endsWith(67 + 28, "");
    private String forwardedIP = null;

    // Time logged in
    private long connectTime = 0;
    private long pingRoundTripTime = 0;
    private int flashH264CapableState = 0;  //0 = uninitialized, -1 = not h264 capable, 1 = h264 capable
    private int flashVersion90115State = 0;
    private int flashVersion10State = 0;
    private int flashMediaLiveEncoderState = 0;
    private int liveRepeaterState = 0;
    
    // Handshake type
    private int handshake;
    private int debugDumpData = 0;

    // Partial received data between packets
    private byte[] leftOverData = null;
    private int leftOverMissing = 0;
    private int leftOverCID = -1;

    // Array of AMF objects received in request
    private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

    // Receive chunk size
    private int receiveChunkSize = 128;

    // Send chunk size
    private int sendChunkSize = SMALLCHUNKSIZE;

    // Function information for requests
    private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

    // The next function to send to the client
    private ResponseFunctions respFunctions = new ResponseFunctions();

    // Play streams to respond
    // Clients may have multiple streams playing at the same time...
    private ResponseStreams respStreams = new ResponseStreams();

    // Client AMF Objects for Responses
    private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();

    // Stream index for respAMFObjs
    private Map<IMediaStream, Integer> streamRespAFMIndex = new HashMap<IMediaStream, Integer>();

    // Client AMF Object for Control messages
    private AMFObj controlAMFObj = new AMFObj(5, 0);

    // Used for binary data exchange protocol handshake
    private byte lastHandshakeByte = 0;

    // Statistics of client io performance
    private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
    private IOPerformanceCounter totalIOPerformanceMark = null;
    private IOPerformanceCounter totalIOPerformanceMark2 = null;
    
    // Statistics of media io performance
    private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

    // Next byte read count to trigger and confirm bytes received to the client
    private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

    // Application instance that is accessed by the client
    private IApplicationInstance appInstance = null;

    // Time that this client was last touched
    private long touchTime = 0;
    private Object touchLock = new Object();

    // Flag to indicate if this client is connected
    private boolean connected = false;

    // List of pending request data objects
    private List<RequestData> requestDataList = null;

    // Client Worker thread
    private ClientWorker clientWorker = new ClientWorker(this);

    // Unique Client Id
    private int clientId = -1;

    // Properties
    private WMSProperties properties = new WMSProperties();
    
    // Last used stream id via createStream command
    private int lastStreamId = 0;
    
    // Call results
    private ClientCallResults callResults = new ClientCallResults();
    
    // Ping results
    private ClientPingResults pingResults = new ClientPingResults();
    
    // Shared objects list
    private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
   
    // registered Streams list
    private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
    
    // fast play settings
    private FastPlaySettings fastPlaySettings = null;
    
    // Flag to indicate if we're running the validate handshake
    private boolean validatingConnection = false;
    
    // Time the we last sent the validate handshake
    private long lastValidateTime = 0;
    
    // Flag to indicate if we've been shutdown
    private boolean clientShutdown = false;
    
    // The connection holder for this client
    private ConnectionHolder connectionHolder = new ConnectionHolder(this);
    
    // Time the client started running
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    
    // The buffer time for the client
    private int bufferTime = 0;
    
    private String queryStr = "";
    private String referrer = "";
    
    private String pageUrl = "";
    private String uri = "";
    
    private int protocol = 1;	//RTMP
    private boolean ssl = false;
    private boolean encrypted = false;
    private HostPort serverHostPort = null;
    
    // Immediate idle flag
	private boolean immediateIdle = false;
	
	// Immediate idle lock
	private Object immediateIdleLock = new Object();

	private IoSession ioSession = null;

    private int idleFrequency = 500;
    
    // Stream sample access levels
    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    
    // Live stream access levels
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    
    // SharedObject access levels
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
    
    private ClientWriteListener writeListener = new ClientWriteListener(this);

    private long timebase = 0;
    
    // Don't close a connection when we are waiting for a handler to finish processing data
    // The count of handlers started and not finished
    private int waitingForIOCount = 0;

    // Lock for synchronizing on waitingForIO
    private Object waitingForIOLock = new Object();

    // Time since the client started waiting for IO
    private long waitingForIOSince = -1;

    // for live stream repeaters
    private String repeaterOriginUrl = null;
    
    private int objectEncoding = 0;	//AMF0
    
    private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null); 
    
    private IRTMPEncrypt rtmpEncryptHandlerIn = null;
    private IRTMPEncrypt rtmpEncryptHandlerOut = null;
    
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	private int liveRepeaterCapabilities = 0;

    private Object fcSubscribeLock = new Object();
    private Map<String, FCSubscribeHolder> fcSubscribeMap = null;
    
    // Streams cached by stream id
    private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
    
    private boolean validateFMLEConnections = true;
    
    private long lastReqChunkCounter = 0;
    
    private Object requestLock = new Object();
    private Map<Long, RequestRTMPTHolder> requestPending = null;
    private long requestRTMPTSequence = 1;
    
    private WOWZSession wowzSession = null;
    
    private boolean sendCloseOnRejectConnection = true;
    
    public Client(IVHost inVhost, int inClientId)
    {
        vhost = inVhost;
        clientId = inClientId;
              
        requestDataList = new ArrayList<RequestData>();
        connectTime = System.currentTimeMillis();
        idleFrequency = vhost.getClientIdleFrequency();
        connectionHolder.setConnectionType(0);
        
        // Set an initial size of five for the response and request AMFObjs
        // The response AMFObjs have to be expanded before use as client accesses this list by index  
        for (int i = 0; i <= 4; i++) {
            respAMFObjs.add(null);
            reqAMFObjs.add(null);
        }

        respAMFObjs.set(3, new AMFObj(3, objectEncoding));
        respAMFObjs.set(4, new AMFObj(4, objectEncoding));
    }
    
    public void reparentClient(IVHost inVhost)
    {
        vhost = inVhost;
        idleFrequency = vhost.getClientIdleFrequency();
    }
    
    /**
     * init this Client object
     * @param appInstance the appInstance to connect
     */
    @NoMBean
    public void init(IApplicationInstance appInstance)
    {
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);    	
    }
    
    /**
     * This gives the unique Client-id for this Client during the current server process session
     */
    public int getClientId() 
    {
        return clientId;
    }

    /**
     * This function ensures that the client worker is stopped and waited
     * for whenever a client goes 'idle'
     */
    private final void stopClientWorker()
    {
        if (clientWorker == null)
        {
            return;
        }
        
        int count = 0;
        
        synchronized(clientWorker)
        {
            boolean clientWorkerRunning = clientWorker.isRunning();
            Thread clientWorkerThread = clientWorker.getThread();
            
            if(clientWorkerRunning && clientWorkerThread == null)
            {
                WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith(608 / 113, "") + getClientId());            
                clientWorker.setRunning(false);
                return;
            }
        }
        
        while(clientWorker.isRunning())
        {
            try
            {
                Thread.sleep(100);
            } 
            catch (Exception e) 
            {
            	WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(1373 / 203, "") + e.toString());
            }
            
            count += 1;
            if(count > 100)
            {
                Thread clientWorkerThread = clientWorker.getThread();
                if(clientWorkerThread != null)
                {
                    WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith(335 / 79, "") + getClientId());
                    StackTraceElement[] stackTraceElements = clientWorkerThread.getStackTrace();
                    if(stackTraceElements != null)
                    {
                    	for(int i = 0; i < stackTraceElements.length; i++)
                        {
                            WMSLoggerFactory.getLogger(Client.class).debug(JSON.concat("", 47 * 51) + stackTraceElements[i].getClassName() + "" + stackTraceElements[i].getMethodName() + JSON.concat("", -61 - -28) + stackTraceElements[i].getLineNumber());
                        }
                    }
                    try
                    {
                        clientWorkerThread.interrupt();
                    }
                    catch(Exception e) 
                    {
                    	WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", 58 - 60) + e.toString());
                    }
                }
                else
                {
                	WMSLoggerFactory.getLogger(Client.class).debug(JSON.concat("", 229 / 63) + getClientId());
                }
                break;
            }  
        }
    }

    /**
     * This checks the requestDataList to see if anything is currently there
     * to process
     * @return size of requestDataList
     */
    @NoMBean
    public int getRequestDataSize()
    {
    	int size = 0;
    	
    	synchronized(clientWorker) 
        {
    		size = requestDataList.size();
    	}
    	
    	return(size);
    }

    /**
     * Add request data to process
     * @param data a ByteBuffer of data
     */
    @NoMBean
    public void addRequestData(ByteBuffer data, int recvBytes, int rxSendBuffers, List messages)
    {
        synchronized(clientWorker)
        {
            // Add the data to the list
        	requestDataList.add(new RequestData(data, recvBytes, rxSendBuffers, messages));
            
        	// If there is no client worker running, setup to run one
            if(!clientWorker.isRunning())
            {
                // Add a new worker
                ThreadPool tPool = vhost.getThreadPool();
                clientWorker.setRunning(true);
                tPool.execute(clientWorker);
            }
        }
    }
    
    /**
     * Gets the next RequestData
     * It is up to the ClientWorker to properly handle
     * locking on the request data list.
     * @return RequestData if there is data, null if not
     */
    @NoMBean
    public RequestData getNextRequestData()
    {
        RequestData data = null;
        
        synchronized(clientWorker) 
        {
        	// Make sure there is something to get
            if(requestDataList.size() > 0)
            {
                // Get the request data
            	data = requestDataList.remove(0);
            }
        }    
        
        return(data);
    }
    
    /**
     * Gets the list of RespAMFObjs
     * @return List of AMFObjs
     */
    @NoMBean
    public List getRespAMFObjs()
    {
        return(respAMFObjs);
    }
    
    /**
     * Get the response AFM index for a stream
     */
    @NoMBean
    public int getRespAFMIndex(IMediaStream stream)
    {
        int respIndex = -1;
        
        try
        {
            Integer respIndexObj = streamRespAFMIndex.get(stream);
            if (respIndexObj != null) 
            {
                respIndex = respIndexObj.intValue();
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(28 + 33, "") + e.toString());
        }

        return(respIndex);
    }

    /**
     * Get the response AFMObj for a stream - AUDIO
     */
    @NoMBean
    public AMFObj getRespAMFAudioObj(IMediaStream stream)
    {
        AMFObj respAMFObj = null;
        
        try
        {
            int respIndex = getRespAFMIndex(stream);
            if (respIndex >= 0) 
            {
                respAMFObj = respAMFObjs.get(respIndex + 1);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(894 / 169, "") + e.toString());
        }

        return(respAMFObj);
    }

    /**
     * Get the response AFMObj for a stream - VIDEO
     */
    @NoMBean
    public AMFObj getRespAMFVideoObj(IMediaStream stream)
    {
        AMFObj respAMFObj = null;
        
        try
        {
            int respIndex = getRespAFMIndex(stream);
            if (respIndex >= 0) 
            {
                respAMFObj = respAMFObjs.get(respIndex + 2);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(32 + 80, "") + e.toString());
        }

        return(respAMFObj);
    }

    /**
     * Get the response AFMObj for a stream
     */
    @NoMBean
    public AMFObj getRespAMFDataObj(IMediaStream stream)
    {
        AMFObj respAMFObj = null;
        
        try
        {
            int respIndex = getRespAFMIndex(stream);
            if (respIndex >= 0) 
            {
                respAMFObj = respAMFObjs.get(respIndex + 0);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(21 * 29, "") + e.toString());
        }

        return(respAMFObj);
    }
    

    /**
     * Gets the flash version that the client is using
     */
    public String getFlashVer()
    {
        return(flashVer);
    }

    /**
     * sets the flash version info
     * @param flashVer use for generating the response object when a
     * connection is accepted
     */
    public void setFlashVer(String flashVer)
    {
        this.flashVer = flashVer;
    }

    /**
     * This gives the handshake value that is used for RTMP socket
     * communications
     */
    @NoMBean
    public int getHandshake()
    {
        return(handshake);
    }
    
    /**
     * This sets the handshake value of the client
     * @param handshake the handshake value
     */
    @NoMBean
    public void setHandshake(int handshake)
    {
        this.handshake = handshake;
    }
    
    /**
     * Gets the response functions to send to the client
     * @return ResponseFunctions the functions to send
     */
    @NoMBean
    public ResponseFunctions getRespFunctions()
    {
        return(respFunctions);
    }

    /**
     * Sets the response functions to send to the client
     * @param respFunctions ResponseFunctions
     */
    @NoMBean
    public void setRespFunctions(ResponseFunctions respFunctions)
    {
	    this.respFunctions = respFunctions;
    }
    
    /**
     * Gets the debug dump data flag
     * @return int currently used for bitmap of output for debugging
     * to know what is/isn't being done by the client/data
     */
    @NoMBean
    public int getDebugDumpData()
    {
        return(debugDumpData);
    }
    
    /**
     * Sets the debug dump data flag. This is currently used as a bitmap
     * for triggering output of what data is actually
     * sent across the client interface.
     * @param debugDumpData to trigger optional levels of debug output for
     * low-level protocol monitoring.
     */
    @NoMBean
    public void setDebugDumpData(int debugDumpData)
    {
        this.debugDumpData = debugDumpData;
    }
    
    /**
     * Gets the last handshake byte
     * @return byte of the last handshake byte that was handled
     */
    @NoMBean
    public byte getLastHandshakeByte()
    {
        return(lastHandshakeByte);
    }
    
    /**
     * Sets the last handshake byte
     * @param lastHandshakeByte value handled by the application
     */
    @NoMBean
    public void setLastHandshakeByte(byte lastHandshakeByte)
    {
        this.lastHandshakeByte = lastHandshakeByte;
    }
    
    /**
     * Gets th responseIndex
     * @return int response index
     */
    @NoMBean
    public int getResponseIndex()
    {
        return(responseIndex);
    }

    /**
     * Gets then increments the responseIndex
     * @return int response index before the increment
     */
    @NoMBean
    public int incResponseIndex()
    {
        int returnVal = responseIndex;
        responseIndex++;
        return(returnVal);
    }

    /**
     * Resets the response index.
     */
    @NoMBean
    public void resetResponseIndex()
    {
        responseIndex = 0;
    }
    
    /**
     * Explicitly sets the responseIndex
     * @param responseIndex desired response index
     */
    @NoMBean
    public void setResponseIndex(int responseIndex)
    {
        this.responseIndex = responseIndex;
    }
    
    /**
     * Gets the last requestType
     * @return int the requestType that was last received
     */
    @NoMBean
    public int getLastRequestType()
    {
        return(lastRequestType);
    }
    
    /**
     * Sets the last request type
     * @param lastRequestType the last request received
     */
    @NoMBean
    public void setLastRequestType(int lastRequestType)
    {
        this.lastRequestType = lastRequestType;
    }
    
    /**
     * Add the supplied IOPerformanceCounter to the total counter for
     * this client and return the total counter
     * @param newCounter
     * @return the total counter for this client
     */
    @NoMBean
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter newCounter)
	{
		IOPerformanceCounter lastMark = totalIOPerformance.clone();
		newCounter.addDifference(lastMark, totalIOPerformanceMark);
		totalIOPerformanceMark = lastMark;
		return(totalIOPerformance);
	}
    
    @NoMBean
    public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter newCounter)
	{
		IOPerformanceCounter lastMark = totalIOPerformance.clone();
		newCounter.addDifference(lastMark, totalIOPerformanceMark2);
		totalIOPerformanceMark2 = lastMark;
		return(totalIOPerformance);
	}

    public long getTotalInBytes()
    {
    	return totalIOPerformance.getMessagesInBytes() ;
    }
	
    @NoMBean
    public IOPerformanceCounter getTotalIOPerformanceCounter()
    {
    	return totalIOPerformance;
    }

    @NoMBean
    public IOPerformanceCounter getMediaIOPerformanceCounter()
    {
    	return mediaIOPerformance;
    }

    /**
     * Adds voInstats to the current message stats, and return the stats for
     * the connection
     * @param voInStats instances
     * @return message stats since the start of this session
     */
    @NoMBean
    public long incrementTotalInBytes(long voInStats)
    {
        return(totalIOPerformance.incrementMessagesIn(voInStats));
    }

    /**
     * Adds voInstats to the current message stats, and return the stats for
     * the connection
     * @param voInStats instances
     * @return message stats since the start of this session
     */
    @NoMBean
    public long incrementTotalOutBytes(long voInStats)
    {
        return(totalIOPerformance.incrementMessagesOut(voInStats));
    }

    /**
     * Adds voInstats to the current message stats, and return the stats for
     * the connection
     * @param voInStats instances
     * @return message stats since the start of this session
     */
    @NoMBean
    public long incrementMediaOutBytes(long voInStats, long count)
    {
        return(mediaIOPerformance.incrementMessagesOut(voInStats, count));
    }
    
    /**
     * Adds loss to the current message stats, and return the stats for
     * the connection
     * @param bytes lost bytes
     * @return message stats since the start of this session
     */
    @NoMBean
    public long incrementMediaLossBytes(long bytes, long count)
    {
        return(mediaIOPerformance.incrementMessagesLoss(bytes,count));
    }

    /**
     * Adds loss to the current message stats, and return the stats for the connection
     * @param bytes lost bytes
     * @return message stats since the start of this session
     */
    @NoMBean
    public long incrementTotalLossBytes(long bytes, long count)
    {
        return(totalIOPerformance.incrementMessagesLoss(bytes,count));
    }
    
    /**
     * Adds voInstats to the current message stats, and return the stats for the connection
     * @param voInStats instances
     * @return message stats since the start of this session
     */
    @NoMBean
    public long incrementMediaInBytes(long voInStats)
    {
        return(mediaIOPerformance.incrementMessagesIn(voInStats));
    }    
    
    /**
     * Gets the next byte count at which received bytes are confirmed
     */
    @NoMBean
    public long getNextConfirmBytesReceived()
    {
        return(nextConfirmBytesReceived);
    }

    /**
     * Sets the next byte count at which received bytes are confirmed
     */
    @NoMBean
    public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
    {
        this.nextConfirmBytesReceived = nextConfirmBytesReceived;
    }

    /**
     * Increments the next confirm total received size
     */
    @NoMBean
    public long incrementNextConfirmBytesReceived()
    {
        nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
        return(nextConfirmBytesReceived);
    }
    
    /**
     * @return Application instance that this client is associated with
     */
    @NoMBean
    public IApplicationInstance getAppInstance()
    {
        return(appInstance);
    }

    /**
     * @return IApplication of the application instance this client is attached to
     */
    @NoMBean
    public IApplication getApplication()
    {
        return(appInstance.getApplication());
    }

    /**
     * Sets the application instance for the client
     */
    @NoMBean
    public void setAppInstance(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
    }

    /**
     * allocRespAMFObjs
     */ 
    private final void allocRespAMFObjs(IMediaStream inStream)
    {
        if (streamRespAFMIndex.containsKey(inStream))
        	return;
        	
        	// Each stream uses three consecutive slots (data, audio, video) starting at index 5
        	boolean foundIndex = false;
        	int index;
            for (index = 5; index <= respAMFObjs.size() - 3; index += 3)
            {
                if (respAMFObjs.get(index) == null)
                {
                    foundIndex = true;
                    break;
                }               
            }
            // Expand the list if needed
            if (!foundIndex)
            {
                respAMFObjs.add(null);
                respAMFObjs.add(null);
                respAMFObjs.add(null);
	        }

            // Assign positions to the stream and store indexes of the stream and its 3 items
            streamRespAFMIndex.put(inStream, new Integer(index));
            respAMFObjs.set(index, new AMFObj(index, objectEncoding));
            respAMFObjs.set(index + 1, new AMFObj(index + 1, objectEncoding));
            respAMFObjs.set(index + 2, new AMFObj(index + 2, objectEncoding));
        }

    /**
     * freeRespAMFObjs
     */
    private final void freeRespAMFObjs(IMediaStream inStream)
    {
    	try 
    	{
    		int index = getRespAFMIndex(inStream);
    		if (index >= 0) 
    		{
    			respAMFObjs.set(index + 0, null);
    			respAMFObjs.set(index + 1, null);
    			respAMFObjs.set(index + 2, null);
    		}
    		streamRespAFMIndex.remove(inStream);
    	} 
    	catch(Exception e) 
    	{
        	WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", 55 + 48) + e.toString());
    	}
    }
    
    /**
     * Adds a stream that is playing to the list
     * of play streams for the client and allocates
     * its response AMF objects. A stream added here
     * is expected to be removed by removePlayStreams.
     * @param inStream the play stream
     */
    @NoMBean
    public void addPlayStreams(IMediaStream inStream)
    {
        synchronized(playStreams)
        {
            playStreams.add(inStream);
            
            allocRespAMFObjs(inStream);
        }
    }

    /**
     * Processes the direct messages of the publish streams
     */
    @NoMBean
    public void getStreamSendDirectMessages() 
    {
        synchronized(publishStreams) 
        {
            if (publishStreams.size() > 0) 
            {
            	for(IMediaStream stream : publishStreams)
            	{
                	((MediaStream)stream).processSendDirectMessages();
            	}
            }
        }    	
    }
    
    /**
     * Plays each play stream and queues a response for those with data
     * @return int always 0
     */
    @NoMBean
    public int getPlayResponse()
    {
        synchronized(playStreams)
        {
            int recurrs = 0;
            if (playStreams.size() > 0)
            {
            	for(IMediaStream stream : playStreams)
            	{
            		IMediaStreamPlay player = stream.getPlayer();
                    boolean hasMore = false;
                    if (player != null) 
                    {
                        hasMore = player.play();
                    }
                    if(true == hasMore) 
                    {
                        respStreams.addStreamResponse(stream);
                    }
            	}
            }

            return(recurrs);
        }
    }
    
    /**
     * Removes one of the play streams that is playing
     * to the requesting client
     * @param inStream the play
     * stream that needs to be removed
     */
    @NoMBean
    public void removePlayStreams(IMediaStream inStream)
    {
        try
        {
            synchronized(playStreams)
            {
                int index = playStreams.indexOf(inStream);
                if(index >= 0) 
                {
                    playStreams.remove(index);
                }
                
                freeRespAMFObjs(inStream);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(28 - -52, "") + e.toString());
        }
    }

    /**
     * Gets the list of play streams for the client
     * @return List the play streams
     */
    @NoMBean
    public List getPlayStreams()
    {
        return(playStreams);
    }

    /**
     * Adds a stream that is publishing to the list
     * of publishing streams
     * @param inStream the stream that is now publishing
     */
    @NoMBean
    public void addPublishStreams(IMediaStream inStream)
    {
        synchronized(publishStreams)
        {
            this.publishStreams.add(inStream);
        }
    }

    /**
     * Removes one of the publishing streams
     * @param inStream the publish
     * stream that needs to be removed
     */
    @NoMBean
    public void removePublishStreams(IMediaStream inStream)
    {
        try
        {
            synchronized(publishStreams)
            {
                this.publishStreams.remove(inStream);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(51 * 39, "") + e.toString());
        }
    }

    /**
     * Gets the list of publishing streams for the client
     * @return List the publish streams
     */
    @NoMBean
    public List getPublishStreams()
    {
        return(publishStreams);
    }

    /**
     * Gets the ResponseStreams
     * @return ResponseStreams the streams to play
     */
    @NoMBean
    public ResponseStreams getRespStreams()
    {
        return(respStreams);
    }

    /**
     * Sets the ResponseStreams
     * @param respStreams the streams to play
     */
    @NoMBean
    public void setRespStreams(ResponseStreams respStreams)
    {
        this.respStreams = respStreams;
    }

    /**
     * Gets the partialsFunction. This object holds the current working
     * RequestFunction that has partial raw data in it from an incomplete
     * data request.
     * @return Map the map of current partialFunctions
     */
    @NoMBean
    public Map getPartialFunctions()
    {
        return(partialFunctions);
    }
    
    /**
     * Adds the given partial functions
     * @param partialFunctions Map of partial functions that should be tracked
     */
    @NoMBean
    public void setPartialFunctions(Map partialFunctions)
    {
        this.partialFunctions.putAll(partialFunctions);
    }
    
    @NoMBean
    public void clearPartialFunctions()
    {
    	this.partialFunctions.clear();
    }
    
    @NoMBean
    public void addPartialFunction(Integer channelId, RequestFunction function)
    {
        this.partialFunctions.put(channelId, function);
    }
    
    private final void releaseRTPStream()
    {
    	RTPStream stream = getRTPStream();
    	if (stream != null)
    	{
	    	synchronized(stream.getStreamLock()) 
	    	{
	    		stream.shutdown(new RTPRequestStatus());
	        }
	
	    	setRTPStream(null);
    	}
    }

    /**
     * This method is called when the connection is being shutdown
     * do not invoke this method and if called consider why 
     */
    public void shutdownClientInternal()
    {
        // Ensure the worker thread is stopped and waited for to complete
        stopClientWorker();

        // Release any media caster streams this client subscribed to
        fcUnSubscribeAll();

        // Release RTP stream
        releaseRTPStream();
        
        // Remove any open streams
        removeOpenStreams();

        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.concat("", 660 / 199), "", 200, getClientId() + "");

        // Unregister any shared objects that were registered
        unregisterSharedObjects();

        // Tell the current AppInstance that this client is shutdown
        if(appInstance != null)
        {
            appInstance.shutdownClient(this);
        }
        
        // Mark the client as not connected. 
        connected = false;
        
        // clear function list so streams don't keep trying to write to this client
        respFunctions.clear();
        
        if(ioSession != null)
        	WriteListenerFilter.clearWriteListeners(ioSession);
        
        ioSession = null;
    }
    
    /**
     * This is a preferred method for use from the core Java code being run
     * externally through an application, module, listener, etc
     * 
     * This trickles the shutdownClient function to the worker thread to
     * ensure that a graceful shutdown of the client is achieved.
     */
    public void shutdownClient()
    {
        byte[] dummy = { };
        ResponseFunction respFunc = new ResponseFunction(this);
                    
        respFunc.addBytes(dummy);

        // Add this to the response functions
        getRespFunctions().add(respFunc);
    }
    
    /**
     * Touches the client. This is used to mark the client for idle processing
     */
    @NoMBean
    public void touch()
    {
        synchronized(touchLock)
        {
            touchTime = System.currentTimeMillis();
            
        }
    }
    
    /**
     * This gets the current touch time of the object
     * @return long of touchTime
     */
    @NoMBean
    public long getTouch()
    {
    	long retValue = 0;
        synchronized(touchLock)
        {
        	retValue = touchTime;
            
        }
        
        return(retValue);
    }

    /**
     * Sets the connection status
     * @param isConnected for indicating if the socket associated with this iClient is connected
     */
    @NoMBean
    public void setIsConnected(boolean isConnected)
    {
        this.connected = isConnected;
    }
    
    /**
     * This tells if the client is considered connected or not.
     * @return boolean true if connected, false if not
     */
    public boolean isConnected()
    {
        return(connected);
    }
    
    /**
     * Mark the client as completed sending
     */
    public void doneSendData()
    {
        synchronized(sendLock)
        {
            sending = false;
            
        }
    }
    
    /**
     * Check to see if the client is in a sending state
     * if not, mark it as sending and return true
     * if so, return false
     * @return true if can send, false if not
     */
    public boolean canSendData()
    {
        boolean retValue = false;
        
        synchronized(sendLock)
        {
            if(!sending)
            {
                sending = true;
                retValue = true;
            }
            
        }
        
        return(retValue);
    }

    /**
     * gets leftover data from previous calls
     * @return byte[] array of data
     */
    @NoMBean
    public byte[] getLeftOverData()
    {
        return(leftOverData);
    }

    /**
     * getter for leftOverMissing
     * @return int missing data count
     */
    @NoMBean
    public int getLeftOverMissing()
    {
        return(leftOverMissing);
    }

    /**
     * Getter for leftOverCID
     * @return int CID 
     */
    @NoMBean
    public int getLeftOverCID()
    {
        return(leftOverCID);
    }

    /**
     * Setter for leftOverCID
     * @param cid value to set
     */
    @NoMBean
    public void setLeftOverCID(int cid)
    {
        leftOverCID = cid;
    }
    
    /**
     * Sets leftOver data array
     * @param readData array to set
     * @param readOffset within the array to used for data
     * @param bytesRead count of leftover bytes
     */
    @NoMBean
    public void setLeftOverData(byte[] readData, int readOffset, int bytesRead)
    {
        setLeftOverData(readData, readOffset, bytesRead, 0);
    }
    
    /**
     * Sets leftOver data array
     * @param data array to set
     * @param offset within the array to used for data
     * @param bytesRead count of leftover bytes
     * @param inLeftOverMissing to track what data was missing 
     */
    @NoMBean
    public void setLeftOverData(byte[] data, int offset, int bytesRead, int inLeftOverMissing)
    {
        if(data != null)
        {
            leftOverData = new byte[bytesRead];
            System.arraycopy(data, offset, leftOverData, 0, bytesRead);
        }
        this.leftOverMissing = inLeftOverMissing;
    }
    
    /**
     * Sets leftOver data array
     * @param data array to set
     * @param offset within the array to used for data
     * @param bytesRead count of leftover bytes
     * @param inLeftOverMissing to track what data was missing 
     * @param inLeftOverCID chunk stream id of the leftover data
     */
    @NoMBean
    public void setLeftOverData(byte[] data, int offset, int bytesRead, int inLeftOverMissing, int inLeftOverCID)
    {
        // Allocate for the new amount
        if(data != null)
        {
            leftOverData = new byte[bytesRead];
            System.arraycopy(data, offset, leftOverData, 0, bytesRead);
        }
        this.leftOverMissing = inLeftOverMissing;
        this.leftOverCID = inLeftOverCID;
    }
    
    /**
     * Resets leftOver data array
     */
    @NoMBean
    public void clearLeftOverData()
    {
        leftOverData = null;
        leftOverMissing = 0;
        leftOverCID = -1;
    }

    /**
     * @return true if leftover data exists, false otherwise
     */
    @NoMBean
    public boolean isLeftOverData()
    {
        return leftOverData != null || leftOverCID >= 0;
    }
    
    /**
     * Getter for ReqAMFObjs
     * @return List of current ReqAMFObjs
     */
    @NoMBean
    public List getReqAMFObjs()
    {
        return(reqAMFObjs);
    }
    
    /**
     * Returns the current receive chunk size for the client
     */
    public int getReceiveChunkSize() 
    {
		return receiveChunkSize;
	}
    
    /**
     * Sets the current receive chunk size to match that defined by the client
     * @param receiveChunkSize
     */
    @NoMBean
    public void setReceiveChunkSize(int receiveChunkSize) 
    {
		this.receiveChunkSize = receiveChunkSize;
	}
    
    /**
	 * Returns the current send chunk size for the client
	 */
	public int getSendChunkSize() 
	{
		return sendChunkSize;
	}
	
	/**
	 * Sets the current send chunk size to match that defined by the client
	 * @param sendChunkSize
	 */
	@NoMBean
	public void setSendChunkSize(int sendChunkSize) 
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Returns the current stream type
	 * @return current stream type
	 */
	public String getStreamType()
	{
		return streamType;
	}
	
	/**
	 * Sets the stream type from the client
	 * @param val stream type from client
	 */
	public void setStreamType(String val)
	{
		streamType = val;
	}
    
	/**
	 * This takes a boolean setting to determine if
	 * a connection status should be sent to the client
	 * or not. In the case of a Module this is used
	 * to accept or reject a connect call upon its
	 * initial entry.
	 * @return boolean of accept setting
	 */
    public boolean isAcceptConnection()
    {
        return(acceptConnection);
    }
    
    /**
	 * This takes a boolean setting to determine if
	 * a connection status should be sent to the client
	 * or not. In the case of a Module this is used
	 * to accept or reject a connect call upon its
	 * initial entry.
	 * @param accept boolean to be updated
	 */
    @NoMBean
    public void setAcceptConnection(boolean accept)
    {
    	this.acceptConnection = accept;
    }
    
    /**
     * Accepts the connection with no status object.
     */
    @NoMBean
    public void acceptConnection()
    {
    	acceptConnection((AMFData)null);
    }
    
    /**
     * Accepts the connection with the given description as status object.
     * @param description
     */
    @NoMBean
    public void acceptConnection(String description)
    {
    	acceptConnection(new AMFDataItem(description));
    }
    
    /**
     * Accepts the connection with the given status object.
     * @param obj
     */
    @NoMBean
    public void acceptConnection(AMFData obj)
    {
    	acceptConnection = true;
    	acceptConnectionObj = obj;
    }
    
    /**
     * Rejects the connection.
     */
    @NoMBean
    public void rejectConnection()
    {
    	rejectConnection(null, (AMFData)null);
    }

    /**
     * Rejects the connection.
     */
    @NoMBean
    public void rejectConnection(String description)
    {
    	rejectConnection(null, new AMFDataItem(description));
    }

    /**
     * Rejects the connection.
     */
    @NoMBean
    public void rejectConnection(AMFData obj)
    {
    	rejectConnection(null, obj);
    }

    /**
     * Rejects the connection.
     */
    @NoMBean
    public void rejectConnection(String description, String info)
    {
    	rejectConnection(description, new AMFDataItem(info));
    }

    /**
     * Rejects the connection, keeping the given description and info if not null.
     */
    @NoMBean
    public void rejectConnection(String description, AMFData info)
    {
    	acceptConnection = false;
    	if(info != null)
    	{
    		acceptConnectionObj = info;
    	}
    	if(description != null)
    	{
    		acceptConnectionDescription = description;
    	}
    }
    
    /**
     * Sets data to be sent back to client before disconnection.
     */
	@NoMBean
    public void redirectConnection(String redirectUrl)
    {
    	redirectConnection(redirectUrl, null, (AMFData)null);
    }
    
	/**
     * Sets data to be sent back to client before disconnection.
     */
	@NoMBean
    public void redirectConnection(String redirectUrl, String description)
    {
    	redirectConnection(redirectUrl, description, (AMFData)null);
    }
    
	/**
     * Sets data to be sent back to client before disconnection.
     */
	@NoMBean
    public void redirectConnection(String redirectUrl, String description, String info)
    {
    	redirectConnection(redirectUrl, description, new AMFDataItem(info));
    }
	
	/**
     * Sets data to be sent back to client before disconnection.
     */
	@NoMBean
    public void redirectConnection(String redirectUrl, String description, AMFData info)
    {
    	acceptConnection = false;
    	if(info != null)
    	{
    		acceptConnectionObj = info;
    	}
    	if(description != null)
    	{
    		acceptConnectionDescription = description;
    	}
    	
    	if (acceptConnectionExObj == null)
    		acceptConnectionExObj = new AMFDataObj();    	
    	acceptConnectionExObj.put(JSON.concat("", 1016 / 245), new AMFDataItem(redirectUrl));
    	acceptConnectionExObj.put(JSON.concat("", 1 + 10), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
    }
    
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}


	/**
	 * Gets the VHost associated with the client
	 * @return IVHost for the client
	 */
	@NoMBean
    public IVHost getVHost()
    {
        return(vhost);
    }
	
    /**
     * Gets the last stream id used by createStream
     * @return last stream id number
     */
    public int getLastStreamId() 
    {
		return lastStreamId;
	}
	
    /**
     * Sets the last stream id used by createStream
     * @param lastStreamId
     */
	@NoMBean
    public void setLastStreamId(int lastStreamId) 
    {
		this.lastStreamId = lastStreamId;
	}


	/**
	 * Used for client,ModuleCallResult,parms
	 */
	@NoMBean
    public void call(String functionName, IModuleCallResult cResult, Object... inParam)
    {    
        callInternal(functionName, cResult, AMFUtils.convertParams(inParam));
    }

    /**
     * call without a return result handler
     */
    public void call(String functionName)
    {
        callInternal(functionName, (IModuleCallResult)null, (AMFData[])null);
    }
    
    /**
     * internal using a function name, calling paramters, and module
     */
	@NoMBean
    public void callInternal(String functionName, IModuleCallResult cResult, AMFData[] data)
    {
        double respindex = 0;
        
    	if (cResult != null)
        {
        	respindex = callResults.add(cResult);
        }
        
        ResponseFunction respFunction = new ResponseFunction(this);
        
        respFunction.createDefaultMessage(functionName, respindex);
        respFunction.setRetAMFNumber(4);
        respFunction.setSrc(0);
        respFunction.setTimecode(0);

        // Add all of the data
        if (data != null) 
        {
            for (int i=0; i<data.length; i++)
            {
            	respFunction.addBody(data[i]);
            }
        }
        
        getRespFunctions().add(respFunction);
    }
    
    /**
     * Gets the call results object
     * @return ClientCallResult for this client
     */
    @NoMBean
    public ClientCallResults getCallResults()
    {
    	return callResults;
    }
    
    /**
     * Register a stream to be closed on client disconnect
     * @param inStream
     */
    @NoMBean
    public void registerStream(IMediaStream inStream)
    {
    	synchronized(registeredStreams)
    	{
    		registeredStreams.add(inStream);
    	}
    }
    
    /**
     * Unregister a stream from being closed on client disconnect
     * @param inStream
     */
    @NoMBean
    public void unregisterStream(IMediaStream inStream)
    {
    	synchronized(registeredStreams)
    	{
    		registeredStreams.remove(inStream);
    	}
    }
    
	/**
	 * This closes an open stream and sends the matching stop events.
	 * @param stream
	 */
    public void closeOpenStream(IMediaStream stream)
    {
    	if(stream == null)
    		return;
    		    	
    	MediaStreamMap streams = stream.getStreams();
    	if(streams == null)
    		return;

    	synchronized(stream)
    	{
    		if(stream.isOpen())
    		{
    			stream.close();
    			
    			if (!stream.isPlay())
    			{
	    			// Send record/publish stop events and stop publishing
	    			ResponseFunction respFunc = null;
	    			ResponseFunctions respFunctions;
	    			Object responseObj = null;

	    			double respIndex = this.getClientId();
	            	respFunctions = getRespFunctions();
	
	                if(stream.isSendRecordStopLogEvent())
	                {
	                	respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
	                	respFunc.createDefaultMessage(JSON.concat("", 821 / 228), 0);
	                	respFunc.setSrc(stream.getSrc());
	                	AMFDataObj dataObj = new AMFDataObj();
	                	dataObj.put(JSON.concat("", 39 * 23), new AMFDataItem(JSON.concat("", 81 + 106)));
	                	dataObj.put(JSON.concat("", 39 * 49), new AMFDataItem(JSON.concat("", 53 * 53)));
	                	dataObj.put(JSON.concat("", 125 + 49), new AMFDataItem(Base64.endsWith(13 * 11, "") + stream.getName() + ""));
	                	dataObj.put(Base64.endsWith(1582 / 239, ""), new AMFDataItem(respIndex));
	                    respFunc.addBody(dataObj);
	                    respFunctions.add(respFunc);
	                	stream.setSendRecordStopLogEvent(false);
	                }
	
	                if(stream.isSendPublishStopLogEvent())
	                {
	                	respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
	                	respFunc.createDefaultMessage(JSON.concat("", 57 * 49), 0);
	                	respFunc.setSrc(stream.getSrc());
	                	AMFDataObj dataObj = new AMFDataObj();
	                	dataObj.put(JSON.concat("", 66 + 98), new AMFDataItem(JSON.concat("", 118 - 81)));
	                	dataObj.put(JSON.concat("", 97 + 39), new AMFDataItem(JSON.concat("", 680 / 116)));
	                	dataObj.put(JSON.concat("", 59 * 5), new AMFDataItem(stream.getName() + Base64.endsWith(62 + 41, "")));
	                	dataObj.put(JSON.concat("", 47 * 45), new AMFDataItem(respIndex));
	                    respFunc.addBody(dataObj);
	                    respFunctions.add(respFunc);
	                    streams.notifyPlayUnpublish(stream);
	                	stream.setSendPublishStopLogEvent(false);
	                }
	                stream.publish();
                	stream.stopPublishing();
    			}
    			else
    			{
    				IApplicationInstance appInstance = getAppInstance();
    				if(appInstance != null)
    				{
    					appInstance.removePlayStreamByName(stream);
    				}
    			}
    			
                if(stream.isPlay()) 
                {
                    if (stream.isSendPlayStopLogEvent())
                    {
                		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 25 * 49), "", 200, stream.getName());
                		stream.setSendPlayStopLogEvent(false);
                    	stream.notifyActionStop();
                        stream.sendPlayStop(0, stream.getName());
                	}
                } 
                else 
                {
                    streams.clearStreamName(stream.getName(), stream);
                	if(stream.isRecord())
                	{
                		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(-29 - -44, ""), "", 200, stream.getName());
                	}
            		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(23 * 5, ""), "", 200, stream.getName());
            		stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                	
                }
    		}
    	}
    }
    
    /**
     * Close the registered streams and remove them from the application instance
     */
    @NoMBean
    public void removeOpenStreams()
    {
    	List streamList = new ArrayList();
    	
    	// Copy the list of streams
    	synchronized(registeredStreams)
    	{
    		streamList.addAll(registeredStreams);
    	}
    	
    	// Loop through the streams and close them if needed
    	for(Object o: streamList)
    	{
    		IMediaStream stream = (IMediaStream)o;
    		
    		if(stream == null)
    			continue;
    		
    		closeOpenStream(stream);
    		
    		// Remove the stream from the catalog
    		if (appInstance != null)
    		{
    			appInstance.getStreams().removeStream(this, stream.getSrc());
    		}
    	}
    }
    
    
	/**
	 * Registers a shared object with this client
	 * @param iso ISharedObject to register
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject iso)
	{
		synchronized(sharedObjects)
		{
			if(!sharedObjects.contains(iso))
			{
				sharedObjects.add(iso);
			}
		}
	}
	
	/**
	 * Unregisters a shared object from this client
	 * @param iso ISharedObject to unregister
	 */
	@NoMBean
	public void unregisterSharedObject(ISharedObject iso)
	{
		synchronized(sharedObjects)
		{
			if(sharedObjects.contains(iso))
			{
				sharedObjects.remove(iso);
			}
		}
	}
	
	/**
	 * Removes this client from all the shared objects associated with it.
	 */
	private final void unregisterSharedObjects()
	{
		List soList = new ArrayList();
		
		// Copy the list of shared objects
		synchronized(sharedObjects)
		{
			soList.addAll(sharedObjects);
		}
		
		// Loop through the shared objects and unregister
		for(Object o: soList)
		{
			ISharedObject iso = (ISharedObject)o;
			iso.removeClient(this);
		}
	}

	/**
	 * Gets the shared object updates for this client
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			for(ISharedObject iso: sharedObjects)
			{
				SharedObject so = (SharedObject)iso;
				
				so.getClientUpdates(this);
			}
		}
	}	

	/**
	 * Gets the client ip address
	 */
	public String getIp() 
	{
		return ip;
	}
	
	/**
	 * Sets the client ip address
	 */
	public String getForwardedIP()
	{
		return forwardedIP;
	}

	public void setForwardedIP(String forwardedIP)
	{
		this.forwardedIP = forwardedIP;
	}

	public void setIp(String ip) 
	{
		this.ip = ip;
	}

	/**
	 * Gets current fast play settings
	 */
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	/**
	 * Sets the current fast play settings
	 */
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings inFastPlaySettings)
	{
		fastPlaySettings = inFastPlaySettings;
	}
	
	/**
	 * Clear the current fast play settings
	 */
	@NoMBean
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-9 - 25, ""), new Double(elapsedTimer.getTime()/1000.0));
	}	

	/**
	 * Clear logging values for a client
	 */
	@NoMBean
	public void clearLoggingValues()
	{
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-62 - 34, ""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 84 - 18));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-35 - -24, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(40 - 13, ""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 21 * 35));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 530 / 153));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(27 * 47, ""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 77 - 52));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(220 / 42, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(45 * 35, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-38 - -16, ""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 43 * 37));
	}
	
	/**
	 * Update the client logging values
	 */
	@NoMBean
	public void updateLoggingValues()
	{
        if (appInstance != null)
        {
        	WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 31 * 57), appInstance.getApplication().getName());
        	WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 461 / 148), appInstance.getName());
        }
        
    	WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 20 - -32), getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 374 / 88), getIp());

        if (protocol == 4) {
            WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(21 + 77, ""), (ssl?JSON.concat("", 270 / 58):(encrypted?JSON.concat("", 41 + 98):JSON.concat("", 547 / 80))));
        }
        else if (protocol == 3) {
            WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(20 - -59, ""), (ssl?JSON.concat("", 19 * 43):(encrypted?Base64.endsWith(48 + 34, ""):JSON.concat("", 7 - 6))));
        }
        else
        {
            WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 90 + 44), (ssl?JSON.concat("", 568 / 84):(encrypted?JSON.concat("", -64 - -44):JSON.concat("", 41 - 33))));
        }
        
        String uri = getUri();
        String querystr = getQueryStr();
        if (querystr.length() > 0) {
        	uri += ""+querystr;
        }
        
        String referrer = getReferrer();
        if (referrer == null) {
        	referrer = "";
        }
        
        referrer.replace("", Base64.endsWith(1064 / 244, ""));
	        
        WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(47 + 2, ""), uri);
        WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 47 + 85), getUri());
        WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(462 / 70, ""), querystr);
        WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(36 - 18, ""), referrer);
        WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-65 - 42, ""), getFlashVer());
        WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(640 / 195, ""), new Integer(getClientId()));
        WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 23 - -49), (getServerHostPort()==null?null:getServerHostPort().getAddressStr()));
        WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(3 * 61, ""), (getServerHostPort()==null?null:new Integer(getServerHostPort().getPort())));
        WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(92 - 50, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
        WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 29 - 23), new Long(totalIOPerformance.getMessagesInBytes()));
	}
	
	/**
	 * This set the thread context to a client for logging
	 */
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
         {
         	((VHostWorkerThread)Thread.currentThread()).setClient(this);
         }
	}

	/**
	 * Send a ping command, callback when the ping result returns.
	 * @param callback
	 */
	@NoMBean
	public int ping(IModulePingResult callback)
	{
        long ct = System.currentTimeMillis();
        long cdt = ct - connectTime;
        int pingval = (int)(cdt % 4294967296L & 0xffffffffL);
        ResponseFunction respFunction = new ResponseFunction(this);
        byte[] bytes = {};
        respFunction.addBytes(bytes);
        this.getRespFunctions().add(respFunction);
        
        pingResults.add(cdt, pingval, callback);
        
        return pingval;
	}
	
	/**
	 * Handle the ping result
	 * @param pingval
	 * @param success
	 */
	@NoMBean
	public void handlePingResult(int pingval, boolean success)
	{
		pingResults.handleResult(this, pingval, success);
	}
	
	/**
	 * Check for ping timeout
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long pendingSize = (ioSession == null ? 0 : ioSession.getScheduledWriteBytes());
		
		if( pendingSize == 0)
		{
	        long ct = System.currentTimeMillis();
	        long cdt = ct - connectTime;
			pingResults.checkPingTimeout(this, cdt);
		}
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}
	
	public void setLastValidateTime(long lastValidateTime)
	{
    	this.lastValidateTime = lastValidateTime;
	}
	
	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	public boolean isShutdownClient()
	{
		return clientShutdown;
	}
	
	public void setShutdownClient(boolean shutdownCient)
	{
		clientShutdown = shutdownCient;
		if(shutdownCient) {
			doIdle();
		}
	}
	
	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}
	
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}
	
	
	/**
	 * This is used to manually set the call result id
	 * that will be used for the next call
	 * @param resultIndex
	 */
	@NoMBean
	public void setCallResultsStartIndex(int resultIndex)
	{
		callResults.setResultIndex(resultIndex);
	}
	
	/**
	 * Gets the ConnectionHolder which is decorator for this rtmp session
	 */
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	/**
	 * Returns the date since the client started running
	 * @return
	 */
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	/**
	 * Returns the elapsed time of running
	 */
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	/**
	 * Returns the elapsed time of running in seconds
	 */
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, Base64.endsWith(20 + 26, ""), false);
	}
	
	public File getStreamFile(String streamName, String streamExt)
	{
		return getStreamFile(streamName, streamExt, false);
	}

	public File getStreamFile(String streamName, String streamExt, boolean recordSubDirs)
	{
		// Generate the stream path
		String streamPath = streamName.replace("", "");
		String tmpStreamPaths[] = streamPath.split(Base64.endsWith(14 - -32, ""));
		File storageBaseDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		if(recordSubDirs && tmpStreamPaths.length > 1)
		{
			String streamDir = getAppInstance().getStreamStoragePath();
			for(int i = 0; i < tmpStreamPaths.length - 1; i++)
			{
				streamDir += File.separatorChar + tmpStreamPaths[i];
				File streamDirFile = new File(streamDir);
				if(!isInsideFolder(storageBaseDir, streamDirFile))
					break;
				if(!streamDirFile.exists())
				{
					try
					{
						streamDirFile.mkdir();
					}
					catch(Exception e) {}
				}
			}
		}

		// Generate the stream filename
		String streamFile = getAppInstance().getStreamStoragePath() + File.separatorChar + streamPath + "";
		streamFile += streamExt;
		
		File file = new File(streamFile);
		if(!isInsideFolder(storageBaseDir, file))
			return null;
		
		return file;
	}

	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if(filePath.equals(basePath))
				return true;
			if(!basePath.endsWith(File.separator))
				basePath += File.separator;
			return filePath.startsWith(basePath);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Gets the buffer time for the client
	 * @return
	 */
	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Sets the buffer time for the client
	 */
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	/**
	 * Gets the respAMFObj at index i
	 * @param i
	 */
	@NoMBean
	public AMFObj getResponseAMFObj(int i)
	{
		return respAMFObjs.get(i);
	}

	/**
	 * Returns the current query string from the original connect string
	 */
	public String getQueryStr()
	{
		return queryStr;
	}

    /**
     * Sets the query string
     * @param queryStr The query string to set
     */
    public void setQueryStr(String queryStr)
    {
        this.queryStr = queryStr;
    }

	/**
	 * Returns the current referrer from the connect string
	 */
	public String getReferrer()
	{
		return referrer;
	}
    
    /**
     * Sets the referrer string
     * @param referrer The referrer string to set
     */
    public void setReferrer(String referrer)
    {
        this.referrer = referrer;
    }
	
    /**
     * Returns the current page url
     */
    public String getPageUrl()
    {
        return pageUrl;
    }
    
    /**
     * Sets the page url
     * @param pageUrl The page url to set
     */
    public void setPageUrl(String pageUrl)
    {
        this.pageUrl = pageUrl;
    }
    
    /**
     * Gets the uri
     * @return
     */
    public String getUri() {
		return uri;
	}
    
    public void setUri(String uri) {
		this.uri = uri;
	}
    
    /**
     * Gets the protocol
     * @return
     */
    public int getProtocol() {
		return protocol;
	}
    
    /**
     * Sets the protocol
     * @param protocol
     */
    public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

    /**
     * Gets the server side host and port for the client's connection
     */
    @NoMBean
    public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

    /**
     * Sets the server side host and port for the client's connection
     */
    @NoMBean
    public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
    
    /**
     * Returns true if the connection is secure
     */
    public boolean isSecure()
    {
    	return ssl || encrypted;
    }
    
    /**
     * Returns true if the connection uses SSL
     */
    public boolean isSSL()
    {
    	return ssl;
    }
    
    public void setSSL(boolean set)
    {
    	ssl = set;
    }

    /**
     * Gets the immediate idle thread safe
     */
    public boolean isImmediateIdle()
	{
    	boolean result = false;
    	
		synchronized(immediateIdleLock)
		{
			result = immediateIdle;
		}
		
		return result;
	}
    
    /**
     * Sets the immediate idle thread safe
     */
    public void setImmediateIdle(boolean included)
	{
		synchronized(immediateIdleLock)
		{
			immediateIdle = included;
		}
	}

    /**
     * Clears the immediate idle thread safe
     */
    @NoMBean
    public boolean clearImmediateIdle()
	{
    	boolean result = false;
    	
		synchronized(immediateIdleLock)
		{
			result = immediateIdle;
			immediateIdle = false;
		}
		
		return result;
	}

	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession session) {
		this.ioSession = session;
	}
	
	/**
	 * Idles the client
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession tmpSession = ioSession;
		if(tmpSession != null) {
			touch();
			boolean idleHandled = false;
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)tmpSession.getAttribute(Base64.endsWith(-54 - -16, ""));
			if(sessionInfo != null)
			{
				synchronized(tmpSession)
	    		{
					if(sessionInfo.getInHandler() > 0)
					{
						sessionInfo.addMessageQueue(null);
					}
					else
					{
						idleHandled = true;
					}
	    		}
			}
			else
			{
				idleHandled = true;
			}
			
			if(idleHandled)
			{
				tmpSession.getFilterChain().fireSessionIdle(tmpSession, IdleStatus.BOTH_IDLE);
			}
			
			((BaseIoSession)tmpSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}
	
	/**
	 * Returns the idle frequency
	 * @return
	 */
	public int getIdleFrequency() {
		return idleFrequency;
	}
	
	/**
	 * Sets the idle frequency
	 * @param idleFrequency
	 */
	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

    //
    // Access levels
    //
    
    public String getSharedObjectReadAccess()
    {
    	return sharedObjectReadAccess;
    }
    
    public void setSharedObjectReadAccess(String inSharedObjectReadAccess)
    {
    	sharedObjectReadAccess = inSharedObjectReadAccess;
    }
    
    public String getSharedObjectWriteAccess()
    {
    	return sharedObjectWriteAccess;
    }
    
    public void setSharedObjectWriteAccess(String inSharedObjectWriteAccess)
    {
    	sharedObjectWriteAccess = inSharedObjectWriteAccess;
    }
    
    public String getStreamVideoSampleAccess()
    {
    	return streamVideoSampleAccess;
    }
    
    public void setStreamVideoSampleAccess(String inStreamVideoSampleAccess)
    {
    	streamVideoSampleAccess = inStreamVideoSampleAccess;
    }
    
    public String getStreamAudioSampleAccess()
    {
    	return streamAudioSampleAccess;
    }
    
    public void setStreamAudioSampleAccess(String inStreamAudioSampleAccess)
    {
    	streamAudioSampleAccess = inStreamAudioSampleAccess;
    }
    
    public String getStreamReadAccess()
    {
    	return streamReadAccess;
    }
    
    public void setStreamReadAccess(String inStreamReadAccess)
    {
    	streamReadAccess = inStreamReadAccess;
    }
    
    public String getStreamWriteAccess()
    {
    	return streamWriteAccess;
    }
    
    public void setStreamWriteAccess(String inStreamWriteAccess)
    {
    	streamWriteAccess = inStreamWriteAccess;
    }
    
    @NoMBean
    public ClientWriteListener getWriteListener()
    {
    	return writeListener;
    }
    
    @NoMBean
    public void addAcceptConnectionAttribute(String key, AMFDataObj val)
    {
    	acceptConnectionAttributes.put(key, val);
    }
 
    @NoMBean
    public void addAcceptConnectionAttribute(String key, String val)
    {
    	acceptConnectionAttributes.put(key, new AMFDataItem(val));
    }   

    public Map getAcceptConnectionAttributes()
    {
    	return acceptConnectionAttributes;
    }

    public long getTimebase() {
		return timebase;
	}

	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	public void incWaitingForIOCount()
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount++;
			waitingForIOSince = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount--;
			waitingForIOSince = -1;
		}
	}

	public boolean isWaitingForIO()
	{
		boolean hasWaited = false;
		long duration = -1;
		boolean isWaiting = false;
		synchronized(waitingForIOLock)
		{
			if(waitingForIOCount > 0)
			{
	        	long ct = System.currentTimeMillis();
				if(waitingForIOSince < 0)
				{
					waitingForIOSince = ct;
				}
				else if(ct - waitingForIOSince > 60000)
				{
					hasWaited = true;
			        duration = ct - waitingForIOSince;
				}
			}
			isWaiting = waitingForIOCount != 0;
		}
		if(hasWaited)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.concat("", 634 / 190) + clientId + JSON.concat("", 57 * 23) + duration);
			
		}
		return isWaiting;
	}

	/**
	 * @return the repeaterOriginUrl, or the application instance's one if not set
	 */
	public String getRepeaterOriginUrl() 
	{
		String strURL = this.repeaterOriginUrl;		
		if(strURL == null && appInstance != null)
		{
			strURL = appInstance.getRepeaterOriginUrl(); 
		}
		return strURL;
	}

	/**
	 * @param repeaterOriginUrl the repeaterOriginUrl to set
	 */
	public void setRepeaterOriginUrl(String repeaterOriginUrl) 
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	/**
	 * Get the ping timeout from the applicationInstance or the vhost
	 */
	public int getPingTimeout() 
	{
		if(appInstance != null)
		{
			return appInstance.getPingTimeout();
		}
		else if (vhost != null)
		{
			return vhost.getPingTimeout();
		}
		
		return 12000;
	}

	/**
	 * Get the validation frequency from the applicationInstance or the vhost
	 */
	public int getValidationFrequency() 
	{
		if(appInstance != null)
		{
			return appInstance.getValidationFrequency();
		}
		else if (vhost != null)
		{
			return vhost.getValidationFrequency();
		}
		
		return VALIDATIONFREQUENCY;
	}

	/**
	 * Get the maximum pending write bytes
	 */
	public int getMaximumPendingWriteBytes()
	{
		if(appInstance != null)
		{
			return appInstance.getMaximumPendingWriteBytes();
		}
		else if (vhost != null)
		{
			return vhost.getMaximumPendingWriteBytes();
		}
		
		return MAXIMUMPENDINGWRITEBYTES;
	}

	/**
	 * Get the maximum pending read bytes
	 */
	public int getMaximumPendingReadBytes()
	{
		if(appInstance != null)
		{
			return appInstance.getMaximumPendingReadBytes();
		}
		else if (vhost != null)
		{
			return vhost.getMaximumPendingReadBytes();
		}
		
		return MAXIMUMPENDINGREADBYTES;
	}
	
	/**
	 * Get the maximum value of setBufferTime should be used
	 */
	public int getMaximumSetBufferTime()
	{
		if(appInstance != null)
		{
			return appInstance.getMaximumSetBufferTime();
		}
		else if (vhost != null)
		{
			return vhost.getMaximumSetBufferTime();
		}
		
		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Check if this connection is a live repeater
	 */
	public boolean isLiveRepeater() 
	{
		if (liveRepeaterState == 0)
			liveRepeaterState = referrer.equals(JSON.concat("", -39 - -42))?1:-1;
			
		return liveRepeaterState > 0;
	}

	/**
	 * Get the flash version
	 */
	public boolean isFlashVersionH264Capable() 
	{
		if (flashH264CapableState == 0)
		{
			flashH264CapableState = testFlashVersion(new int[] {});
			if (flashH264CapableState == 0)
				flashH264CapableState = 1;
		}
			
		return flashH264CapableState > 0;
	}

	/**
	 * Get the flash version
	 */
	public boolean isFlashVersion90115() 
	{
		if (flashVersion90115State == 0)
		{
			flashVersion90115State = testFlashVersion(new int[] {});
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		}
			
		return flashVersion90115State > 0;
	}

	/**
	 * Get the flash version
	 */
	public boolean isFlashVersion10() 
	{
		if (flashVersion10State == 0)
		{
			flashVersion10State = testFlashVersion(new int[] {});
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		}
			
		return flashVersion10State > 0;
	}

	/**
	 * Check if the client is a media live encoder
	 */
	public boolean isFlashMediaLiveEncoder() 
	{
		if (flashMediaLiveEncoderState == 0)
		{
			String flashVer = getFlashVer(); 
			if (flashVer != null)
			{
				if (flashVer.equals(JSON.concat("", 512 / 113)))
					return false;
				
				flashMediaLiveEncoderState = flashVer.startsWith(Base64.endsWith(29 + 125, "")) || flashVer.startsWith(JSON.concat("", -5 - 38))?1:-1;
			}
		}
		return flashMediaLiveEncoderState > 0;
	}

	public int testFlashVersion(int flashVersion[])
	{
		int result = -1;
		String flashVer = getFlashVer(); 
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String vers[] = flashVer.split(" ");
				if (vers.length >= 2)
				{
					String versStr = vers[1].trim();
					if (versStr.length() > 0)
					{
						String dstVers[] = versStr.split(Base64.endsWith(5 * 5, ""));
						result = 0;	//may be equal
						for(int i = 0; i < Math.min(flashVersion.length, dstVers.length); i++)
						{
							try {
								int actZVer = Integer.parseInt(dstVers[i]);
								int dstZVer = flashVersion[i];
								
								if (actZVer < dstZVer)
								{
									result = -1;
									break;
								}
								if (actZVer > dstZVer)
								{
									result = 1;
									break;
								}
							}
							catch(Exception e)
							{
								
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Get the object encoding - true = AMF3, false = AMF0
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}
	
	/**
	 * Get the object encoding - true = AMF0, false = AMF3
	 */
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Set object encoding
	 * @param inObjectEncoding (0 - AMF0, 3 - AMF3)
	 */
	public void setObjectEncoding(int inObjectEncoding)
	{
		objectEncoding = inObjectEncoding;
		
		// Update all of the AMFObjs
		controlAMFObj.setObjectEncoding(inObjectEncoding);
		for(AMFObj respAMFObj : respAMFObjs)
		{
		    if(respAMFObj == null)
		    	continue;

		    respAMFObj.setObjectEncoding(inObjectEncoding);
		}
	}
	
	/**
	 * Get object encoding
	 * @return
	 */
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream() 
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream stream) 
	{
		rtpStream.set(stream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}
	
	/**
	 * Check if connection is encrypted
	 */
	public boolean isEncrypted()
	{
		return encrypted;
	}
	
	/**
	 * Set if connection is encrypted
	 */
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	/**
	 * Get the unique ID of the last ping packet
	 */
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	/**
	 * Set the unique ID of the last ping packet
	 */
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	/**
	 * Get the accept connection AMF result object
	 */
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	/**
	 * Set the accept connection AMF result object
	 */
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}
	
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	/**
	 * Get the accept connection description
	 */
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	/**
	 * Set the accept connection description
	 */
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTimer;
	}

	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamType = Base64.endsWith(90 - 75, "");
		String tmpStreamType = this.getStreamType();
		if(tmpStreamType != null)
		{
			streamType = tmpStreamType;
		}
		
		boolean useStreamPrefix = false;
		StreamItem streamItemDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if(streamItemDef != null)
		{
			if(mediaCasterName == null)
			{
				mediaCasterName = streamItemDef.getProperties().getPropertyStr(Base64.endsWith(67 + 71, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.endsWith(51 + 98, ""), mediaCasterName);
			}
			
			useStreamPrefix = streamItemDef.getProperties().getPropertyBoolean(Base64.endsWith(-41 - 1, ""), useStreamPrefix);
		}
		
		fcSubscribe(streamName, mediaCasterName, useStreamPrefix);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName, boolean useStreamPrefix)
	{
		if(useStreamPrefix)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem mediaCasterStreamItem = null;

		if(mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterLock = mediaCasterStreamMap.getLock();
			mediaCasterLock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
					mediaCasterStreamItem = mediaCasterStreamMap.acquire(streamName, mediaCasterItem);
			}
			catch(Exception einner) 
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", -4 - 39) + einner.toString());
			}
			finally
			{
				mediaCasterLock.writeLock().unlock();
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeMap == null)
					fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();

				FCSubscribeHolder fcSubscribeHolder = fcSubscribeMap.get(streamName);
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = streamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeMap.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}

				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.items.add(mediaCasterStreamItem);
			}
		}
	}

	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> streamList = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				for(FCSubscribeHolder fcSubscribeHolder : fcSubscribeMap.values())
				{
					streamList.addAll(fcSubscribeHolder.items);
					fcSubscribeHolder.items.clear();
				}
				
				fcSubscribeMap.clear();
			}
		}
		
		if (streamList.size() > 0)
		{
	        MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterLock = mediaCasterStreamMap.getLock();
			mediaCasterLock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : streamList)
				{
					mediaCasterStreamItem.release();
				}
			}
	    	catch (Exception einner)
	    	{
	    		WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(-40 - -19, "") + einner.toString());
	    		einner.printStackTrace();
	    	}
			finally
			{
				mediaCasterLock.writeLock().unlock();
			}
		}
	}

	public void fcUnSubscribe(String streamName)
	{
		String streamType = JSON.concat("", 58 - -54);
		String tmpStreamType = this.getStreamType();
		if(tmpStreamType != null)
		{
			streamType = tmpStreamType;
		}
		
		boolean useStreamPrefix = false;
		StreamItem streamItemDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if(streamItemDef != null)
		{
			useStreamPrefix = streamItemDef.getProperties().getPropertyBoolean(JSON.concat("", -38 - 12), useStreamPrefix);
		}
		
		fcUnSubscribe(streamName, useStreamPrefix);
	}
	
	public void fcUnSubscribe(String streamName, boolean useStreamPrefix)
	{
		if(useStreamPrefix)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem mediaCasterStreamItem = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeMap.get(streamName);
				if (fcSubscribeHolder != null)
				{
					fcSubscribeHolder.refCount--;
					
					if (fcSubscribeHolder.items.size() > 0)
					{
						mediaCasterStreamItem = fcSubscribeHolder.items.remove(0);
					}
				}
			}
		}

		if(mediaCasterStreamItem != null)
		{
	        MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterLock = mediaCasterStreamMap.getLock();
			mediaCasterLock.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
	    	catch (Exception einner)
	    	{
	    		WMSLoggerFactory.getLogger(Client.class).error(JSON.concat("", 57 * 5) + einner.toString());
	    	}
			finally
			{
				mediaCasterLock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	public boolean isValidateFMLEConnections() 
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock() {
		return requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
			
		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
	
	/**
	 * Get the wowz session
	 * @return
	 */
	public WOWZSession getWowzSession() {
		return wowzSession;
	}

	/**
	 * Set the wowz session
	 * @param wowzSession
	 */
	public void setWowzSession(WOWZSession wowzSession) {
		this.wowzSession = wowzSession;
	}

	/**
	 * Should the shutdown function be called on connection rejected
	 * @return
	 */
	public boolean isSendCloseOnRejectConnection() {
		return sendCloseOnRejectConnection;
	}

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection) {
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}
}
