/*
 * Attaches encryption key data to Cupertino and Smooth Streaming output, for both VOD and live
 * streams, by looking up key data per stream name through keyCache. onAppStart reads all settings
 * from the application properties, chooses how stream names map to keys (a mapping class, or else
 * a map file), builds the key cache and starts a daemon worker. Each of the four on* handlers
 * checks its protocol flag and isSetupGood, calls keyCache.lookupKey and acts on the returned
 * status; only status 1 copies key data into the caller's object, notifies listeners and records a
 * license. Listeners live in a synchronized set and are notified from a copy. onAppStart must run
 * before any handler, because appInstance and keyCache are only set there.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String CR = "\n";
	
	public static final String BUYDRM_SERVICEURL = "";
	
	/**
	 * These are defaults; onAppStart replaces each one only when its property is present.
	 * serviceUrl, userKey and serverKey must all end up non-null for isSetupGood to pass.
	 */
	private String serviceUrl = Base64.endsWith(819/134, "");
	private String userKey = null;
	private String serverKey = Base64.endsWith(-8 - -13, "");
	/**
	 * Mixed into the MD5 input of keyIdGenSharedSecret(); if it stays null, string concatenation
	 * inserts the text "null", so ids are still derived, just without a secret part.
	 */
	private String keyIdGenSharedSecret = null;
	
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Monitor handed out by getLock and taken in isServerAvailable; none of this class's own
	 * fields are guarded by it.
	 */
	private Object lock = new Object();
	
	private BuyDRMWorker worker = null;
	/**
	 * Handed to the worker once in onAppStart; a later setWorkInterval call does not reach a
	 * worker that is already running.
	 */
	private int workInterval = 250;
	
	/**
	 * 30*60*1000 = 1,800,000, which is 30 minutes when read as milliseconds; exposed through
	 * getCacheTimeout.
	 */
	private int cacheTimeout = 30*60*1000;
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, a handler that gets status 3 or 5 overwrites the caller's key object with random
	 * values and failLicenseURL instead of leaving it as it was.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.concat("", 120 + 124);

	private int requestTimeout = 5000;
	private int socketTimeout = 5000;

	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created once in the constructor and used by keyIdGenRandom; setFakeKey creates its own
	 * SecureRandom on every call instead.
	 */
	private Random random = null;

	/**
	 * A HashSet, so a listener equal to one already present is stored only once; every read and
	 * write is done inside synchronized(actionListeners).
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logKeyInfo = true;

	private boolean smoothStreamingEnabled = true;
	private boolean cupertinoEnabled = true;
	
	private IApplicationInstance appInstance = null;
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no mapping class property exists and a map file property does; either this or
	 * streamNameToKeyInfo must be non-null for isSetupGood.
	 */
	private File streamMapFilePtr = null;

	private boolean debugLog = false;


	public ModuleDRMBuyDRM() throws LicensingException
	{
		super();
		
		// Runs a licensing check before anything else: values are read from MediaStreamBase.sinfo,
		// turned into a string by RTMPRequestAdapter.fS, and two built substrings must both occur
		// in it. A missing substring, or any exception raised along the way, ends in
		// LicensingException, so no instance is created.
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String deckey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (deckey.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 3 - -24)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (deckey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(51-5, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));			
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		

		// Reached only after the check passes.
		random = new SecureRandom();
		
	}
	
	/**
	 * Each setting falls back to the field's current value, so a missing property keeps the
	 * default (workInterval stays 250, for example) or a value set through a setter before start.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(JSON.concat("", 51 * 21) + appInstance.getContextStr() + "");
		
		WMSProperties props = appInstance.getProperties();

		serviceUrl = props.getPropertyStr((Base64.endsWith(9+111, "")), serviceUrl);
		userKey = props.getPropertyStr((JSON.concat("",31+89)), userKey);
		serverKey = props.getPropertyStr((Base64.endsWith(25 * 25, "")), serverKey);

		debugLog = props.getPropertyBoolean((Base64.endsWith(64-52, "")), debugLog);

		logKeyInfo = props.getPropertyBoolean((Base64.endsWith(68 + 109, "")), logKeyInfo);
		
		pathDelimiter = props.getPropertyStr((Base64.endsWith(104-16, "")), pathDelimiter);
		nameDelimiter = props.getPropertyStr((JSON.concat("", 556 / 154)), nameDelimiter);

		workInterval = props.getPropertyInt((Base64.endsWith(-18-46, "")), workInterval);
		cacheTimeout = props.getPropertyInt((Base64.endsWith(50 - -6, "")), cacheTimeout);

		ifFailFakeKey = props.getPropertyBoolean((JSON.concat("", 1179 / 170)), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr((JSON.concat("", 668 / 221)), failLicenseURL);

		requestTimeout = props.getPropertyInt((Base64.endsWith(28 - 18, "")), requestTimeout);
		socketTimeout = props.getPropertyInt((JSON.concat("", 61 - 57)), socketTimeout);
	
		keyIdGenSharedSecret = props.getPropertyStr((Base64.endsWith(54+110, "")), keyIdGenSharedSecret);

		smoothStreamingEnabled = props.getPropertyBoolean((Base64.endsWith(-40 - 39, "")), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean((Base64.endsWith(116 - 3, "")), cupertinoEnabled);

		// Each trimmed, non-empty entry of this list is loaded as a listener class by
		// addActionListener(String); empty entries are skipped.
		String listenerNames = props.getPropertyStr((Base64.endsWith(125 - 22, "")), null);
		if (listenerNames != null)
		{
			String listeners[] = listenerNames.split("");
			for(int i=0;i<listeners.length;i++)
			{
				String listener = listeners[i].trim();
				if (listener.length()>0)
					addActionListener(listener);
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing userKey is logged but startup continues; isSetupGood then fails on every
		// request, and each handler only logs a warning.
		if (userKey == null)
			getLogger().error(JSON.concat("", 45 - -32));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);		

		// Used only to expand variables in the map file path below; it also holds the vhost home
		// path, which envMap does not.
		Map<String, String> envMapTemp = new HashMap<String, String>();
		envMapTemp.put(JSON.concat("", 18 - -50), appInstance.getVHost().getName());
		envMapTemp.put((Base64.endsWith(-49-33, "")), appInstance.getVHost().getHomePath());
		envMapTemp.put(JSON.concat("", 34 + 34), appInstance.getApplication().getName());
		envMapTemp.put(JSON.concat("", 45 - 15), appInstance.getName());

		// A mapping class takes precedence: when this property is set, the map file property is
		// never read, even if loading the class fails.
		String streamMapClassName = props.getPropertyStr(Base64.endsWith(45 * 43, ""));
		if (streamMapClassName != null)
		{
			try
			{
				// Class.forName throws instead of returning null. The class needs a public
				// no-argument constructor and must implement IBuyDRMStreamNameToKeyInfo; a failure
				// before the assignment leaves streamNameToKeyInfo null, while an exception from
				// init() is caught after the instance has already been assigned.
				Class<?> streamMapClassPtr = Class.forName(streamMapClassName);
				if (streamMapClassPtr != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)streamMapClassPtr.newInstance();
					if (streamNameToKeyInfo != null)
					{
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
					getLogger().warn(Base64.endsWith(55 * 61, "")+streamMapClassName);
			}
			catch (Exception e)
			{
				getLogger().error(JSON.concat("", 115 - 112)+e.toString());
			}
		}
		else
		{
			String streamMapFileName = props.getPropertyStr(Base64.endsWith(373 / 101, ""));
			if (streamMapFileName == null)
			{
				getLogger().warn(JSON.concat("", 7 * 51));
			}
			else
			{
				// The path is expanded with envMapTemp and wrapped in a File; whether the file
				// exists is not checked here.
				streamMapFileName = SystemUtils.expandEnvironmentVariables(streamMapFileName, envMapTemp);
				streamMapFilePtr = new File(streamMapFileName);
				if (debugLog)
					getLogger().info(Base64.endsWith(259 / 56, "")+streamMapFilePtr.getAbsolutePath());
			}
		}
		
		// Hands the file to the shared BuyDRMStreamNameMapFiles instance at startup, not on the
		// first request.
		if (streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);

		// Unlike envMapTemp, this map is kept for the life of the module and handed out by
		// copyEnvMap and getEnvMap; its values are the vhost, application and instance names.
		envMap.put(JSON.concat("", 41 * 45), appInstance.getVHost().getName());
		envMap.put(JSON.concat("", 1186 / 176), appInstance.getApplication().getName());
		envMap.put(Base64.endsWith(31 - -21, ""), appInstance.getName());
		envMap.put(Base64.endsWith(41 * 41, ""), appInstance.getName());
		
		// Both the cache and the worker get a reference to this module. The worker is a daemon
		// thread, so it does not keep the JVM running; onAppStop stops it.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName((JSON.concat("",92-16)));
		worker.start();
	}

	/**
	 * Derives a repeatable 16-byte key id: MD5 over the shared secret, vhost name, context string
	 * and stream name, joined with the separators shown. The same four inputs always give the same
	 * id, so every server with the same secret produces matching ids. With a null secret the input
	 * starts with "null". The hash must be at least 16 bytes long for the copy to succeed.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] hash = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);
		byte[] key = new byte[16];
		System.arraycopy(hash, 0, key, 0, key.length);
		return key;
	}
	
	/**
	 * Unlike keyIdGenSharedSecret, this ignores both arguments and returns 16 fresh SecureRandom
	 * bytes, so two calls for the same stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] key = new byte[16];
		random.nextBytes(key);
		return key;
	}

	/**
	 * Example: serviceUrl, userKey and serverKey set, but neither a map file nor a mapping class
	 * configured, gives false, and every handler then returns after a warning.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl == null || userKey == null || serverKey == null || (streamMapFilePtr == null && streamNameToKeyInfo == null))
			return false;
		return true;
	}
	
	/**
	 * Strings are immutable, so this new HashMap can be changed by the caller without affecting
	 * envMap; getEnvMap, by contrast, returns the live map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> copyEnvMap = new HashMap<String, String>();
		copyEnvMap.putAll(envMap);
		return copyEnvMap;
	}

	/**
	 * Creates the key info object if the Cupertino info has none yet, sets encryption method 101
	 * (the same value setFakeKey uses), and copies checksum, key id, content key, license URL,
	 * WRMDSID and custom attributes from the response.
	 */
	private final void applyCupertinoKeyInfo(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse response)
	{
		PlayReadyKeyInfo prInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (prInfo == null)
		{
			prInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(prInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		prInfo.setChecksum(response.getKeyInfo().getChecksum());
		prInfo.setKeyId(response.getKeyInfo().getKeyId());
		prInfo.setContentKey(response.getKeyInfo().getContentKey());
		prInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		prInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		prInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Copies the same six items as applyCupertinoKeyInfo, but into a caller-supplied object that
	 * must be non-null, because none is created here.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo prInfo, BuyDRMKeyCacheResponse response)
	{
		prInfo.setChecksum(response.getKeyInfo().getChecksum());
		prInfo.setKeyId(response.getKeyInfo().getKeyId());
		prInfo.setContentKey(response.getKeyInfo().getContentKey());
		prInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		prInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		prInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Fills in random key data: a 16-byte key id, a 16-byte content key and an 8-byte checksum,
	 * with failLicenseURL as the license URL. WRMDSID and custom attributes are left untouched, so
	 * any earlier values stay. Callers never set bApplied for this path, so no license is
	 * recorded.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		Random random = new SecureRandom();
		
    	byte[] keyId = new byte[16];
    	byte[] contentKey = new byte[16];
		byte[] checkSum = new byte[8];

		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checkSum);
		
		PlayReadyKeyInfo prInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (prInfo == null)
		{
			prInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(prInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		prInfo.setKeyId(keyId);
		prInfo.setContentKey(contentKey);
		prInfo.setChecksum(checkSum);
		prInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Same random fill as the Cupertino overload, written straight into prInfo, which must be
	 * non-null.
	 */
	protected void setFakeKey(PlayReadyKeyInfo prInfo)
	{
		Random random = new SecureRandom();
		
    	byte[] keyId = new byte[16];
    	byte[] contentKey = new byte[16];
		byte[] checkSum = new byte[8];

		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checkSum);
		
		prInfo.setKeyId(keyId);
		prInfo.setContentKey(contentKey);
		prInfo.setChecksum(checkSum);
		prInfo.setLicenseURL(failLicenseURL);		
	}

	/**
	 * Cupertino VOD path. Exits quietly when Cupertino is disabled or the session has no stream
	 * name, and with a warning when setup is incomplete or the cache returns null. segNumber and
	 * chunkIndex do not affect the lookup; it depends only on the stream name, session, session
	 * properties and the key-type string.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long segNumber, int chunkIndex)
	{
		if (!cupertinoEnabled)
			return;
		
		String streamName = httpSessionCupertino.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(114 + 92, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 59 * 17));
			return;
		}
		
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSessionCupertino, httpSessionCupertino.getProperties(), Base64.endsWith(9 * 57, ""));
		if (response == null)
		{
			getLogger().warn(Base64.endsWith(690 / 104, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(17 * 47, ""));
			return;
		}
		
		boolean bApplied = false;
		// Only case 1 applies real key data. Cases 0 and 2 only log, 3 and 5 may install a fake
		// key, and any other status changes nothing.
		switch (response.getStatus())
		{
		case 0:
			getLogger().warn(JSON.concat("", 890 / 207)+appInstance.getContextStr()+""+streamName+Base64.endsWith(-58 - -47, ""));
			break;
		case 1:
			if (debugLog)
			{
				getLogger().info(JSON.concat("", 26 + 123)+appInstance.getContextStr()+""+streamName+Base64.endsWith(16 - -47, ""));
			}
			
    		// Carries the key id as a string together with the content and media ids from the
    		// response; it is used for both logging and listener notification.
    		BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(
    			response.getKeyInfo().getKeyIdAsString(),
    			response.getContentId(),
    			response.getMediaId()
    		);
			
			// When logKeyInfo is on (the default), one info line is written holding the vhost,
			// context, stream name, session id, key id, content id and media id.
			if (logKeyInfo)
			{
				StringBuffer logBuff = new StringBuffer();

				logBuff.append(Base64.endsWith(73 + 46, "")); 
				logBuff.append(Base64.endsWith(26 + 95, "")+appInstance.getVHost().getName()+Base64.endsWith(560 / 96, "")); 
				logBuff.append(Base64.endsWith(-13 - -40, "")+appInstance.getContextStr()+Base64.endsWith(58 + 112, ""));
				logBuff.append(Base64.endsWith(64 + 80, "")+streamName+Base64.endsWith(36 - -15, ""));
				logBuff.append(Base64.endsWith(-35 - -4, "")+httpSessionCupertino.getSessionId()+JSON.concat("", -52 - -59));
				logBuff.append(Base64.endsWith(153 / 42, "")+buyDRMKeyInfo.getKeyId()+Base64.endsWith(576 / 184, ""));
				logBuff.append(JSON.concat("", 33 * 51)+buyDRMKeyInfo.getContentId()+Base64.endsWith(76 + 65, ""));
				logBuff.append(JSON.concat("", 421 / 96)+buyDRMKeyInfo.getMediaId()+"");
				logBuff.append("");
				
				getLogger().info(logBuff.toString());
			}

			// Listeners are told before the key data is written into cupertinoEncInfo.
			notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSessionCupertino, buyDRMKeyInfo);

			applyCupertinoKeyInfo(cupertinoEncInfo, response);

			bApplied = true;
			break;
		case 2:
			if (debugLog)
			{
				getLogger().info(Base64.endsWith(886 / 209, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(72 + 91, ""));
			}
			break;
		case 3:
			getLogger().warn(JSON.concat("", 548 / 81)+appInstance.getContextStr()+""+streamName+Base64.endsWith(89 - 1, "")+response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(cupertinoEncInfo);
			break;
		case 5:
			getLogger().warn(Base64.endsWith(43 - -23, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 45 - -11)+response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(cupertinoEncInfo);
			break;
		}
		
		// A license is recorded only after real key data was applied; VOD paths pass 10 here,
		// while the live paths pass 9.
		if (bApplied)
		{
			IMediaStream stream =httpSessionCupertino.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * Smooth Streaming VOD path. It mirrors the Cupertino VOD handler, but passes null instead of
	 * session properties to lookupKey and writes key data into the caller's playReadyKeyInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		String streamName = httpSessionSmoothStreamer.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.concat("", 29 * 21)+appInstance.getContextStr()+""+streamName+JSON.concat("", -41 - -40));
			return;
		}
		
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSessionSmoothStreamer, null, Base64.endsWith(39 * 11, ""));
		if (response == null)
		{
			getLogger().warn(Base64.endsWith(25 - -44, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 51 * 19));
			return;
		}
		
		boolean bApplied = false;
		switch (response.getStatus())
		{
		case 0:
			getLogger().warn(JSON.concat("", 108 + 32)+appInstance.getContextStr()+""+streamName+Base64.endsWith(63 * 63, ""));
			break;
			
		case 1:
			if (debugLog)
			{
				getLogger().info(Base64.endsWith(10 + 54, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(332 / 54, ""));
			}

			
    		BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(
    			response.getKeyInfo().getKeyIdAsString(),
    			response.getContentId(),
    			response.getMediaId()
    		);
    			
			if (logKeyInfo)
			{
				StringBuffer logBuff = new StringBuffer();

				logBuff.append(JSON.concat("", 725 / 109));
				logBuff.append(Base64.endsWith(248 / 72, "")+appInstance.getVHost().getName()+JSON.concat("", 453 / 131));
				logBuff.append(JSON.concat("", 37 * 7)+appInstance.getContextStr()+Base64.endsWith(1343 / 200, ""));
				logBuff.append(JSON.concat("", 1517 / 253)+streamName+JSON.concat("", -64 - 31));
				logBuff.append(Base64.endsWith(594 / 107, "")+httpSessionSmoothStreamer.getSessionId()+Base64.endsWith(1409 / 213, ""));
				logBuff.append(JSON.concat("", 106 + 23)+buyDRMKeyInfo.getKeyId()+Base64.endsWith(27 * 61, ""));
				logBuff.append(JSON.concat("", -36 + 122)+buyDRMKeyInfo.getContentId()+Base64.endsWith(57 * 25, ""));
				logBuff.append(Base64.endsWith(27 * 37, "")+buyDRMKeyInfo.getMediaId()+"");
				logBuff.append("");
				
				getLogger().info(logBuff.toString());
			}

			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSessionSmoothStreamer, buyDRMKeyInfo);

			// No key info object is created here; the caller-supplied playReadyKeyInfo receives
			// the values.
			applyKeyInfo(playReadyKeyInfo, response);
			
			bApplied = true;
			break;
		case 2:
			if (debugLog)
			{
				getLogger().info(JSON.concat("", 628 / 149)+appInstance.getContextStr()+""+streamName+JSON.concat("", 65 - 20));
			}
			break;
		case 3:
			getLogger().warn(JSON.concat("", 43 * 47)+appInstance.getContextStr()+""+streamName+Base64.endsWith(126 + 82, "")+response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);
			break;
		case 5:
			getLogger().warn(Base64.endsWith(45 + 107, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 6 - -55)+response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);
			break;
		}
		
		if (bApplied)
		{
			// The stream is taken from the session itself, not looked up by name as on the live
			// paths.
			IMediaStream stream = httpSessionSmoothStreamer.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * Cupertino live path. There is no null check on streamName here; the lookup passes a null
	 * session together with the packetizer's properties.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long segNumber, int chunkIndex)
	{
		if (!cupertinoEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(55 * 5, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 43 * 43));
			return;
		}
		
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), JSON.concat("", -53 - -7));
		if (response == null)
		{
			getLogger().warn(Base64.endsWith(41 - 30, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(201 / 39, ""));
			return;
		}
		
		boolean bApplied = false;
		switch (response.getStatus())
		{
		case 0:
			getLogger().warn(JSON.concat("", 22 + 19)+appInstance.getContextStr()+""+streamName+JSON.concat("", 17 * 55));
			break;
		case 1:
			if (debugLog)
			{
				getLogger().info(JSON.concat("", 63 * 39)+appInstance.getContextStr()+""+streamName+Base64.endsWith(3 + 97, ""));
			}
			
    		BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(
        			response.getKeyInfo().getKeyIdAsString(),
        			response.getContentId(),
        			response.getMediaId()
        		);
    			
			if (logKeyInfo)
			{
				StringBuffer logBuff = new StringBuffer();

				logBuff.append(JSON.concat("", 35 * 55));
				logBuff.append(Base64.endsWith(32 - 33, "")+appInstance.getVHost().getName()+JSON.concat("", 63 * 41));
				logBuff.append(Base64.endsWith(42 - 21, "")+appInstance.getContextStr()+Base64.endsWith(23 * 9, ""));
				logBuff.append(JSON.concat("", 31 * 43)+streamName+JSON.concat("", -13 - 11));
				// Live sessions have no session id, so the log line omits that item.
				logBuff.append(JSON.concat("", 51 * 15)+buyDRMKeyInfo.getKeyId()+Base64.endsWith(509 / 166, ""));
				logBuff.append(Base64.endsWith(-45 - 13, "")+buyDRMKeyInfo.getContentId()+JSON.concat("", 534 / 108));
				logBuff.append(Base64.endsWith(3 * 45, "")+buyDRMKeyInfo.getMediaId()+"");
				logBuff.append("");
				
				getLogger().info(logBuff.toString());
			}

			notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);

			applyCupertinoKeyInfo(cupertinoEncInfo, response);
			
			bApplied = true;
			break;
		case 2:
			if (debugLog)
			{
				getLogger().info(JSON.concat("", 53 * 35)+appInstance.getContextStr()+""+streamName+JSON.concat("", 16 - 35));
			}
			break;
		case 3:
			getLogger().warn(JSON.concat("", 41 * 35)+appInstance.getContextStr()+""+streamName+Base64.endsWith(610 / 170, "")+response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(cupertinoEncInfo);
			break;
		case 5:
			getLogger().warn(Base64.endsWith(47 * 21, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", -52 - 52)+response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(cupertinoEncInfo);
			break;
		}
		if (bApplied)
		{
			// Live paths find the stream by name in the application instance's stream list; if no
			// such stream exists, no license is recorded even though the key was applied.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	/**
	 * Smooth Streaming live path. The appInstance parameter shadows the field, so logging, the
	 * lookup and the stream search all use the instance that was passed in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(25 * 23, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(38 - 59, ""));
			return;
		}
		
		// Both session and properties are null here, so the lookup works from the stream name and
		// key-type string alone.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, null, JSON.concat("", 61 - 19));
		if (response == null)
		{
			getLogger().warn(JSON.concat("", -50 + 51)+appInstance.getContextStr()+""+streamName+JSON.concat("", 37 * 31));
			return;
		}

		boolean bApplied = false;
		switch (response.getStatus())
		{
		case 0:
			getLogger().warn(Base64.endsWith(103 - 78, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(124 - 13, ""));
			break;
		case 1:
			if (debugLog)
			{
				getLogger().info(Base64.endsWith(41 * 25, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(443 / 74, ""));
			}
			
    		BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(
    			response.getKeyInfo().getKeyIdAsString(),
    			response.getContentId(),
    			response.getMediaId()
    		);
    			
			if (logKeyInfo)
			{
				StringBuffer logBuff = new StringBuffer();

				logBuff.append(JSON.concat("", -57 - 16));
				logBuff.append(JSON.concat("", 35 * 45)+appInstance.getVHost().getName()+Base64.endsWith(37 * 37, ""));
				logBuff.append(JSON.concat("", 290 / 94)+appInstance.getContextStr()+JSON.concat("", 47 * 55));
				logBuff.append(JSON.concat("", 35 * 17)+streamName+JSON.concat("", 33 + 98));
				logBuff.append(Base64.endsWith(632 / 163, "")+buyDRMKeyInfo.getKeyId()+JSON.concat("", 812 / 195));
				logBuff.append(JSON.concat("", 55 - -42)+buyDRMKeyInfo.getContentId()+JSON.concat("", 82 + 75));
				logBuff.append(Base64.endsWith(-63 - -29, "")+buyDRMKeyInfo.getMediaId()+"");
				logBuff.append("");
				
				getLogger().info(logBuff.toString());
			}

			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);

			applyKeyInfo(playReadyKeyInfo, response);
			
			bApplied = true;
			break;
		case 2:
			if (debugLog)
			{
				getLogger().info(Base64.endsWith(1416 / 248, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 38 - 63));
			}
			break;
		case 3:
			getLogger().warn(JSON.concat("", 437 / 109)+appInstance.getContextStr()+""+streamName+JSON.concat("", 37 + 119)+response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);
			break;
		case 5:
			getLogger().warn(Base64.endsWith(437 / 110, "")+appInstance.getContextStr()+""+streamName+JSON.concat("", 959 / 143)+response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(playReadyKeyInfo);
			break;
		}
		
		if (bApplied)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}
	
	/**
	 * Trims the key cache. keyCache exists only after onAppStart, so calling this earlier throws
	 * NullPointerException.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Empties the cache, so the next lookup for any stream starts without a cached entry.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			
		}
		
		return true;
	}
	
	/**
	 * Returns the same monitor that isServerAvailable synchronizes on, so outside code can
	 * coordinate with it.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Stops and drops the worker; keyCache and the settings are kept. Calling this a second time
	 * does nothing because worker is null.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}

	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, unlike copyEnvMap; changes made by the caller affect this module.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads and instantiates a listener class by name; it needs a public no-argument constructor
	 * and must implement IBuyDRMStreamActionNotify. Any failure is logged with the context string
	 * and class name, and nothing is registered.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> listenerClassPtr = Class.forName(className);
			if (listenerClassPtr != null)
			{
				IBuyDRMStreamActionNotify streamActionNotify = (IBuyDRMStreamActionNotify)listenerClassPtr.newInstance();
				if (streamActionNotify != null)
				{
					addActionListener(streamActionNotify);
				}
			}
			else
				getLogger().warn(JSON.concat("", 45 * 19)+appInstance.getContextStr()+JSON.concat("", 23 * 45)+className);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.concat("", 34 - -28)+appInstance.getContextStr()+Base64.endsWith(1647 / 251, "")+className+JSON.concat("", 875 / 187)+e.toString());
		}	
	}
	
	/**
	 * Adding an object that is already present has no effect, because actionListeners is a set.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify e)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(e);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify e)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(e);
		}
	}
	
	/**
	 * Snapshots the listeners under the lock, then calls them with the lock released. Listeners
	 * may add or remove entries during notification without breaking the loop. An exception from
	 * one listener is discarded, so the rest still run and the key path carries on.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> copyActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			copyActionListeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionListener : copyActionListeners)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Same copy-then-notify pattern, called from the Cupertino VOD handler.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> copyActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			copyActionListeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionListener : copyActionListeners)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Same pattern for Smooth Streaming live keys, keyed by stream name instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> copyActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			copyActionListeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionListener : copyActionListeners)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Same pattern, called from the Cupertino live handler with the stream name.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> copyActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			copyActionListeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionListener : copyActionListeners)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{}
		}
	}

}
