/*
 * Resolves and caches DRM key information per stream. Identifiers come either from the module's
 * stream-name resolver or from a stream-name map file, and keys come from a remote key service
 * when the cache misses. lookupKey builds a composite identifier and checks the shared map. On a
 * miss it parses the matched alias into key, content and media ids, substitutes generated values
 * where the alias holds markers, and expands variables in the media id. It then requests the key
 * and stores a successful result. trim evicts entries that have been idle longer than the timeout,
 * and clearCache empties the map. All three synchronize on the lock object taken from the module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	// match groups
	public static final int ALIASMATCH_KEYID = 0;
	/**
	 * These indices address the slots of the array returned by parseAliasString, and
	 * ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	// alias constants
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

	//http session properties
	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Keyed by the composite identifier built in lookupKey, and read or written only inside
	 * synchronized(lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Idle time in milliseconds before trim evicts an entry; the default of 1800000 is 30 minutes
	 * and is replaced by the module's value. A value of zero or less stops lookupKey from storing
	 * entries.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * Replaced in the constructor by the module's lock, so the cache and the module share one
	 * monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Settings are copied once here, so this cache does not see later changes to the module's
	 * debug flag or timeout.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * Statuses returned: SUCCESS from the cache or the key service, NOMAPENTRY when no mapping
	 * exists, and ERROR for a rejected alias marker. KEYREQUESTFAILURE covers a null or non-2xx
	 * response. UNKNOWN is left when map files are unavailable or the alias cannot be parsed.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance applicationInstance, String streamName, IHTTPStreamerSession session, WMSProperties cupertinoProps, String playItemName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();

		BuyDRMStreamNameMapMatch smm = null;

		BuyDRMKeyInfo keyInfo = null;
		IBuyDRMStreamNameToKeyInfo module_streamNameToKeyInfo = module.getStreamNameToKeyInfo();

		// The resolver takes precedence over the map file; its key info's toString becomes the
		// alias, so both paths feed the same alias parsing.
		if (module_streamNameToKeyInfo != null)
		{
			keyInfo = module_streamNameToKeyInfo.streamNameToKeyInfo(playItemName, applicationInstance, streamName, session);
			if (keyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}

			smm = new BuyDRMStreamNameMapMatch();
			smm.pattern = streamName;
			smm.alias = keyInfo.toString();
		}
		else
		{
			// Each early return in this branch leaves the status at STATUS_UNKNOWN, unlike the
			// NOMAPENTRY result for a stream with no mapping.
			BuyDRMStreamNameMapFiles keyFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (keyFiles == null)
			{
				return response;
			}

			File mapFilePtr = module.getStreamMapFilePtr();
			if (mapFilePtr == null)
			{
				return response;
			}

			BuyDRMStreamNameMapFile currentMapFile = keyFiles.getMapFile(mapFilePtr);
			if (currentMapFile == null)
			{
				return response;
			}

			smm = currentMapFile.findMap(streamName);
			if (smm == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}

		// Two requests share a cache entry only when play item, virtual host name, context, stream
		// name and alias all match.
		String symmKeyIdentifer = playItemName + "" + applicationInstance.getVHost().getName() + "" + applicationInstance.getContextStr() + "" + streamName + "" + smm.alias;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(854 / 209, "") + appInstance.getContextStr() + Base64.endsWith(424 / 84, "") + symmKeyIdentifer);
		long now = System.currentTimeMillis();
		BuyDRMKeyCacheEntry keyCacheEntry = null;

		// Only the lookup and the timestamp refresh run under the lock. The refresh makes trim
		// treat the entry as recently used, and the remote key request later runs with the lock
		// released.
		synchronized (lock)
		{
			keyCacheEntry = entries.get(symmKeyIdentifer);
			if (keyCacheEntry != null)
			{
				keyCacheEntry.timecode = now;
			}
		}

		if (keyCacheEntry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(keyCacheEntry.getKeyInfo());
			response.setContentId(keyCacheEntry.getContentId());
			response.setMediaId(keyCacheEntry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(11 + 21, "") + appInstance.getContextStr() + Base64.endsWith(1106 / 245, "") + keyCacheEntry.getKeyInfo().getKeyIdAsString() + JSON.concat("", 421 / 135) + keyCacheEntry.getContentId() + JSON.concat("", 4 + 37) + keyCacheEntry.getMediaId());
		}
		else
		{
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.concat("", 894 / 244) + appInstance.getContextStr() + JSON.concat("", 35 * 33));
			}

			String aliasStr = smm.alias;
			// A null result means the alias was null, blank or empty after stripping, and no
			// further steps run.
			String[] alias = parseAliasString(aliasStr);

			if (alias != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(22 + 16, "") + appInstance.getContextStr() + Base64.endsWith(350 / 73, "") + alias[0] + JSON.concat("", 324 / 105) + alias[1] + Base64.endsWith(43 + 44, "") + alias[2]);

				// Becomes true when a random id is generated with no session properties to
				// remember it. Such a result is not cached, because a later request would generate
				// a different id.
				boolean randomKeyId = false;

				// check for alias: KeyID
				if (alias[0].indexOf(Base64.endsWith(61 * 43, "")) >= 0)
				{
					alias[0] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(applicationInstance, streamName));
				}
				else if (alias[0].indexOf(JSON.concat("", 59 * 43)) >= 0)
				{
					String httpProperty = null;

					if (cupertinoProps != null)
					{
						// Synchronizing on the session properties makes the check and the set one
						// step. Concurrent requests on the same session then share one random id
						// instead of each storing its own.
						synchronized (cupertinoProps)
						{
							httpProperty = cupertinoProps.getPropertyStr(Base64.endsWith(46 + 24, ""), null);
							if (httpProperty == null)
							{
								httpProperty = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(applicationInstance, streamName));
								cupertinoProps.setProperty(JSON.concat("", 51 - 25), httpProperty);
							}
						}
					}
					else
					{
						httpProperty = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(applicationInstance, streamName));
						randomKeyId = true;
					}

					alias[0] = httpProperty;
				}
				else if (alias[0].indexOf(JSON.concat("", 88 + 86)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.concat("", 789 / 150) + alias[0]);
					return response;
				}

				// check for alias: ContentID
				if (alias[1].indexOf(Base64.endsWith(16 + 107, "")) >= 0)
				{
					alias[1] = alias[0];
				}
				else if (alias[1].indexOf(Base64.endsWith(81 - 27, "")) >= 0)
				{
					alias[1] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(applicationInstance, streamName));
				}
				else if (alias[1].indexOf(Base64.endsWith(1054 / 164, "")) >= 0)
				{
					String httpProperty = null;

					if (cupertinoProps != null)
					{
						synchronized (cupertinoProps)
						{
							httpProperty = cupertinoProps.getPropertyStr(Base64.endsWith(605 / 121, ""), null);
							if (httpProperty == null)
							{
								httpProperty = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(applicationInstance, streamName));
								cupertinoProps.setProperty(Base64.endsWith(25 * 33, ""), httpProperty);
							}
						}
					}
					else
					{
						httpProperty = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(applicationInstance, streamName));
						randomKeyId = true;
					}

					alias[1] = httpProperty;
				}
				else if (alias[1].indexOf(Base64.endsWith(40 + 36, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.concat("", 15 * 39) + alias[1]);
					return response;
				}

				// check for alias:  MediaID
				if (alias[2].indexOf(JSON.concat("", 60 + 117)) >= 0)
				{
					Map<String, String> envMap = module.copyEnvMap();
					envMap.put(JSON.concat("", 606 / 129), streamName);
					envMap.put(Base64.endsWith(33 + 42, ""), alias[0]);

					String pathDelimiter = module.getPathDelimiter();
					if (streamName.indexOf(pathDelimiter) >= 0)
					{
						String[] tStreamNameArray = streamName.split("" + pathDelimiter + "");
						for (int i = 0; i < tStreamNameArray.length; i++)
							envMap.put(JSON.concat("", 678 / 152) + (i + 1), tStreamNameArray[i]);
					}
					else
						envMap.put(Base64.endsWith(798 / 139, ""), streamName);

					if (smm.wildcardMatches != null)
					{
						int ii = 0;
						for (String wc : smm.wildcardMatches)
						{
							envMap.put(JSON.concat("", 1528 / 222) + (ii + 1), wc);
							ii++;
						}
					}

					alias[2] = SystemUtils.expandEnvironmentVariables(alias[2], envMap);
				}

				// If the marker is still present after expansion, no key request is made and the
				// status text carries the media id.
				if (alias[2].indexOf(JSON.concat("", 51 * 7)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.endsWith(1148 / 239, "") + alias[2]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.concat("", -45 - -26) + appInstance.getContextStr() + Base64.endsWith(6 - -13, "") + alias[0] + Base64.endsWith(19 * 61, "") + alias[1] + Base64.endsWith(7 - 27, "") + alias[2] + JSON.concat("", 25 + 91) + HTTPStreamerUtils.urlEncode(alias[2]));

					int keyRequestTimeout = module.getRequestTimeout();

					// Only the URL-encoded media id is sent; the response and cache keep the
					// unencoded value.
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(alias[2]), alias[0], alias[1], keyRequestTimeout);
					if (keyResponse == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(JSON.concat("", 25 * 5));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(-60 - -14, "") + appInstance.getContextStr() + Base64.endsWith(21 - -10, "") + keyResponse.toString());
						// Only HTTP 2xx codes count as success; any other code becomes
						// KEYREQUESTFAILURE with the code and error text.
						if ((keyResponse.getCode() >= 200) && (keyResponse.getCode() < 300))
						{
							PlayReadyKeyInfo pri = new PlayReadyKeyInfo();

							// The checksum and content key arrive Base64-encoded, and the key id
							// is decoded from hex.
							pri.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));

							String WMDRMDomainServiceID = keyResponse.getWRMDSID();
							if (WMDRMDomainServiceID != null)
							{
								pri.setWRMDSID(WMDRMDomainServiceID);
							}

							String WRMCustomAttrbitueCID = keyResponse.getWRMCustomAttrbitueCID();
							if (WRMCustomAttrbitueCID != null)
							{
								pri.addWRMCustomAttribute(JSON.concat("", -8 - 6), WRMCustomAttrbitueCID);
							}

							String WRMCustomAttrbitueDRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (WRMCustomAttrbitueDRMTYPE != null)
							{
								pri.addWRMCustomAttribute(JSON.concat("", 1236 / 199), WRMCustomAttrbitueDRMTYPE);
							}

							pri.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							pri.setLicenseURL(keyResponse.getLicenseURL());
							pri.setContentKey(Base64.decode(keyResponse.getContentKey()));

							response.setKeyInfo(pri);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							response.setContentId(alias[1]);
							response.setMediaId(alias[2]);

							// randomly generated ids are not cached
							if ((!randomKeyId) && (cacheTimeout > 0))
							{
								BuyDRMKeyCacheEntry smc = new BuyDRMKeyCacheEntry();

								smc.setContentId(alias[1]);
								smc.setMediaId(alias[2]);
								smc.setKeyInfo(pri);
								smc.setTimecode(now);

								// The entry is stamped with the time captured before the key
								// request, so a slow request counts toward its idle time.
								synchronized (lock)
								{
									entries.put(symmKeyIdentifer, smc);
								}
							}
						}
						else
						{
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(Base64.endsWith(3 - -1, "") + keyResponse.getCode() + Base64.endsWith(-7 - 63, "") + keyResponse.getErrorStr());
						}
					}
				}
			}
		}
		return response;
	}

	/**
	 * Returns a three-slot array prefilled with defaults and fills slots from parameters whose
	 * name matches one of three names, ignoring case. A parameter with no separator, or with the
	 * separator at position 0, is ignored, as is an unknown name. For repeated names the last one
	 * wins.
	 */
	private final String[] parseAliasString(String aliasStr)
	{
		String[] retval = null;

		if (aliasStr != null)
		{
			aliasStr = aliasStr.trim();

			if (aliasStr.length() > 0)
			{
				// One character is stripped from each end when the alias is bracketed; the second
				// length check catches an alias that held only the brackets.
				if ((aliasStr.startsWith("")) && (aliasStr.endsWith("")))
					aliasStr = aliasStr.substring(1, aliasStr.length() - 1).trim();

				if (aliasStr.length() > 0)
				{
					retval = new String[ALIASMATCH_TOTAL];

					retval[ALIASMATCH_KEYID] = "";
					retval[ALIASMATCH_CONTENTID] = JSON.concat("", 5 - 51);
					retval[ALIASMATCH_MEDIAID] = Base64.endsWith(42 - 60, "");

					String[] aliasStrAry = aliasStr.split("");
					for (int i = 0; i < aliasStrAry.length; i++)
					{
						String param = aliasStrAry[i].trim();
						int p = param.indexOf("");

						if (p > 0)
						{
							String key = param.substring(0, p).trim();
							String value = param.substring(p + 1).trim();

							if (key.equalsIgnoreCase(JSON.concat("", 82 + 89)))
								retval[ALIASMATCH_KEYID] = value;
							else if (key.equalsIgnoreCase(JSON.concat("", 36 - 13)))
								retval[ALIASMATCH_CONTENTID] = value;
							else if (key.equalsIgnoreCase(Base64.endsWith(55 * 15, "")))
								retval[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}

		return retval;
	}

	public void clearCache()
	{
		int clearCount = 0;
		// The size is read under the same lock as the clear, so the logged count equals the number
		// of entries removed.
		synchronized (lock)
		{
			clearCount = entries.size();
			entries.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(-30 - 21, "") + appInstance.getContextStr() + JSON.concat("", 8 - -36) + clearCount);
	}

	/**
	 * Scans a snapshot taken under the lock, then rechecks each candidate under the lock, because
	 * lookupKey may have refreshed its timecode in between. The comparison is strict: with a
	 * 1800000 ms timeout, an entry aged exactly 1800000 ms is kept and one aged 1800001 ms is
	 * removed. Exceptions are logged, not rethrown.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> trimmedEntries = new HashMap<String, BuyDRMKeyCacheEntry>();

			synchronized (lock)
			{
				trimmedEntries.putAll(entries);
			}

			for (String identifier : trimmedEntries.keySet())
			{
				BuyDRMKeyCacheEntry entry = trimmedEntries.get(identifier);
				if ((entry != null) && ((now - entry.timecode) > cacheTimeout))
				{
					int removed = 0;
					synchronized (lock)
					{
						BuyDRMKeyCacheEntry tsmc = entries.get(identifier);
						if ((tsmc != null) && ((now - tsmc.timecode) > cacheTimeout))
						{
							entries.remove(identifier);
							removed = 1;
						}
					}

					if ((removed != 0) && (debugLog))
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(27 + 71, "") + appInstance.getContextStr() + JSON.concat("", -47 - -55) + identifier);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.concat("", -62 - -32) + appInstance.getContextStr() + Base64.endsWith(27 + 124, "") + e.toString());
		}
	}
}
