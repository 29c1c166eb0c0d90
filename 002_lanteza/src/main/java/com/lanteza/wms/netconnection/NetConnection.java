/*
 * Holds the state of one outgoing connection and queues what it sends. call, callConnect and ping
 * don't write to the socket: each builds a ResponseFunction and adds it to respFunctions, and the
 * callback goes into callResults under a transaction id or into pingResults under a ping id, so a
 * reply can later be matched by that id. Timing works from connectTime: ping ids and ping timeouts
 * are milliseconds since connect, and idle pings start once handshake reaches 2. The left-over
 * data, partial functions and byte counters are plain holders with no logic of their own.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

// an outgoing RTMP connection of this server to another RTMP server (a live repeater's source):
// NetConnectionConnection opens the socket, NetConnectionSessionHandler and NetConnectionAdapter
// run the handshake and the messages, and the calls made here wait in respFunctions until then
public class NetConnection implements INetConnection
{
	/**
	 * Byte step for the received-bytes mark: the first mark is 625500, then 1251000, 1876500.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Milliseconds, compared with currentTimeMillis in checkLastIdlePing: a quiet connection is
	 * pinged every 10 seconds.
	 */
	public static final long IDLE_PING_INTERVAL = 10000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * -1 until setClientId is called.
	 */
	private int clientId = -1;
	private String streamType = null;
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private IMediaStream targetStream = null;
	private IoSession session = null;
	/**
	 * Reset by connect; ping ids and the elapsed times given to pingResults count from it.
	 */
	private long connectTime = System.currentTimeMillis();

	/**
	 * checkLastIdlePing only pings once this is 2 or more.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	private int objectEncoding = 0;
	/**
	 * 128 is the RTMP default chunk size; of the two sizes only the receive size has a setter.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Keyed by transaction id; add returns the id placed in the call's message.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private INetConnectionPublisher publishHandler = null;
	private INetConnectionIdle idleHandler = null;
	private int liveRepeaterCapabilities = 0;

	/**
	 * A copy of bytes kept by setLeftOverData, paired with leftOverCID; null and -1 when nothing
	 * is held.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

	private long totalInBytes = 0;
	private long totalOutBytes = 0;
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private long lastPacketTime = 0;
	private List<IOPerformanceCounter> ioPerformanceCounters = new ArrayList<IOPerformanceCounter>();

	private boolean validatingConnection = false;
	private long lastValidateTime = System.currentTimeMillis();
	/**
	 * Set at construction, so the first idle ping comes at least IDLE_PING_INTERVAL after the
	 * object is made.
	 */
	private long lastIdlePingTime = System.currentTimeMillis();
	private long lastPingWriteId = -1;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	public IoSession connect(String host, int port, boolean ssl, HostPortSSLConfig sslHostPort, int connectionTimeout, INetConnectionCallResult handshakeResult)
	{
		// connectTime is reset here, so ping ids and timeouts count from this connect rather than
		// from construction.
		this.handshakeResult = handshakeResult;
		this.connectTime = System.currentTimeMillis();
		session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, ssl, sslHostPort, connectionTimeout);
		return session;
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public MediaStreamMap getStreams()
	{
		// The app instance's whole stream map, not only the streams registered here.
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public synchronized void registerStream(IMediaStream stream)
	{
		// No duplicates; synchronized with unregisterStream on the same list.
		if (!registeredStreams.contains(stream))
			registeredStreams.add(stream);
	}

	public synchronized void unregisterStream(IMediaStream stream)
	{
		registeredStreams.remove(stream);
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	// the first call of the connection, so its transaction id is 1 (RESULTINDEX_CLIENT2SERVER)
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectParams)
	{
		callInternal("connect", 0, result, new AMFData[]{connectParams});
	}

	public void call(String functionName, INetConnectionCallResult result, Object... params)
	{
		callInternal(functionName, 0, result, AMFUtils.convertParams(params));
	}

	public void call(String functionName, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		// A null stream sends as a connection-level call with src 0.
		callInternal(functionName, stream == null ? 0 : stream.getSrc(), result, AMFUtils.convertParams(params));
	}

	private void callInternal(String functionName, int src, INetConnectionCallResult result, AMFData[] params)
	{
		// A call with no callback gets transaction id 0 and no entry in callResults, so no reply
		// can be matched to it.
		double transactionId = result == null ? 0 : callResults.add(result);
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(functionName, transactionId);
		// Connection-level calls (src 0) get 3 and stream calls 8.
		respFunction.setRetAMFNumber(src == 0 ? 3 : 8);
		respFunction.setSrc(src);
		respFunction.setTimecode(0);
		if (params != null)
		{
			for (AMFData param : params)
				respFunction.addBody(param);
		}
		respFunctions.add(respFunction);
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	// the remote server's own calls (onBWDone and the like) need no answer here
	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + function.getMessage());
	}

	public int ping(INetConnectionPingResult result)
	{
		// Example: 5,000 ms after connect the id is 5000; the low 32 bits are cast to int, so
		// after about 24.8 days the id turns negative.
		long cdt = System.currentTimeMillis() - connectTime;
		int pingId = (int)(cdt & 0xffffffffL);
		ResponseFunction respFunction = new ResponseFunction(this);
		// An empty byte array is the whole body of the queued ping message.
		byte[] bytes = {};
		respFunction.addBytes(bytes);
		respFunctions.add(respFunction);
		// Recorded with a null result for idle pings, so handlePingResult can still find it by
		// pingId.
		pingResults.add(cdt, pingId, result);
		return pingId;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		pingResults.handleResult(this, pingId, success);
	}

	public void checkPingTimeout()
	{
		// Skipped while bytes still wait in the session's write queue, so a ping held behind them
		// isn't timed out; with no session the check always runs.
		if (session == null || session.getScheduledWriteBytes() == 0)
			pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	// keeps a quiet connection alive: a ping when nothing was pinged for IDLE_PING_INTERVAL
	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// Example: last ping at 1,000 and now 11,000 gives 10,000, which is enough; the time is
		// saved before ping so the next one waits a full interval.
		if (handshake >= 2 && now - lastIdlePingTime >= IDLE_PING_INTERVAL)
		{
			lastIdlePingTime = now;
			ping(null);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		setLeftOverData(data, offset, len, -1);
	}

	public void setLeftOverData(byte[] data, int offset, int len, int cid)
	{
		leftOverData = null;
		// Null data or len 0 leaves nothing stored; otherwise the bytes are copied, so the caller
		// may reuse its array.
		if (data != null && len > 0)
		{
			leftOverData = new byte[len];
			System.arraycopy(data, offset, leftOverData, 0, len);
		}
		// The cid is set even when no data is kept.
		leftOverCID = cid;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public Map getPartialFunctions()
	{
		// The live map, not a copy; clearPartialFunctions swaps in a new map, so a reference taken
		// earlier keeps the old entries.
		return partialFunctions;
	}

	public void addPartialFunction(Integer channelId, RequestFunction function)
	{
		partialFunctions.put(channelId, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions = new HashMap<Integer, RequestFunction>();
	}

	public void packetComplete()
	{
		lastPacketTime = System.currentTimeMillis();
	}

	public long getTotalInBytes()
	{
		return totalInBytes;
	}

	public void incrementTotalInBytes(int bytes)
	{
		totalInBytes += bytes;
	}

	public void incrementTotalOutBytes(int bytes)
	{
		totalOutBytes += bytes;
	}

	public long getTotalOutBytes()
	{
		return totalOutBytes;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// Example: 625500 becomes 1251000.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public synchronized void addIOPerformance(IOPerformanceCounter counter)
	{
		// Each counter is kept once; the increment methods pass bytes to all of them under the
		// same lock.
		if (!ioPerformanceCounters.contains(counter))
			ioPerformanceCounters.add(counter);
	}

	public synchronized void incrementMediaInBytes(int bytes)
	{
		for (IOPerformanceCounter counter : ioPerformanceCounters)
			counter.incrementMessagesIn(bytes);
	}

	public synchronized void incrementMediaOutBytes(int bytes, long count)
	{
		for (IOPerformanceCounter counter : ioPerformanceCounters)
			counter.incrementMessagesOut(bytes, count);
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		// Read from the VHost on each call, not stored.
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	// runs the session's idle path (NetConnectionSessionHandler.sessionIdle), which sends what is pending
	public void doIdle()
	{
		// Copied to a local so the session that was checked is the one used, even if connect
		// replaces the field meanwhile.
		IoSession tmpSession = session;
		if (tmpSession == null)
			return;
		// Fires the idle event through the filter chain as if MINA had seen both sides idle, then
		// raises the session's idle count to match.
		tmpSession.getFilterChain().fireSessionIdle(tmpSession, IdleStatus.BOTH_IDLE);
		((BaseIoSession)tmpSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	public void close()
	{
		// The session reference is kept after close.
		if (session != null)
			session.close();
	}
}
