/*
 * Routes each request on a MINA IoSession to an HTTP provider and services it either as HTTP or as
 * WebSocket traffic. service picks the provider: the session's last provider for an empty path, an
 * empty-response provider when validateURI rejects the request, and otherwise the first provider
 * in the host port's list that accepts the path. It then dispatches on the session's protocol.
 * serviceHTTP passes the request through the provider and can turn the connection into a
 * WebSocketSession; on the other request type it enforces keep-alive and stalled-write timeouts
 * using counters kept in the session's IdleInfo. serviceWebSocket parses raw frames, carries
 * incomplete bytes between calls as an RtmpLeftover, flushes queued outgoing messages and closes
 * the socket once the session's close time is reached, while validateWebSocketConnection and
 * closeSession handle ping-based liveness checks and unregistration.
 */
package com.lanteza.wms.http;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.websocket.model.IWebSocketEventNotify;
import com.lanteza.wms.websocket.model.IWebSocketPingResult;
import com.lanteza.wms.websocket.model.IWebSocketSession;
import com.lanteza.wms.websocket.model.WebSocketContext;
import com.lanteza.wms.websocket.model.WebSocketMessage;
import com.lanteza.wms.websocket.model.WebSocketSession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class HTTPRequestAdapter
{
	/**
	 * Used as the logger category for most warnings and errors in this class.
	 */
	final private static Class<HTTPRequestAdapter> clazz = HTTPRequestAdapter.class;

    /**
     * Joined into log text and error details, and compared against the request host in
     * validateURI.
     */
    static private final String emptyString = "";

	/**
	 * Static, so it is shared by every WebSocket session. It holds the curTime of the last
	 * outgoing-message flush in serviceWebSocket. It stays zero until the first flush, so the
	 * slow-send check skips that first flush.
	 */
	private static long lastLogTime = 0;

	/**
	 * Set on the first serviceWebSocket call, so the two settings below are read once from
	 * whichever vhost arrives first and then apply to all vhosts.
	 */
	private static boolean propertiesLoaded = false;
	/**
	 * When true, serviceWebSocket warns whenever the gap between two outgoing flushes exceeds
	 * slowLogThreshold.
	 */
	private static boolean debugLogging = false;
	/**
	 * Gap in milliseconds between flushes; 500 is passed as the default to getPropertyInt.
	 */
	private static int slowLogThreshold = 500;

	/**
	 * Handles one HTTP-protocol request. Type 2 runs the request through the provider and may set
	 * up a WebSocket session. Type 3 provider is not called; it only decides whether to close an
	 * idle or stalled connection. Any exception is logged and swallowed by the outer catch.
	 */
	public static void serviceHTTP(IHTTPProvider httpProvider, IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		HostPort hostPort = request.getHostPort();
		IVHost vhost = request.getVHost();

		try
		{
			// This branch never touches the provider; it only compares the socket counters with
			// those saved in IdleInfo on earlier passes.
			if (request.getType() == 3)
			{
				// Snapshot of the send buffer size and the MINA session's byte counters. Every
				// decision below compares them with values stored on earlier passes.
				long sndBuff = hostPort.getConfiguation().getSendBufferSize();
				long waitingBytes = session.getScheduledWriteBytes();
				long writtenBytes = session.getWrittenBytes();
				long readBytes = session.getReadBytes();
				HTTPProviderContext httpContext = vhost.getHTTPProviderContext();

				HTTPProviderSession.IdleInfo idleInfo = null;
				boolean endConnection = false;

				// Without an HTTPProviderSession there is no IdleInfo to track, so endConnection
				// stays false and nothing is closed.
				HTTPProviderSession httpSession = rtmpSessionInfo.getHTTPProviderSession();
				if (httpSession != null)
				{
					idleInfo = httpSession.getIdleInfo();

					long keepAliveTimeout = httpContext.getKeepAliveTimeout();

					// Once the type 2 branch has flagged connection close, the keep-alive window
					// drops to 1000 ms so the socket is closed soon after the response drains.
					if (httpSession.isConnectionClose())
						keepAliveTimeout = 1000L;

					// get the current time
					long currTime = System.currentTimeMillis();

					// first check if there are any updates on the reading side
					// if there are updates then reset all important values
					if (idleInfo.lastReadBytes >= 0 && readBytes <= idleInfo.lastReadBytes)
					{
						// if there is anything waiting to be written out
						if (waitingBytes > 0)
						{
							// if this is the first iteration with possible waiting bytes then save info from this pass
							if (idleInfo.lastWaitingBytes < 0)
							{
								// First pass with unsent bytes: record the baseline amount and
								// time. Later passes measure the stall from here.
								idleInfo.lastWaitingBytes = waitingBytes;
								idleInfo.lastWaitingTime = currTime;
							}
							// if the waiting bytes have not gone down since that first check then check the time
							else if (waitingBytes >= idleInfo.lastWaitingBytes)
							{
								// check if the time elapsed since we began the writing check exceeds the end of write timeout
								if ((currTime - idleInfo.lastWaitingTime) > httpContext.getEndConnectionTimeout())
									endConnection = true;
							}
							else
							{
								// waitingBytes is now lower, so rereference the values
								idleInfo.lastWaitingBytes = waitingBytes;
								// Progress was made, so the baseline moves. For example, if the
								// count drops from 5000 to 3000 the end-connection timer restarts
								// from this pass.
								idleInfo.lastWaitingTime = currTime;
							}
						}
						else
						{
							// Nothing is waiting to be written, so the keep-alive clock starts on
							// the first such pass and is checked on later ones.
							if (idleInfo.startTimeoutTime < 0)
							{
								idleInfo.startTimeoutTime = currTime;
								// rather than fuss over exact usage at a given time we estimate some maximum number of bytes the client
								// might still be processing and extend the timeout accordingly
								long dataSize = writtenBytes;
								// Caps the estimate at the send buffer size, since at most that
								// much can still be in flight to the client.
								if (dataSize > sndBuff)
									dataSize = sndBuff;
								// Converts bytes to bits (times 8) and seconds to milliseconds
								// (times 1000), all in long arithmetic. Example: writtenBytes
								// 200000 and sndBuff 65536 give dataSize 65536; at a slow bitrate
								// of 128000 the extra time is 65536*8*1000/128000 = 4096 ms. A
								// bitrate of zero would throw ArithmeticException, which the outer
								// catch logs.
								idleInfo.writeBufferAdjust = dataSize * 8 * 1000L / httpContext.getSlowConnectionBitrate();
							}
							else
							{
								// Closes once idle time exceeds keep-alive plus the buffer
								// allowance. With connection close flagged (1000 ms) and the 4096
								// ms example, that is more than 5096 ms of idle time.
								if ((currTime - idleInfo.startTimeoutTime) > (keepAliveTimeout + idleInfo.writeBufferAdjust))
									endConnection = true;
							}
						}
					}
					else
					{
						// Reached when more bytes were read than last time, or on the first pass
						// when lastReadBytes is still negative. Every write-side marker is reset
						// to -1 and the adjustment to 0, so the next idle pass starts fresh.
						idleInfo.lastReadBytes = readBytes;
						idleInfo.lastReadTime = currTime;
						idleInfo.lastWaitingBytes = -1L;
						idleInfo.lastWrittenBytes = -1L;
						idleInfo.startTimeoutTime = -1L;
						idleInfo.writeBufferAdjust = 0;
					}
				}

				if (endConnection)
				{
					try
					{
						// A failure to close is logged here and not rethrown, so the outer catch
						// never sees it.
						session.close();
					}
					catch (Exception e)
					{
						int replace = CommandInterfaceRequestEncoder$1.replace();
						WMSLoggerFactory.getLogger(clazz).error(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101), 65 + 53), e);
					}
				}
			}
			else if (request.getType() == 2)
			{
				// Wraps the raw request and response so the provider works through the
				// HTTPRequest/HTTPResponse API.
				HTTPRequest httpRequest = new HTTPRequest(request);
				HTTPResponse httpResponse = new HTTPResponse(response);

				boolean isUpgrade = false;
				int replace = CommandInterfaceRequestEncoder$1.replace();
				// Reads the header named by the first fixed string. The comparison below against a
				// second fixed string is case-insensitive, and a missing header leaves isUpgrade
				// false.
				String upgradeStr = httpRequest.getHeader(CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(2, "") : "", 41 - 18));
				if (upgradeStr != null)
				{
					int replace1 = CommandInterfaceRequestEncoder$1.replace();
					isUpgrade = upgradeStr.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, ""), 5 * 5));
				}

				// The extra response header is set before the provider runs, so the provider sees
				// it already in place.
				if (isUpgrade)
				{
					int replace1 = CommandInterfaceRequestEncoder$1.replace();
					String headerName = CommandInterfaceRequestEncoder$1.replace(replace1 * 5 % replace1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18), 612 / 185);
					int replace2 = CommandInterfaceRequestEncoder$1.replace();
					httpResponse.setHeader(headerName, CommandInterfaceRequestEncoder$1.replace(replace2 * 2 % replace2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 109) : "", 17 * 37));
				}

				// CORS and date headers are added before onHTTPRequest, so the provider's own
				// output is layered on top of them.
				httpProvider.addCORSHeaders(httpRequest, httpResponse);
				httpProvider.addDateHeader(httpResponse);

				// The provider fills the response. It may also request a protocol upgrade through
				// httpResponse, which is read back next.
				httpProvider.onHTTPRequest(request.getVHost(), httpRequest, httpResponse);

				// A negative value means the provider asked for no upgrade.
				int protocol = httpResponse.getUpgradeRequestProtocol();
				if (protocol >= 0)
				{
					switch (protocol)
					{
						// Marks the response with protocol 50, the same value service() switches
						// on to route to serviceWebSocket. The new session is registered with the
						// vhost and then the provider before notifyCreate. closeSession undoes the
						// two registrations in the same order and then calls notifyDestroy.
						case 1:
						{
							IWebSocketEventNotify listener = httpResponse.getUpgradeRequestWebSocketListener();
							response.setUpgradeRequestProtocol(50, listener);
							WebSocketContext wsContext = vhost.getWebSocketContext();
							WebSocketSession webSocketSession = new WebSocketSession(vhost, httpProvider, wsContext, httpRequest, listener, session);
							response.setWebSocketSession(webSocketSession);
							((VHost)vhost).addWebSocketSession(webSocketSession);
							httpProvider.addWebSocketSession(webSocketSession);
							webSocketSession.notifyCreate();
							break;
						}
						default:
							// Any other protocol value is ignored and the response goes out
							// unchanged.
							break;
					}
				}
				else
				{
					// If the upgrade header matched but no upgrade was set up, the connection is
					// marked to close.
					boolean closeConnection = isUpgrade;

					if (!closeConnection)
					{
						int replace1 = CommandInterfaceRequestEncoder$1.replace();
						// Otherwise the response's header value is compared case-insensitively
						// with a fixed string. A missing header gives null, and equalsIgnoreCase
						// returns false for it.
						String connectStr = CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 116) : "", 55 * 27);
						int replace2 = CommandInterfaceRequestEncoder$1.replace();
						String responseStr = (String)response.getHeaders().get(CommandInterfaceRequestEncoder$1.replace(replace2 * 5 % replace2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""), 114 - 55));
						closeConnection = connectStr.equalsIgnoreCase(responseStr);
					}

					if (closeConnection)
					{
						// The flag makes later type 3 passes use the shortened 1000 ms keep-alive
						// window.
						HTTPProviderSession httpSession = rtmpSessionInfo.getHTTPProviderSession();
						if (httpSession != null)
							httpSession.setConnectionClose(true);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from either branch, including the provider's own, are logged and not
			// propagated to service().
			int replace = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(clazz).error(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(102, ""), 21 * 9), e);
		}

	}

	/**
	 * Handles traffic on a connection whose HTTPProviderSession already holds a WebSocketSession;
	 * without one, only the one-time property load happens. Type 3 runs idle and ping checks. Type
	 * 2 parses incoming frames. Both then flush queued outbound messages and check whether the
	 * socket should close.
	 */
	public static void serviceWebSocket(IHTTPProvider httpProvider, IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		request.getHostPort();
		IVHost vhost = request.getVHost();

		// Not repeated after the first call, so later property changes or other vhosts' settings
		// are not picked up.
		if (!propertiesLoaded)
		{
			propertiesLoaded = true;
			WMSProperties props = vhost.getProperties();
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			debugLogging = props.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(92 + 99, regionMatches * 2 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : ""), debugLogging);
			int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
			slowLogThreshold = props.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(43 * 43, regionMatches1 * 5 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(84, "") : ""), slowLogThreshold);
		}

		try
		{
			vhost.getWebSocketContext();

			// With no HTTP session or no WebSocket session attached, the whole body is skipped.
			HTTPProviderSession httpSession = rtmpSessionInfo.getHTTPProviderSession();
			WebSocketSession webSocketSession = null;
			if (httpSession != null)
				webSocketSession = httpSession.getWebSocketSession();

			if (webSocketSession != null)
			{
				IOPerformanceCounter perfCounter = webSocketSession.getIOPerformanceCounter();

				boolean invalidMessage = false;
				boolean remoteClose = false;
				long curTime = 0;
				int opcode = -1;

				if (request.getType() == 3)
				{
					// first notify the webSocketSession and check idle
					webSocketSession.notifyIdle();

					// then check for ping
					curTime = System.currentTimeMillis();
					// Ping timeout is checked before validateWebSocketConnection, which may itself
					// send a new ping.
					webSocketSession.checkPingTimeout(curTime);

					// the opposite endpoint may be closed at the tcp level without a disconnect notification,
					// so check whether pending writes are still being written out
					validateWebSocketConnection(session, webSocketSession);

				}
				else if (request.getType() == 2 && webSocketSession.isActive())
				{
					// A value of zero or less turns off the message size limit below.
					long maximumMessageSize = webSocketSession.getMaximumMessageSize();

					ByteBuffer byteBuf = request.getBody();

					// n covers header plus content, the exact number of bytes copied out of the
					// body below.
					int n = request.getHeaderLength() + request.getContentLength();

					perfCounter.incrementBytesIn(n);

					byte[] buf = null;
					int off = 0;

					// Bytes of a frame left incomplete by an earlier call are placed at the front,
					// so the frame is parsed whole. Only the first leftover in the list is used.
					// Example: 3 leftover bytes and n = 10 give a 13-byte buf with the new data at
					// offset 3.
					if (rtmpSessionInfo.isLeftover())
					{
						RtmpLeftover leftover = (RtmpLeftover)rtmpSessionInfo.getLeftovers().get(0);
						rtmpSessionInfo.clearLeftover();

						buf = new byte[leftover.len + n];
						System.arraycopy(leftover.buffer, leftover.offset, buf, 0, leftover.len);
						off += leftover.len;
					}
					else
						buf = new byte[n];

					// The MINA buffer is released right after the copy, so only buf is used from
					// here on.
					byteBuf.position(0);
					byteBuf.get(buf, off, n);
					byteBuf.release();

					// i is the parse cursor; leftoverIndex marks the first byte of the frame being
					// parsed.
					int i = 0;
					int leftoverIndex = i;

					do
					{
						// Saved before any header byte is consumed, so a frame that turns out
						// incomplete can be stored from its first byte.
						leftoverIndex = i;

						// At least two bytes are needed for the fixed part of a frame header.
						if ((i + 2) > buf.length)
							break;

						// The high bit of the first byte is the FIN flag; a clear bit means more
						// fragments follow.
						boolean fin = (buf[i] & 0x80) == 0x80;

						// The low four bits are the opcode. Its last value survives the loop and
						// is passed to checkPingTimeout, or it stays -1 if no frame was reached.
						opcode = buf[i] & 0x0F;

						// 0x00 continuation frame
						// 0x01 text frame
						// 0x02 binary frame
						// 0x08 close connection
						// 0x09 ping
						// 0x0a pong
						if ((opcode >= 0x03 && opcode <= 0x07) || opcode > 0x0a)
						{
							// Parsing stops here with i still at the frame start, so the bytes
							// from this frame onward are kept as a leftover after the loop.
							webSocketSession.handleInvalidOpcode();
							int regionMatches = LiveStreamRecorderBase$1.regionMatches();
							WMSLoggerFactory.getLogger(clazz).warn(LiveStreamRecorderBase$1.regionMatches(-36 - 39, regionMatches * 3 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 56)) + opcode);

							// give up on trying to parse the message rather than risk a false positive on the length
							break;
						}

						// Opcodes 0x08 to 0x0a have bit 0x08 set, which marks them as control
						// frames.
						boolean isControlMessage = (opcode & 0x08) == 0x08;

						i++;

						// control frames must be flagged as final frames
						if (isControlMessage && !fin)
						{
							int regionMatches = LiveStreamRecorderBase$1.regionMatches();
							WMSLoggerFactory.getLogger(clazz).warn(LiveStreamRecorderBase$1.regionMatches(1017 / 175, regionMatches * 5 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94)) + opcode);
							// remoteClose makes the socket close at the end of this method. 1007
							// is the WebSocket close code for invalid frame data.
							remoteClose = true;
							int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
							webSocketSession.close(true, 1007, LiveStreamRecorderBase$1.regionMatches(53 * 55, regionMatches1 * 4 % regionMatches1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(11, "")));
							break;
						}

						// In the second byte, the high bit says whether a 4-byte mask key follows,
						// and the low seven bits give the payload length or an extended-length
						// marker.
						boolean masked = (buf[i] & 0x80) == 0x80;

						long payloadLen = buf[i] & 0x7F;

						i++;

						// 126 means the real length is in the next 2 bytes and 127 means the next
						// 8. If those bytes are not all here yet, the loop breaks and the frame is
						// kept as a leftover.
						if (payloadLen == 126)
						{
							if ((i + 2) > buf.length)
								break;

							payloadLen = BufferUtils.byteArrayToLong(buf, i, 2);
							i += 2;
						}
						else if (payloadLen == 127)
						{
							if ((i + 8) > buf.length)
								break;

							payloadLen = BufferUtils.byteArrayToLong(buf, i, 8);
							i += 8;
						}

						// A negative value here can only come from an 8-byte length with its top
						// bit set.
						if (payloadLen < 0)
						{
							// the most significant bit of a 64-bit payload length must be zero
							webSocketSession.handleInvalidOpcode();
							break;
						}

						// msgLen will include any earlier fragments, so the size limit applies to
						// the whole message.
						long msgLen = payloadLen;

						// The mask key is not payload. Example: a 20-byte buf with i = 2 and a
						// mask leaves 14 bytes, so a 20-byte payload breaks out below.
						long availableBytes = (long)buf.length - i - (masked ? 4 : 0);

						if (payloadLen > availableBytes)
						{
							// too few bytes, bank for later
							invalidMessage = true;
							// invalidMessage makes handleInvalidOpcode run after the loop, and
							// because i is inside buf, the bytes from leftoverIndex are saved as a
							// leftover.
							break;
						}

						WebSocketMessage wsMsg = null;

						// Only data frames continue a pending fragmented message; control frames
						// pass through without touching it.
						if (!isControlMessage)
						{
							wsMsg = webSocketSession.getAndClearPendingMessage();
							if (wsMsg != null)
								msgLen += wsMsg.getLen();
						}

						// If maximum message size is provided, check that the message size does not exceed the limit
						if (maximumMessageSize > 0 && msgLen > maximumMessageSize)
						{
							// Example: a limit of 65536 with 60000 pending bytes plus a 10000-byte
							// frame gives 70000, so the session closes with 1009, the WebSocket
							// code for a message too big. Parsing stops.
							int regionMatches = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
							WMSLoggerFactory.getLogger(clazz).warn(LiveStreamRecorderBase$1.regionMatches(19 + 18, regionMatches * 5 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 32)) + maximumMessageSize + LiveStreamRecorderBase$1.regionMatches(-64 - -11, regionMatches1 * 4 % regionMatches1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 100) : "") + msgLen);
							int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
							webSocketSession.close(true, 1009, LiveStreamRecorderBase$1.regionMatches(114 + 55, regionMatches2 * 2 % regionMatches2 != 0 ? LiveStreamRecorderBase$1.regionMatches(56, "") : ""));
							break;
						}

						if (masked)
						{
							// The 4-byte key sits at maskIndex and the payload begins right after
							// it. Each payload byte is XORed in place with key byte n2 % 4.
							// Example: with i = 2, the key is at 2..5 and the payload starts at 6.
							int maskIndex = i;

							i += 4;

							for (int n2 = 0; n2 < payloadLen; n2++)
								buf[i + n2] = (byte)(buf[i + n2] ^ buf[maskIndex + (n2 % 4)]);
						}

						// Counted per frame, so control frames and each fragment add one.
						perfCounter.incrementMessagesIn();

						// A continuation frame with no pending message starts a new message using
						// its own opcode, 0.
						if (wsMsg == null)
							wsMsg = new WebSocketMessage(opcode);

						// payloadLen is cast to int here; the length check above keeps it within
						// buf's length.
						wsMsg.addBuffer(buf, i, (int)payloadLen, fin ? true : false);

						// A final frame delivers the whole message; otherwise it is parked as
						// pending for the next data frame.
						if (fin)
							webSocketSession.notifyMessage(wsMsg);
						else
							webSocketSession.setPendingMessage(wsMsg);

						// Moves to the next frame. Example: header 2 bytes, key 4 and payload 5
						// take i from 0 to 11. The length check keeps i no greater than
						// buf.length, so a loop that runs through ends with i equal to buf.length.
						i += payloadLen;

					} while (i < buf.length);

					// i stays inside buf only when the loop broke early. The unparsed tail from
					// leftoverIndex is saved; for example, a 13-byte buf broken at leftoverIndex
					// 11 saves 2 bytes. The leftover points at buf rather than copying it.
					if (i < buf.length)
					{
						RtmpLeftover leftover = new RtmpLeftover();
						leftover.buffer = buf;
						leftover.offset = leftoverIndex;
						leftover.len = (buf.length - leftoverIndex);
						rtmpSessionInfo.addLeftover(leftover);
					}

					// now check for ping timeout
					curTime = System.currentTimeMillis();

					// Runs only when the last frame was short of payload bytes.
					if (invalidMessage)
						webSocketSession.handleInvalidOpcode();

					// Passes the last parsed opcode, or -1 when no frame was read.
					webSocketSession.checkPingTimeout(curTime, opcode);

					// check whether pending writes are still being written out
					validateWebSocketConnection(session, webSocketSession);
				}

				// Runs after either request type. Queued outbound messages are written to the
				// response stream, and a message that throws is logged while the rest are still
				// sent.
				List<WebSocketMessage> messages = webSocketSession.getAndClearPendingMessages();
				if (messages != null)
				{
					int msgCount = messages.size();

					Iterator<WebSocketMessage> it;
					IFasterByteArrayWriteReference byteStream = (IFasterByteArrayWriteReference)response.getOutputStream();

					for (it = messages.iterator(); it.hasNext();)
					{
						WebSocketMessage wsMsg = it.next();
						try
						{
							perfCounter.incrementBytesOut(wsMsg.sendMessage(byteStream));
							perfCounter.incrementMessagesOut();
						}
						catch (Exception e)
						{
							int regionMatches = LiveStreamRecorderBase$1.regionMatches();
							WMSLoggerFactory.getLogger(clazz).error(LiveStreamRecorderBase$1.regionMatches(70 + 120, regionMatches * 2 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 2)), e);
						}
					}

					// curTime stays 0 when neither branch ran. The difference is then negative, so
					// nothing is logged, and lastLogTime is reset to 0, which also skips the next
					// check.
					if (debugLogging && lastLogTime > 0 && (curTime - lastLogTime) > slowLogThreshold)
					{
						int regionMatches = LiveStreamRecorderBase$1.regionMatches();
						int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
						int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
						WMSLoggerFactory.getLogger(clazz).warn(LiveStreamRecorderBase$1.regionMatches(356 / 76, regionMatches * 5 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 121)) + webSocketSession.getSessionId() + LiveStreamRecorderBase$1.regionMatches(105 + 25, regionMatches1 * 4 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(77, "") : "") + msgCount + LiveStreamRecorderBase$1.regionMatches(-57 - 9, regionMatches2 * 4 % regionMatches2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 10) : "") + (curTime - lastLogTime));
					}

					lastLogTime = curTime;
				}

				// The socket closes on a remote close, a close time of 0, or a non-negative close
				// time already reached. Any other negative value, such as -1, keeps it open.
				long closeTime = webSocketSession.getCloseTime();
				if (remoteClose == true || (closeTime == 0 || (closeTime >= 0 && System.currentTimeMillis() >= closeTime)))
				{
					try
					{
						session.close();
					}
					catch (Exception e)
					{
						int regionMatches = LiveStreamRecorderBase$1.regionMatches();
						WMSLoggerFactory.getLogger(clazz).error(LiveStreamRecorderBase$1.regionMatches(9 * 33, regionMatches * 3 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(36, "")), e);
					}
				}
			}
		}
		catch (Exception e)
		{
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(clazz).error(LiveStreamRecorderBase$1.regionMatches(14 + 89, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(29, "") : ""), e);
		}
	}

	/**
	 * Starts at most one ping-based check at a time. A check starts when the validation frequency
	 * has elapsed since the last one, or when scheduled writes exceed the pending limit. The
	 * ValidateResult callback decides whether to close the session or to re-arm the check.
	 */
	public static void validateWebSocketConnection(final IoSession session, final WebSocketSession webSocketSession)
	{
		WebSocketSession.ValidateInfo vi = webSocketSession.getValidateInfo();

		long curTime = System.currentTimeMillis();

		long lastValidateTime = vi.getLastValidateTime();
		long pingTimeout = webSocketSession.getValidationFrequency();
		boolean pendingWriteLimitExceeded = false;

		long maximumPendingWriteBytes = webSocketSession.getMaximumPendingWriteBytes();
		if (maximumPendingWriteBytes > 0)
		{
			// A null IoSession counts as zero scheduled bytes, so it can never exceed the limit.
			long scheduledBytes = (session != null) ? session.getScheduledWriteBytes() : 0;
			pendingWriteLimitExceeded = scheduledBytes > maximumPendingWriteBytes;
		}

		// The first call only records a starting time and sends no ping.
		if (lastValidateTime == 0)
			vi.setLastValidateTime(curTime);
		else
		{
			// A validation frequency of zero or less disables the check entirely, including the
			// pending-write trigger.
			if (!vi.isValidatingConnection() && pingTimeout > 0 && ((curTime - lastValidateTime) > pingTimeout || pendingWriteLimitExceeded))
			{
				vi.setValidatingConnection(true);

				// need to set time to curTime, otherwise check will continue to be rerun until this method
				// is resubmitted by a ping result
				long validatePingTime = System.currentTimeMillis();

				// The same time is stored here and in the ValidateResult. The callback compares
				// the two to tell whether a newer check has replaced this one.
				vi.setLastValidateTime(validatePingTime);

				// checks the state of the socket writes once the ping result comes back
				class ValidateResult implements IWebSocketPingResult
				{
					/**
					 * Snapshot of the socket's write state when the ping is sent; onResult
					 * compares it with the state when the result arrives.
					 */
					private long pingTime = 0;
					private long writtenBytes = 0;
					private long firstWriteId = -1;
					private long scheduledBytes = 0;

					private IoSession session = null;

					/**
					 * With a null session, the snapshot keeps its defaults: 0 bytes written, first
					 * write id -1 and 0 bytes scheduled.
					 */
					public ValidateResult(IoSession session, long pingTime)
					{
						this.session = session;
						this.pingTime = pingTime;

						if (session != null)
						{
							writtenBytes = session.getWrittenBytes();
							firstWriteId = session.getFirstWriteRequestId();
							scheduledBytes = session.getScheduledWriteBytes();
						}
					}

					/**
					 * Reads the socket counters again and compares them with the snapshot and with
					 * the write id stored by the previous callback. The outcome is kept in failed,
					 * which then picks between closing with 1001 and re-arming the check.
					 */
					@Override
					public void onResult(IWebSocketSession webSocketSession, long sendTime, long receiveTime, boolean failed, int frameTime)
					{
						WebSocketSession wsSession = (WebSocketSession)webSocketSession;

						WebSocketSession.ValidateInfo vi = wsSession.getValidateInfo();

						long curWrittenBytes = 0;
						long curFirstWriteId = -1;
						// -1 until a callback has stored a value at vi.setLastPingWriteId below.
						long lastPingWriteId = vi.getLastPingWriteId();
						int curScheduledBytes = 0;

						// A null session leaves the current values at 0 and -1.
						if (session != null)
						{
							curWrittenBytes = session.getWrittenBytes();
							curScheduledBytes = session.getScheduledWriteBytes();
							curFirstWriteId = session.getFirstWriteRequestId();
						}

						boolean debugLogging = true;

						if (debugLogging)
						{
							int regionMatches = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches3 = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches4 = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches5 = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches6 = LiveStreamRecorderBase$1.regionMatches();
							WMSLoggerFactory.getLogger(null).info(
																	LiveStreamRecorderBase$1.regionMatches(83 + 24, regionMatches * 4 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 13)) + wsSession.hashCode()
																		+ LiveStreamRecorderBase$1.regionMatches(670 / 147, regionMatches1 * 3 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(84, "") : "") + failed
																		+ LiveStreamRecorderBase$1.regionMatches(13 * 31, regionMatches2 * 3 % regionMatches2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, "")) + pingTime
																		+ LiveStreamRecorderBase$1.regionMatches(43 * 57, regionMatches3 * 3 % regionMatches3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 82) : "") + vi.getLastValidateTime()
																		+ LiveStreamRecorderBase$1.regionMatches(-4 - 57, regionMatches4 * 3 % regionMatches4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 66) : "") + scheduledBytes
																		+ LiveStreamRecorderBase$1.regionMatches(86 - 46, regionMatches5 * 4 % regionMatches5 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 94) : "") + writtenBytes
																		+ LiveStreamRecorderBase$1.regionMatches(460 / 99, regionMatches6 * 2 % regionMatches6 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "") + curWrittenBytes);
						}

						if (!failed)
						{
							// Runs only when there is no earlier write id or the oldest pending
							// write has changed since the last callback.
							if (lastPingWriteId == -1 || lastPingWriteId != curFirstWriteId)
							{
								// Writes were pending when the ping was sent and the written count
								// has moved since then; this case sets failed.
								if (writtenBytes > 0 && (curWrittenBytes > 0 && (scheduledBytes > 0 && writtenBytes != curWrittenBytes)))
								{
									if (debugLogging)
									{
										int regionMatches = LiveStreamRecorderBase$1.regionMatches();
										int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
										int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
										WMSLoggerFactory.getLogger(VHost.class).info(
																						LiveStreamRecorderBase$1.regionMatches(55 - 63, regionMatches * 5 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(23, "") : "") + wsSession.hashCode()
																							+ LiveStreamRecorderBase$1.regionMatches(574 / 123, regionMatches1 * 5 % regionMatches1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 50) : "") + scheduledBytes
																							+ LiveStreamRecorderBase$1.regionMatches(-47 - 34, regionMatches2 * 2 % regionMatches2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 80) : "") + writtenBytes
																							+ emptyString + curWrittenBytes);
									}

									failed = true;
								}

								// Another check restamped the validate time after this ping was
								// sent, so this result is treated as out of date.
								if (pingTime != vi.getLastValidateTime())
								{
									if (debugLogging)
									{
										int regionMatches = LiveStreamRecorderBase$1.regionMatches();
										int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
										WMSLoggerFactory.getLogger(VHost.class).info(
																						LiveStreamRecorderBase$1.regionMatches(49 * 13, regionMatches * 3 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(89, "") : "") + wsSession.hashCode()
																							+ LiveStreamRecorderBase$1.regionMatches(1337 / 245, regionMatches1 * 5 % regionMatches1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82))
																							+ pingTime + emptyString
																							+ vi.getLastValidateTime());
									}
									failed = true;
								}
							}
						}

						// Stored so the next callback can see whether the oldest pending write has
						// stayed the same.
						vi.setLastPingWriteId(curFirstWriteId);

						String errorStr = "";

						long maximumPendingWriteBytes = wsSession.getMaximumPendingWriteBytes();
						// Scheduled bytes above the limit clear failed and add detail to errorStr.
						if (maximumPendingWriteBytes > 0 && curScheduledBytes > maximumPendingWriteBytes)
						{
							failed = false;
							int regionMatches = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
							errorStr += LiveStreamRecorderBase$1.regionMatches(-29 - -56, regionMatches * 2 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(51, "") : "") + curScheduledBytes + LiveStreamRecorderBase$1.regionMatches(-46 - 62, regionMatches1 * 2 % regionMatches1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94)) + maximumPendingWriteBytes
										+ emptyString;
						}

						// The oldest pending write id is the same as at the last callback; this
						// adds detail to errorStr.
						if (lastPingWriteId != -1 && lastPingWriteId == curFirstWriteId)
						{
							int regionMatches = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
							errorStr += LiveStreamRecorderBase$1.regionMatches(89 + 35, regionMatches * 2 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : "") + lastPingWriteId + LiveStreamRecorderBase$1.regionMatches(-49 - -54, regionMatches1 * 2 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : "") + curFirstWriteId
										+ LiveStreamRecorderBase$1.regionMatches(241 / 51, regionMatches2 * 5 % regionMatches2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(47, "")) + firstWriteId + emptyString;
						}

						// When this condition holds, the session closes with 1001, the WebSocket
						// going-away code. Otherwise the check is re-armed.
						if (!failed && ((frameTime < 0x03 || frameTime > 0x07) && frameTime <= 0x0a))
						{
							// force a close of the connection with the same error code as the HTTP session timeout
							int regionMatches = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
							int regionMatches3 = LiveStreamRecorderBase$1.regionMatches();
							WMSLoggerFactory.getLogger(VHost.class).info(
																			LiveStreamRecorderBase$1.regionMatches(-24 - -29, regionMatches * 5 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 60) : "") + wsSession.hashCode() + LiveStreamRecorderBase$1.regionMatches(55 * 7, regionMatches1 * 5 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(118, "") : "") + errorStr,
																			LiveStreamRecorderBase$1.regionMatches(13 * 51, regionMatches2 * 3 % regionMatches2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 10) : ""), LiveStreamRecorderBase$1.regionMatches(55 * 49, regionMatches3 * 2 % regionMatches3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : ""), 401, emptyString + wsSession.hashCode());

							int regionMatches4 = LiveStreamRecorderBase$1.regionMatches();
							wsSession.close(true, 1001, LiveStreamRecorderBase$1.regionMatches(48 + 42, regionMatches4 * 3 % regionMatches4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 115) : ""));

						}
						else
						{
							// Clears the in-flight flag and restamps the time, so the next check
							// waits a full validation interval.
							vi.setValidatingConnection(false);
							vi.setLastValidateTime(System.currentTimeMillis());
						}
					}

					/**
					 * Four-argument variant with the same steps. Its debug logging is turned off
					 * by a local flag, and whether it closes depends on failed alone.
					 */
					@Override
					public void onResult(IWebSocketSession webSocketSession, long sendTime, long receiveTime, boolean failed)
					{
						WebSocketSession wsSession = (WebSocketSession)webSocketSession;

						WebSocketSession.ValidateInfo vi = wsSession.getValidateInfo();

						long curWrittenBytes = 0;
						long curFirstWriteId = -1;
						long lastPingWriteId = vi.getLastPingWriteId();
						int curScheduledBytes = 0;

						if (session != null)
						{
							curWrittenBytes = session.getWrittenBytes();
							curScheduledBytes = session.getScheduledWriteBytes();
							curFirstWriteId = session.getFirstWriteRequestId();
						}

						// This local shadows the static flag, so the debug blocks in this variant
						// never run.
						boolean debugLogging = false;

						if (debugLogging)
						{
							int replace = CommandInterfaceRequestEncoder$1.replace();
							int replace1 = CommandInterfaceRequestEncoder$1.replace();
							int replace2 = CommandInterfaceRequestEncoder$1.replace();
							int replace3 = CommandInterfaceRequestEncoder$1.replace();
							int replace4 = CommandInterfaceRequestEncoder$1.replace();
							int replace5 = CommandInterfaceRequestEncoder$1.replace();
							int replace6 = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(null).info(
																	CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : "", 520 / 130) + wsSession.hashCode()
																		+ CommandInterfaceRequestEncoder$1.replace(replace1 * 2 % replace1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 46), 3 * 51) + failed
																		+ CommandInterfaceRequestEncoder$1.replace(replace2 * 5 % replace2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, ""), 49 - -7) + pingTime
																		+ CommandInterfaceRequestEncoder$1.replace(replace3 * 4 % replace3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 30) : "", -52 - -22)
																		+ vi.getLastValidateTime()
																		+ CommandInterfaceRequestEncoder$1.replace(replace4 * 4 % replace4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : "", 39 * 3)
																		+ scheduledBytes + CommandInterfaceRequestEncoder$1.replace(replace5 * 5 % replace5 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(13, ""), 877 / 162) + writtenBytes
																		+ CommandInterfaceRequestEncoder$1.replace(replace6 * 2 % replace6 != 0 ? LiveStreamRecorderBase$1.regionMatches(15, "") : "", 80 + 53) + curWrittenBytes);
						}

						if (!failed)
						{
							if (lastPingWriteId == -1 || lastPingWriteId != curFirstWriteId)
							{
								if (writtenBytes > 0 && (curWrittenBytes > 0 && (scheduledBytes > 0 && writtenBytes != curWrittenBytes)))
								{
									if (debugLogging)
									{
										int replace = CommandInterfaceRequestEncoder$1.replace();
										int replace1 = CommandInterfaceRequestEncoder$1.replace();
										int replace2 = CommandInterfaceRequestEncoder$1.replace();
										WMSLoggerFactory.getLogger(VHost.class).info(
																						CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 117) : "", 189 / 32)
																							+ wsSession.hashCode()
																							+ CommandInterfaceRequestEncoder$1.replace(replace1 * 5 % replace1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "", 23 * 37) + scheduledBytes
																							+ CommandInterfaceRequestEncoder$1.replace(replace2 * 4 % replace2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "", 513 / 92) + writtenBytes
																							+ emptyString + curWrittenBytes);
									}

									// writes have backed up can't guarantee ping has been received
									failed = true;
								}

								if (pingTime != vi.getLastValidateTime())
								{
									if (debugLogging)
									{
										int replace = CommandInterfaceRequestEncoder$1.replace();
										int replace1 = CommandInterfaceRequestEncoder$1.replace();
										WMSLoggerFactory.getLogger(VHost.class)
															.info(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(121, ""), 159 / 48) + wsSession.hashCode()
																		+ CommandInterfaceRequestEncoder$1.replace(replace1 * 4 % replace1 != 0 ? LiveStreamRecorderBase$1.regionMatches(85, "") : "", 25 * 17) + pingTime
																		+ emptyString
																		+ vi.getLastValidateTime());
									}

									failed = true;
								}
							}
						}

						vi.setLastPingWriteId(curFirstWriteId);

						String errorStr = "";

						long maximumPendingWriteBytes = wsSession.getMaximumPendingWriteBytes();
						if (maximumPendingWriteBytes > 0 && curScheduledBytes > maximumPendingWriteBytes)
						{
							failed = false;
							int replace = CommandInterfaceRequestEncoder$1.replace();
							int replace1 = CommandInterfaceRequestEncoder$1.replace();
							errorStr += CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15), -21 - -10) + curScheduledBytes
										+ CommandInterfaceRequestEncoder$1.replace(replace1 * 4 % replace1 != 0 ? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 23 * 33) + maximumPendingWriteBytes
										+ emptyString;
						}

						if (lastPingWriteId != -1 && lastPingWriteId == curFirstWriteId)
						{
							int replace = CommandInterfaceRequestEncoder$1.replace();
							int replace1 = CommandInterfaceRequestEncoder$1.replace();
							int replace2 = CommandInterfaceRequestEncoder$1.replace();
							errorStr += CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 84) : "", 61 - 36) + lastPingWriteId
										+ CommandInterfaceRequestEncoder$1.replace(replace1 * 5 % replace1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 116) : "", -20 + 29) + curFirstWriteId
										+ CommandInterfaceRequestEncoder$1.replace(replace2 * 4 % replace2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 8) : "", 81 + 26) + firstWriteId + emptyString;
						}

						// Unlike the five-argument variant, frameTime plays no part here.
						if (!failed)
						{
							// force a close of the connection with the same error code as the HTTP session timeout
							int replace = CommandInterfaceRequestEncoder$1.replace();
							int replace1 = CommandInterfaceRequestEncoder$1.replace();
							int replace2 = CommandInterfaceRequestEncoder$1.replace();
							int replace3 = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(VHost.class)
												.info(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(59, "") : "", 59 * 5) + wsSession.hashCode()
															+ CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 != 0 ? LiveStreamRecorderBase$1.regionMatches(13, "") : "", 743 / 115) + errorStr,
														CommandInterfaceRequestEncoder$1.replace(replace2 * 2 % replace2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(11, ""), -15 - -22),
														CommandInterfaceRequestEncoder$1.replace(replace3 * 2 % replace3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, ""), 13 * 5), 401,
														emptyString + wsSession.hashCode());

							int replace4 = CommandInterfaceRequestEncoder$1.replace();
							wsSession.close(true, 1001, CommandInterfaceRequestEncoder$1.replace(replace4 * 2 % replace4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 22), 2 - -15));
						}
						else
						{
							// As above, re-arms the check for the next interval.
							vi.setValidatingConnection(false);
							vi.setLastValidateTime(System.currentTimeMillis());
						}
					}
				}

				// validatingConnection stays true until a callback takes its re-arm branch, so no
				// further ping is started before then.
				webSocketSession.ping(new ValidateResult(session, validatePingTime));
			}
		}
	}

	/**
	 * Unregisters a WebSocket session in the same order serviceHTTP registered it: vhost first,
	 * then provider, then notifyDestroy. A null session info, HTTP session or WebSocket session
	 * makes this do nothing. An exception is logged and skips the remaining steps.
	 */
	public static void closeSession(IVHost vhost, IoSession session, RtmpSessionInfo rtmpSessionInfo)
	{
		if (rtmpSessionInfo != null)
		{
			HTTPProviderSession httpSession = rtmpSessionInfo.getHTTPProviderSession();

			if (httpSession != null)
			{
				WebSocketSession webSocketSession = httpSession.getWebSocketSession();
				if (webSocketSession != null)
				{
					try
					{
						((VHost)vhost).removeWebSocketSession(webSocketSession);

						IHTTPProvider httpProvider = webSocketSession.getHTTPProvider();
						if (httpProvider != null)
							httpProvider.removeWebSocketSession(webSocketSession);

						webSocketSession.notifyDestroy();
					}
					catch (Exception e)
					{
						int regionMatches = LiveStreamRecorderBase$1.regionMatches();
						WMSLoggerFactory.getLogger(clazz).error(LiveStreamRecorderBase$1.regionMatches(67 + 74, regionMatches * 4 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117, "")), e);
					}
				}
			}
		}
	}

	/**
	 * Returns false when the request has no host and its upper-cased protocol differs from a fixed
	 * string. It also returns false when the path, with the host prefixed if present, fails
	 * java.net.URI parsing. Requests whose method matches either of two fixed strings skip the URI
	 * check.
	 */
	public static boolean validateURI(RtmpRequestMessage request)
	{
		String protocol = request.getProtocolStr();
		// Upper-cased before the equals comparison below; a null protocol string would throw, and
		// no catch here or in service() handles it.
		protocol = protocol.toUpperCase();

		String host = request.getHost();
		boolean addHost = true;
		if (host == null || host == emptyString)
		{
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			final String httpProtocol = LiveStreamRecorderBase$1.regionMatches(5 * 33, regionMatches * 4 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 70));
			if (!protocol.equals(httpProtocol))
			{
				int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
				int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(clazz).warn(
														LiveStreamRecorderBase$1.regionMatches(294 / 67, regionMatches1 * 5 % regionMatches1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 94) : "") + request.getPath()
															+ LiveStreamRecorderBase$1.regionMatches(27 * 7, regionMatches2 * 4 % regionMatches2 != 0 ? LiveStreamRecorderBase$1.regionMatches(66, "") : ""));
				return false;
			}

			// Without a host, the path is checked on its own.
			addHost = false;
		}

		String method = request.getMethod().toUpperCase();

		// only requests with other methods get their URI checked
		int regionMatches = LiveStreamRecorderBase$1.regionMatches();
		if (!method.equals(LiveStreamRecorderBase$1.regionMatches(626 / 191, regionMatches * 3 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, ""))))
		{
			int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
			if (!method.equals(LiveStreamRecorderBase$1.regionMatches(318 / 46, regionMatches1 * 3 % regionMatches1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""))))
			{
				String path = request.getPath();
				if (addHost)
				{
					int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
					// A fixed prefix, the host and the path are joined, so the full string is
					// parsed as a URI.
					path = LiveStreamRecorderBase$1.regionMatches(38 - 30, regionMatches2 * 4 % regionMatches2 != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "") + host + emptyString + path;
				}
				try
				{
					// The URI object is built only to test the syntax; it is then discarded.
					new URI(path);
				}
				catch (URISyntaxException e)
				{
					int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
					int regionMatches3 = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(clazz).warn(LiveStreamRecorderBase$1.regionMatches(11 * 57, regionMatches2 * 2 % regionMatches2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(39, "")) + request.getPath() + LiveStreamRecorderBase$1.regionMatches(964 / 226, regionMatches3 * 5 % regionMatches3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "") + e);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Entry point for each request. It picks one provider and hands the request to
	 * serviceWebSocket or serviceHTTP. The provider is recorded on the HTTP session so later
	 * requests with an empty path go back to it. Nothing happens when the host port or its
	 * provider list is null.
	 */
	public static void service(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		HostPort hostPort = request.getHostPort();
		request.getVHost();

		// A null host port yields no providers, so the request is left unhandled here.
		List<IHTTPProvider> providers = (hostPort == null) ? null : hostPort.getHttpProviders();

		HTTPProviderSession httpSession = rtmpSessionInfo.getHTTPProviderSession();

		if (providers != null)
		{
			String uri = request.getPath();

			IHTTPProvider matchProvider = null;

			// A null or empty path reuses the provider chosen for the previous request on this
			// session.
			if (matchProvider == null && (uri == null || uri.length() <= 0) && httpSession != null)
				matchProvider = httpSession.getLastHTMLProvider();

			if (matchProvider == null)
			{
				// A request that fails validateURI is answered by the empty-response provider and
				// never reaches the registered providers.
				if (!validateURI(request))
					matchProvider = new HTTPProviderEmptyResponse();
			}

			if (matchProvider == null)
			{
				// List order decides the match. A plain IHTTPProvider accepts any URI, an
				// IHTTPProvider2 is asked through canHandle, and a provider that throws is logged
				// and skipped.
				Iterator<IHTTPProvider> it = providers.iterator();

				while (it.hasNext())
				{
					try
					{
						IHTTPProvider httpProvider = (IHTTPProvider)it.next();

						if (httpProvider == null)
							continue;

						if (httpProvider instanceof IHTTPProvider2)
						{
							IHTTPProvider2 p2 = (IHTTPProvider2)httpProvider;
							boolean canHandle = p2.canHandle(uri);

							if (!canHandle)
								continue;
						}

						matchProvider = httpProvider;
						break;
					}
					catch (Exception e)
					{
						int replace = CommandInterfaceRequestEncoder$1.replace();
						WMSLoggerFactory.getLogger(clazz).error(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 33), 25 * 19), e);
					}
				}
			}

			// Fallback, so a provider is always chosen once providers exist.
			if (matchProvider == null)
				matchProvider = new HTTPProviderEmptyResponse();

			if (matchProvider != null)
			{
				// Remembered for later empty-path requests, as used above.
				if (httpSession != null)
					httpSession.setLastHTMLProvider(matchProvider);

				// 50 is the protocol value serviceHTTP sets when a WebSocket upgrade is accepted;
				// every other value goes to serviceHTTP.
				switch (rtmpSessionInfo.getProtocol())
				{
					case 50:
						serviceWebSocket(matchProvider, session, rtmpSessionInfo, request, response);
						break;
					default:
						serviceHTTP(matchProvider, session, rtmpSessionInfo, request, response);
						break;
				}
			}

		}
	}
}
