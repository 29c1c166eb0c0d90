/*
 * Gathers what the connection code needs from one outgoing connection: identity and streams, calls
 * with their result callbacks, pings and their timeouts, handshake and protocol state, chunk
 * sizes, left-over data and partial functions, byte counters, and idle handling. In NetConnection,
 * the implementation in this code, call, callConnect and ping only queue ResponseFunctions in
 * getRespFunctions.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

// an outgoing RTMP connection of this server to another RTMP server
public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public MediaStreamMap getStreams();
	public String getStreamType();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectParams);
	public void call(String functionName, INetConnectionCallResult result, Object... params);
	/**
	 * In NetConnection the stream form uses the stream's src; a null stream acts like the plain
	 * form.
	 */
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult result, Object... params);
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);
	/**
	 * Returns the ping id that handlePingResult later takes to find the callback.
	 */
	public int ping(INetConnectionPingResult result);
	public void handlePingResult(int pingId, boolean success);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);

	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);
	public int getObjectEncoding();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public ResponseFunctions getRespFunctions();
	public INetConnectionPublisher getPublishHandler();

	public byte[] getLeftOverData();
	public int getLeftOverCID();
	public void setLeftOverData(byte[] data, int offset, int len);
	/**
	 * The three-argument form stores -1 as the cid; clearLeftOverData also resets it to -1.
	 */
	public void setLeftOverData(byte[] data, int offset, int len, int cid);
	public void clearLeftOverData();
	public List getReqAMFObjs();
	public Map getPartialFunctions();
	public void addPartialFunction(Integer channelId, RequestFunction function);
	public void clearPartialFunctions();
	public void packetComplete();
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	/**
	 * In NetConnection this adds CONFIRM_BYTESRECEIVED and returns the new value.
	 */
	public long incrementNextConfirmBytesReceived();

	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();
	public void close();
}
