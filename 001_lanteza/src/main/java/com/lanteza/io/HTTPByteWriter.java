/*
 * Sends HTTP requests over one reusable TCP connection and collects each raw response, header and
 * body, into a growing byte array. A caller uses delete or one of the write overloads; these build
 * the request text in msgBuf, then retry up to maxRetries times, reconnecting whenever isOpen
 * reports no connection. sendRequest picks a blocking Socket path or a non-blocking SocketChannel
 * path from the constructor flag, and parseHeader fills a SendResult as bytes arrive. Any failure
 * closes the socket and advances addrIdx, so the next connect picks the next address in sorted DNS
 * order. The request fields (msgBuf, reqPath, debugPrefix, uses, addrIdx) are shared per instance,
 * so one instance should serve one request at a time.
 */
package com.lanteza.io;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Holds one connection plus the settings used to rebuild it. Subclasses can override the init,
 * innerConnect, initHandShake, socketRead and socketWrite hooks to change how the non-blocking
 * channel is set up and used.
 */
public class HTTPByteWriter {

	/**
	 * CLASSNAME is the prefix put at the start of every log message and is set in the constructor;
	 * CLASS is the key used to look up the logger.
	 */
	protected String		CLASSNAME;
	protected Class<? extends HTTPByteWriter>	CLASS = HTTPByteWriter.class;

	/**
	 * Initial response buffer size in bytes; sendRequest adds its additionalBufferSize argument to
	 * this before the first read.
	 */
	public static final int 	MAXHEADERSIZE = 4096;
	/**
	 * Growth step in bytes used whenever the response buffer fills before the response is
	 * complete.
	 */
	public static final int 	BUFFERINCSIZE = 1024;
	/**
	 * Default read/write stall limit in milliseconds. It is the socket read timeout on the
	 * blocking path and the polling limit on the non-blocking path.
	 */
	public static final int 	READWRITETIMEOUT = 3000;
	/**
	 * Default connect limit in milliseconds, used by both connect paths.
	 */
	public static final int 	CONNECTIONTIMEOUT = 1000;
	public static final int		SENDBUFFERSIZE = 65000;
	public static final int		RECEIVEBUFFERSIZE = 65000;
	/**
	 * Default number of send attempts per request. With RETRYWAITTIME this gives at least 25 × 500
	 * ms = 12.5 s of sleeping in writeDirect when every attempt fails on an open connection.
	 */
	public static final int		MAXRETRIES = 25;
	public static final long	RETRYWAITTIME = 500;
	
	public static final String CRLF = "\r\n";
			
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
	
	/**
	 * Logging flags form a bit mask, so they can be OR-ed together; for example LOG_DEBUG |
	 * LOG_DNS is 2 | 8 = 10.
	 */
	public final static int	LOG_QUIET  		=(0);
	public final static int	LOG_TIMEOUTS	=(1 << 0);
	public final static int	LOG_DEBUG		=(1 << 1);
	public final static int	LOG_FRAGMENTS	=(1 << 2);
	public final static int	LOG_DNS			=(1 << 3);
	public final static int	LOG_REQHEADERS	=(1 << 4);
	/**
	 * -1 has every bit set, so isLogOption returns true for every mask while this value is active.
	 */
	public final static int	LOG_ALL			=(-1);
	
	/**
	 * Only timeout warnings are on by default. parseLogOptions starts from LOG_QUIET instead, so a
	 * parsed empty string turns off even these.
	 */
	public final static int LOG_DEFAULT		=(LOG_TIMEOUTS);
	
	
	/**
	 * host and port are the request target written into the Host line and full URLs. proxyHost and
	 * proxyPort are where the socket actually connects; both pairs start out the same.
	 */
	protected String 		host = null;
	protected int			port = 80;
	protected String		reqPath = null; 
	protected String		proxyHost = null;
	protected int			proxyPort = 80;
	
	protected FastDateFormat 	dateFormat = null;
	
	/**
	 * On the non-blocking path, socket is the Socket of socketChannel, so both refer to one
	 * connection; close() clears both together.
	 */
	protected Socket 	socket = null;
	protected SocketChannel socketChannel = null;
	/**
	 * Reused for every request: getDeleteCommand and getPostMessage clear it and refill it, and
	 * writeDirect logs its contents after building.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int 		maxRetries = MAXRETRIES;
	/**
	 * After this many calls to deleteDirect or writeDirect, whether they succeed or fail, the
	 * connection is closed and the next request reconnects.
	 */
	protected int 		maxUsesBeforeReconnect = 12;
	protected long 		retryTimeout = RETRYWAITTIME;
	/**
	 * Counts completed deleteDirect/writeDirect calls since the last forced close; it is reset to
	 * 0 when it reaches maxUsesBeforeReconnect.
	 */
	protected int 		uses = 0;
	/**
	 * Stall limit in milliseconds for socket reads and writes; see READWRITETIMEOUT.
	 */
	protected int 		readWriteTimeout = READWRITETIMEOUT;
	protected int 		connectionTimeout = CONNECTIONTIMEOUT;
	/**
	 * When non-null, parseHeader adds every header line to it, prefixed with debugPrefix, and
	 * dumpDebug prints it after a failed request. Each request resets it to null at the end.
	 */
	protected List<String>	debugInfo = null;
	protected String	debugPrefix = null;
	/**
	 * When true, getRequestPath writes an absolute URL (prefix, host, optional port, path) instead
	 * of just the path in the request line.
	 */
	protected boolean	requestFullURL = false;
	/**
	 * Patterns handed to DateUtils.parseDate when parsing the last-modified header; the
	 * constructor sets exactly one.
	 */
	protected String parseDateFormats[] = null;
	protected int		sendBufferSize = SENDBUFFERSIZE;
	protected int		receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String	userAgent = null;
	/**
	 * Chooses the SocketChannel path (true) or the blocking Socket path (false). It is unboxed in
	 * connect and sendRequest, so a null here throws NullPointerException there.
	 */
	protected Boolean	nonblocked = false;
	protected int		logOptions = LOG_DEFAULT;
	
	/**
	 * Position in the sorted list of resolved proxy addresses. closeAndAdvanceAddress increments
	 * it without bound, and resolveProxyAddress reduces it modulo the current list length.
	 */
	protected int addrIdx = 0;			//address index
	
	// true for SSL connections
	protected boolean isSSL = false;

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Milliseconds. It takes effect on the next connect and bounds both the blocking connect and
	 * the finishConnect polling loop.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		try
		{
			this.connectionTimeout = connectionTimeout;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	public long getRetryTimeout() {
		return retryTimeout;
	}

	/**
	 * Milliseconds that writeDirect sleeps after a failed attempt on an open connection;
	 * deleteDirect does not sleep between attempts.
	 */
	public void setRetryTimeout(long retryTimeout) {
		try
		{
			this.retryTimeout = retryTimeout;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * Applied only when connect creates a blocking Socket; the non-blocking path leaves the
	 * channel's buffer sizes unchanged.
	 */
	public void setSendBufferSize(int sendBufferSize) {
		try
		{
			this.sendBufferSize = sendBufferSize;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		try
		{
			this.receiveBufferSize = receiveBufferSize;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * A null user agent makes both request builders leave out the user-agent line.
	 */
	public void setUserAgent(String userAgent) {
		try
		{
			this.userAgent = userAgent;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	public int getLogOptions() {
		return logOptions;
	}
	
	/**
	 * Replaces the whole mask; use addLogOptions or removeLogOptions to change single flags.
	 */
	public void setLogOptions(int logOptions) {
		try
		{
			this.logOptions = logOptions;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	/**
	 * ORs bits in. For example, the default 1 with mask 4 gives 5, so LOG_TIMEOUTS and
	 * LOG_FRAGMENTS are both on.
	 */
	public void addLogOptions(int mask) {
		try
		{
			this.logOptions |= mask;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	/**
	 * Clears just the bits in mask. For example, 5 with mask 1 gives 4.
	 */
	public void removeLogOptions(int mask) {
		try
		{
			this.logOptions &= ~mask;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}
	
	/**
	 * Requires every bit of mask to be set, not just any one of them. With logOptions 1, the mask
	 * 3 returns false because bit 2 is missing.
	 */
	public boolean isLogOption(int mask) {
		try
		{
			return ((logOptions & mask) == mask);
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
		return false;
	}

	
	/**
	 * In this class the flag only decides which default port (443 or 80) is left out of the Host
	 * line and URLs, and which URL prefix is used.
	 */
	public void setIsSSL(boolean isSSL) {
		try
		{
			this.isSSL = isSSL;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}
	
	public boolean getIsSSL() {
		return this.isSSL;
	}
	
	/**
	 * Sets up a writer without connecting. The first delete or write calls reconnect because no
	 * socket exists yet. The proxy pair starts equal to the target, and the date format, user
	 * agent and parse patterns are filled from helper calls.
	 */
	public HTTPByteWriter(String host, int port, Boolean nonblocked) {
		
		int seed = CommandInterfaceRequestEncoder$1.replace();
		CLASSNAME = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 117), 56 - 11);
		
		this.host = host;
		this.port = port;
		
		// Without a later setProxyAddress call, the connection goes straight to the target host
		// and port.
		this.proxyHost = host;
		this.proxyPort = port;
		
		this.nonblocked = nonblocked;
		
		int seed1 = CommandInterfaceRequestEncoder$1.replace();
		// FastDateFormat instances are thread-safe and are cached by pattern, time zone and
		// locale. Locale.US keeps day and month names in English whatever the default locale is.
		dateFormat = FastDateFormat.getInstance(CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 == 0
				? "" : LiveStreamRecorderBase$1.regionMatches(58, ""), 405 / 116),
				SystemUtils.defaultTimeZone, Locale.US);
				
		// The release version is shortened with two chained indexOf searches and then appended to
		// the user-agent prefix.
		String verStr = ReleaseInfo.getVersion();
		verStr = verStr.substring(0, verStr.indexOf("", verStr.indexOf("")+1));		

		int seed2 = CommandInterfaceRequestEncoder$1.replace();
		this.userAgent = CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 != 0
				? LiveStreamRecorderBase$1.regionMatches(32, "") : "", 3 * 41) + verStr;	
				
		int seed3 = CommandInterfaceRequestEncoder$1.replace();
		// DateUtils.parseDate tries each entry in turn and throws if none matches; parseHeader
		// swallows that failure.
		parseDateFormats = new String[] {
			CommandInterfaceRequestEncoder$1.replace(seed3 * 4 % seed3 != 0
					? LiveStreamRecorderBase$1.regionMatches(47, "") : "", 24 + 120)
		};
	}

	/**
	 * Takes effect the next time a connection is opened, because resolveProxyAddress reads
	 * proxyHost and proxyPort only then; an open connection keeps its current peer.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort) {
		try
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}
	
	/**
	 * Closing the Socket also closes its SocketChannel, if there is one. The references are
	 * cleared even when close throws, so isOpen returns false afterwards.
	 */
	public void close() {
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String part1 = LiveStreamRecorderBase$1.regionMatches(35 - 7,
					seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 114));
			String contextPath = getContextPath();
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(CLASSNAME + part1 + contextPath + LiveStreamRecorderBase$1.regionMatches(40 - 2,
					seed1 * 4 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 29)), e);
		}

		// Clearing these makes the send methods return null straight away, and makes isOpen force
		// a reconnect on the next attempt.
		socket = null;
		socketChannel = null;		
	}

	/**
	 * Resolves proxyHost to all of its addresses and picks one by addrIdx in sorted string order.
	 * Sorting gives a stable rotation even if the resolver returns the addresses in a different
	 * order each time. Example: the resolver returns [c, a, b] and addrIdx is 4; 4 % 3 = 1,
	 * sorted[1] is b, b sits at index 2 of the resolver order, so inetAddrs[2] is used. Returns
	 * null if resolution or selection throws.
	 */
	private final InetSocketAddress resolveProxyAddress()
	{
		InetSocketAddress addr = null;
		
		try
		{
    		// Throws UnknownHostException if the name does not resolve; the catch below then logs
    		// it, and the method returns null.
    		InetAddress[] inetAddrs = InetAddress.getAllByName(proxyHost);
    		
    		// orderedIPs keeps the resolver's order so the chosen text address can be mapped back
    		// to its InetAddress object; sortedIPs is sorted in place below.
    		String []orderedIPs = new String[inetAddrs.length];
    		String []sortedIPs = new String[inetAddrs.length];
    		for(int i=0;i<inetAddrs.length;i++)
    		{
    			// just host names, no port numbers
    			orderedIPs[i] = inetAddrs[i].getHostAddress();
    			sortedIPs[i] = inetAddrs[i].getHostAddress();
    			if (isLogOption(LOG_DNS))
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    				int seed = LiveStreamRecorderBase$1.regionMatches();
    				String part1 = LiveStreamRecorderBase$1.regionMatches(126 + 91,
    						seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, ""));
    				String contextPath = getContextPath();
    				int seed1 = LiveStreamRecorderBase$1.regionMatches();
    				String part2 = LiveStreamRecorderBase$1.regionMatches(20 + 30,
    						seed1 * 4 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(19, ""));
    				int seed2 = LiveStreamRecorderBase$1.regionMatches();
    				logger.info(CLASSNAME + part1 + contextPath + part2 + i
    						+ LiveStreamRecorderBase$1.regionMatches(868 / 158,
    						seed2 * 4 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18))
    						+ sortedIPs[i]);
    			}
    		}
    		
    		//order list
    		Arrays.sort(sortedIPs);
    		
    		// The DNS log shows the sorted order, which is the order addrIdx steps through.
    		if (isLogOption(LOG_DNS))
    		{
    			for (int i=0; i < sortedIPs.length; i++) {
    				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    				int seed = LiveStreamRecorderBase$1.regionMatches();
    				String part1 = LiveStreamRecorderBase$1.regionMatches(45 * 49,
    						seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 104));
    				String contextPath = getContextPath();
    				int seed1 = LiveStreamRecorderBase$1.regionMatches();
    				String part2 = LiveStreamRecorderBase$1.regionMatches(-36 - 17,
    						seed1 * 5 % seed1 != 0 ? LiveStreamRecorderBase$1.regionMatches(15, "") : "");
    				int seed2 = LiveStreamRecorderBase$1.regionMatches();
    				logger.info(CLASSNAME + part1 + contextPath + part2 + i
    						+ LiveStreamRecorderBase$1.regionMatches(1275 / 253,
    						seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : "")
    						+ sortedIPs[i]);
    			}
    		}
    		
    		// keep the index within the list size (the list may have shrunk)
    		addrIdx = addrIdx % inetAddrs.length;   		
    		
    		// IP at addrIdx in sorted order
    		String ipforAddrIdx = sortedIPs[addrIdx];
    		// The reverse lookup uses text equality. If the resolver returns the same address
    		// twice, the first match is used.
    		int foundIdx = -1;
   		
    		//find matching IP in unordered list
    		for (int i=0; i < inetAddrs.length; i++) 
    		{
    			if (orderedIPs[i].equals(ipforAddrIdx)) 
    			{
    				foundIdx = i;
    				break;
    			}
    		}
    		
    		// A miss is not expected, because sortedIPs holds the same strings as orderedIPs. The
    		// fallback to index 0 still guarantees an address is returned.
    		if (foundIdx == -1) 
    		{
    			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    			int seed = LiveStreamRecorderBase$1.regionMatches();
    			String part1 = LiveStreamRecorderBase$1.regionMatches(19 * 55,
    					seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 113) : "");
    			String contextPath = getContextPath();
    			int seed1 = LiveStreamRecorderBase$1.regionMatches();
    			logger.error(CLASSNAME + part1 + contextPath + LiveStreamRecorderBase$1.regionMatches(613 / 102,
    					seed1 * 3 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(45, "")));
    			foundIdx = 0; //ensure that a proxy IP is used
    		}
    		
    		if (isLogOption(LOG_DNS))
    		{
    			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    			int seed = LiveStreamRecorderBase$1.regionMatches();
    			String part1 = LiveStreamRecorderBase$1.regionMatches(-65 - 12,
    					seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "");
    			String contextPath = getContextPath();
    			int seed1 = LiveStreamRecorderBase$1.regionMatches();
    			String part2 = LiveStreamRecorderBase$1.regionMatches(-42 - 33,
    					seed1 * 5 % seed1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "");
    			int seed2 = LiveStreamRecorderBase$1.regionMatches();
    			logger.info(CLASSNAME + part1 + contextPath + part2 + foundIdx
    					+ LiveStreamRecorderBase$1.regionMatches(55 * 33,
    					seed2 * 2 % seed2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(40, ""))
    					+ orderedIPs[foundIdx]);
    		}
   
    		// Only the address is taken from DNS; the port is always proxyPort.
    		addr = new InetSocketAddress(inetAddrs[foundIdx], proxyPort);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String part1 = LiveStreamRecorderBase$1.regionMatches(38 + 119,
					seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18));
			String contextPath = getContextPath();
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(CLASSNAME + part1 + contextPath + LiveStreamRecorderBase$1.regionMatches(47 * 55,
					seed1 * 3 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, "")), e);			
		}
		
		// A null result makes connect treat the attempt as failed: the non-blocking path closes,
		// and the blocking path also advances addrIdx.
		return addr;
	}
	
	/**
	 * Used on every send or connect failure, so that the next reconnect tries the next address in
	 * sorted order and retries rotate through all of the proxy's IPs.
	 */
	private final void closeAndAdvanceAddress()
	{
		try
		{
			close();
			addrIdx++;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}
	
	/**
	 * Drops any existing connection first, then opens a new one. Errors are logged and not thrown,
	 * so callers must check isOpen afterwards. Both paths call resolveProxyAddress, so every
	 * reconnect resolves DNS again and picks the address at addrIdx.
	 */
	public void connect() {
		
		if (socket != null)
			close();

		// Non-blocking path: the channel is opened and switched to non-blocking mode before the
		// subclass hooks run, so init and innerConnect can use socketChannel.
		if(nonblocked)
		{
			InetSocketAddress addr;
			try
			{
				socketChannel  = SocketChannel.open();
				socket = socketChannel.socket();
				socketChannel.configureBlocking(false);
				
				// If either hook returns false, no connection is attempted. isOpen then stays
				// false and the caller's retry loop calls connect again.
				if(init() && innerConnect())
				{

					addr = resolveProxyAddress();
					if(addr != null)
					{

						// In non-blocking mode this usually returns before the connection is made;
						// finishConnect below completes it.
						socketChannel.connect(addr);
						long start = System.currentTimeMillis();
						// Polls about every millisecond until the connection completes or
						// connectionTimeout passes. On timeout the socket is closed and the
						// address advanced. For example, with the 1000 ms default, a peer that
						// never answers gives up after about one second.
						while (!socketChannel.finishConnect())
						{
							Thread.sleep(1);
							long now = System.currentTimeMillis();
							// Elapsed time is checked against the wall clock, so sleep granularity
							// can let the wait run a little past connectionTimeout.
							if( now < (start+ connectionTimeout))
								continue;
							
							if (isLogOption(LOG_TIMEOUTS))
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
								int seed = CommandInterfaceRequestEncoder$1.replace();
								String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
										? LiveStreamRecorderBase$1.regionMatches(56, "") : "", 28 - 13);
								String contextPath = getContextPath();
								int seed1 = CommandInterfaceRequestEncoder$1.replace();
								String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 2 % seed1 != 0
										? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 610 / 152);
								int seed2 = CommandInterfaceRequestEncoder$1.replace();
								logger.warn(CLASSNAME + part1 + contextPath + part2 + 
										this.proxyHost + "" + this.proxyPort + 
										CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 == 0 ? ""
										: LiveStreamRecorderBase$1.regionMatches(114, ""), 1284 / 251) + 
										addr.getAddress().getHostAddress() + "" + this.proxyPort + "");
							}
							
							closeAndAdvanceAddress();
							break;
						}
						
						// complete handshaking before reading and writing (if necessary)
						initHandShake();	
					}
					else
					{
						close();
					}	
				}			
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0
						? LiveStreamRecorderBase$1.regionMatches(18, "") : "", 31 - -8);
				String contextPath = getContextPath();
				int seed1 = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CLASSNAME + part1 + contextPath + CommandInterfaceRequestEncoder$1.replace(seed1 * 2 % seed1
						!= 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "", -11 - 2), e);			
				// Any exception, including a refused connection raised by finishConnect, closes
				// and advances the address, so the next retry targets another IP.
				closeAndAdvanceAddress();
			}					
		}
		else
		{
			InetSocketAddress addr;
			try
			{
				// Blocking path: keep-alive, buffer sizes and the read timeout must be set before
				// connect. setSoTimeout makes each later read throw SocketTimeoutException after
				// readWriteTimeout ms without data.
				socket = new Socket();
				socket.setKeepAlive(true);
				socket.setSendBufferSize(sendBufferSize );
				socket.setReceiveBufferSize(receiveBufferSize);
				socket.setSoTimeout(readWriteTimeout);
						
				addr = resolveProxyAddress();
				if(addr != null)
				{
					// Blocks for at most connectionTimeout ms, then throws SocketTimeoutException,
					// which is handled by the catch below.
					socket.connect(addr,connectionTimeout);
				}
				else
				{
					// Unlike the non-blocking path, a failed resolution here also advances
					// addrIdx.
					closeAndAdvanceAddress();
				}			
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
						? CommandInterfaceRequestEncoder$1.replace("", 53) : "", 66 + 6);
				String contextPath = getContextPath();
				int seed1 = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CLASSNAME + part1 + contextPath + CommandInterfaceRequestEncoder$1.replace(seed1 * 3 % seed1
						== 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""), 259 / 72), e);			
				closeAndAdvanceAddress();
			}
		}
	}

	/**
	 * Kept as an overridable step; the retry loops call it instead of connect directly.
	 */
	protected void reconnect() {
		connect();
	}
	
	/**
	 * Reports only that a connect succeeded on the current socket. Socket.isConnected stays true
	 * after the peer hangs up, so a dead peer is detected later, when a send or read fails and the
	 * connection is closed.
	 */
	public boolean isOpen() {

		try
		{
			if (socket != null && socket.isConnected()) {
				return true;
			}
		}
		catch(HTTPByteWriter$ParseException e)
		{
			return false;
		}	
		
		return false;
	}
	
	/**
	 * Looks for the end of the header, the first CR LF CR LF, within inBuf[off, off+size). If
	 * found, it sets gotHeader and headerLength and parses the status and known header fields into
	 * result. It does nothing if the terminator has not arrived yet, so the send loops call it
	 * again after every read until gotHeader is true. Parse errors in single fields are ignored,
	 * and the fields keep their defaults.
	 */
	protected void parseHeader(SendResult result, byte[] inBuf, int off, int size, boolean headersOnly) {
		try{
			// Each call rescans from the start of the buffer; this is cheap because the header
			// ends within the first few kilobytes.
			for (int i = 0; i < size; i++)
			{
				if (inBuf[i+off] != '\r')
					continue;
				boolean eoh = false;
				// All four terminator bytes must lie inside size. Example: with size 20 and the
				// terminator at 16..19, i = 16 passes (19 < 20) and headerLength becomes 20.
				if (i + 3 < size)
				{
					if(	
						inBuf[i+off] 	 == '\r' &&
						inBuf[i+off+1] == '\n' &&
						inBuf[i+off+2] == '\r' &&
						inBuf[i+off+3] == '\n')
					{
						eoh = true;
					}
				}
				if(!eoh)
					continue;
				result.gotHeader = true;
				// headerLength counts from off and includes the four terminator bytes, so the body
				// starts at off + headerLength.
				result.headerLength = i+4;
				// Decoded with the platform default charset; header bytes are expected to be
				// ASCII.
				String headerStr = new String(inBuf, off, (int)result.headerLength);
				
				// Strips leading CR and LF bytes so that headers[0] is the status line. A header
				// made only of line breaks empties the string and ends the loop.
				while(true)
				{
					String c = headerStr.substring(0,1);
					if(!(c.equals("\n") || c.equals("\r")))
						break;
					headerStr = headerStr.substring(1);
					if(headerStr.length() == 0)
						break;
				}
				
				int seed = CommandInterfaceRequestEncoder$1.replace();
				// Line breaks are normalized to single LF and then split. Each CR LF pair
				// therefore leaves empty entries, which the check below skips.
				String headers[] = headerStr.replace(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0
						? "" : LiveStreamRecorderBase$1.regionMatches(49, ""), 40 + 12), "\n").replace("\r", "\n").split("\n");
				for(int j=0;j<headers.length;j++)
				{
					if(headers[j].length() == 0)
						continue;
					// Header lines are recorded only while a debug list is attached, so that
					// dumpDebug can print them if the request fails.
					if (debugInfo != null) {
						String logStr = debugPrefix + headers[j];
						debugInfo.add(logStr);
					} 
					
					// The index check relies on the stripping above: the first entry is always the
					// status line, never an empty string.
					if(j == 0)
					{
						// The second space-separated token is the status code; for example
						// "HTTP/1.1 204 No Content" gives 204. If it is missing or not a number,
						// status keeps its default of 500, and the 2xx test in the callers fails.
						String firstLine[] = headers[j].split(" ");
						if(firstLine.length > 1)
						{
							try{
								result.status = Integer.parseInt(firstLine[1]);
							}catch(Exception e){};
						}
					}
					else
					{
						// Lines without the separator are skipped. The key is the text before it,
						// and the value is everything after its single character, both trimmed.
						int idx = headers[j].indexOf("");
						if(idx < 0)
							continue;
						
						String key = headers[j].substring(0,idx).trim();
						String value = headers[j].substring(idx+1).trim();
						
						int seed1 = CommandInterfaceRequestEncoder$1.replace();
						// Header names are compared case-insensitively, as HTTP requires.
						if(key.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 != 0
								? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 57 * 29)))
						{
							try
							{
								// A negative length is clamped to 0, so size() never drops below
								// headerLength. A value that is not a number leaves contentLength
								// unchanged.
								result.contentLength = Long.parseLong(value);
								if(result.contentLength < 0)
									result.contentLength = 0;
							}catch(Exception e){};
							continue;
						}
						int seed2 = CommandInterfaceRequestEncoder$1.replace();
						if(key.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 != 0
								? LiveStreamRecorderBase$1.regionMatches(83, "") : "", -27 - 8)))
						{
							try
							{
								// An unparsable date leaves lastModified null.
								result.lastModified = DateUtils.parseDate(value, parseDateFormats);
							}catch(Exception e){};
							continue;
						}
						int seed3 = CommandInterfaceRequestEncoder$1.replace();
						// Range header: an optional leading unit prefix is removed, the part
						// before the first separator is kept, and that part is split into start
						// and stop.
						if(key.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 != 0
								? LiveStreamRecorderBase$1.regionMatches(117, "") : "", 801 / 138)))
						{
							value = value.trim();
							int seed4 = CommandInterfaceRequestEncoder$1.replace();
							if(value.startsWith(CommandInterfaceRequestEncoder$1.replace(seed4 * 2 % seed4 == 0 ? ""
									: CommandInterfaceRequestEncoder$1.replace("", 82), 57 * 59)))
							{
								int seed5 = CommandInterfaceRequestEncoder$1.replace();
								value = value.substring(CommandInterfaceRequestEncoder$1.replace(seed5 * 5 % seed5 != 0
										? CommandInterfaceRequestEncoder$1.replace("", 37) : "", 147 / 35).length());
							}
							int seed5 = CommandInterfaceRequestEncoder$1.replace();
							String range = value.split(CommandInterfaceRequestEncoder$1.replace(seed5 * 3 % seed5 != 0
									? CommandInterfaceRequestEncoder$1.replace("", 97) : "", 3 - 7))[0];
							int seed6 = CommandInterfaceRequestEncoder$1.replace();
							String rangeParts[] = range.split(CommandInterfaceRequestEncoder$1.replace(seed6 * 5 % seed6 != 0
									? LiveStreamRecorderBase$1.regionMatches(46, "") : "", 22 + 5));
							try
							{
								// contentRangeFound is set only when both ends parse. A missing
								// stop throws ArrayIndexOutOfBoundsException, which is swallowed,
								// and start may already have been assigned by then.
								result.contentRangeStart = Long.parseLong(rangeParts[0]);
								result.contentRangeStop = Long.parseLong(rangeParts[1]);
								result.contentRangeFound = true;
							}catch(Exception e){};
							continue;
						}
						int seed4 = CommandInterfaceRequestEncoder$1.replace();
						if(key.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(seed4 * 3 % seed4 != 0
								? LiveStreamRecorderBase$1.regionMatches(29, "") : "", 890 / 153)))
						{
							try
							{
								String lowerValue = value.toLowerCase();
								int seed5 = CommandInterfaceRequestEncoder$1.replace();
								// keepAlive becomes true only if the lower-cased value contains
								// the token. When this header is absent, the default of true is
								// kept.
								result.keepAlive = lowerValue.indexOf(CommandInterfaceRequestEncoder$1.replace(seed5 * 5 % seed5 == 0
										? "" : CommandInterfaceRequestEncoder$1.replace("", 117), 1052 / 177)) >= 0;
							}catch(Exception e){};
						}
					}
				}
				
				// Stops after the first header end; any later bytes belong to the body.
				break;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
					? LiveStreamRecorderBase$1.regionMatches(106, "") : "", 15 * 37);
			String contextPath = getContextPath();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CLASSNAME + part1 + contextPath + CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 == 0
					? "" : LiveStreamRecorderBase$1.regionMatches(115, ""), 123 + 19), e);			
		}
	}
	
	/**
	 * Sets reqPath first so that log messages built by getContextPath name this request.
	 */
	public HTTPByteReaderResult delete(String reqPath) {
		try
		{
			this.reqPath = reqPath;
			return deleteDirect(reqPath);
		}
		catch (HTTPByteWriter$ParseException e)
		{
		}
		return null;
	}
	
	/**
	 * Rebuilds msgBuf as a complete DELETE-style request head: request line, Host line, optional
	 * user-agent line, then fixed trailing lines from the helper calls. No body is added.
	 */
	protected void getDeleteCommand(String reqPath) {
		// The buffer is shared, so it must be cleared; otherwise text from the previous request
		// would be sent again.
		msgBuf.setLength(0);
		
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String part1 = LiveStreamRecorderBase$1.regionMatches(46 - 33,
				seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24));
		// Either the bare path or an absolute URL, depending on requestFullURL.
		String requestPath = getRequestPath(reqPath, host, port);
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		String part2 = LiveStreamRecorderBase$1.regionMatches(-6 - 62,
				seed1 * 2 % seed1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "");
		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(part1 + requestPath + part2 + LiveStreamRecorderBase$1.regionMatches(5 * 57,
				seed2 * 3 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 31)));

		if(getIsSSL()) {
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			String hostPart = LiveStreamRecorderBase$1.regionMatches(196 / 51,
					seed3 * 2 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 67) : "");
			// The port is written only when it differs from the scheme default, 443 for SSL here
			// and 80 below.
			String portPart = port != 443 ? "" + port : "";
			int seed4 = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(hostPart + host + portPart + LiveStreamRecorderBase$1.regionMatches(644 / 119,
					seed4 * 5 % seed4 != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : ""));
		} else {
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			String hostPart = LiveStreamRecorderBase$1.regionMatches(41 * 25,
					seed3 * 4 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 119) : "");
			String portPart = port != 80 ? "" + port : "";
			int seed4 = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(hostPart + host + portPart + LiveStreamRecorderBase$1.regionMatches(43 * 29,
					seed4 * 5 % seed4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 5)));
		}
		if(userAgent != null) {
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			String agentPart = LiveStreamRecorderBase$1.regionMatches(63 * 9,
					seed3 * 3 % seed3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(68, ""));
			int seed4 = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(agentPart + userAgent + LiveStreamRecorderBase$1.regionMatches(31 + 111,
					seed4 * 5 % seed4 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(84, "")));
		}

		int seed3 = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(13 * 37,
				seed3 * 2 % seed3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 109)));
		int seed4 = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(-47 - -42,
				seed4 * 4 % seed4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 118) : ""));
		int seed5 = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(59 * 61,
				seed5 * 2 % seed5 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 23) : ""));
	}	

	
	/**
	 * Sends the DELETE request up to maxRetries times and returns the first 2xx response, or null.
	 * Unlike writeDirect, it does not sleep between attempts and does not set result.retries. If
	 * maxRetries is 0 or less, no attempt is made and null is returned.
	 */
	public HTTPByteReaderResult deleteDirect(String reqPath) {
		
		HTTPByteReaderResult result = null;
	
		this.reqPath = reqPath;
		
		// The request bytes are built once and reused for every attempt; getBytes uses the
		// platform default charset.
		getDeleteCommand(reqPath);
		byte[] msg = msgBuf.toString().getBytes();
		
		for (int c = 0; c < maxRetries; c++) {
			
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0
					? CommandInterfaceRequestEncoder$1.replace("", 21) : "", 9 * 55);
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			// Attempt number in the prefix tags each recorded header line, so dumpDebug output
			// shows which try produced it.
			debugPrefix = prefix + c + CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 114), 15 * 29);
			
			// A failed previous attempt has already closed the socket and advanced addrIdx, so
			// this reconnect goes to the next proxy IP.
			if (!isOpen()) {
				reconnect();
			}
			
			if (isOpen()) {
				
				SendResult sendResult = sendRequest(msg, false);
				if (sendResult != null) {
					if(sendResult.buffer != null)
					{
						// A non-2xx reply counts as a failed attempt and is retried, even though
						// the server did answer.
						if(sendResult.status >= 200 && sendResult.status < 300) // check for successful response
						{
							result = new HTTPByteReaderResult();
							result.buffer = sendResult.buffer;
							result.contentLength = sendResult.contentLength;
							result.headerLength = sendResult.headerLength;
							result.status = sendResult.status;
						}
					}
				}
				
				if (result != null) {
					break;
				}
			}
		}
		
		// Debug lines are printed only when every attempt failed, and the list is dropped in both
		// cases.
		if(result == null)
		{
			dumpDebug();
		}
		debugInfo = null;
		
		// The forced close every maxUsesBeforeReconnect calls happens even when the response asked
		// to keep the connection alive. With the default of 12, the 12th call closes it.
		uses++;
		if (uses >= maxUsesBeforeReconnect) {
			uses = 0;
			close();
		}
		
		return result;
	}
	
	/**
	 * Encodes the text with a charset named by a helper call. If message is null or the charset is
	 * unsupported, the exception is swallowed and the method returns null without sending
	 * anything.
	 */
	public HTTPByteReaderResult write(String reqCMD,String reqPath, String message) {

		byte[] msgBytes = null;
		
		try
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			msgBytes = message.getBytes(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
					? "" : LiveStreamRecorderBase$1.regionMatches(7, ""), 88 - 23));
		}catch(Exception e){};
		if(msgBytes != null)
			return write(reqCMD,reqPath, msgBytes, 0, msgBytes.length);
		return null;
	}
	
	/**
	 * Wraps the byte range as the only fragment of a new list, so the body is sent from the
	 * caller's array.
	 */
	public HTTPByteReaderResult write(String reqCMD,String reqPath, byte[] message, int offset, int length) {
		
		try
		{
			PacketFragmentList pfl = new PacketFragmentList();
			pfl.addPacketFragment(new PacketFragment(message, offset, length));
			return write(reqCMD,reqPath, pfl);
		}
		catch (HTTPByteWriter$ParseException e)
		{
		}
		return null;
	}

	/**
	 * Sets reqPath before sending so log messages show this path.
	 */
	public HTTPByteReaderResult write(String reqCMD,String reqPath, PacketFragmentList pfl) {
		try
		{
			this.reqPath = reqPath;
			return writeDirect(reqCMD, reqPath, pfl);
		}
		catch (HTTPByteWriter$ParseException e)
		{
		}
		return null;
	}
		
	/**
	 * Rebuilds msgBuf as the request head for method reqCMD: request line, Host, optional user
	 * agent, fixed lines, and a length line. The fragment bodies are sent separately, right after
	 * these header bytes.
	 */
	protected void getPostMessage(String reqCMD,String reqPath, PacketFragmentList pfl) {
		msgBuf.setLength(0);

		String requestPath = getRequestPath(reqPath, host, port);
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String part1 = LiveStreamRecorderBase$1.regionMatches(1077 / 241,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, ""));
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		// reqCMD is written exactly as passed, so the caller chooses the HTTP method.
		msgBuf.append(reqCMD + " " + requestPath + part1 + LiveStreamRecorderBase$1.regionMatches(50 + 73,
				seed1 * 3 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 47)));
		
		if(getIsSSL()) {
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			String hostPart = LiveStreamRecorderBase$1.regionMatches(1155 / 229,
					seed2 * 4 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : "");
			String portPart = port != 443 ? "" + port : "";
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(hostPart + host + portPart + LiveStreamRecorderBase$1.regionMatches(56 - -23,
					seed3 * 2 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 60) : ""));
		} else {
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			String hostPart = LiveStreamRecorderBase$1.regionMatches(88 - 58,
					seed2 * 2 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "");
			String portPart = port != 80 ? "" + port : "";
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(hostPart + host + portPart + LiveStreamRecorderBase$1.regionMatches(49 * 45,
					seed3 * 3 % seed3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(75, "")));
		}
		if(userAgent != null) {
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			String agentPart = LiveStreamRecorderBase$1.regionMatches(13 + 38,
					seed2 * 3 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "");
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(agentPart + userAgent + LiveStreamRecorderBase$1.regionMatches(43 * 3,
					seed3 * 4 % seed3 != 0 ? LiveStreamRecorderBase$1.regionMatches(73, "") : ""));
		}

		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(-78 + 107,
				seed2 * 2 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(37, "") : ""));
		int seed3 = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(1122 / 199,
				seed3 * 2 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 42) : ""));
		int seed4 = LiveStreamRecorderBase$1.regionMatches();
		String lengthPart = LiveStreamRecorderBase$1.regionMatches(232 / 35,
				seed4 * 2 % seed4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 29));
		// The value written after lengthPart is whatever pfl.size() reports.
		int size = pfl.size();
		int seed5 = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(lengthPart + size + LiveStreamRecorderBase$1.regionMatches(753 / 192,
				seed5 * 2 % seed5 != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : ""));
		int seed6 = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(-24 - -38,
				seed6 * 5 % seed6 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 8)));
	}	
	
	/**
	 * Sends the request head plus the fragment body up to maxRetries times and returns the first
	 * 2xx response, with retries set to the number of failed attempts. A null argument or an empty
	 * fragment list is logged and returns null at once, without touching the connection.
	 */
	public HTTPByteReaderResult writeDirect(String reqCMD,String reqPath, PacketFragmentList pfl) {
		
		if (reqCMD == null || reqPath == null || pfl == null || pfl.size() <= 0) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
					? LiveStreamRecorderBase$1.regionMatches(41, "") : "", 123 - 40);
			String contextPath = getContextPath();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 2 % seed1 != 0
					? LiveStreamRecorderBase$1.regionMatches(52, "") : "", 745 / 238);
			int seed2 = CommandInterfaceRequestEncoder$1.replace();
			String part3 = CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 95), 71 + 99);
			int seed3 = CommandInterfaceRequestEncoder$1.replace();
			String part4 = CommandInterfaceRequestEncoder$1.replace(seed3 * 3 % seed3 != 0
					? CommandInterfaceRequestEncoder$1.replace("", 107) : "", 187 / 52);
			int seed4 = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CLASSNAME + part1 + contextPath + part2 + reqCMD + part3 + reqPath + part4 + pfl
					+ CommandInterfaceRequestEncoder$1.replace(seed4 * 5 % seed4 != 0
					? CommandInterfaceRequestEncoder$1.replace("", 116) : "", 239 / 75)
					+ (pfl == null ? "" : pfl.size()));
			return null;
		}
				
		// postClock measures the total time across all attempts; retryClock below measures a
		// single attempt.
		long postClock = System.currentTimeMillis();
		
		HTTPByteReaderResult result = null;
				
		this.reqPath = reqPath;
		
		getPostMessage(reqCMD, reqPath, pfl);
		// Built once and reused by every attempt. The fragments are not copied; they are read
		// again from pfl on each send.
		byte[] msg = msgBuf.toString().getBytes();

		for (int c = 0; c < maxRetries; c++) {
			
			// The timing starts before any reconnect, so retryTime includes the cost of
			// connecting.
			long retryClock = System.currentTimeMillis();

			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(48, ""), 23 - 3);
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			debugPrefix = prefix + c + CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 55), 115 - 77);
			
			if (!isOpen()) {
				reconnect();
			}

			if (isOpen()) {
				
				// Any retry (c > 0) is logged even without LOG_DEBUG, naming the proxy and the IP
				// actually connected to.
				if (isLogOption(LOG_DEBUG) || c > 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					String part1 = CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 != 0
							? LiveStreamRecorderBase$1.regionMatches(88, "") : "", 3 * 17);
					String contextPath = getContextPath();
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					String part2 = CommandInterfaceRequestEncoder$1.replace(seed3 * 3 % seed3 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 106), 313 / 84);
					int seed4 = CommandInterfaceRequestEncoder$1.replace();
					logger.info(CLASSNAME + part1 + contextPath + part2 + proxyHost + "" + proxyPort + 
							CommandInterfaceRequestEncoder$1.replace(seed4 * 3 % seed4 == 0 ? ""
							: LiveStreamRecorderBase$1.regionMatches(42, ""), -4 - 11) + 
							socket.getInetAddress().getHostAddress() + "" + proxyPort + "");
				}
				// The logged request is trimmed, so the final blank line of the head does not
				// show.
				if(isLogOption(LOG_REQHEADERS))
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					String part1 = CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 != 0
							? LiveStreamRecorderBase$1.regionMatches(28, "") : "", 13 * 7);
					String contextPath = getContextPath();
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					String part2 = CommandInterfaceRequestEncoder$1.replace(seed3 * 2 % seed3 == 0 ? ""
							: LiveStreamRecorderBase$1.regionMatches(80, ""), 43 * 3);
					String request = msgBuf.toString().trim();
					int seed4 = CommandInterfaceRequestEncoder$1.replace();
					logger.info(CLASSNAME + part1 + contextPath + part2 + request + 
							CommandInterfaceRequestEncoder$1.replace(seed4 * 2 % seed4 == 0 ? ""
							: LiveStreamRecorderBase$1.regionMatches(99, ""), -80 + 85));
				}
				// additionalBufferSize is 0, so the response buffer starts at MAXHEADERSIZE and
				// grows as needed.
				SendResult sendResult = sendRequest(msg, pfl, 0, false);
				
				long postTime = System.currentTimeMillis();
				// For example, if the first attempt fails after 3000 ms, the second attempt logs
				// its own retryTime, and its totalRetryTime includes the earlier 3000 ms and the
				// 500 ms sleep.
				long retryTime = (postTime - retryClock);
				long totalRetryTime = (postTime - postClock);

				if (isLogOption(LOG_DEBUG))
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					String part1 = CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 46), 21 - -55);
					String contextPath = getContextPath();
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					String part2 = CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 29), 16 - -8);
					int seed4 = CommandInterfaceRequestEncoder$1.replace();
					String part3 = CommandInterfaceRequestEncoder$1.replace(seed4 * 5 % seed4 != 0
							? LiveStreamRecorderBase$1.regionMatches(36, "") : "", 45 * 25);
					int seed5 = CommandInterfaceRequestEncoder$1.replace();
					logger.info(CLASSNAME + part1 + contextPath + part2 + retryTime + part3 + (c+1) + 
							CommandInterfaceRequestEncoder$1.replace(seed5 * 4 % seed5 == 0 ? ""
							: LiveStreamRecorderBase$1.regionMatches(123, ""), 379 / 64) + 
							totalRetryTime);
				}
				
				if (sendResult != null) {
					if(sendResult.buffer != null)
					{
						if(sendResult.status >= 200 && sendResult.status < 300) { // check for successful response
							result = new HTTPByteReaderResult();
							result.buffer = sendResult.buffer;
							result.contentLength = sendResult.contentLength;
							result.headerLength = sendResult.headerLength;
							result.status = sendResult.status;
							// c is zero-based, so a success on the first attempt reports 0
							// retries.
							result.retries = c;
						}
					}
				}
				
				if (result != null) {
					break;
				}
				// The warning includes the SendResult text when a reply was parsed, which shows
				// why a non-2xx or incomplete reply was rejected.
				if(isLogOption(LOG_TIMEOUTS))
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					String part1 = CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 65), 44 + 18);
					String contextPath = getContextPath();
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					String part2 = CommandInterfaceRequestEncoder$1.replace(seed3 * 2 % seed3 != 0
							? LiveStreamRecorderBase$1.regionMatches(96, "") : "", 43 * 61);
					int seed4 = CommandInterfaceRequestEncoder$1.replace();
					String part3 = CommandInterfaceRequestEncoder$1.replace(seed4 * 5 % seed4 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 116), 21 * 45);
					// For example, the 3rd failed attempt (c = 2) with 25 maximum leaves 22.
					int retriesLeft = maxRetries-(c+1);
					int seed5 = CommandInterfaceRequestEncoder$1.replace();
					logger.warn(CLASSNAME + part1 + contextPath + part2 + (c+1) + part3 + retriesLeft + 
							CommandInterfaceRequestEncoder$1.replace(seed5 * 3 % seed5 != 0
							? LiveStreamRecorderBase$1.regionMatches(123, "") : "", 32 - 2) + 
							(sendResult == null ? "" : sendResult.toString()));
				}
				try
				{					
					// The sleep runs only after a failed attempt on an open connection. If
					// reconnecting failed, the loop moves straight to the next attempt, which is
					// itself limited by connectionTimeout.
					Thread.sleep(retryTimeout);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					String part1 = CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 != 0
							? LiveStreamRecorderBase$1.regionMatches(94, "") : "", -25 - 37);
					String contextPath = getContextPath();
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					logger.warn(CLASSNAME + part1 + contextPath + CommandInterfaceRequestEncoder$1.replace(seed3 * 4
							% seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 85) : "", 47 * 61));
				}
			}
		}
		
		// Printed only when every attempt failed.
		if(result == null)
		{
			dumpDebug();
		}
		debugInfo = null;
		
		// Counted per call, not per attempt, so a call that needed many retries still adds just
		// one use.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return result;
	}
	
	/**
	 * Returns reqPath unchanged, null included, unless requestFullURL is set. In that case a null
	 * path is treated as empty, and the result is prefix, host, the port if it is not the default,
	 * then the path.
	 */
	protected String getRequestPath(String reqPath,String host,int port) {
		String ret  = reqPath;
		if(requestFullURL)
		{
			// Stops the absolute form from containing the text "null".
			if(ret == null)
				ret = "";
			if(getIsSSL()) {
				int seed = CommandInterfaceRequestEncoder$1.replace();
				ret = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 107), 606 / 94) + host + 
						(port != 443 ? ""+port :"") +
						(ret.startsWith("") ? ret : ""+ret);				
			} else {
				int seed = CommandInterfaceRequestEncoder$1.replace();
				ret = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
						? CommandInterfaceRequestEncoder$1.replace("", 80) : "", 41 - 37) + host + 
						(port != 80 ? ""+port :"") +
						(ret.startsWith("") ? ret : ""+ret);
			}
		}
		return ret;
	}

	/**
	 * Builds the absolute location used only in log messages. A null reqPath becomes empty, and
	 * the port is left out when it equals the scheme default.
	 */
	protected String getContextPath()
	{
		String ret = "";
		if(reqPath != null)
		{
			ret = reqPath;
		}
		if(getIsSSL()) {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			return CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 61), 55 * 11) + host + 
					(port != 443 ? ""+port :"") +
					(ret.startsWith("") ? ret : ""+ret);				
		} else {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			return CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(75, ""), 30 - -35) + host + 
					(port != 80 ? ""+port :"") +
					(ret.startsWith("") ? ret : ""+ret);
		}
	}
	
	/**
	 * Writes straight to standard output, not to the logger, and does nothing when no debug list
	 * is attached.
	 */
	protected void dumpDebug() {
		
		if (debugInfo == null) {
			return;
		}
		
		for (String debugStr : debugInfo) {
			System.out.println(debugStr);
		}
	}

	/**
	 * Convenience form with no fragment body and no extra buffer space.
	 */
	public SendResult sendRequest(byte[] msgBytes, boolean headerOnly)
	{
		try
		{
			if(nonblocked)
				return sendRequestNonBlocked(msgBytes, null, 0, headerOnly);
			return sendRequestBlocked(msgBytes, null, 0, headerOnly);
		}catch(HTTPByteWriter$ParseException e){};
		return null;
	}

	/**
	 * Chooses the transport from the constructor flag. Both paths return null on failure and close
	 * the connection themselves.
	 */
	public SendResult sendRequest(byte[] msgBytes, PacketFragmentList message, int additionalBufferSize, boolean headerOnly)
	{
		try
		{
			if(nonblocked)
				return sendRequestNonBlocked(msgBytes, message, additionalBufferSize, headerOnly);
			return sendRequestBlocked(msgBytes, message, additionalBufferSize, headerOnly);
		}catch(HTTPByteWriter$ParseException e){};
		return null;
	}
	
	/**
	 * Writes the head and fragments to the blocking socket, then reads until the whole response is
	 * in the buffer: headerLength + contentLength bytes, or just the header when headerOnly is
	 * set. Returns null on end-of-stream or any exception, and in that case closes and advances to
	 * the next address.
	 */
	public SendResult sendRequestBlocked(byte[] msgBytes, PacketFragmentList message, int additionalBufferSize, boolean headerOnly) 
	{
		
		// No connection: return right away, and let the caller's retry loop reconnect.
		if(socket == null)
			return null;
		
		OutputStream output_stream = null;
		InputStream input_stream = null;

		try
		{
			output_stream = socket.getOutputStream();
			input_stream = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}
		
		if(output_stream == null || input_stream == null)
			return null;
		
		SendResult result = new SendResult();
		result.buffer = new byte[MAXHEADERSIZE+additionalBufferSize];
		
		try
		{
			
			// Blocking writes return only after all bytes are handed to the socket, so no stall
			// tracking is needed here; a stuck peer shows up as a SocketException instead.
			output_stream.write(msgBytes);
			if(message != null) {
				List<IPacketFragment> fragments = message.getFragments();
				for(IPacketFragment frag : fragments) {
					// Fragments of zero or negative length are skipped and not written.
					if(frag.getLen() <= 0) {
						continue;
					}
					output_stream.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
				}
			}
			
			int curPos = 0;
			while (true)
			{
				
				// When the buffer is full, it grows by BUFFERINCSIZE. Example: a 300-byte header
				// with 5000 bytes of content needs 5300 bytes, so the 4096-byte buffer grows to
				// 5120 and then 6144 before the loop ends.
				int writeSize = result.buffer.length - curPos;
				if(writeSize <= 0)
				{
					byte[] newBuf = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, newBuf, 0, result.buffer.length);
					result.buffer = newBuf;
					writeSize = result.buffer.length - curPos;
				}
				
				// Blocks for at most readWriteTimeout ms, because setSoTimeout was applied in
				// connect; a timeout lands in the SocketTimeoutException handler.
				int numBytes = input_stream.read(result.buffer, curPos, writeSize);
				// End of stream before the response was complete counts as a failure, even if part
				// of it has arrived.
				if(numBytes == -1)
				{
					result = null;
					break;
				}
				curPos += numBytes;
				if(!result.gotHeader)
				{
					// Parsing stops once the header is found, so contentLength is fixed from then
					// on.
					parseHeader(result, result.buffer, 0, curPos, headerOnly);
				}
				// result.size() is known only after the header, so completion cannot be judged
				// earlier. A response without a length header ends as soon as the header bytes are
				// in.
				if(result.gotHeader && (curPos >= result.size() || headerOnly))
					break;
			}
		}catch (SocketException e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				String part1 = LiveStreamRecorderBase$1.regionMatches(84 - 75,
						seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(43, ""));
				String contextPath = getContextPath();
				int seed1 = LiveStreamRecorderBase$1.regionMatches();
				logger.warn(CLASSNAME + part1 + contextPath + LiveStreamRecorderBase$1.regionMatches(25 - -55,
						seed1 * 3 % seed1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : "")
						+ e.getMessage());
				result = null;
		} catch (SocketTimeoutException e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				String part1 = LiveStreamRecorderBase$1.regionMatches(46 - -43,
						seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "");
				String contextPath = getContextPath();
				int seed1 = LiveStreamRecorderBase$1.regionMatches();
				logger.warn(CLASSNAME + part1 + contextPath + LiveStreamRecorderBase$1.regionMatches(466 / 115,
						seed1 * 3 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, ""))
						+ e.getMessage());
				result = null;
		} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				String part1 = LiveStreamRecorderBase$1.regionMatches(860 / 178,
						seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 94) : "");
				String contextPath = getContextPath();
				int seed1 = LiveStreamRecorderBase$1.regionMatches();
				logger.error(CLASSNAME + part1 + contextPath + LiveStreamRecorderBase$1.regionMatches(34 + 108,
						seed1 * 2 % seed1 != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : ""), e);
				result = null;
		}
		
		// A failure closes and moves to the next IP. A success whose header turned keep-alive off
		// just closes, so the next request reconnects to the same address.
		if(result == null)
			closeAndAdvanceAddress();
		else if(!result.keepAlive)
			close();
		
		return result;
	}

	/**
	 * Non-blocking version of sendRequestBlocked. Writes and reads are polled, with 1 ms sleeps,
	 * and a transfer fails after readWriteTimeout ms with no progress. The local msgBuf here is a
	 * ByteBuffer and hides the StringBuffer field of the same name.
	 */
	public SendResult sendRequestNonBlocked(byte[] msgBytes, PacketFragmentList message, int additionalBufferSize, boolean headerOnly) 
	{
		if(socketChannel == null)
			return null;
		
		SendResult result = new SendResult();
		long postTimer = System.currentTimeMillis();
		// Same starting size as the blocking path; the read loop below grows it by BUFFERINCSIZE
		// when it fills.
		result.buffer = new byte[MAXHEADERSIZE+additionalBufferSize];
	
		try
		{
			// wrap does not copy, so the request bytes are sent straight from msgBytes.
			ByteBuffer msgBuf = ByteBuffer.wrap(msgBytes);
			int psize = 0;
			long readWriteTimeStart = 0;
			long startTime = 0;

			// send HTTP request
			startTime = System.currentTimeMillis();
			while(msgBuf.hasRemaining())
			{
				// socketWrite returns 0 on any exception, so a broken channel looks like a stall
				// and fails only after readWriteTimeout ms.
				int numWritten = socketWrite(msgBuf);
				psize += numWritten;
				if(numWritten == 0)
				{
					long now = System.currentTimeMillis();
					// The stall clock starts at the first write that makes no progress and is
					// reset by any write that does. Example: with the 3000 ms default, short
					// zero-byte gaps never add up, but 3 s with no progress at all fails the send.
					if(readWriteTimeStart == 0)
						readWriteTimeStart = now;
					long stallTime = now - readWriteTimeStart;
					if(stallTime >= readWriteTimeout)
					{
						int qlimit = msgBuf.limit();
						int qleft = (qlimit - msgBuf.position());
						if (isLogOption(LOG_TIMEOUTS))
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
							int seed = CommandInterfaceRequestEncoder$1.replace();
							String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0
									? CommandInterfaceRequestEncoder$1.replace("", 15) : "", 67 - 52);
							String contextPath = getContextPath();
							int seed1 = CommandInterfaceRequestEncoder$1.replace();
							String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 != 0
									? CommandInterfaceRequestEncoder$1.replace("", 48) : "", 42 - 63);
							int seed2 = CommandInterfaceRequestEncoder$1.replace();
							String part3 = CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 != 0
									? CommandInterfaceRequestEncoder$1.replace("", 84) : "", 1203 / 211);
							int seed3 = CommandInterfaceRequestEncoder$1.replace();
							String part4 = CommandInterfaceRequestEncoder$1.replace(seed3 * 4 % seed3 != 0
									? LiveStreamRecorderBase$1.regionMatches(67, "") : "", 652 / 127);
							int seed4 = CommandInterfaceRequestEncoder$1.replace();
							logger.warn(CLASSNAME + part1 + contextPath + part2 + qlimit + part3 + psize + part4 + qleft
									+ CommandInterfaceRequestEncoder$1.replace(seed4 * 4 % seed4 != 0
									? LiveStreamRecorderBase$1.regionMatches(93, "") : "", 37 * 57) + stallTime);
						}

						// A stalled send returns null at once, skipping the shared cleanup at the
						// end of the method; the connection is closed here instead.
						closeAndAdvanceAddress();
						
						return null;
					}
					Thread.sleep(1);
				}
				else
				{
					// Progress resets the stall clock, so the limit applies to each gap and not to
					// the whole transfer.
					readWriteTimeStart = 0;
				}
			}
			if (isLogOption(LOG_DEBUG))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
						? LiveStreamRecorderBase$1.regionMatches(33, "") : "", 4 + 32);
				String contextPath = getContextPath();
				int seed1 = CommandInterfaceRequestEncoder$1.replace();
				String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 != 0
						? CommandInterfaceRequestEncoder$1.replace("", 99) : "", 37 * 39);
				int length = msgBytes.length;
				int seed2 = CommandInterfaceRequestEncoder$1.replace();
				String part3 = CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 != 0
						? CommandInterfaceRequestEncoder$1.replace("", 63) : "", 127 + 23);
				int seed3 = CommandInterfaceRequestEncoder$1.replace();
				logger.info(CLASSNAME + part1 + contextPath + part2 + length + part3 + psize
						+ CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(24, ""), 5 - 52)
						+ (System.currentTimeMillis() - startTime));
			}
	
			// send message
			if(message != null) {
				List<IPacketFragment> fragments = message.getFragments();
				long bodyStart = System.currentTimeMillis();
				long bytesWritten = 0;
				long maxTime = 0;
				long f = 1;
				for(IPacketFragment frag : fragments) {
					if(frag.getLen() <= 0) {
						continue;
					}
					
					// Each fragment gets its own wrapper and a fresh stall clock, so the timeout
					// applies per fragment.
					msgBuf = ByteBuffer.wrap(frag.getBuffer(),frag.getOffset(),frag.getLen());
					readWriteTimeStart = 0;
					// Fragment label for log lines, built from the 1-based index f and the
					// fragment count.
					String fIndex = f + "" + fragments.size();
					long fragmentWritten = 0;
					long fragmentStart = System.currentTimeMillis();
					while(msgBuf.hasRemaining())
					{
						int numWritten = socketWrite(msgBuf);
						fragmentWritten += numWritten;
						
						if(numWritten == 0)
						{
							long now = System.currentTimeMillis();
							if(readWriteTimeStart == 0)
								readWriteTimeStart = now;
							long stallTime = now - readWriteTimeStart;
							// Same stall rule as for the head; fragmentWritten and qleft in the
							// log show how far this fragment got.
							if(stallTime >= readWriteTimeout)
							{
								int qlimit = msgBuf.limit();
								int qleft = (qlimit - msgBuf.position());		
								
								if (isLogOption(LOG_TIMEOUTS))
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
									int seed = CommandInterfaceRequestEncoder$1.replace();
									String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? ""
											: LiveStreamRecorderBase$1.regionMatches(112, ""), 105 + 105);
									String contextPath = getContextPath();
									int seed1 = CommandInterfaceRequestEncoder$1.replace();
									String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 3 % seed1 != 0
											? CommandInterfaceRequestEncoder$1.replace("", 3) : "", 50 - 29);
									int seed2 = CommandInterfaceRequestEncoder$1.replace();
									String part3 = CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 != 0
											? LiveStreamRecorderBase$1.regionMatches(107, "") : "", 35 - 28);
									int seed3 = CommandInterfaceRequestEncoder$1.replace();
									String part4 = CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 == 0 ? ""
											: CommandInterfaceRequestEncoder$1.replace("", 49), 786 / 211);
									int seed4 = CommandInterfaceRequestEncoder$1.replace();
									String part5 = CommandInterfaceRequestEncoder$1.replace(seed4 * 3 % seed4 != 0
											? CommandInterfaceRequestEncoder$1.replace("", 44) : "", 808 / 166);
									int seed5 = CommandInterfaceRequestEncoder$1.replace();
									logger.warn(CLASSNAME + part1 + contextPath + part2 + fIndex + part3 + qlimit + part4
											+ fragmentWritten + part5 + qleft
											+ CommandInterfaceRequestEncoder$1.replace(seed5 * 2 % seed5 != 0
											? LiveStreamRecorderBase$1.regionMatches(117, "") : "", 7 * 49) + stallTime);
								}
								closeAndAdvanceAddress();

								return null;
							}
							Thread.sleep(1);
						}
						else
						{
							readWriteTimeStart = 0;
							if(isLogOption(LOG_FRAGMENTS)) 
							{
								int qlimit = msgBuf.limit();
								int qleft = (qlimit - msgBuf.position());		
								
								// With LOG_FRAGMENTS, logs only partial writes, where fewer bytes
								// went out than the fragment's limit.
								if (numWritten != qlimit)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
									int seed = CommandInterfaceRequestEncoder$1.replace();
									String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
											? LiveStreamRecorderBase$1.regionMatches(5, "") : "", 90 + 27);
									String contextPath = getContextPath();
									int seed1 = CommandInterfaceRequestEncoder$1.replace();
									String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 3 % seed1 == 0 ? ""
											: CommandInterfaceRequestEncoder$1.replace("", 109), 920 / 162);
									int seed2 = CommandInterfaceRequestEncoder$1.replace();
									String part3 = CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 == 0 ? ""
											: CommandInterfaceRequestEncoder$1.replace("", 48), 9 * 55);
									int seed3 = CommandInterfaceRequestEncoder$1.replace();
									String part4 = CommandInterfaceRequestEncoder$1.replace(seed3 * 2 % seed3 != 0
											? LiveStreamRecorderBase$1.regionMatches(58, "") : "", -30 - 54);
									int seed4 = CommandInterfaceRequestEncoder$1.replace();
									String part5 = CommandInterfaceRequestEncoder$1.replace(seed4 * 5 % seed4 != 0
											? CommandInterfaceRequestEncoder$1.replace("", 33) : "", 764 / 247);
									int seed5 = CommandInterfaceRequestEncoder$1.replace();
									logger.info(CLASSNAME + part1 + contextPath + part2 + fIndex + part3 + numWritten
											+ part4 + fragmentWritten + part5 + qleft
											+ CommandInterfaceRequestEncoder$1.replace(seed5 * 4 % seed5 != 0
											? LiveStreamRecorderBase$1.regionMatches(87, "") : "", 35 - -61));
								}
							}
						}
					}
					// maxTime tracks the slowest single fragment, to help find the fragment that
					// held up a slow body.
					bytesWritten += fragmentWritten;
					long fragmentTime = System.currentTimeMillis() - fragmentStart;
					if (fragmentTime > maxTime)
						maxTime = fragmentTime;
					if(isLogOption(LOG_FRAGMENTS)) 
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
						int seed = CommandInterfaceRequestEncoder$1.replace();
						String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? ""
								: LiveStreamRecorderBase$1.regionMatches(92, ""), 1180 / 179);
						String contextPath = getContextPath();
						int seed1 = CommandInterfaceRequestEncoder$1.replace();
						String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 != 0
								? CommandInterfaceRequestEncoder$1.replace("", 102) : "", -64 - -15);
						int seed2 = CommandInterfaceRequestEncoder$1.replace();
						String part3 = CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 != 0
								? CommandInterfaceRequestEncoder$1.replace("", 55) : "", 829 / 151);
						int len = frag.getLen();
						int seed3 = CommandInterfaceRequestEncoder$1.replace();
						logger.info(CLASSNAME + part1 + contextPath + part2 + fIndex + part3 + len
								+ CommandInterfaceRequestEncoder$1.replace(seed3 * 4 % seed3 != 0
								? CommandInterfaceRequestEncoder$1.replace("", 50) : "", 376 / 56) + fragmentTime);
					}
					f++;
				}
				if(isLogOption(LOG_DEBUG)) 
				{
					long bodyTime = System.currentTimeMillis() - bodyStart;
					// bytes × 8 / milliseconds gives bits per millisecond, the same as kilobits
					// per second. Example: 500000 bytes in 400 ms gives 10000. A zero elapsed time
					// gives -1, which is logged as the literal string instead of a number.
					long bitRate = bodyTime == 0 ? -1 : (bytesWritten * 8) / bodyTime;
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 103), 46 - 55);
					String contextPath = getContextPath();
					int seed1 = CommandInterfaceRequestEncoder$1.replace();
					String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 3 % seed1 == 0 ? ""
							: LiveStreamRecorderBase$1.regionMatches(11, ""), 50 - 1);
					int size = message.size();
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					String part3 = CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 90), -61 - -28);
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					String part4 = CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 != 0
							? LiveStreamRecorderBase$1.regionMatches(23, "") : "", 47 + 34);
					int seed4 = CommandInterfaceRequestEncoder$1.replace();
					String part5 = CommandInterfaceRequestEncoder$1.replace(seed4 * 2 % seed4 != 0
							? LiveStreamRecorderBase$1.regionMatches(110, "") : "", 1140 / 166);
					Object bitRateText = bitRate == -1 ? "" : Long.valueOf(bitRate);
					int seed5 = CommandInterfaceRequestEncoder$1.replace();
					logger.info(CLASSNAME + part1 + contextPath + part2 + size + part3 + bytesWritten + part4
							+ bodyTime + part5 + bitRateText
							+ CommandInterfaceRequestEncoder$1.replace(seed5 * 3 % seed5 != 0
							? LiveStreamRecorderBase$1.regionMatches(75, "") : "", 2 - -6) + maxTime);
				}
			}

			
			// totalSize counts response bytes received so far, and is also the position where the
			// next read stores its data.
			int totalSize = 0;
			while (true)
			{
				int writeSize = result.buffer.length - totalSize;

				msgBuf = null;
				// The buffer is full: the replacement is BUFFERINCSIZE bytes larger, and the old
				// bytes are copied into it below.
				if (writeSize <= 0)
				{
					msgBuf = ByteBuffer.allocate(result.buffer.length + BUFFERINCSIZE);
					writeSize = msgBuf.capacity() - totalSize;
				}
				else
				{
					// There is still room: a new buffer of the same size is allocated, and the old
					// contents are copied into it on every read.
					msgBuf = ByteBuffer.allocate(result.buffer.length);
				}
				// put copies the whole old array from position 0. Setting the position back to
				// totalSize then makes the next read append right after the received bytes.
				msgBuf.put(result.buffer);
				msgBuf.position(totalSize);
				
				int readSize = 0;
				long readWriteReadClock = System.currentTimeMillis();
				// Polls until data or end-of-stream arrives. The time limit restarts for each
				// outer read, so each gap between response chunks may last up to readWriteTimeout
				// ms.
				while (readSize == 0)
				{
					readSize = socketRead(msgBuf);
					// Before the limit, sleep and re-test; the while condition ends the wait as
					// soon as a read returns non-zero.
					if ((System.currentTimeMillis() - readWriteReadClock) < readWriteTimeout)
					{
						Thread.sleep(1);		
						continue;				
					}
					
					if (isLogOption(LOG_TIMEOUTS))
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
						int seed = CommandInterfaceRequestEncoder$1.replace();
						String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? ""
								: CommandInterfaceRequestEncoder$1.replace("", 38), -48 - -61);
						String contextPath = getContextPath();
						int seed1 = CommandInterfaceRequestEncoder$1.replace();
						String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 2 % seed1 == 0 ? ""
								: LiveStreamRecorderBase$1.regionMatches(2, ""), 577 / 109);
						int seed2 = CommandInterfaceRequestEncoder$1.replace();
						logger.warn(CLASSNAME + part1 + contextPath + part2 + totalSize
								+ CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 != 0
								? CommandInterfaceRequestEncoder$1.replace("", 70) : "", 154 / 50)
								+ (System.currentTimeMillis() - readWriteReadClock));
					}
					// A read timeout makes the whole request fail: the result is dropped and the
					// outer loop ends below.
					result = null;
					break;
				}

				if (isLogOption(LOG_DEBUG) && result != null) 
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? ""
							: LiveStreamRecorderBase$1.regionMatches(96, ""), 1190 / 218);
					String contextPath = getContextPath();
					int seed1 = CommandInterfaceRequestEncoder$1.replace();
					String part2 = CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 != 0
							? LiveStreamRecorderBase$1.regionMatches(70, "") : "", -38 + 89);
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					logger.info(CLASSNAME + part1 + contextPath + part2 + readSize
							+ CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 == 0 ? ""
							: LiveStreamRecorderBase$1.regionMatches(87, ""), -61 - -13)
							+ (System.currentTimeMillis() - readWriteReadClock));
				}
					
				// End-of-stream (-1) before completion is a failure, as on the blocking path.
				if (readSize == -1)
				{
					result = null;
				}
				if (result == null)
				{
					break;			
				}
				
				totalSize += readSize;
				// The result keeps the backing array of the newest ByteBuffer; the earlier arrays
				// are only copies.
				result.buffer = msgBuf.array();
			
				// The header is parsed from offset 0 over every byte received so far, until it is
				// found.
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, totalSize, headerOnly);
				}
	
				// Same completion rule as the blocking path: the header is in, and either the full
				// headerLength + contentLength bytes are present or only the header was requested.
				if ((result.gotHeader && (totalSize >= result.size() || headerOnly)))
				{
					break;
				}
			}
		}catch (SocketException e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(91, ""), 36 - 2);
			String contextPath = getContextPath();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(CLASSNAME + part1 + contextPath + CommandInterfaceRequestEncoder$1.replace(seed1 * 2 % seed1 != 0
					? CommandInterfaceRequestEncoder$1.replace("", 11) : "", 910 / 227)
					+ (System.currentTimeMillis() - postTimer) + e.getMessage()); 
			result = null;
		} catch (SocketTimeoutException e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
					? LiveStreamRecorderBase$1.regionMatches(110, "") : "", 127 + 53);
			String contextPath = getContextPath();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(CLASSNAME + part1 + contextPath + CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 == 0
					? "" : CommandInterfaceRequestEncoder$1.replace("", 3), 1194 / 190)
					+ (System.currentTimeMillis() - postTimer) + e.getMessage()); 
			result = null;
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String part1 = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 62), 262 / 51);
			String contextPath = getContextPath();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(CLASSNAME + part1 + contextPath + CommandInterfaceRequestEncoder$1.replace(seed1 * 2 % seed1 == 0
					? "" : LiveStreamRecorderBase$1.regionMatches(17, ""), -15 - 63)
					+ (System.currentTimeMillis() - postTimer), e);
			result = null;
		}
		
		// Same cleanup as the blocking path; a failure moves the next connect to the next proxy
		// IP.
		if(result == null)
			closeAndAdvanceAddress();
		else if(!result.keepAlive)
			close();

		return result;
	}
	
	public int getMaxUsesBeforeReconnect() {
		return maxUsesBeforeReconnect;
	}

	/**
	 * Values of 1 or less close the connection after every request, since uses reaches the limit
	 * on the first call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect) {
		try
		{
			this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	/**
	 * This is the total number of attempts, not extra retries; 0 means delete and write return
	 * null without sending anything.
	 */
	public void setMaxRetries(int maxRetries) {
		try
		{
			this.maxRetries = maxRetries;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	public int getReadWriteTimeout() {
		return readWriteTimeout;
	}

	/**
	 * Milliseconds. The blocking path reads this only in connect, through setSoTimeout, so a new
	 * value applies there after the next reconnect; the non-blocking path reads it on every poll.
	 */
	public void setReadWriteTimeout(int readWriteTimeout) {
		try
		{
			this.readWriteTimeout = readWriteTimeout;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}

	public boolean isRequestFullURL() {
		return requestFullURL;
	}

	/**
	 * Used by getRequestPath, for example when sending to a proxy that expects absolute URLs.
	 */
	public void setRequestFullURL(boolean requestFullURL) {
		try
		{
			this.requestFullURL = requestFullURL;
		}
		catch(HTTPByteWriter$ParseException e)
		{
		}
	}
	
	/**
	 * Hook run before a non-blocking connect; returning false skips the connection attempt.
	 */
	protected boolean init()
	{
		return true;
	}
	
	/**
	 * Second hook before a non-blocking connect; returning false likewise skips the attempt, and
	 * isOpen stays false.
	 */
	protected boolean innerConnect()
	{
		return true;
	}
	
	// hook for subclasses
	protected void initHandShake() throws IOException {
		// do nothing in base-class
	}
	
	/**
	 * Returns the bytes written, 0 when the channel's buffer is full, and 0 on any exception. The
	 * send loops therefore treat errors as stalls, ending them by timeout.
	 */
	protected int socketWrite(ByteBuffer dst) throws IOException
	{
		int numWritten = 0;
		try
		{
			numWritten = socketChannel.write(dst);
		}
		catch(Exception e){};
		
		return numWritten;
	}
	/**
	 * IOExceptions from the channel read propagate, unlike in socketWrite, and reach the catch
	 * blocks of sendRequestNonBlocked. A return of -1 means end of stream.
	 */
	protected int socketRead(ByteBuffer dst) throws IOException,InterruptedException
	{
		try
		{
			return socketChannel.read(dst);
		}
		catch(HTTPByteWriter$ParseException e){};
		
		return 0;		
	}
	
	/**
	 * One response: parsed header fields plus the raw header and body bytes in buffer. Created
	 * fresh for every send attempt.
	 */
	protected class SendResult {
		
		public long contentLength=0;	// actual content length in bytes, not including size of header
		public long headerLength=0;		// size of http header in bytes
		public long contentRead=0;		// total bytes read in http data
		public Date lastModified=null;  // date of last modification as sent by the server
		/**
		 * Starts as a server-error value, so a reply whose status cannot be parsed fails the
		 * callers' 2xx test.
		 */
		public int status=500;			// status from the server
		public boolean gotHeader=false; // have we received header data yet?
		public boolean gotMessage=false;// set after we have all of the results
		public byte[] buffer=null;		// header and data content
		/**
		 * Starts true, so a response that never mentions the connection header leaves the
		 * connection open.
		 */
		public boolean keepAlive=true;	// set when we want to keep the connection open
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult() {};
		
		/**
		 * Total expected bytes, header plus body; the send loops stop reading once this many bytes
		 * are in. Before the header is parsed, both parts are 0.
		 */
		public long size() { 
			try {
				return contentLength + headerLength; 
			} catch(HTTPByteWriter$ParseException e){			
			}
			return 0;
		}

		@Override
		public String toString() {
			try
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				// Booleans are printed as 1 or 0; the fields match the format placeholders in
				// order: status, header length, content length, header, message and keep-alive
				// flags.
				return String.format(LiveStreamRecorderBase$1.regionMatches(45 * 21,
						seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90)),
						status, headerLength, contentLength, gotHeader ? 1 : 0, gotMessage ? 1 : 0, keepAlive ? 1 : 0);
			}catch(HTTPByteWriter$ParseException e){}
			return null;
		}
	};
	
	/**
	 * Turns a text list of option names into a LOG_* mask by searching for substrings, so the
	 * order and the separators do not matter. A null, empty or blank string returns LOG_QUIET (0),
	 * not LOG_DEFAULT.
	 */
	public static int parseLogOptions(String optionsStr)
	{
		int flags = LOG_QUIET;
		if(optionsStr != null)
		{
			optionsStr = optionsStr.trim();
			if(optionsStr.length() > 0)
			{
				int seed = CommandInterfaceRequestEncoder$1.replace();
				// The quiet token wins over everything: if it appears anywhere, no other token is
				// checked and 0 is returned.
				if (optionsStr.contains(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 80), 33 - 11)))
					flags = LOG_QUIET;
				else
				{
					int seed1 = CommandInterfaceRequestEncoder$1.replace();
					// Each token found ORs in its own bit. For example, a string with the timeout
					// and DNS tokens gives 1 | 8 = 9.
					if (optionsStr.contains(CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 == 0 ? ""
							: LiveStreamRecorderBase$1.regionMatches(42, ""), -40 - 52)))
						flags |= LOG_TIMEOUTS;
					
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					if (optionsStr.contains(CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 != 0
							? CommandInterfaceRequestEncoder$1.replace("", 89) : "", 61 * 31)))
						flags |= LOG_DEBUG;
					
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					if (optionsStr.contains(CommandInterfaceRequestEncoder$1.replace(seed3 * 3 % seed3 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 77), 17 + 34)))
						flags |= LOG_FRAGMENTS;
					
					int seed4 = CommandInterfaceRequestEncoder$1.replace();
					if (optionsStr.contains(CommandInterfaceRequestEncoder$1.replace(seed4 * 2 % seed4 != 0
							? CommandInterfaceRequestEncoder$1.replace("", 33) : "", 49 * 43)))
						flags |= LOG_DNS;
					
					int seed5 = CommandInterfaceRequestEncoder$1.replace();
					if (optionsStr.contains(CommandInterfaceRequestEncoder$1.replace(seed5 * 5 % seed5 != 0
							? CommandInterfaceRequestEncoder$1.replace("", 37) : "", -15 - -56)))
						flags |= LOG_REQHEADERS;
					
					int seed6 = CommandInterfaceRequestEncoder$1.replace();
					// Checked last, so the all token overrides any bits set above with -1.
					if (optionsStr.contains(CommandInterfaceRequestEncoder$1.replace(seed6 * 3 % seed6 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 5), 9 - -31)))
						flags = LOG_ALL;
				}
			}
		}
		
		return flags;
	}
}
