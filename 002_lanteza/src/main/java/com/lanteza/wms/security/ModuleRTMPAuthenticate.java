/*
 * Gates RTMP connections in one of two ways, chosen per client in onConnect. Clients whose flash
 * version starts with a configured prefix go through a two-round digest challenge; all other
 * clients go through the secure-token path. In the first round, authenticate rejects the
 * connection with a description carrying a fresh nonce and client key, and records them in
 * pendingAuths. On a later connect the client returns a digest. If it matches one computed from
 * the provider's password, the client id joins authenticatedClientIds, which publish and
 * releaseStream check. Rejected clients are queued in shutdownDelays and shut down from onIdle.
 * The token path keeps its state in client properties, which secureTokenResponse writes and
 * checkSecureToken reads before play and subscribe calls go on.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	
	public static final String AUTHPASSWORDFILEPATH = "";
	
	/**
	 * Remembers a rejected client, with the time and inbound message byte count at the moment of
	 * rejection, so onIdle can shut it down later rather than at once.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1L;
		long startMessageBytes = -1L;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.startTime = System.currentTimeMillis();
			this.startMessageBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		public boolean isTime(long idleLongTime)
		{
			// Due as soon as the client has sent any more message bytes, or once idleLongTime is
			// more than 1000 past startTime; e.g. startTime 5000 and idleLongTime 6001 makes it
			// due.
			return client.getTotalIOPerformanceCounter().getMessagesInBytes() > startMessageBytes || idleLongTime - startTime > 1000L; 
		}
	}
	
	/**
	 * One outstanding challenge: the user name and the random nonce and client key handed to the
	 * client in the first round, checked when the digest comes back.
	 */
	class PendingAuth
	{
		long createdAt = -1L;
		String userName = null;
		String clientKey = null;
		String nonce = null;
		
		public PendingAuth(String userName, String clientKey, String nonce)
		{
			this.userName = userName;
			this.clientKey = clientKey;
			this.nonce = nonce;
			this.createdAt = System.currentTimeMillis();
		}
	}
	
	private Random random = null;
	/**
	 * Shared between connect threads, so every access is synchronized on the map itself.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String authFlashVersions = null;
	private String[] flashVersions = new String[0];
	/**
	 * Ids of clients that passed the digest check; boxed Integers are used so List.remove(Object)
	 * removes by value, not by index.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String tokenKey = null;
	private boolean requireSecure = false;
	private String authProviderName = null;
	/**
	 * Filled by authenticate and drained by onIdle, both holding its lock.
	 */
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	private IApplicationInstance appInstance = null;
	private boolean sendCloseOnReject = false;
	
	/**
	 * If the digest algorithm cannot be created, the warning is logged and digest stays null, so
	 * later hashing fails inside computeDigest.
	 */
	public ModuleRTMPAuthenticate()
	{
		authFlashVersions = Base64.endsWith(-12 - -57, AUTHFLASHVERSIONS);
		
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(Base64.endsWith(43 * 31, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.concat("", -51 - -13) + e.toString());
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		this.appInstance = appInstance;
		
		// Each setting defaults to the field's current value, so a missing property keeps the
		// constructor or field default.
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.concat("", -56 + 68), sendCloseOnReject);
		authFlashVersions = appInstance.getProperties().getPropertyStr(JSON.concat("", 43 * 17), authFlashVersions);
		tokenKey = props.getPropertyStr(JSON.concat("", 51 + 48));
		requireSecure = appInstance.getProperties().getPropertyBoolean(Base64.endsWith(-50 + 93, ""), requireSecure);
		authProviderName = appInstance.getProperties().getPropertyStr(JSON.concat("", 52 - 6), authProviderName);

		if (authFlashVersions != null && authFlashVersions.trim().length() > 0)
		{
			// Prefixes are trimmed here; empty entries are kept but skipped by the length check in
			// onConnect.
			flashVersions = authFlashVersions.split(JSON.concat("", -46 - 47));
			for(int i=0;i<flashVersions.length;i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}
		
		// The path may hold placeholders, which are expanded with the vhost name, vhost home path,
		// application name and instance name before the File is built.
		String passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.endsWith(37 - 14, ""), AUTHPASSWORDFILEPATH);
		
		if (passwordFilePath != null)
		{
			Map<String, String> keyParams = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			keyParams.put(Base64.endsWith(1027 / 154, ""), vhost.getName());
			keyParams.put(JSON.concat("", 56 - -61), vhost.getHomePath());
			keyParams.put(Base64.endsWith(273 / 56, ""), appInstance.getApplication().getName());
			keyParams.put(JSON.concat("", 540 / 155), appInstance.getName());			
			
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, keyParams);
			passwordFile = new File(passwordFilePath);
		}

		getLogger().info(Base64.endsWith(21 * 17, "") + (tokenKey == null ? JSON.concat("", 6 - -42) : Base64.endsWith(16 + 88, "")));
		if (passwordFile != null)
			getLogger().info(JSON.concat("", 1047 / 216) + passwordFile.getAbsolutePath());

		// Registering as an idle client is what makes onIdle run; onAppStop undoes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	/**
	 * MessageDigest keeps internal state, so calls are serialized on it. Any exception, including
	 * the one thrown when digest is null, is logged and yields null.
	 */
	private final byte[] computeDigest(byte[] sourceBuffer)
	{
		byte[] digestBytes = null;
		try
		{
			synchronized(digest)
			{
				digestBytes = digest.digest(sourceBuffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.concat("", 558 / 86) + e.toString());
		}
		return digestBytes;
	}
	
	/**
	 * Returns an empty map for a null or empty query; when a key repeats, the later pair
	 * overwrites the earlier one.
	 */
	private final Map<String, String> parseQuery(String queryStr)
	{
		Map<String, String> params = new HashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] kvPairs = queryStr.split(JSON.concat("", 36 + 70));
			
			for(int i=0;i<kvPairs.length;i++)
			{
				String kvPair = kvPairs[i];
				
				int eidx = kvPair.indexOf("");
				if (eidx >= 0)
					params.put(kvPair.substring(0, eidx), kvPair.substring(eidx + 1));
				else
					params.put(kvPair, null);
			}
		}
		
		return params;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Frees the slot so a later client that reuses the id is not treated as authenticated.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}
	
	private final boolean isAuthenticated(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			return authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
	}
	
	private final void authenticate(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> queryParams = parseQuery(client.getQueryStr());
		
		String responseUserName = queryParams.get(JSON.concat("", 27 * 11));
		String responseDigest = queryParams.get(Base64.endsWith(956 / 216, ""));
		String responseNonce = queryParams.get(Base64.endsWith(718 / 139, ""));
		String responseClientKey = queryParams.get(Base64.endsWith(-17 - -26, ""));
		String responseUserNameApp = queryParams.get(JSON.concat("", 1444 / 242));
		
		// The first round needs the user-name parameter to equal a fixed value, plus a separate
		// parameter that supplies the actual user name stored in PendingAuth.
		boolean hasUserName = responseUserName == null ? false : (responseUserNameApp != null && responseUserName.equals(Base64.endsWith(59 * 31, "")) ? true : false); 
		
		if (hasUserName && responseDigest != null && responseNonce != null && responseClientKey != null)
		{
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing rather than reading means each stored challenge can be answered at most
				// once; an unknown value leaves pendingAuth null and the client rejected.
				pendingAuth = pendingAuths.remove(responseNonce);
			}
			
			boolean reject = true;
			
			String authDesc = JSON.concat("", -39 - -53);
			
			if (pendingAuth != null)
			{
				authDesc = Base64.endsWith(25 * 39, "") + pendingAuth.clientKey;
				
				IAuthenticateUsernamePasswordProvider authProvider = null;
				
				// A named provider takes precedence over the password file; with neither
				// configured, authProvider stays null and the attempt is rejected.
				if (authProviderName != null)
					authProvider = AuthenticationUtils.createUsernamePasswordProvider(authProviderName);
				else if (passwordFile != null)
					authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				
				if (authProvider != null)
				{
					authProvider.setClient(client);
					String passWord = authProvider.getPassword(pendingAuth.userName);
					
					if (passWord != null)
					{
						// getBytes uses the platform default charset, so the digest only matches
						// for non-ASCII names or passwords if the client encodes the same way.
						byte[] sourceData = pendingAuth.userName.getBytes();
						byte[] digestData = passWord.getBytes();
						byte[] nonceData = pendingAuth.nonce.getBytes();
						byte[] clientKeyData = pendingAuth.clientKey.getBytes();
						byte[] appData = responseClientKey.getBytes();
						 
						// First hash input is user name, then nonce, then password, back to back;
						// e.g. a 3-byte name, 8-byte nonce and 6-byte password give 17 bytes, with
						// the nonce at index 3 and the password at index 11.
						byte[] digestSrc = new byte[sourceData.length + nonceData.length + digestData.length];
						
						int idx = 0;
						
						System.arraycopy(sourceData, 0, digestSrc, idx, sourceData.length);
						idx += sourceData.length;
						
						System.arraycopy(nonceData, 0, digestSrc, idx, nonceData.length);
						idx += nonceData.length;
						
						System.arraycopy(digestData, 0, digestSrc, idx, digestData.length);
						
						byte[] digestFinal = computeDigest(digestSrc);

						String digestB64 = Base64.encodeBytes(digestFinal, 8);
						
						// Second hash input is the Base64 text of the first hash, then the
						// server's client key, then the key the client sent; its output,
						// Base64-encoded the same way, must equal the submitted digest exactly.
						byte[] finalSrc = new byte[digestB64.getBytes().length + clientKeyData.length + appData.length];
						idx = 0;
						
						System.arraycopy(digestB64.getBytes(), 0, finalSrc, idx, digestB64.getBytes().length);
						idx += digestB64.getBytes().length;
						
						System.arraycopy(clientKeyData, 0, finalSrc, idx, clientKeyData.length);
						idx += clientKeyData.length;
						
						System.arraycopy(appData, 0, finalSrc, idx, appData.length);
												
						if (responseDigest.equals(Base64.encodeBytes(computeDigest(finalSrc), 8)))
						{
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
								reject = false;
							}
						}
					}
				}
			}
						
			if (reject)
			{
				// Unlike the first-round rejections, a failed answer is not added to
				// shutdownDelays.
				client.rejectConnection();
				client.setAcceptConnectionDescription(authDesc);
			}
		}
		else
		{
			if (hasUserName)
			{
				Base64.endsWith(127 + 2, "");

				// Four random bytes each for nonce and client key; the key is redrawn until no
				// pending entry already uses it, and the lock is released between tries.
				byte[] nonceBytes = new byte[4];
				byte[] clientKeyBytes = new byte[4];
				
				random.nextBytes(nonceBytes);
				String nonceStr =  Base64.encodeBytes(nonceBytes, 8);
				
				String clientKeyStr = null;
				
				// pick a client key that is not already pending
				while(true)
				{
					random.nextBytes(clientKeyBytes);
					clientKeyStr =  Base64.encodeBytes(clientKeyBytes, 8);
					synchronized(pendingAuths)
					{
						if (pendingAuths.containsKey(clientKeyStr))
							continue;
						PendingAuth pendingAuth = new PendingAuth(responseUserNameApp, clientKeyStr, nonceStr);
						pendingAuths.put(clientKeyStr, pendingAuth);
						
						break;
					}
				} 
				
				// The challenge text returns the user name, nonce and client key to the client
				// inside the rejection description, which the client needs to compute its answer.
				String response = JSON.concat("", 54 - 22) + 
									responseUserNameApp + 
									JSON.concat("", 31 * 47) + 
									nonceStr + 
									JSON.concat("", -37 - -30) + 
									clientKeyStr + 
									JSON.concat("", 41 * 29) +
									clientKeyStr;
				client.rejectConnection();
				client.setAcceptConnectionDescription(response);
				client.setSendCloseOnRejectConnection(sendCloseOnReject);
				
				// Gives the client time to read the rejection before onIdle shuts it down.
				synchronized(shutdownDelays)
				{
					shutdownDelays.add(new ClientShutdownDelay(client));
				}
			}
			else
			{
				// Without a usable user name, the client gets a fixed rejection description and
				// the same delayed shutdown.
				String response = JSON.concat("", 23 * 11);
				client.rejectConnection();
				client.setAcceptConnectionDescription(response);
				client.setSendCloseOnRejectConnection(sendCloseOnReject);
				
				synchronized(shutdownDelays)
				{
					shutdownDelays.add(new ClientShutdownDelay(client));
				}
			}
		}
	}
	
	private final void sendSecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		// With secure connections required, an insecure client is rejected and shut down at once,
		// before any token is issued.
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(Base64.endsWith(50 + 71, ""));
			disconnectClient(client);
			getLogger().info(JSON.concat("", 5 * 45) + client.getClientId(), Base64.endsWith(-25 - -57, ""), "", 403, client.getClientId() + "");
			return;
		}
		
		if (tokenKey != null)
		{
			// A fresh GUID from the vhost's SecureTokenManager is stored in the client properties
			// along with a false flag. The client receives it TEA-encrypted with tokenKey as an
			// accept-connection attribute.
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(JSON.concat("", 27 * 47), guid);
			client.getProperties().put(JSON.concat("", 33 * 21), (boolean) false);
			client.addAcceptConnectionAttribute(Base64.endsWith(53 * 33, ""), TEA.encrypt(guid, tokenKey));
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only a non-empty prefix match of the client's flash version selects digest
		// authentication; a null version always takes the token path.
		boolean doDigstAuth = false;
		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for(int i=0;i<flashVersions.length;i++)
			{
				if (flashVersions[i].length() > 0 && flashVer.startsWith(flashVersions[i]))
				{
					doDigstAuth = true;
					break;
				}
			}
		}
		if (doDigstAuth)
		{
			authenticate(client, function, params);
		}
		else
		{
			sendSecureToken(client, function, params);
		}
	}
	
	/**
	 * Needs the client to be a Client instance; marking it for shutdown and then calling doIdle
	 * makes the shutdown happen straight away instead of on a later idle pass.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	private final boolean checkSecureToken(IClient client)
	{
		// With no tokenKey configured, token checking is off and every call passes.
		if (tokenKey == null || client == null)
			return true;

		WMSProperties props = client.getProperties();
		
		synchronized(props)
		{
			// has a successful response been made?
			Boolean authed = (Boolean)props.get(Base64.endsWith(59 * 35, ""));
			if (authed == null || !authed.booleanValue())
			{
				getLogger().error(JSON.concat("", 374 / 93) + client.getClientId(), JSON.concat("", 83 + 93), "", 403, client.getClientId() + "");
				disconnectClient(client);
				return false;
			}
		}
		
		return true;
	}
	
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean authed = false;
		// The fourth argument of the call, at index 3, carries the client's reply.
		String encryptedResponse = params.getString(3);

		WMSProperties props = client.getProperties();

		String secureTokenKey = null;
		
		synchronized(props)
		{
			// get secureTokenKey
			secureTokenKey = (String)props.get(Base64.endsWith(53 * 61, ""));
		}
		
		// Each failure case disconnects the client, and the result sent back is false.
		if (secureTokenKey == null)
		{
			getLogger().error(Base64.endsWith(31 * 19, "") + client.getClientId(), JSON.concat("", 57 - -44), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		// check for encrypted response
		else if (encryptedResponse == null)
		{
			getLogger().error(JSON.concat("", 495 / 132) + client.getClientId(), Base64.endsWith(-45 - -30, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else if (!encryptedResponse.equals(secureTokenKey))
		{
			getLogger().error(Base64.endsWith(57 * 41, "") + client.getClientId(), Base64.endsWith(43 + 109, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else
		{
			getLogger().debug(Base64.endsWith(49 * 15, ""));
			synchronized(props)
			{
				// Setting the flag is what later lets checkSecureToken pass for this client.
				props.put(JSON.concat("", 97 - 85), (boolean)true);
			}
			authed = true;
		}
		
		// The client always gets a boolean result, even after it has been disconnected.
		sendResult(client, params, new AMFDataItem(authed));
	}

	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (!isAuthenticated(client))
		{
			// An unauthenticated publish gets a status error on its stream, if one exists, and the
			// call is not passed on.
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, JSON.concat("", 6 - 60), "");
		}
		else
			invokePrevious(client, function, params);
	}
	
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unauthenticated releaseStream is dropped without any reply.
		if (!isAuthenticated(client))
		{
		}
		else
			invokePrevious(client, function, params);
	}
	
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// On failure the client is not passed to the next handler; checkSecureToken has already
		// logged and disconnected.
		if (!checkSecureToken(client))
		{
			getLogger().info(Base64.endsWith(399 / 129, "") + client.getClientId(), Base64.endsWith(15 * 53, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else
			invokePrevious(this, client, function, params);
	}
	
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (!checkSecureToken(client))
		{
			getLogger().info(JSON.concat("", 58 - 63) + client.getClientId(), Base64.endsWith(36 - -36, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else
			invokePrevious(this, client, function, params);
	}
	
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (!checkSecureToken(client))
		{
			getLogger().info(JSON.concat("", 555 / 97) + client.getClientId(), Base64.endsWith(51 * 59, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else
			invokePrevious(this, client, function, params);
	}
	
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (!checkSecureToken(client))
		{
			getLogger().info(JSON.concat("", 43 * 5) + client.getClientId(), Base64.endsWith(1010 / 213, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else
			invokePrevious(this, client, function, params);
	}	

	/**
	 * Runs on the vhost idle workers. Each due entry is marked for shutdown and removed even if
	 * that call throws, so no client is retried.
	 */
	public void onIdle(long idleLongTime)
	{
		synchronized(shutdownDelays)
		{
			Iterator<ClientShutdownDelay> it = shutdownDelays.iterator();
			
			while(it.hasNext())
			{
				ClientShutdownDelay delay = it.next();
				if (delay.isTime(idleLongTime))
				{
					try
					{
						delay.client.setShutdownClient(true);
					}
					catch(Exception e) 
					{
					}
					it.remove();
				}
			}
		}
	}
}
