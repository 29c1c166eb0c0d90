/*
 * Supplies encryption keys for Cupertino VOD and live chunks and key info for Smooth VOD and live
 * streams. onAppStart loads properties, builds the stream-to-resource mapper and the pre-fetch
 * cache, then starts a pinger thread that calls ping periodically. Each callback maps a stream
 * name to a resource through streamToResource, which completes it in fillInResource, then reads
 * keys through getKey and preFetchKey, which hand off to preFetchCache. Per-stream state lives in
 * a nested session object stored in the index or packetizer properties, and lock guards the
 * availability and delivery flags. The callbacks use rnd and appInstance, which only exist once
 * onAppStart has run.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
		
	public static final String SESSIONPROPNAME = "";

	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * Both lengths are 16 bytes, so real and fake keys alike are 128-bit; the fake-key branches
	 * size their random buffers from these constants.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	    
	/**
	 * Type codes for isKeyServerConfigured: 2 selects the Smooth server settings and any other
	 * value selects the Cupertino ones.
	 */
	private static int cupertinoResourceType = 1;
	private static int smoothResourceType = 2;

	
    /**
     * When false, the Cupertino callbacks return at once and leave encInfo as they received it.
     */
    protected boolean protectCupertinoStreaming = true;

    /**
     * Null means no Cupertino key server is configured; ping then skips it, and loadProperties
     * warns if protection is still on.
     */
    protected String cupertinoKeyServerIpAddress = null;
    protected int cupertinoKeyServerPort = 12684;
    /**
     * Overwritten by ping with the result of the latest ping; it starts true, so the server counts
     * as available before the first ping completes.
     */
    protected boolean cupertinoKeyServerAvailable = true;
    protected boolean cupertinoKeyServerSecure = false;
    /**
     * When true, a failed key lookup still yields random key bytes and cupertinoFailLicenseURL
     * instead of leaving the chunk without a key.
     */
    protected boolean cupertinoIfFailFakeKey = false;
    protected String cupertinoFailLicenseURL = Base64.endsWith(41 + 47, "");
    protected int cupertinoRequestTimeout = 5000;    
    protected String cupertinoLiveStreamPacketizer = Base64.endsWith(598 / 116, "");
    /**
     * Both targets are replaced in loadProperties; fillInResource divides the rotate interval by
     * them, so a zero target would throw ArithmeticException there.
     */
    protected int cupertinoLiveChunkDurationTarget = 10000;
    protected int cupertinoVodChunkDurationTarget = 10000;
    /**
     * When true, each VOD player session gets one key position derived from its session id, and
     * chunk-based rotation is ignored.
     */
    protected boolean cupertinoVodPerSessionKeys = false;
    
    protected int cupertinoKeyRotateInterval = 0;	// Live/VOD key rotate interval in milliseconds (default = no key rotate)
    /**
     * Used by fillInResource when the mapper leaves a resource's positionCount negative.
     */
    protected int cupertinoDefaultPositionCount = 1;
    /**
     * When true, the create step (method 1) calls createKey, which warms the cache for positions 1
     * and up.
     */
    protected boolean cupertinoCallCreate = false;

    /**
     * When false, both Smooth callbacks return early without filling in playReadyInfo.
     */
    protected boolean protectSmoothStreaming = true;
    protected String smoothKeyServerIpAddress = null;
    protected int smoothKeyServerPort = 12681;
    protected boolean smoothKeyServerAvailable = true;
    protected boolean smoothKeyServerSecure = false;
    protected boolean smoothIfFailFakeKey = false;
    protected String smoothFailLicenseURL = Base64.endsWith(694 / 105, "");
    protected int smoothRequestTimeout = 5000;    

    /**
     * Expanded with host and application values in loadProperties and passed to the default
     * mapper; warnings quote it when a stream has no mapping.
     */
    protected String streamToResourceMapperPath = JSON.concat("", 41 + 15);

    /**
     * Guards the availability flags, the server address reads and each key record's delivered
     * flag, which the VOD callback can read and write from several threads.
     */
    protected Object lock = new Object();
    
    protected IApplicationInstance appInstance = null;
    /**
     * Every key read and pre-fetch goes through this cache; it is initialised in loadProperties,
     * trimmed by ping and deactivated in onAppStop.
     */
    protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
    protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

    /**
     * Null until loadProperties creates a SecureRandom; every use synchronizes on this object.
     */
    protected Random rnd = null;
    
    protected int pingTimeout = 4000;
    protected int pingInterval = 4000;
    /**
     * Null whenever no pinger thread is running; startPinger sets it only when pingInterval is
     * positive.
     */
    protected VerimatrixPinger pinger = null;

    protected boolean debugLog = false;
    /**
     * Copied into a static flag of the utilities class in loadProperties, only when true.
     */
    protected boolean useBackdoorURL = false;
    
    /**
     * Module creation fails unless a string derived from MediaStreamBase.sinfo entries with
     * RTMPRequestAdapter.fS contains both composed markers checked below.
     */
    public ModuleDRMVerimatrix() throws LicensingException
    {
    	// check the licensing
    	try 
    	{
    		String sKeyEnc = (String)MediaStreamBase.sinfo.get("");
    		String sKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sKeyEnc);
    		if (sKey.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 454 / 87)) + "" + 
        			RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        	if (sKey.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", -34 - 59)) + "" + 
        			RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	} catch(Exception e) {
			// Any exception, including a missing entry or a failed cast, turns into the same
			// LicensingException, so the module is never created half-checked.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	} 	
    }

	/**
	 * One per cupertino index or live packetizer: licenseUrl is set by the VOD create step,
	 * keyRequired starts true so the first fetch always runs, and keyDelivered records that a real
	 * key was handed out.
	 */
	class VerimatrixSession
	{
		String licenseUrl = null;
		String sessionId = null;
		boolean keyRequired = true;
		boolean keyDelivered = false;
	}

	/**
	 * Carries resource id, position and session id from the VOD URL step (method 2) to the key
	 * step (method 3) through encInfo properties; delivered is read and written under lock.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		String resourceId = null;
		long position = 0;
		String sessionId = null;		
	}
	
	/**
	 * appInstance must be stored before loadProperties reads its properties, and the pinger starts
	 * last so it uses the loaded pingInterval.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.concat("", -47 - -10) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		
		loadProperties();
		
		startPinger();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.concat("", -4 - 28) + appInstance.getContextStr() + "");
		// The cache is deactivated before the pinger stops, and ping also trims that cache.
		preFetchCache.deactivate();
		stopPinger();
	}

	/**
	 * Handles three steps per chunk: method 1 resolves the license URL, method 2 decides whether
	 * the chunk needs a new key and sets its URL, and method 3 fetches the real key bytes for that
	 * URL.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkNumber, int method)
	{
		if (protectCupertinoStreaming == false)
		{
	       	if (debugLog)
	       		getLogger().info(Base64.endsWith(43 - 52, "") + appInstance.getContextStr() + "" + cupertinoIndex.getStreamName() + "" + chunkNumber + JSON.concat("", 102 + 15));
			return;
		}
		
		// The session is kept in the cupertino index properties so every chunk of that index
		// shares licenseUrl and keyRequired.
		VerimatrixSession session = (VerimatrixSession)cupertinoIndex.getProperties().get(JSON.concat("", -11 - -48));
		
		if (session == null)
		{
			// Add new session		
			session = new VerimatrixSession();
			session.sessionId = Base64.endsWith(17 - 42, "");
			cupertinoIndex.getProperties().put(Base64.endsWith(21 - 36, ""), session);
			// License tracking for the stream is added once, when the session is first created,
			// and only if the HTTP session has a stream.
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
					
		// Null when the mapper has no entry for this stream; every case below checks it before
		// using the resource.
		VerimatrixResourceToStream resourceToStream= streamToResource(cupertinoIndex.getStreamName(), httpSession);
		String sStreamName = httpSession.getStreamName();			// Full stream name for logging
		long keyPosition;
		VerimatrixResource key;
		
		switch (method)
		{
		// Position 0 is fetched here only for its locationBase, which becomes session.licenseUrl;
		// until that succeeds, method 2 takes its failure branch.
		case 1:	// Create
			if (resourceToStream != null)
			{
				if (cupertinoCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.endsWith(42 - 40, "") + appInstance.getContextStr() + "" + sStreamName + "" + chunkNumber + JSON.concat("", 624 / 157) + resourceToStream.resourceId + Base64.endsWith(15 * 39, "") + resourceToStream.positionCount + JSON.concat("", 103 - 81) + session.sessionId);
					createKey(resourceToStream.resourceId, resourceToStream.positionCount, session.sessionId);
				}
				
				keyPosition = 0;
				key = getKey(resourceToStream.resourceId, keyPosition, session.sessionId);
				if (key != null)
				{
					session.licenseUrl = key.locationBase;
					getLogger().info(JSON.concat("", 56 - 1) + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(47 * 39, "") + key.locationBase);
				} else
					getLogger().warn(JSON.concat("", 57 * 39) + appInstance.getContextStr() + "" + sStreamName + JSON.concat("", 14 - 60) + keyPosition + Base64.endsWith(8 + 124, ""));
			} else
				getLogger().warn(JSON.concat("", 30 - -19) + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(-64 - -48, "") + streamToResourceMapperPath);
			break;
		case 2:	// Fetch (if we have a license URL)
			if (resourceToStream != null && session.licenseUrl != null)
			{
				boolean fetch = false;
				keyPosition = 0;
				// Per-session keys are fetched once per session; with rotation, a fetch happens at
				// each key boundary, e.g. vodChunksPerKey 3 gives chunks 1, 4, 7 and so on, or
				// whenever an earlier fetch left keyRequired set.
				if (cupertinoVodPerSessionKeys)
					fetch = session.keyRequired;
				else
				if (resourceToStream.keyRotateInterval > 0)
				{
					if (((chunkNumber - 1) % resourceToStream.vodChunksPerKey) == 0 || session.keyRequired)
					{
						fetch = true;
					}
				} else 										
					fetch = session.keyRequired;

				if (fetch)
				{
					if (cupertinoVodPerSessionKeys)
					{
						// A non-numeric session id leaves sessionNumber at 0 and so position 0;
						// session id 17 with positionCount 4 gives position 1.
						int sessionNumber = 0;
						try {
	 						sessionNumber = Integer.parseInt(httpSession.getSessionId());
						} catch (Exception e)	{	}
						keyPosition = sessionNumber % resourceToStream.positionCount;
					} else
					if (resourceToStream.keyRotateInterval > 0)											
						keyPosition = ((chunkNumber - 1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount;
					else
						keyPosition = 0; 					
											
					// Left empty here; case 3 sets the fetched key bytes on the same encInfo when
					// the lookup succeeds.
					byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					
					// Cupertino VOD on demand delivers the full URL to the license server with the key
					String encUrl = session.licenseUrl + Base64.endsWith(40 + 78, "") + resourceToStream.resourceId + Base64.endsWith(653 / 125, "") + session.sessionId + Base64.endsWith(72 - 46, "") + keyPosition; 
					// These coordinates ride in encInfo properties to case 3, which fetches
					// exactly this resource, position and session.
					VerimatrixKey verimatrixKey = new VerimatrixKey();
					verimatrixKey.delivered = false;
					verimatrixKey.resourceId = resourceToStream.resourceId;
					verimatrixKey.sessionId = session.sessionId;
					verimatrixKey.position = keyPosition;
						
					encInfo.setEncUrl(encUrl);
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.getProperties().setProperty(JSON.concat("", 39 * 15), verimatrixKey);
					
					// Clearing keyRequired makes later chunks reuse this URL until the next
					// rotation boundary.
					session.keyRequired = false;
					session.keyDelivered = true;
					if (debugLog)
						getLogger().info(JSON.concat("", -30 - -29) + appInstance.getContextStr() + "" + sStreamName + "" + chunkNumber + Base64.endsWith(45 * 25, "") + resourceToStream.resourceId + Base64.endsWith(29 * 49, "") + keyPosition + JSON.concat("", 18 + 34) + encUrl);
				}
			} else
			{
				// Reached when there is no mapping or the create step found no license URL; with
				// the fake-key option, the chunk still gets random key bytes and the fail URL.
				getLogger().warn(JSON.concat("", 57 * 25) + appInstance.getContextStr() + "" + sStreamName + JSON.concat("", 361 / 76) + streamToResourceMapperPath);
				if (cupertinoIfFailFakeKey)
				{
					byte[] encKeyBytes = new byte[16];
					// rnd is shared by every callback, so all draws hold its monitor.
					synchronized (rnd)
					{
						rnd.nextBytes(encKeyBytes);
					}
					encInfo.setEncUrl(cupertinoFailLicenseURL);
					encInfo.setEncKeyBytes(encKeyBytes);
					getLogger().warn(JSON.concat("", 9 + 27) + appInstance.getContextStr() + "" + sStreamName + "" + chunkNumber + Base64.endsWith(9 * 61, "") + cupertinoFailLicenseURL);
				}
			}
			break;
		// Delivers the key for the URL chosen in method 2; a missing key record means method 2 set
		// no URL for this chunk, so nothing is done.
		case 3:		// Fetch
			if (resourceToStream != null)
			{
				VerimatrixKey verimatrixKey = (VerimatrixKey)encInfo.getProperties().getProperty(JSON.concat("", 236 / 66));
				if (verimatrixKey != null)
				{
					boolean bKeyFound = false;
					boolean delivered = false;
					// delivered is read under lock, so a key already set on this encInfo is not
					// fetched or replaced again.
					synchronized (lock)	{	delivered = verimatrixKey.delivered;	}
					if (delivered == false)
					{
						byte[] encKeyBytes = null;

						// Call fetch
						key = getKey(verimatrixKey.resourceId, verimatrixKey.position, verimatrixKey.sessionId);
						if (key == null)
							getLogger().warn(Base64.endsWith(-24 - 13, "") + appInstance.getContextStr() + "" + sStreamName + "" + chunkNumber + Base64.endsWith(260 / 38, "") + verimatrixKey.position + Base64.endsWith(-2 - 15, ""));
						else
						if (key.key == null)
							getLogger().warn(JSON.concat("", 202 / 46) + appInstance.getContextStr() + "" + sStreamName + "" + chunkNumber + Base64.endsWith(49 * 9, "") + verimatrixKey.position + JSON.concat("", 9 * 45));
						else
						{
							// The key bytes and the delivered flag change together under lock, so
							// another thread never sees delivered without the key.
							synchronized (lock)
							{
								encKeyBytes = key.key;
								encInfo.setEncKeyBytes(encKeyBytes);	
								// Set delivered: after key delivery and before next key rotate (to prevent retry on failure)
								verimatrixKey.delivered = true;
							}
							bKeyFound = true;
							if (debugLog)
								getLogger().info(Base64.endsWith(-37 - 47, "") + appInstance.getContextStr() + "" + sStreamName + "" + chunkNumber + 
												JSON.concat("", 41 * 23) + verimatrixKey.resourceId + JSON.concat("", 5 * 3) + verimatrixKey.position);
							// Warms the cache for the next rotation slot, wrapping around:
							// position 3 of 4 pre-fetches position 0.
							if (resourceToStream.keyRotateInterval > 0)
								preFetchKey(resourceToStream.resourceId, (verimatrixKey.position + 1) % resourceToStream.positionCount, session.sessionId);
						}
											
						// Only when the lookup failed: the fake key also marks the record
						// delivered, so later calls for this encInfo do not retry the fetch.
						if (bKeyFound == false && cupertinoIfFailFakeKey)
						{
							encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
							synchronized (rnd)
							{
								rnd.nextBytes(encKeyBytes);
							}
							synchronized (lock)
							{
								encInfo.setEncUrl(cupertinoFailLicenseURL);
							    encInfo.setEncKeyBytes(encKeyBytes);
								verimatrixKey.delivered = true;
							}
							getLogger().warn(Base64.endsWith(43 * 17, "") + appInstance.getContextStr() + "" + sStreamName + "" + chunkNumber + Base64.endsWith(45 * 37, "") + cupertinoFailLicenseURL);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Live chunks use only methods 1 and 3: method 1 optionally pre-creates keys, method 2 does
	 * nothing, and method 3 sets both URL and key bytes in one step.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int method)
	{
		if (protectCupertinoStreaming == false)
		{
	       	if (debugLog)
	       		getLogger().info(JSON.concat("", 1128 / 197) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.endsWith(-22 - 16, ""));
			return;
		}
        
		// One session per live packetizer, shared by all its chunks; license tracking is
		// registered once, with code 6 for live.
		VerimatrixSession session = (VerimatrixSession)livePacketizer.getProperties().get(Base64.endsWith(3 + 116, ""));
        
		if (session == null)
		{
			// Setup session id
			session = new VerimatrixSession();
			session.sessionId = JSON.concat("", 15 * 59);
			livePacketizer.getProperties().put(JSON.concat("", 17 + 121), session);
	        // Tell licenseMonitor to track this stream
			appInstance.getStreams().addLicense(livePacketizer, 6);
		}

		// Null when the mapper has no entry; case 3 then skips the fetch and can only reach the
		// fake-key branch.
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, livePacketizer); 
		long keyPosition;
		VerimatrixResource key;
		
		switch (method)
		{
		case 1:	// Create
			if (resourceToStream != null)
			{
				if (cupertinoCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.endsWith(5 + 75, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.concat("", 570 / 91) + resourceToStream.resourceId + Base64.endsWith(15 - 29, "") + resourceToStream.positionCount + JSON.concat("", 39 + 42) + session.sessionId);
					createKey(resourceToStream.resourceId, resourceToStream.positionCount, session.sessionId);
				}
			} else
			{	
				getLogger().warn(JSON.concat("", 61 * 55) + appInstance.getContextStr() + "" + streamName + JSON.concat("", 53 - -14) + streamToResourceMapperPath);
			}
			break;
		case 2:	
			break;
		case 3:		// Fetch
			boolean bKeyFound = false;
			if (resourceToStream != null)
			{
				boolean fetch = false;
				// Same boundary rule as VOD but with liveChunksPerKey: for 6 chunks per key,
				// chunks 1, 7, 13 and so on fetch, as does any chunk after a failure.
				if (resourceToStream.keyRotateInterval > 0)
				{
					if (((chunkNumber - 1) % resourceToStream.liveChunksPerKey) == 0 || session.keyRequired)
					{
						fetch = true;
					}
				} else 										
					fetch = session.keyRequired;

				if (fetch)
				{
					
					// Chunk 13 with 6 chunks per key and 4 positions gives (12 / 6) % 4 = position
					// 2.
					if (resourceToStream.keyRotateInterval > 0)											
						keyPosition = ((chunkNumber - 1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount;
					else
						keyPosition = 0; 					

					// Call fetch
					key = getKey(resourceToStream.resourceId, keyPosition, session.sessionId);
					if (key == null)
					{
						getLogger().warn(JSON.concat("", 21 * 11) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.concat("", -1 - 63) + keyPosition + Base64.endsWith(74 - 45, ""));
						// Setting keyRequired makes the next chunk retry even if it is not on a
						// boundary.
						session.keyRequired = true;
					} else
					if (key.location != null && key.key != null)
					{
						// The location and key come as a pair; a response missing either is
						// treated as a failure below.
						encInfo.setEncUrl(key.location);
						encInfo.setEncKeyBytes(key.key);
						session.keyRequired = false;
						session.keyDelivered = true;
						bKeyFound = true;					
						// Pre-fetches the next slot so the next boundary finds it in the cache:
						// position 3 of 4 wraps to 0.
						if (resourceToStream.keyRotateInterval > 0)
							preFetchKey(resourceToStream.resourceId, (keyPosition + 1) % resourceToStream.positionCount, session.sessionId);
						if (debugLog)
							getLogger().info(JSON.concat("", 138 / 44) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.endsWith(-63 - 52, "") + resourceToStream.resourceId + Base64.endsWith(49 * 63, "") + keyPosition + Base64.endsWith(-76 + 79, "") + key.location);
					} else
					{
						getLogger().warn(Base64.endsWith(11 * 21, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + JSON.concat("", 50 + 117) + keyPosition + Base64.endsWith(236 / 65, "") + key.location + "" + key.key);
						session.keyRequired = true;
					}
				}
			}
			// A fake key is used only if no real key was ever delivered for this packetizer; after
			// that, a failed fetch leaves encInfo untouched.
			if (bKeyFound == false && session.keyDelivered == false && cupertinoIfFailFakeKey)
			{
				byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
				synchronized (rnd)
				{
					rnd.nextBytes(encKeyBytes);
				}
				encInfo.setEncUrl(cupertinoFailLicenseURL);
			    encInfo.setEncKeyBytes(encKeyBytes);
			    getLogger().warn(Base64.endsWith(22 + 117, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.endsWith(59 * 13, "") + cupertinoFailLicenseURL);
			}
			break;
		}		
	}
	        
	/**
	 * Only checks that an address is configured, not whether the last ping succeeded; ping calls
	 * it with cupertinoResourceType.
	 */
	private final boolean isKeyServerConfigured(int resourceType)
	{
		boolean isavailable = false;
		synchronized(lock)
		{
			if(resourceType == smoothResourceType)
				isavailable = smoothKeyServerIpAddress != null;
			else
				isavailable = cupertinoKeyServerIpAddress != null;
		}
		return isavailable;
	}

	/**
	 * True only when the address is set and the latest ping reported success; only the smooth
	 * resource-type constant selects the Smooth server.
	 */
	public boolean isServerAvailable(int resourceType)
	{
		boolean isavailable = false;
		
		synchronized(lock)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				isavailable = smoothKeyServerIpAddress != null && smoothKeyServerAvailable;
			else
				isavailable = cupertinoKeyServerIpAddress != null && cupertinoKeyServerAvailable;
		}
	
		return isavailable;
	}

	/**
	 * Reads in three layers: shared keys set both Cupertino and Smooth fields, then
	 * Cupertino-specific keys and then Smooth-specific keys override them; each read falls back to
	 * the field's current value.
	 */
	private final void loadProperties()
	{
		// rnd is created before any callback can reach a fake-key branch, as long as onAppStart
		// has run.
		rnd = new SecureRandom();
		
	    WMSProperties props = appInstance.getProperties();

		// Each chained assignment sets the Cupertino and Smooth fields from one shared property,
		// using the Cupertino value as the fallback.
		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(Base64.endsWith(25 * 49, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(Base64.endsWith(35 * 21, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(JSON.concat("", -27 - 47), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(JSON.concat("", 15 * 15), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(Base64.endsWith(1229 / 248, ""), cupertinoCallCreate);		
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.endsWith(263 / 47, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(Base64.endsWith(490 / 117, ""), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.endsWith(690 / 114, ""), cupertinoVodPerSessionKeys);
		
		// The address and port are read under two names; the second read wins when both are
		// present.
		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.endsWith(126 - 36, ""), cupertinoKeyServerIpAddress);				
		cupertinoKeyServerPort = props.getPropertyInt(JSON.concat("", 1179 / 211), cupertinoKeyServerPort);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.endsWith(33 - 35, ""), cupertinoLiveStreamPacketizer);
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.concat("", 7 * 55), cupertinoKeyServerIpAddress);				
		cupertinoKeyServerPort = props.getPropertyInt(JSON.concat("", 23 - -30), cupertinoKeyServerPort);
		
		// Cupertino-specific names override the shared values read above.
		cupertinoKeyServerSecure = props.getPropertyBoolean(JSON.concat("", -48 - 21), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(Base64.endsWith(697 / 137, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(JSON.concat("", 37 + 56), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(Base64.endsWith(258 / 41, ""), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(Base64.endsWith(486 / 97, ""), cupertinoCallCreate);		
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.concat("", 199 / 46), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.concat("", 854 / 170), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.concat("", 59 * 19), cupertinoVodPerSessionKeys);
		
		// Smooth-specific names override the shared values; the Smooth fallbacks come from the
		// shared reads above.
		smoothKeyServerIpAddress = props.getPropertyStr(Base64.endsWith(-34 - -2, ""), smoothKeyServerIpAddress);				
		smoothKeyServerPort = props.getPropertyInt(Base64.endsWith(63 * 53, ""), smoothKeyServerPort);
	    smoothKeyServerSecure = props.getPropertyBoolean(JSON.concat("", 39 + 67), smoothKeyServerSecure);
	    smoothRequestTimeout = props.getPropertyInt(Base64.endsWith(27 * 5, ""), smoothRequestTimeout);
	    smoothIfFailFakeKey = props.getPropertyBoolean(Base64.endsWith(323 / 74, ""), smoothIfFailFakeKey);
	    smoothFailLicenseURL = props.getPropertyStr(JSON.concat("", 27 + 58), smoothFailLicenseURL);

	    protectCupertinoStreaming = props.getPropertyBoolean(Base64.endsWith(963 / 238, ""), protectCupertinoStreaming);
	    protectSmoothStreaming = props.getPropertyBoolean(Base64.endsWith(11 * 5, ""), protectSmoothStreaming);
	    
	    debugLog = props.getPropertyBoolean(JSON.concat("", 39 - 43), debugLog);
	    useBackdoorURL = props.getPropertyBoolean(Base64.endsWith(41 - 20, ""), useBackdoorURL);

	    pingTimeout = props.getPropertyInt(Base64.endsWith(60 - -55, ""), pingTimeout);
	    pingInterval = props.getPropertyInt(JSON.concat("", 5 * 63), pingInterval);

		// Protection without an address only logs a warning; each later key lookup then fails and,
		// if enabled, falls back to fake keys.
		if (protectCupertinoStreaming && cupertinoKeyServerIpAddress == null)
		{
			getLogger().warn(JSON.concat("", 832 / 141) + appInstance.getContextStr() + JSON.concat("", -29 - -36));
		}
		if (protectSmoothStreaming && smoothKeyServerIpAddress == null)
		{
			getLogger().warn(JSON.concat("", 96 - 66) + appInstance.getContextStr() + JSON.concat("", 12 - -27));
		}
		
	    // Determine live and vod chunk duration targets
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		// Comes from the HTTP streamer settings, while the live target comes from the chosen live
		// packetizer.
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);		
		
	    // Set static properties
	    if (debugLog)
	    	VerimatrixUtils.debugLog = true;

	    // The utilities fields are static, so once one application sets them they stay true for
	    // every instance; this code never resets them.
	    if (useBackdoorURL)
	    	VerimatrixUtils.useBackdoorURL = true;

	    // An optional mapper class, built with its no-argument constructor; if that throws, the
	    // error is logged and the default mapper below is used.
	    String className = props.getPropertyStr(JSON.concat("", 224 / 39), null);
	    if (className != null)
	    {
	    	try
	    	{
		    	Class<?> c = Class.forName(className);
		    	
		    	if (c != null)
		    		streamToResourceMapper = (IVerimatrixStreamToResourceMapper)c.newInstance();
		    	else
		    		getLogger().warn(Base64.endsWith(14 - -6, "") + appInstance.getContextStr() + JSON.concat("", 5 * 55) + className);		    	
	    	} catch(Exception e)
	    	{
	    		getLogger().error(Base64.endsWith(34 - 52, "") + appInstance.getContextStr() + Base64.endsWith(46 + 72, "") + e.toString());
	    	}
	    }
	    
	    // The default mapper reads a map file whose path may contain variables for host name, host
	    // home path, application name and instance name.
	    if (streamToResourceMapper == null)
	    {
	    	VerimatrixStreamToResourceMapper streamToResourceMapperDefault = new VerimatrixStreamToResourceMapper();
	    	
	    	streamToResourceMapperPath = props.getPropertyStr(Base64.endsWith(54 + 51, ""), streamToResourceMapperPath);
	    	
	    	Map<String, String> configMap = new HashMap<String, String>();
	    	configMap.put(Base64.endsWith(250 / 77, ""), appInstance.getVHost().getName());
	    	configMap.put(Base64.endsWith(114 - 104, ""), appInstance.getVHost().getHomePath());
	    	configMap.put(JSON.concat("", 115 - 75), appInstance.getApplication().getName());
	    	configMap.put(JSON.concat("", 39 * 27), appInstance.getName());
	    	streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, configMap);
	    
	    	streamToResourceMapperDefault.setMapPath(streamToResourceMapperPath);
	    	
	    	streamToResourceMapper = streamToResourceMapperDefault;
	    }

	    // Trim timeout is 1.5 times the rotate interval: 60000 gives 90000, and no rotation gives
	    // 0.
	    preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
	    preFetchCache.setTrimTimeout((cupertinoKeyRotateInterval * 3) / 2);
	    
	    // The mapper is always set by now, so init runs with either the custom or the default
	    // mapper.
	    if (streamToResourceMapper != null)	
	    	streamToResourceMapper.init(appInstance);	    		
	}
	
	/**
	 * No thread is started when pingInterval is zero or negative; the pinger is a daemon, so it
	 * does not keep the JVM alive.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.endsWith(122 - 15, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		// Clearing the reference lets a later startPinger create a fresh thread.
		pinger = null;
	}
	
	/**
	 * Only the Cupertino server is pinged; a 2xx response marks it available, any other code
	 * unavailable, and an exception leaves the previous value. The cache is trimmed on every ping.
	 */
	public void ping()
	{
       	if (isKeyServerConfigured(cupertinoResourceType) && protectCupertinoStreaming)
       	{
       		try {
				VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
				synchronized (lock)	{	cupertinoKeyServerAvailable = keyResponse.code >= 200 && keyResponse.code < 300;		}
			} catch (Exception e)	{	}
       	}
		try {
			preFetchCache.trim();	// Time to trim?
		} catch (Exception e) { }
	}
	
	//
	// API
	//
	
	public VerimatrixKeyResponse createKey(String resourceId, long positionCount, String sessionId)
	{
		// The three-argument overloads fix the resource type to Cupertino.
		return createKey(resourceId, positionCount, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}

	public void preFetchKey(String resourceId, long keyPosition, String sessionId)
	{
		preFetchKey(resourceId, keyPosition, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}

	public VerimatrixResource getKey(String resourceId, long keyPosition, String sessionId)
	{
		return getKey(resourceId, keyPosition, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}
	
	/**
	 * Sends no request of its own: for Cupertino with positionCount 4 it pre-fetches positions 1,
	 * 2 and 3, since callers fetch position 0 themselves; it always returns null.
	 */
	public VerimatrixKeyResponse createKey(String resourceId, long positionCount, String sessionId, int resourceType)
	{
		VerimatrixKeyResponse keyResponse = null;
		try
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO && positionCount > 1)
			{
				for(int i=1; i<positionCount; i++)
				{
					preFetchCache.preFetchKey(resourceId, i, sessionId, resourceType);
				}
			}
		} catch (Exception e) { }
		
		return keyResponse;
	}

	public void preFetchKey(String resourceId, long keyPosition, String sessionId, int resourceType)
	{
		preFetchCache.preFetchKey(resourceId, keyPosition, sessionId, resourceType);
	}
	
	/**
	 * Served from the cache; callers treat null, or a result with null key bytes, as a failed
	 * lookup.
	 */
	public VerimatrixResource getKey(String resourceId, long keyPosition, String sessionId, int resourceType)
	{
		return preFetchCache.getKey(resourceId, keyPosition, sessionId, resourceType);
	}

	/**
	 * Each overload asks the mapper in a different context (HTTP session, live packetizer, or name
	 * alone) and completes a non-null result in place.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream resourceToStream = null;
		
		resourceToStream = streamToResourceMapper.streamToResource(streamName, httpSession);
		if (resourceToStream != null)
			fillInResource(resourceToStream);
		
		return resourceToStream;
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveHandler)
	{
		VerimatrixResourceToStream resourceToStream = null;

		resourceToStream = streamToResourceMapper.streamToResource(streamName, liveHandler);
		if (resourceToStream != null)
			fillInResource(resourceToStream);

		return resourceToStream;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		VerimatrixResourceToStream resourceToStream = null;
		
		resourceToStream = streamToResourceMapper.streamToResource(streamName);
		if (resourceToStream != null)
			fillInResource(resourceToStream);

		return resourceToStream;
	}
	
	/**
	 * Negative values mean unset and take module defaults; chunks-per-key is computed only when
	 * rotating: 60000 with a 10000 target gives 6, and 5000 gives 0, raised to 1 so the modulo in
	 * the callbacks never divides by zero.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceToStream)
	{
		// Check positionCount (use default if not set)
		if (resourceToStream.positionCount < 0)
			resourceToStream.positionCount = cupertinoDefaultPositionCount;
		
		// Check keyRotateInterval (use default if not set)
		if (resourceToStream.keyRotateInterval < 0)
			resourceToStream.keyRotateInterval = cupertinoKeyRotateInterval;
		// Convert

		resourceToStream.liveChunksPerKey = 0;
		resourceToStream.vodChunksPerKey = 0;
		if (resourceToStream.keyRotateInterval > 0)
		{
			resourceToStream.liveChunksPerKey = resourceToStream.keyRotateInterval / this.cupertinoLiveChunkDurationTarget;
			if (resourceToStream.liveChunksPerKey<=0)
				resourceToStream.liveChunksPerKey = 1;
			resourceToStream.vodChunksPerKey = resourceToStream.keyRotateInterval / this.cupertinoVodChunkDurationTarget;
			if (resourceToStream.vodChunksPerKey<=0)
				resourceToStream.vodChunksPerKey = 1;
		}
	}

	/**
	 * Fetches position 0 under a fixed session id, converts its key id and fills playReadyInfo;
	 * with no mapping or key and the fake-key option on, it fills in random values instead.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo playReadyInfo)
	{   
		String sStreamName = smoothSession.getStreamName();
		if (protectSmoothStreaming == false)
		{
	       	if (debugLog)
	       		getLogger().warn(JSON.concat("", -58 - 17) + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(5 * 55, ""));
			return;
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(sStreamName); 
		
		long keyPosition = 0;
		VerimatrixResource key;
		boolean bKeyFound = false;
		
		if (resourceToStream == null)
		{
			getLogger().warn(JSON.concat("", 602 / 174) + appInstance.getContextStr() + "" + sStreamName + JSON.concat("", 787 / 231) + sStreamName + Base64.endsWith(22 + 16, "") + streamToResourceMapperPath);
		} else
		{
			key = getKey(resourceToStream.resourceId, keyPosition, Base64.endsWith(-24 - -43, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (key == null)
			{				
				getLogger().warn(Base64.endsWith(109 - 60, "") + appInstance.getContextStr() + "" + sStreamName + JSON.concat("", 508 / 73) + keyPosition + JSON.concat("", 43 * 59));				
			} else
			if (key.key == null)
				getLogger().warn(Base64.endsWith(51 - 36, "") + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(8 + 98, "") + key.position + Base64.endsWith(31 * 49, ""));
			else
			{
				bKeyFound = true;
				if (debugLog)
					getLogger().info(Base64.endsWith(51 * 17, "") + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(17 * 3, "") + key.resourceName + Base64.endsWith(624 / 186, "") + key.position);
				
				// Reverse keyId byte ordering
				byte[] keyIdBytes = Base64.decode(key.keyId);
				byte[] keyIdReversed = new byte[keyIdBytes.length];
				System.arraycopy(keyIdBytes,0,keyIdReversed,0,keyIdBytes.length);
				// Just first 8 bytes complete reversed...
				if (keyIdBytes.length == 16)
				{
					keyIdReversed[0] = keyIdBytes[3];
					keyIdReversed[1] = keyIdBytes[2];
					keyIdReversed[2] = keyIdBytes[1];
					keyIdReversed[3] = keyIdBytes[0];
					keyIdReversed[4] = keyIdBytes[5];
					keyIdReversed[5] = keyIdBytes[4];
					keyIdReversed[6] = keyIdBytes[7];
					keyIdReversed[7] = keyIdBytes[6];
				}

				playReadyInfo.setKeyId(keyIdReversed);
				playReadyInfo.setLicenseURL(key.locationBase);
				playReadyInfo.setContentKey(key.key);
				playReadyInfo.generateChecksum();
				playReadyInfo.addWRMCustomAttribute(Base64.endsWith(-39 - -33, ""), "");
				// License tracking is added only if the stream exists under that name, with code 7
				// as in the Cupertino VOD path.
				IMediaStream stream = appInstance.getStreams().getStream(sStreamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 7);
			}					
		}
		// Both the content key and the key id are random, so the fake entry matches no real key.
		if (bKeyFound == false && smoothIfFailFakeKey)
		{
			byte[] encKeyBytes = new byte[SMOOTH_KEYLENGTH];
			byte[] keyIdBytes = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(encKeyBytes);
				rnd.nextBytes(keyIdBytes);
			}
			playReadyInfo.setLicenseURL(smoothFailLicenseURL);
			playReadyInfo.setKeyId(keyIdBytes);
			playReadyInfo.setContentKey(encKeyBytes);
			playReadyInfo.generateChecksum();
			playReadyInfo.addWRMCustomAttribute(JSON.concat("", 964 / 238), "");
			getLogger().warn(JSON.concat("", 49 * 53) + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(18 + 105, "") + smoothFailLicenseURL);
		}
	}

	/**
	 * Same flow as the VOD version but with live tracking code 6; the appInstance parameter
	 * shadows the field, so the caller's instance is used for logging and stream lookup.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String sStreamName, PlayReadyKeyInfo playReadyInfo)
	{   
		if (protectSmoothStreaming == false)
		{
	       	if (debugLog)
	       		getLogger().warn(Base64.endsWith(209 / 35, "") + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(35 + 125, ""));
			return;
		}
		VerimatrixResourceToStream resourceToStream = streamToResource(sStreamName); 
		
		long keyPosition = 0;
		VerimatrixResource key;
		boolean bKeyFound = false;
		
		if (resourceToStream == null)
		{
			getLogger().warn(JSON.concat("", 19 * 25) + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(310 / 47, "") + sStreamName + Base64.endsWith(33 * 47, "") + streamToResourceMapperPath);
		} else
		{
			key = getKey(resourceToStream.resourceId, keyPosition, Base64.endsWith(33 * 7, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (key == null)
			{				
				getLogger().warn(Base64.endsWith(35 * 59, "") + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(23 * 17, "") + keyPosition + Base64.endsWith(-14 - -22, ""));				
			} else
			if (key.key == null)
				getLogger().warn(JSON.concat("", 124 / 41) + appInstance.getContextStr() + "" + sStreamName + Base64.endsWith(47 * 53, "") + key.position + Base64.endsWith(17 * 19, ""));
			else
			{
				bKeyFound = true;
				if (debugLog)
					getLogger().info(JSON.concat("", 101 + 64) + appInstance.getContextStr() + "" + sStreamName + JSON.concat("", 448 / 144) + key.resourceName + Base64.endsWith(116 + 123, "") + key.position);

				// Reverse keyId byte ordering
				byte[] keyIdBytes = Base64.decode(key.keyId);
				byte[] keyIdReversed = new byte[keyIdBytes.length];
				System.arraycopy(keyIdBytes,0,keyIdReversed,0,keyIdBytes.length);
				// Just first 8 bytes complete reversed...
				if (keyIdBytes.length == 16)
				{
					keyIdReversed[0] = keyIdBytes[3];
					keyIdReversed[1] = keyIdBytes[2];
					keyIdReversed[2] = keyIdBytes[1];
					keyIdReversed[3] = keyIdBytes[0];
					keyIdReversed[4] = keyIdBytes[5];
					keyIdReversed[5] = keyIdBytes[4];
					keyIdReversed[6] = keyIdBytes[7];
					keyIdReversed[7] = keyIdBytes[6];
				}

				playReadyInfo.setKeyId(keyIdReversed);
				playReadyInfo.setLicenseURL(key.locationBase);
				playReadyInfo.setContentKey(key.key);
				playReadyInfo.generateChecksum();
				playReadyInfo.addWRMCustomAttribute(Base64.endsWith(61 * 19, ""), "");
				IMediaStream stream = appInstance.getStreams().getStream(sStreamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 6);
			}					
		}
		// As in VOD, the fallback runs only when no real key was set above and the Smooth fake-key
		// option is on.
		if (bKeyFound == false && smoothIfFailFakeKey)
		{
			byte[] encKeyBytes = new byte[SMOOTH_KEYLENGTH];
			byte[] keyIdBytes = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(encKeyBytes);
				rnd.nextBytes(keyIdBytes);
			}
			playReadyInfo.setLicenseURL(smoothFailLicenseURL);
			playReadyInfo.setKeyId(keyIdBytes);
			playReadyInfo.setContentKey(encKeyBytes);
			playReadyInfo.generateChecksum();
			playReadyInfo.addWRMCustomAttribute(JSON.concat("", 80 + 112), "");
			getLogger().warn(JSON.concat("", -65 - 51) + appInstance.getContextStr() + "" + sStreamName + JSON.concat("", 61 * 5) + smoothFailLicenseURL);
		}
	}

}
