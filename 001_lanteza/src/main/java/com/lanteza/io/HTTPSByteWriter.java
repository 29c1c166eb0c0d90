/*
 * Adds TLS to the HTTP byte writer by routing socket writes and reads through a javax.net.ssl
 * SSLEngine in client mode. The constructor reads settings and calls init, which builds an
 * SSLContext; innerConnect then creates an engine and allocates the shared network and application
 * buffers, and initHandShake drives the handshake over socketChannel before data moves.
 * socketWrite wraps plain bytes into records and flushes them with a stall timeout, while
 * socketRead polls the channel and unwraps records into the caller's buffer until decoded data
 * arrives or readWriteTimeout passes. shutdownEngine, closeSession and close tear the engine down
 * and reset the context, so init must run again before the next connect.
 */
package com.lanteza.io;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HTTPSByteWriter extends HTTPByteWriter
{
	public final static String PROTOCOL = "";
	/**
	 * Starting capacity of sslPeerAppData; enlargeApplicationBuffer replaces it with a larger
	 * buffer when an unwrap overflows.
	 */
	public final static int BUFFER_SIZE = 20480 ;
	
	/**
	 * When true, init installs a trust manager that accepts any certificate chain, and
	 * innerConnect skips HTTPS host-name checking.
	 */
	protected boolean trustAllCertificates = false;
	
	public boolean isTrustAllCertificates()
	{
		return trustAllCertificates;
	}

	/**
	 * Rebuilds the context only when the flag really changes and a context already exists; an
	 * engine already created keeps the old context until innerConnect runs again. Exceptions are
	 * swallowed.
	 */
	public void setTrustAllCertificates( boolean trustAllCertificates )
	{
		try
		{
			boolean changed = this.trustAllCertificates != trustAllCertificates;
			this.trustAllCertificates = trustAllCertificates;
			if (changed && sslInitialized)
			{
				sslInitialized = false;
				init();
			}
		}
		catch ( Exception e )
		{
		}
	}

	private String sslProtocol;
		
	public String getSslProtocol() {
		return sslProtocol;
	}
	

	/**
	 * Does not re-run init, so a new protocol name takes effect only at the next init that finds
	 * sslInitialized false, for example after close.
	 */
	public void setSslProtocol(String sslProtocol) {
		try {
			this.sslProtocol = sslProtocol;
		} catch(Exception e) {}
	}
	

	private ExecutorService handshakeExecutor = null;
	private SSLEngine sslEngine = null;
	private SSLContext sslContext = null;
	/**
	 * Keeps init from building a second context; close and a failed init reset it.
	 */
	private boolean sslInitialized = false;
	
	/**
	 * Outgoing encrypted records produced by wrap, flushed completely before the next wrap.
	 */
	protected ByteBuffer sslNetData = null;
	/**
	 * Decrypted bytes from unwrap, copied into the caller's buffer in socketRead.
	 */
	protected ByteBuffer sslPeerAppData = null;
	/**
	 * Encrypted bytes read from socketChannel and kept in write mode between reads, so compact and
	 * append can keep partial records.
	 */
	protected ByteBuffer sslPeerNetData = null;
	protected int initialBufferSize = BUFFER_SIZE ;
	
	// turn on to log details about the SSL connection once the handshake is done
	protected boolean sslLogConnectionInfo = false ;
	
	/**
	 * CLASSNAME and CLASS are set before init because init's error path logs with them.
	 */
	public HTTPSByteWriter(String host, int port, Boolean useHTTPAuth) {
		super(host, port, useHTTPAuth);
		
		int seed = CommandInterfaceRequestEncoder$1.replace();
		sslProtocol = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(115, ""), 53 - 5);
		
		int classNameSeed = CommandInterfaceRequestEncoder$1.replace();
		CLASSNAME = CommandInterfaceRequestEncoder$1.replace(classNameSeed * 3 % classNameSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 11) : "", 1052 / 168);
		CLASS = HTTPSByteWriter.class;
		
		WMSProperties props = Server.getInstance().getProperties();
		int propertySeed = CommandInterfaceRequestEncoder$1.replace();
		// The server property overrides sslLogConnectionInfo, falling back to its default of
		// false.
		sslLogConnectionInfo = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(propertySeed * 3 % propertySeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 83) : "", 721 / 153), sslLogConnectionInfo);
		
		init();
		
		this.setIsSSL(true);
	}

	/**
	 * Returns whether a context is ready; once initialized, later calls do nothing. Null key
	 * managers mean no client certificate is offered, and a null trust-manager array lets
	 * SSLContext use its default trust managers.
	 */
	public boolean init() 
	{
		if(sslInitialized == false)
		{
			try {
				sslContext = SSLContext.getInstance(sslProtocol);
				TrustManager[] trustAllCerts = null;			
				if (trustAllCertificates)
				{
					trustAllCerts = new TrustManager[] {new X509TrustManager()
					{
						public X509Certificate[] getAcceptedIssuers()
						{
							return null;
						}
						// Both checks return without throwing, so every chain passes.
						public void checkClientTrusted(X509Certificate[] certs, String authType)
						{
						}
						public void checkServerTrusted(X509Certificate[] certs, String authType)
						{
						}
					}};
				}
				sslContext.init( null, trustAllCerts, new SecureRandom() );
				sslInitialized = true;
			}
			catch( Exception e ) {
				// A null context makes innerConnect return false until init succeeds.
				sslContext = null;
				sslInitialized = false;				
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				logger.error(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(-8 - -50, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : ""), e);
			}
		}
		return sslInitialized;
	}
	
	/**
	 * shutdown lets queued delegated tasks finish but accepts no new ones. The buffers are not
	 * dropped, so innerConnect reuses them on the next connection.
	 */
	public void close() {
		super.close();
		
		try {
			if(handshakeExecutor != null)
				handshakeExecutor.shutdown();
		} catch(Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CLASSNAME + CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, ""), 111 - 110), e);
		}
		
		handshakeExecutor = null;
		sslEngine = null;
		sslContext = null;
		sslInitialized = false;
	}
	
	/**
	 * Creates a fresh engine per connection, passing host and port as peer hints; returns false
	 * when no context exists or setup throws.
	 */
	protected boolean innerConnect()
	{
		if(sslContext == null)
			return false;

		
		if(sslContext != null) {
			
			try {

				sslEngine = sslContext.createSSLEngine(host, port);
				if(sslEngine != null) {
					sslEngine.setUseClientMode(true);
					
					if(!trustAllCertificates) {
						SSLParameters sslParams = sslEngine.getSSLParameters();
						sslParams.setEndpointIdentificationAlgorithm("HTTPS");
						sslEngine.setSSLParameters(sslParams);
					}
					
					// Buffers are sized from the first session's packet size and kept afterwards;
					// if a later session needs more, growPacketBuffer and prepareReadBuffer
					// replace them.
					if(sslNetData == null) {
						SSLSession session = sslEngine.getSession();
						sslPeerAppData = ByteBuffer.allocate(initialBufferSize);
						sslNetData = ByteBuffer.allocate(session.getPacketBufferSize());
						sslPeerNetData = ByteBuffer.allocate(session.getPacketBufferSize());
					}
										
					return true;
				}
				else
				{
					return false;
				}
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CLASSNAME + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, ""), 47 * 39), e);
			};
			
			// Reached only when setup threw after the engine was created; both directions are
			// closed so the half-built engine is not used.
			if(sslEngine != null) {
				try {
					sslEngine.closeInbound();
				} catch (Exception e2) {
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					logger.warn(CLASSNAME + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 67), 61 * 45));
				}
				sslEngine.closeOutbound();
			}
			
			return false;
		
		} else {
			
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(CLASSNAME + CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : "", 121 + 102));
			
			return false;
			
		}
	}
	
	/**
	 * With requestFullURL set, the path is prefixed by a helper-built prefix plus host and port;
	 * otherwise reqPath is returned unchanged.
	 */
	protected String getRequestPath(String reqPath, String host, int port)
	{
		try
		{
			if (requestFullURL)
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				reqPath = LiveStreamRecorderBase$1.regionMatches(15*3, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 116) : "") + host + "" + port + 
				(reqPath.startsWith("")?reqPath:""+reqPath);					
			}
			
			return reqPath;
		}
		catch (HTTPSByteWriter$IOException e)
		{
			return null;
		}
	}
	
	/**
	 * Builds the same host-and-port prefixed form from this.reqPath, using an empty path when it
	 * is null.
	 */
	protected String getContextPath()
	{
		String reqpath = "";
		if (this.reqPath != null)
			reqpath = this.reqPath;
		int seed = CommandInterfaceRequestEncoder$1.replace();
	    return CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54), 278 / 47) + host + "" + port + 
	    (reqpath.startsWith("")?reqpath:""+reqpath);
	}
		
	/**
	 * beginHandshake must run before the state loop; the loop's boolean is discarded, so a write
	 * stall during the handshake is not reported to the caller.
	 */
	protected void initHandShake() throws IOException {
		try {
			resolveProxyAddress();													// init the handshake
			closeAndAdvanceAddress();
		} catch(HTTPSByteWriter$IOException e) {}
	}

	/**
	 * An interrupt during the pause is swallowed.
	 */
	private final void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e2) {}
	}
	
	/**
	 * Returns the byte count outputBuffer held on entry, or 0 when a record stalls, the engine
	 * reports CLOSED or an exception is caught.
	 */
	protected int socketWrite(ByteBuffer outputBuffer) throws IOException {
		
		try  {	
			
			if(sslEngine == null) {
				
				shutdownEngine();
				
				int seed = CommandInterfaceRequestEncoder$1.replace();
				throw new IllegalStateException(CLASSNAME + CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57), 562 / 98));
				
			}
			
			// The loop has a simple form: while (there is data to write to peer):
			//	  encrypt data
			//	  while (encrypted data not all written):
			//	      write data
			//
			// Each invocation of wrap will consume (fully or partially) clear data 
			// from the source buffer, so hasRemaining will eventually return false. The 
			// number of times through the loop is determined by how the SSLEngine decides
			// to split up the source data according to the maximum SSL/TLS packet 
			// size as well as what is in the internal buffers.
			//
			
			int bytesWritten = outputBuffer.remaining();
						
			while(outputBuffer.hasRemaining()) {
				
				// Clearing first makes each record start at position 0 of the packet buffer.
				sslNetData.clear();
				
				// Generate SSL/TLS encoded data (handshake or application data)
				SSLEngineResult result = sslEngine.wrap(outputBuffer, sslNetData);
	
				switch (result.getStatus()) {
				
					case OK:
					{
						sslNetData.flip();
						
						long lastWriteTime = System.currentTimeMillis();
						while(sslNetData.hasRemaining()) {
							int bytesSent = socketChannel.write(sslNetData);
							long curTime = System.currentTimeMillis();
							
							if(bytesSent > 0) {
								lastWriteTime = curTime;
							}
							
							// The timeout counts from the last write that sent bytes, so a slow
							// but moving peer never trips it; a stall abandons the rest of this
							// record and makes the method report 0.
							if((curTime-lastWriteTime) > readWriteTimeout) {
								bytesWritten = 0;
								break;
							}
							
							if(sslNetData.hasRemaining()==true) {
								sleepMillis(1);		// wait 1ms before writing the rest
							}
						}						
						break;
					}
					case BUFFER_OVERFLOW:
						// wrap consumed nothing, so the loop retries the same input with the
						// bigger buffer.
						sslNetData = growPacketBuffer(sslNetData);
						break;
					case BUFFER_UNDERFLOW:
					{
						int seed = CommandInterfaceRequestEncoder$1.replace();
						throw new SSLException(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 109) : "", -40 - 11));
					}
					case CLOSED:
						// closeSession ends with close, which also resets the context.
						closeSession();
						return 0;		// bytesWritten = 0
					default:
					{
						int seed = CommandInterfaceRequestEncoder$1.replace();
						throw new IllegalStateException(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(44, "") : "", 21 + 11) + result.getStatus());
					}
				}
			}
			
			return bytesWritten;
		
		} catch (HTTPSByteWriter$IOException e) {
		}
		
		return 0;			// bytesWritten = 0
	}
	
		
	/**
	 * Returns the number of bytes added to responseBuffer in this call and leaves it flipped for
	 * reading from 0; returns 0 and tears the engine down on end of stream or any exception.
	 */
	protected int socketRead(ByteBuffer responseBuffer) throws IOException, InterruptedException 
	{
		boolean bytesWritten = false;
		int startPosition = responseBuffer.position();
		sslPeerNetData.clear();
		// Pause after every pass of the polling loop, including a pass that decoded data, so a
		// successful read takes at least 50 ms.
		int waitTime = 50; // 50ms - 1/20th of a second
		
		if(sslEngine == null) {
			shutdownEngine();
			return 0;
		}
		
		if(socketChannel == null) {
			shutdownEngine();
			return 0;
		}
		
		try  {
	    	long initTime = System.currentTimeMillis();

			while(bytesWritten==false) {
				// The deadline counts from the start of the call, not from the last progress; if
				// it passes with no data, the flip leaves remaining equal to startPosition and the
				// result is 0.
				if((System.currentTimeMillis()-initTime)>readWriteTimeout)
					break;
				
				int bytesRead = socketChannel.read(sslPeerNetData);
				
				if (bytesRead > 0) {
					
					if(sslPeerNetData == null) {
						shutdownEngine();
						return 0;
					}
		
					if(sslPeerAppData == null) {
						shutdownEngine();
						return 0;
					}
					
					sslPeerNetData.flip();
										
					boolean underflow = false;
					while (!underflow && sslPeerNetData.hasRemaining())
					{
						sslPeerAppData.clear();
						SSLEngineResult result = sslEngine.unwrap(sslPeerNetData, sslPeerAppData);
						
						if(result == null) {
							shutdownEngine();
							return 0;
						}
						
						switch (result.getStatus()) {
							case OK:
							case CLOSED:
								sslPeerAppData.flip();
								// If responseBuffer lacks room, put throws, and the outer catch
								// shuts the engine down and returns 0.
								responseBuffer.put(sslPeerAppData);
								bytesWritten = true;
								break;
							case BUFFER_OVERFLOW:
								// The network bytes were not consumed, so the next pass of the
								// inner loop unwraps them again into the larger buffer.
								sslPeerAppData = enlargeApplicationBuffer(sslEngine, sslPeerAppData);
								break;
							case BUFFER_UNDERFLOW:
								// keep the partial record and read the rest of it before unwrapping again
								sslPeerNetData.compact();
								// After compact the kept bytes sit at the front and position is at
								// their end; prepareReadBuffer keeps that buffer if room remains,
								// or copies it into a larger one.
								sslPeerNetData = prepareReadBuffer(sslPeerNetData);
								underflow = true;
								bytesWritten = false;
								break;
							default:
							{
								int seed = CommandInterfaceRequestEncoder$1.replace();
								throw new IllegalStateException(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 6), 47 * 33) + result.getStatus());
							}
						}
					}

				} 
				else if (bytesRead < 0) {
					
					shutdownEngine();
					return 0;
				}

				Thread.sleep(waitTime);
			}
						
		} catch(Exception e) {
			
			shutdownEngine();
			return 0;
		}
		
		responseBuffer.flip();
		
		// Example: startPosition 10 and 90 decoded bytes put leave position 100; after flip
		// remaining is 100, so 90 is returned.
		return responseBuffer.remaining() - startPosition;
		
	}
	
	// Starts the SSL handshake; on failure the error is logged and the engine is closed.
	private final void resolveProxyAddress() {
		
		if(sslEngine != null) {
			try {
				sslEngine.beginHandshake();
			} catch(Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				logger.error(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(31 * 19, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(100, "") : ""), e);
				sslEngine.closeOutbound();
				try {
					sslEngine.closeInbound();
				} catch (SSLException e2) {
					WMSLogger logger2 = WMSLoggerFactory.getLogger(CLASS);
					int seed2 = LiveStreamRecorderBase$1.regionMatches();
					logger2.warn(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(33 * 53, seed2 * 4 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 95) : ""));
				}
			}
		}
	}
	
	/**
	 * Steps the engine's handshake state machine until it reports FINISHED or NOT_HANDSHAKING.
	 * Returns false when there is no engine, a record flush stalls past readWriteTimeout, or the
	 * peer closed while outbound was already done.
	 */
	private final boolean closeAndAdvanceAddress() throws IOException {
		
		if(sslEngine == null) {
			return false;
		}
		
			
		SSLEngineResult result;
		
		boolean pass =  true;
		
		int appBufferSize = sslEngine.getSession().getApplicationBufferSize();
		// During the handshake wrap emits only protocol messages, so an empty source is enough.
		ByteBuffer appData = ByteBuffer.allocate(0);
		// Catches any data unwrapped during the handshake; it is local and dropped when the method
		// returns.
		ByteBuffer appDataPeer = ByteBuffer.allocate(appBufferSize);
										
		sslNetData.clear();
		sslPeerNetData.clear();

		SSLEngineResult.HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();
		// hsStatus is refreshed from each result or from the engine after an error, so every
		// branch must update it or the loop repeats the same step.
		while (hsStatus != SSLEngineResult.HandshakeStatus.FINISHED && hsStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {									


			switch (hsStatus) {
				case FINISHED:
				case NOT_HANDSHAKING:
					
					break;
					
				case NEED_WRAP:
					
					sslNetData.clear();
					
					try {
						result = sslEngine.wrap(appData, sslNetData);
						hsStatus = result.getHandshakeStatus();
					} catch (SSLException sslException) {
						WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
						int seed = LiveStreamRecorderBase$1.regionMatches();
						logger.error(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(3 * 5, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 34) : ""), sslException);
						// After a failed wrap the engine is closed outbound and its status
						// re-read, so the loop continues from whatever state the engine then
						// reports.
						sslEngine.closeOutbound();
						hsStatus = sslEngine.getHandshakeStatus();
						break;
					}
										
					switch (result.getStatus()) {
						case OK:
							
							sslNetData.flip();
		
							long lastWriteTime = System.currentTimeMillis();
							while(sslNetData.hasRemaining()) {
								int bytesSent = socketChannel.write(sslNetData);
								long curTime = System.currentTimeMillis();
								
								if(bytesSent > 0) {
									lastWriteTime = curTime;
								}
								
								if((curTime-lastWriteTime) > readWriteTimeout) {
									pass = false;
									break;
								}
								
								if(sslNetData.hasRemaining()==true) {
									sleepMillis(1);					// wait 1ms before writing the rest
								}
							}	
																					
							break;
						case BUFFER_OVERFLOW:
							sslNetData = growPacketBuffer(sslNetData);
							break;
						case BUFFER_UNDERFLOW:
						{
							int seed = LiveStreamRecorderBase$1.regionMatches();
							throw new SSLException(LiveStreamRecorderBase$1.regionMatches(6 - -28, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(92, "") : ""));
						}
						// Bytes produced when the engine closes are still flushed before the peer
						// buffer is emptied.
						case CLOSED:
							try {
								sslNetData.flip();
								
								long lastWriteTime2 = System.currentTimeMillis();
								while(sslNetData.hasRemaining())  {
									int bytesSent = socketChannel.write(sslNetData);
									long curTime = System.currentTimeMillis();
									
									if(bytesSent > 0) {
										lastWriteTime2 = curTime;
									}
									
									if((curTime-lastWriteTime2) > readWriteTimeout) {
										pass = false;
										break;
									}
									
									if(sslNetData.hasRemaining()==true) {
										sleepMillis(1);					// wait 1ms before writing the rest
									}
								}
	
								sslPeerNetData.clear();
							} catch (Exception e) {
								WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
								int seed = LiveStreamRecorderBase$1.regionMatches();
								logger.error(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(59 * 33, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11)), e);
								hsStatus = sslEngine.getHandshakeStatus();
							}
							break;
						default:
						{
							int seed = LiveStreamRecorderBase$1.regionMatches();
							throw new IllegalStateException(LiveStreamRecorderBase$1.regionMatches(49 * 23, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(25, "")) + result.getStatus());
						}
						}						
						
					break;
					
				case NEED_UNWRAP:
					
					// Appends to sslPeerNetData, which stays in write mode between passes thanks
					// to compact.
					int bytesRead = socketChannel.read(sslPeerNetData);
					if (bytesRead < 0) {
						// End of stream with both directions already done ends the handshake as
						// failed; otherwise both directions are closed and the status re-read.
						if (sslEngine.isInboundDone() && sslEngine.isOutboundDone()) {
							return false;
						}
						try {
							// closeInbound throws when the peer ended the stream without a closing
							// message; that is only logged as a warning.
							sslEngine.closeInbound();
						} catch (SSLException sslException) {
							WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
							int seed = LiveStreamRecorderBase$1.regionMatches();
							logger.warn(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(59 * 17, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, "")));
						}
						sslEngine.closeOutbound();
						hsStatus = sslEngine.getHandshakeStatus();
						break;
					}
					
					sslPeerNetData.flip();
					SSLEngineResult res;
					try {
						res = sslEngine.unwrap(sslPeerNetData, appDataPeer);
						// compact moves unconsumed bytes to the front and returns the buffer to
						// write mode for the next read.
						sslPeerNetData.compact();
						hsStatus = res.getHandshakeStatus();
					} catch (SSLException sslException) {
						WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
						int seed = LiveStreamRecorderBase$1.regionMatches();
						logger.error(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(31 * 27, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, "")), sslException);
						sslEngine.closeOutbound();
						hsStatus = sslEngine.getHandshakeStatus();
						break;
					}
					
					switch (res.getStatus()) {
						case OK:								
							break;
						case BUFFER_OVERFLOW:
							appDataPeer = enlargeApplicationBuffer(sslEngine, appDataPeer); 	// Will occur when peerAppData's capacity is smaller than the data derived from peerNetData's unwrap.
							break;
						case BUFFER_UNDERFLOW:
							// Needs more bytes; the buffer only grows when it is already full.
							sslPeerNetData = prepareReadBuffer(sslPeerNetData); // Will occur either when no data was read from the peer or when the peerNetData buffer was too small to hold all peer's data.
							break;
						case CLOSED:
							if (sslEngine.isOutboundDone()) {
								return false;
							} else {
								sslEngine.closeOutbound();
								hsStatus = sslEngine.getHandshakeStatus();
								break;
							}
						default:
						{
							int seed = LiveStreamRecorderBase$1.regionMatches();
							throw new IllegalStateException(LiveStreamRecorderBase$1.regionMatches(5 * 37, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 90) : "") + res.getStatus());
						}
					}
						
					if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
						// The status still waits on the peer, so a 1 ms pause avoids a busy spin
						// on read.
						sleepMillis(1);					// wait 1ms for data to become available
					}				
					break;
					
				case NEED_TASK:
					// One background thread, created on first need and shut down in close, runs
					// the delegated tasks; the status is re-read right after queuing them.
					if(handshakeExecutor == null)
						handshakeExecutor = Executors.newSingleThreadExecutor();
					
					Runnable task;
					while ((task = sslEngine.getDelegatedTask()) != null) {
						handshakeExecutor.execute(task);
					}
					
					hsStatus = sslEngine.getHandshakeStatus();							
					break;
					
				default:
				{
					int seed = LiveStreamRecorderBase$1.regionMatches();
					throw new IllegalStateException(LiveStreamRecorderBase$1.regionMatches(27*51, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "") + hsStatus );
				}
				}
			}
		
		
		// Logs the negotiated protocol, cipher suite and provider name; the provider label keeps
		// its helper-built default when the context reports no provider.
		if(sslLogConnectionInfo == true) {
		
			SSLSession session = sslEngine.getSession();
			if (session != null)
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				String provider = LiveStreamRecorderBase$1.regionMatches(284/43, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125));
				if(sslContext != null && sslContext.getProvider() != null)
					provider = sslContext.getProvider().getName();

				int protocolSeed = LiveStreamRecorderBase$1.regionMatches();
				String textBeforeProtocol = LiveStreamRecorderBase$1.regionMatches(74 - 7, protocolSeed * 5 % protocolSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, ""));
				String protocol = session.getProtocol();
				int cipherSeed = LiveStreamRecorderBase$1.regionMatches();
				String textBeforeCipher = LiveStreamRecorderBase$1.regionMatches(575 / 115, cipherSeed * 3 % cipherSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 66) : "");
				String cipherSuite = session.getCipherSuite();
				int providerSeed = LiveStreamRecorderBase$1.regionMatches();
				String connInfo = CLASSNAME + 
						textBeforeProtocol + protocol + 
						textBeforeCipher + cipherSuite + 
						LiveStreamRecorderBase$1.regionMatches(3 - 49, providerSeed * 2 % providerSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(86, "")) + provider;
			
				WMSLoggerFactory.getLogger(CLASS).info(connInfo);
			}
		}

		return pass;
	}
	
	// This value should be the current (updated) value of 
	// the buffer capacity. Its value can (and will) change 
	// value during handshaking.
	private final ByteBuffer growPacketBuffer(ByteBuffer currentBuffer)
	{
		try {
			// The returned buffer is new and empty; callers that need the old bytes, such as
			// prepareReadBuffer, copy them in themselves.
			return resizeBuffer(currentBuffer, sslEngine.getSession().getPacketBufferSize());
		} catch(HTTPSByteWriter$IOException e) {}
		
		return null;
	}
	
	
	protected ByteBuffer enlargeApplicationBuffer(SSLEngine engine, ByteBuffer appBuffer) 
	{
		try {
			// Same growth rule as growPacketBuffer, sized by the session's application buffer
			// size; the old contents are not copied.
			return resizeBuffer(appBuffer, engine.getSession().getApplicationBufferSize());
		} catch(HTTPSByteWriter$IOException e) {}
		
		return null;
	}
	
	
	private final ByteBuffer resizeBuffer(ByteBuffer buffer, int growTo) {
		
		try {

			// Example: capacity 16709 with a packet size of 16709 is not larger, so 33418 is
			// allocated; capacity 20480 with an application size of 16384 gives 40960.
			if(growTo > buffer.capacity())
				buffer = ByteBuffer.allocate(growTo);
			else
				buffer = ByteBuffer.allocate(buffer.capacity()*2);		// double the size
			
		} catch(Exception e) {
			
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CLASSNAME + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 95) : "", 1006 / 144), e);
		}
		
		return buffer;
	}
	
	
	private final ByteBuffer prepareReadBuffer(ByteBuffer currentBuffer) 
	{
		ByteBuffer modBuffer = null;
		
		try {

			// In write mode, position below limit means free space remains, so the same buffer is
			// returned.
			if(currentBuffer.position() < currentBuffer.limit())
				modBuffer = currentBuffer;
			else
			{
				
				modBuffer = growPacketBuffer(currentBuffer);
				// Flipping the full old buffer lets put copy all of its bytes into the start of
				// the larger one.
				currentBuffer.flip();
				modBuffer.put(currentBuffer);
			}
		
		} catch(Exception e) {
			
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(19 * 13, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75)), e);
		}
		
		return modBuffer;
	}
	
	/**
	 * Closes inbound first, which logs an error if no closing message was received, then closes
	 * outbound and the connection through closeSession.
	 */
	private final void shutdownEngine() throws IOException {
		
		if(sslEngine != null) {
			try {
				sslEngine.closeInbound();
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CLASSNAME + CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, ""), 23 * 7), e);
			}
		}
		
		closeSession();
	}
	
	private final void closeSession() throws IOException {
		
		
		if(sslEngine != null) {
			try {
				sslEngine.closeOutbound();
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				logger.error(CLASSNAME + LiveStreamRecorderBase$1.regionMatches(261/66, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 77)) , e);
			}
		}
		
		// close is this class's override, so the executor, engine and context are reset and
		// innerConnect returns false until init runs again.
		close();
	}
}
