/*
 * Provides digest-style challenge and response authentication for RTSP sessions and HTTP provider
 * requests, with optional IP allow and block lists in front of the RTSP check. One of the two init
 * methods must run first: it reads settings from the authentication item and from application or
 * vhost properties, and builds a password file path by substituting host and application values
 * into a pattern. For RTSP, authenticateRTSP applies the IP lists, parses the authorization header
 * into fields, gets the user's password from a named username/password provider or from the
 * password file, and compares a computed digest with the client's response against the single
 * nonce kept in currentNonce. For HTTP, authenticateHTTPProvider instead accepts any nonce it has
 * stored in the sessions map, and run() removes idle entries whenever scheduleCleanup hands this
 * object to the vhost thread pool. Every failed check answers 401 with a fresh challenge.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SHA256DigestUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate3, IAuthenticateRTSP, IAuthenticateHTTPProvider, IAuthenticateIPAccessList, Runnable
{
	/**
	 * Public and mutable; the constructor assigns it the simple class name again, and it serves as
	 * the prefix of most log messages written here.
	 */
	public String CLASSNAME = this.getClass().getSimpleName();
	/**
	 * Class literal used both for logger lookups and for the class name in the constructor.
	 */
	private final static Class<AuthenticateDigest> CLASS = AuthenticateDigest.class;;

	/**
	 * One record per HTTP nonce issued by authenticateHTTPProvider. The record is created when a
	 * 401 is sent, touched each time a request presents that nonce, and judged stale by isTimeout
	 * when run() trims the sessions map.
	 */
	class HTTPProviderSessions
	{
		/**
		 * Holds -1 only until the constructor calls touch(), so every constructed record carries a
		 * real timestamp.
		 */
		long lastTouch = -1L;
		String nonce = NOUNCEKEY;
		String cnonce = NOUNCEKEY;
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			this.touch();
		}
		
		/**
		 * Called only after a digest has matched, to store the client nonce sent with that
		 * request.
		 */
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}
		
		public void touch()
		{
			lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Stale means strictly more than HTTPPROVIDERTIMEOUT ms since the last touch. For example,
		 * 600,001 ms after the last touch returns true, while exactly 600,000 ms returns false.
		 */
		public boolean isTimeout()
		{
			return System.currentTimeMillis() - lastTouch > HTTPPROVIDERTIMEOUT;
		}
	}
	
	/**
	 * 1000 * 60 * 10 = 600,000 ms, which is ten minutes of idle time before an HTTP nonce record
	 * can be trimmed.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 1000 * 60 * 10;
	/**
	 * Minimum gap in milliseconds between two cleanup submissions made by scheduleCleanup.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authenticationItem = null;
	/**
	 * Once true, authenticateRTSP returns true at once for this instance and skips the IP lists,
	 * the header parsing and the digest check. The two IP list rejections set it back to false,
	 * but they are only reached while it is still false.
	 */
	private boolean authenticated = false;
    private String defaultPassword = null;
    private File passwordFile = null;
    
	/**
	 * Holds the nonce from the latest createChallenge call. RTSP responses are compared only
	 * against this one value, so each new challenge makes any earlier RTSP nonce unusable.
	 */
	private String currentNonce = null;
	
	/**
	 * Maps each issued HTTP nonce to its record. Every read and write is synchronized on the map
	 * itself, because run() works on it from a pool thread while requests read and fill it.
	 */
	private Map<String, HTTPProviderSessions> sessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * A value of -1 means scheduleCleanup has not yet recorded a first timestamp.
	 */
	private long lastTrimTime = -1L;
	
	/**
	 * One static SecureRandom shared by all instances supplies the random part of every nonce.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	private String usernamePasswordProviderName = null;
	
	protected String contextStr = "";
	@Deprecated
	protected List<String> publishIPWhiteList = null;
	@Deprecated
	protected List<String> publishIPBlackList = null;
	/**
	 * When true, computeDigest uses the HTTP digest variant for non-SHA-256 schemes, and the HTTP
	 * path falls back to the configured scheme when the provider reports none.
	 */
	protected boolean isFileDigest = false;
	/**
	 * Filled by setIPAllowList. A null or empty list counts as not set, so the RTSP path then
	 * admits every address.
	 */
	protected List<String> publishIPAllowList = null;
	/**
	 * Filled by setIPBlockList. It is consulted before the allow list, so an address in both lists
	 * is rejected.
	 */
	protected List<String> publishIPBlockList = null;
	/**
	 * init lowercases this value to choose which IP list properties to load. For the choice to
	 * take effect, setAuthenticationMethod has to run before init, and it must not leave the value
	 * null.
	 */
	protected String authenticationMethod = "";
	/**
	 * Chooses between the SHA-256 and MD5 helpers in createNonceHeaders and computeDigest. While
	 * it is null, every HTTP provider check logs a warning and fails.
	 */
	protected String passwordEncodingScheme = null;

	/*
	 * IAuthenticate3
	 */
	
	AuthenticateDigest()
	{
		// Package-private, so instances can only be created from inside this package.
		CLASSNAME = CLASS.getSimpleName();
	}
	
	/**
	 * The application-level setup. Properties are read in order, and each lookup passes the
	 * previous value as its default, so a later source that defines the key overrides an earlier
	 * one. The IP lists are loaded only when authenticationMethod matches one of two markers.
	 */
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		int key;
		
		key = CommandInterfaceRequestEncoder$1.replace();
        // Passing the field's current value as the default keeps it unchanged when the property is
        // absent. The same holds for the provider name read two lines below.
        defaultPassword = this.authenticationItem.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 73) : "", 54 - 40), defaultPassword);
		key = CommandInterfaceRequestEncoder$1.replace();
        usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "", 44 - -42), usernamePasswordProviderName);

        contextStr = appInstance.getContextStr();
        
		key = CommandInterfaceRequestEncoder$1.replace();
        // The pattern starts from the authentication item and then may be replaced by two
        // successive application property lookups. The last lookup that finds a value wins.
        String filePattern = this.authenticationItem.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, ""), 316 / 64), null);
		key = CommandInterfaceRequestEncoder$1.replace();
        filePattern = appInstance.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : "", 15 * 13), filePattern);
		key = CommandInterfaceRequestEncoder$1.replace();
        filePattern = appInstance.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""), 327 / 87), filePattern);
        // Without a pattern, passwordFile stays null, and the authenticate methods can only use a
        // named username/password provider.
        if(filePattern != null)
        {
        	// The map supplies the vhost name, the vhost home path, the application name and the
        	// application instance name for expansion inside the pattern.
        	Map<String, String> substitutes = new HashMap<String, String>();
        	key = CommandInterfaceRequestEncoder$1.replace();
        	substitutes.put(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(64, "") : "", 19 * 11), appInstance.getVHost().getName());
        	key = CommandInterfaceRequestEncoder$1.replace();
    		substitutes.put(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(1, ""), 106 + 60), appInstance.getVHost().getHomePath());
    		key = CommandInterfaceRequestEncoder$1.replace();
    		substitutes.put(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 58) : "", 51 * 11), appInstance.getApplication().getName());
    		key = CommandInterfaceRequestEncoder$1.replace();
    		substitutes.put(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(81, ""), -55 - -10), appInstance.getName());
    		filePattern = SystemUtils.expandEnvironmentVariables(filePattern, substitutes);
            passwordFile = new File(filePattern);
        }
        
        key = CommandInterfaceRequestEncoder$1.replace();
        // The two branches read different pairs of properties. If neither marker is found, neither
        // list is touched, and they stay null unless they were set elsewhere.
        if (authenticationMethod.toLowerCase().contains(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 106), 1427 / 216)))
        {
        	key = CommandInterfaceRequestEncoder$1.replace();
        	// An empty default makes splitPropertyIntoIPList return an empty list, which
        	// isAllowListSet and isBlockListSet treat as not set.
        	setIPAllowList(appInstance.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : "", 39 - 15), ""));
        	key = CommandInterfaceRequestEncoder$1.replace();
        	setIPBlockList(appInstance.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(61, "") : "", 980 / 152), ""));
        }
        else
		{
        	key = CommandInterfaceRequestEncoder$1.replace();
        	if (authenticationMethod.toLowerCase().contains(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51), 80 + 75)))
        	{
        		key = CommandInterfaceRequestEncoder$1.replace();
        		setIPAllowList(appInstance.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 79), 62 + 75), ""));
        		key = CommandInterfaceRequestEncoder$1.replace();
        		setIPBlockList(appInstance.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(13, ""), -28 - -33), ""));
        	}
		}
	}

	/**
	 * The vhost-level setup reads only the defaultPassword value and the password file pattern. It
	 * leaves the provider name, the context string and both IP lists as they were.
	 */
	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		int key;
		
		key = CommandInterfaceRequestEncoder$1.replace();
        defaultPassword = this.authenticationItem.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 60), 1318 / 250), defaultPassword);

        key = CommandInterfaceRequestEncoder$1.replace();
        String filePattern = this.authenticationItem.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 9) : "", 19 - -7), null);
        if(filePattern != null)
        {
        	Map<String, String> substitutes = new HashMap<String, String>();
        	key = CommandInterfaceRequestEncoder$1.replace();
        	// Only the vhost name and the vhost home path are available for substitution here,
        	// because no application exists at this level.
        	substitutes.put(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, ""), 17 - -18), vhost.getName());
        	key = CommandInterfaceRequestEncoder$1.replace();
    		substitutes.put(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102), 33 * 13), vhost.getHomePath());
    		filePattern = SystemUtils.expandEnvironmentVariables(filePattern, substitutes);
            passwordFile = new File(filePattern);
        }
	}
	
	@Override
	public AuthenticationItem getAuthenticationItem()
	{
		return authenticationItem;
	}
	
	@Override
	public void setAuthenticationMethod(String authMethod)
	{
		this.authenticationMethod = authMethod;
	}
	
	@Override
	public void setPasswordEncodingScheme(String encodingScheme)
	{
		this.passwordEncodingScheme = encodingScheme;
	}
		
	@Override
	public String getAuthenticationMethod()
	{
		return this.authenticationMethod;
	}

	/**
	 * Builds the RTSP challenge header from a fixed prefix, an optional segment carrying the
	 * defaultPassword value, a separator and a nonce segment. The nonce is the MD5 of
	 * challengeKey, the current time in milliseconds, a fixed piece and 32 random hex characters.
	 * As a side effect it replaces currentNonce.
	 */
	private final String createChallenge(String challengeKey)
	{
		int key = LiveStreamRecorderBase$1.regionMatches();
		String strChallenge1 = LiveStreamRecorderBase$1.regionMatches(15 * 55, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 6));
		String strChallenge2 = "";
		// When defaultPassword is null, that segment is left out, and so is the separator added
		// after it.
		if (defaultPassword != null)
		{
			if (strChallenge2.length() > 0)
			{
				key = LiveStreamRecorderBase$1.regionMatches();
				strChallenge2 += LiveStreamRecorderBase$1.regionMatches(1047 / 229, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(18, "") : "");
			}
			key = LiveStreamRecorderBase$1.regionMatches();
			strChallenge2 += LiveStreamRecorderBase$1.regionMatches(746 / 133, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(29, "") : "") + defaultPassword + "";
		}
		
		if (strChallenge2.length() > 0)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			strChallenge2 += LiveStreamRecorderBase$1.regionMatches(41 * 23, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(90, "") : "");
		}
		long currentTimeMillis = System.currentTimeMillis();
		key = LiveStreamRecorderBase$1.regionMatches();
		// Mixing in the caller's key, the clock and SecureRandom output makes two challenges
		// issued in the same millisecond still differ.
		String md5Digest = MD5DigestUtils.generateHash(challengeKey + "" + currentTimeMillis + "" + LiveStreamRecorderBase$1.regionMatches(61 - 49, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(85, "") : "") + randomNonceSeed());
		// Storing the nonce here is what authenticateRTSP later compares the client's nonce
		// against.
		currentNonce = md5Digest;

		key = LiveStreamRecorderBase$1.regionMatches();
		strChallenge2 += LiveStreamRecorderBase$1.regionMatches(118 - 85, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 111)) + currentNonce + "";

		return strChallenge1 + strChallenge2;
	}
	
	/**
	 * Produces 32 lowercase hex characters from 16 random bytes. The b & 0xff step keeps negative
	 * bytes from sign-extending, so byte -1 becomes 255 and is written as ff.
	 */
	private static String randomNonceSeed()
	{
		byte[] bytes = new byte[16];
		nonceRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
	
	/**
	 * Shorthand for stripQuotes without keepSpaces, used for every digest field except realm.
	 */
	private final String parseValue(String value)
	{
		return stripQuotes(value, false);
	}

	/**
	 * When the value is non-empty, does not start with a double quote and keepSpaces is false, it
	 * is returned unchanged. Otherwise the first and last characters are dropped when the length
	 * exceeds 2, so "\"bob\"" becomes bob. An empty value or a value such as "\"\"" yields an
	 * empty string.
	 */
	private final String stripQuotes(String value, boolean keepSpaces)
	{
		if (value.length() > 0 && value.charAt(0) != '\"')
		{
			if (!keepSpaces)
				return value;
		}

		if (value.length() > 2)
			return value.substring(1, value.length() - 1);

		return new String();
	}
	/*
	 * IAuthenticateRTSP
	 */
    @Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		// Give them full access if they have already authenticated
		if (authenticated)
		{
			// Short-circuits all later checks once an earlier request on this instance has passed
			// the digest comparison.
			return true;
		}
		int key;
		
		key = CommandInterfaceRequestEncoder$1.replace();
		// Despite its name, this value is formatted from the session URI, or an empty string when
		// the URI is null, and it only feeds the log prefix.
		String ipAddress = String.format(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : "", 770 / 144), rtpSession.getUri() != null ? rtpSession.getUri() : "");
		key = CommandInterfaceRequestEncoder$1.replace();
		String logPrefix = String.format(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(119, "") : "", 61 - 32), CLASSNAME, ipAddress);
		
		// The block list is checked before the allow list and before any credentials are parsed,
		// so a blocked address gets a 401 challenge even when its credentials are correct.
		if (isBlockListSet())
		{
			String ip = rtpSession.getIp();
			if (isInPublishBlockList(ip))
			{
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(CLASS).info(String.format(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(94, ""), 119 + 40), logPrefix, ip));

				authenticated = false;
				RTPRequestStatus rtpStatus = new RTPRequestStatus();
				RTSPStatics.setStatus(rtpStatus, 401);
				RTSPResponseMessage authResp = new RTSPResponseMessage();
				authResp.setResponseCode(rtpStatus.getResponseCode());
				authResp.setResponseMessage(rtpStatus.getResponseMessage());
				key = CommandInterfaceRequestEncoder$1.replace();
				// The challenge is keyed on the client address from the request's session info.
				// Because createChallenge runs here, this rejection also replaces currentNonce.
				authResp.setHeader(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "", 49 - 15), createChallenge(req.getWMSSessionInfo().getIpAddress()));
				authResp.setCSeq(req.getCSeq());
				authResp.setSession(rtpSession.getSessionId());
				resp.addMessage(authResp);
				return false;
			}
		}
		
		// The allow list is enforced only when it is non-empty. An address missing from it is
		// answered with the same 401 and challenge as a blocked one.
		if (isAllowListSet())
		{
			String ip = rtpSession.getIp();
			if (!isInPublishAllowList(ip))
			{
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(CLASS).info(String.format(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(63, "") : "", 45 * 3), logPrefix, ip));

				authenticated = false;
				RTPRequestStatus rtpStatus = new RTPRequestStatus();
    			RTSPStatics.setStatus(rtpStatus, 401);
				RTSPResponseMessage authResp = new RTSPResponseMessage();
    			authResp.setResponseCode(rtpStatus.getResponseCode());
    			authResp.setResponseMessage(rtpStatus.getResponseMessage());
    			key = CommandInterfaceRequestEncoder$1.replace();
				authResp.setHeader(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(58, ""), 53 - -14), createChallenge(req.getWMSSessionInfo().getIpAddress()));
				authResp.setCSeq(req.getCSeq());
				authResp.setSession(rtpSession.getSessionId());
				resp.addMessage(authResp);
				return false;
			}
		}
    	
    	boolean authenticationPassed = false;
    	key = CommandInterfaceRequestEncoder$1.replace();
		// When the authorization header is missing, for example on a client's first request,
		// parsing is skipped and the method ends with a 401 carrying a new challenge.
		String pragma = req.getHeader(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 79), -56 - 32));
		if(pragma != null)
		{
			pragma = pragma.trim();
			String pragmaLower = pragma.toLowerCase();
			key = CommandInterfaceRequestEncoder$1.replace();
			// The prefix test is case-insensitive because it runs on a lowercased copy, but the
			// first seven characters are cut from the original trimmed text.
			if(pragmaLower.startsWith(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 88) : "", 1010 / 161)))
				pragma = pragma.substring(7);
			
			// HTTPUtils.splitPragmas turns the remaining header text into name=value entries,
			// which the loop below examines in order.
			String pragmas[] = HTTPUtils.splitPragmas(pragma.trim());
			
			String authenticateUsername = null;
			String authenticateRealm = null;
			String authenticateNonce = null;
			String authenticateQop = null;
			String authenticateNc = null;
			String authenticateCNonce = null;
			String authenticateUri = null;
			String authenticateResponse = null;
			
			key = CommandInterfaceRequestEncoder$1.replace();
			// The method value used in the digest is read through getHeader rather than taken from
			// the request line.
			String rtspMethod = req.getHeader(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 18) : "", 962 / 152));
			// Field names are matched with case-sensitive equals. A name that appears twice keeps
			// its last value, and names that match no field are ignored.
			for(int pragmaIndex = 0; pragmaIndex < pragmas.length; pragmaIndex++)
			{
				String p = pragmas[pragmaIndex];
				if (p.length() == 0)
					continue;
				int eqPos = p.indexOf('=');
				if (eqPos >= 0)
				{
					String name = p.substring(0, eqPos).trim();
					String value = p.substring(eqPos + 1).trim();
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, ""), 123 - 20).equals(name))
						authenticateUsername = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(75, "") : "", 58 - 6).equals(name))
						authenticateRealm = stripQuotes(value, true);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30), 47 * 39).equals(name))
						authenticateNonce = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, ""), 33 * 55).equals(name))
						authenticateQop = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 52), 1082 / 223).equals(name))
						authenticateNc = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 66), 19 + 13).equals(name))
						authenticateCNonce = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 25), -42 - -35).equals(name))
						authenticateUri = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 42), 1654 / 244).equals(name))
						authenticateResponse = parseValue(value);
				}
				else
				{
					// parsing stops at the first entry without a value
					break;
				}
			}

			
			// A configured provider name takes precedence over the password file. The provider is
			// obtained again for every request through
			// AuthenticationUtils.createUsernamePasswordProvider.
			IAuthenticateUsernamePasswordProvider authenticateProvider = null;
	    	if(usernamePasswordProviderName != null)
	    		authenticateProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
	    	else if(passwordFile != null)
	    		authenticateProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
	    	if(authenticateProvider != null)
	    	{
	    		authenticateProvider.setRTPSession(rtpSession);
	    		// Method, uri and username must all be present. If any is missing, the request
	    		// falls through to the 401 response without a warning.
	    		if(rtspMethod != null && authenticateUri != null && authenticateUsername != null)
				{
	    			String realPassword = authenticateProvider.getPassword(authenticateUsername);
					if(realPassword != null)
					{
						String passwordEncScheme = authenticateProvider.getPasswordEncoding(authenticateUsername);
						key = CommandInterfaceRequestEncoder$1.replace();
						// Users whose stored encoding equals this one scheme value are refused
						// with a warning and cannot authenticate over RTSP.
						if (StringUtils.equals(passwordEncScheme, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 27) : "", 402 / 78)))
						{
							key = CommandInterfaceRequestEncoder$1.replace();
							String warnText = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "", 101 + 54);
							key = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(CLASSNAME + warnText + authenticateUsername + CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : "", -3 - 35));
						} else {
						
		    			// When the client sends no realm, the defaultPassword value stands in for
		    			// it in the digest.
		    			String authenticateRealmTemp = authenticateRealm != null? authenticateRealm : defaultPassword;
		    			if(authenticateRealmTemp != null)
		    			{
							if(authenticateNonce != null && currentNonce != null)
							{
								// Only the nonce from the most recent challenge is accepted. If a
								// second client triggers a challenge in between, the first
								// client's response is compared against a different nonce.
								if(authenticateNonce.equals(currentNonce))
								{
									String myResp = computeDigest(passwordEncScheme, rtspMethod, authenticateUri, realPassword, authenticateNonce, authenticateCNonce, authenticateQop, authenticateNc, authenticateUsername, authenticateRealmTemp);
									if (myResp != null)
									{
										if(myResp.equals(authenticateResponse))
										{
											// Setting authenticated lets every later call on this
											// instance return true at the top of the method.
											authenticationPassed = true;
											authenticated = true;
										}
									}
								}
							}
		    			}
						}
					}
				}
	    	}
	    	else 
	    	{
	    		key = CommandInterfaceRequestEncoder$1.replace();
	    		// Reached when neither a provider name nor a password file is configured. It logs
	    		// the passwordFile value, which may be null, and then falls through to the 401
	    		// response.
	    		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(67, ""), 49 * 49) + passwordFile);
	    	}
		}
		// Every unsuccessful path ends here with a 401, and the new challenge replaces
		// currentNonce once more.
		if (!authenticationPassed)
		{
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtpStatus, 401);
			RTSPResponseMessage authResp = new RTSPResponseMessage();
			authResp.setResponseCode(rtpStatus.getResponseCode());
			authResp.setResponseMessage(rtpStatus.getResponseMessage());
			key = CommandInterfaceRequestEncoder$1.replace();
			authResp.setHeader(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 121), 56 - 13), createChallenge(req.getWMSSessionInfo().getIpAddress()));
			authResp.setCSeq(req.getCSeq());
			authResp.setSession(rtpSession.getSessionId());
			resp.addMessage(authResp);
		}
		return authenticationPassed;
	}
	

	/**
	 * Returns a two-element array: index 0 is the new HTTP nonce and index 1 is the full header
	 * value that carries it. Both the hash function and one header segment depend on whether
	 * passwordEncodingScheme equals a given scheme value. Java string concatenation writes a null
	 * defaultPassword into the hash input as null.
	 */
	private final String[] createNonceHeaders() 
	{
		String nonce[] = new String[2];
		int key = LiveStreamRecorderBase$1.regionMatches();
		// Index 1 starts with a fixed prefix, and the challenge text built below is appended to it
		// at the end.
		nonce[1] = LiveStreamRecorderBase$1.regionMatches(409 / 99, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "");
		String strChallenge1 = "";
		if(defaultPassword!=null)
		{
			if(strChallenge1.length() > 0 )
			{
				key = LiveStreamRecorderBase$1.regionMatches();
				strChallenge1 += LiveStreamRecorderBase$1.regionMatches(1092 / 243, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(36, ""));
			}
			key = LiveStreamRecorderBase$1.regionMatches();
			strChallenge1 += LiveStreamRecorderBase$1.regionMatches(-10 - 50, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(47, "")) + defaultPassword  + "" ;
		}
		
		key = LiveStreamRecorderBase$1.regionMatches();
		// The SHA-256 helper is used when the configured scheme matches, and MD5 otherwise. Either
		// way the input is defaultPassword, the time, a fixed piece and the random seed.
		if(StringUtils.equals(passwordEncodingScheme, LiveStreamRecorderBase$1.regionMatches(1337 / 243, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 101) : ""))) {
			long currentTimeMillis = System.currentTimeMillis();
			key = LiveStreamRecorderBase$1.regionMatches();
			nonce[0] = SHA256DigestUtils.generateHash(defaultPassword + "" + currentTimeMillis + "" + LiveStreamRecorderBase$1.regionMatches(15 * 55, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101)) + randomNonceSeed());
		} else {
			long currentTimeMillis = System.currentTimeMillis();
			key = LiveStreamRecorderBase$1.regionMatches();
			nonce[0] = MD5DigestUtils.generateHash(defaultPassword + "" + currentTimeMillis + "" + LiveStreamRecorderBase$1.regionMatches(55 * 61, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54)) + randomNonceSeed());
		}
		
		// The separator is added only when the defaultPassword segment exists, the same rule
		// createChallenge follows.
		if(strChallenge1.length() > 0)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			strChallenge1 += LiveStreamRecorderBase$1.regionMatches(31 - 22, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "");
		}
		
		key = LiveStreamRecorderBase$1.regionMatches();
		strChallenge1 += LiveStreamRecorderBase$1.regionMatches(1290 / 233, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(30, "")) + nonce[0]  + ""  ;
		key = LiveStreamRecorderBase$1.regionMatches();
		if(StringUtils.equals(passwordEncodingScheme, LiveStreamRecorderBase$1.regionMatches(103 + 93, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, "")))) {
			key = LiveStreamRecorderBase$1.regionMatches();
			strChallenge1 += LiveStreamRecorderBase$1.regionMatches(8 - -41, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, ""));
		} else {
			key = LiveStreamRecorderBase$1.regionMatches();
			strChallenge1 += LiveStreamRecorderBase$1.regionMatches(260 / 65, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : "");
		}
		
		key = LiveStreamRecorderBase$1.regionMatches();
		strChallenge1 += LiveStreamRecorderBase$1.regionMatches(610 / 106, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 77));
		nonce[1] += strChallenge1;
		
		return nonce;
	}
	
	/**
	 * The first call only records the time. Later calls submit this Runnable to the vhost handler
	 * pool when more than TRIMTIME ms have passed. For example, with lastTrimTime at 10,000 a call
	 * at 15,001 submits, while a call at 15,000 does not.
	 */
	private final void scheduleCleanup(IVHost vhost)
	{
		long currentTimeMillis = System.currentTimeMillis();
		if (lastTrimTime >= 0L)
		{
			if (currentTimeMillis - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = currentTimeMillis;
			}
		}
		else
		{
			lastTrimTime = currentTimeMillis;
		}
	}
	
	/**
	 * Copies the keys under the lock and then locks again for each key, so requests are not held
	 * up for the whole pass. A key that another thread removes in the meantime is skipped by the
	 * null check.
	 */
	@Override
	public void run()
	{
		// copy the keys so we can iterate over the copy and modify the original at the same time	
		List<String> sessionsCopy = new ArrayList<String>();
		synchronized(sessions)
		{
			sessionsCopy.addAll(sessions.keySet());
		}
		
		for (String nonce : sessionsCopy)
		{
			HTTPProviderSessions session = null;
			synchronized(sessions)
			{
				session = sessions.get(nonce);
				if (session == null)
					continue;
				if (session.isTimeout())
				{
					sessions.remove(nonce);
				}
			}
		}
	}
	
	/**
	 * Picks the digest routine by encoding scheme. One scheme value selects the SHA-256 HTTP
	 * variant. Otherwise isFileDigest or a second scheme value selects the MD5 HTTP variant. In
	 * the remaining case the instance field passwordEncodingScheme, not the parameter, decides
	 * between the SHA-256 and MD5 variants that also take username and realm. A null result counts
	 * as a failure in both callers.
	 */
	private final String computeDigest(String passwordEncScheme, String method, String nc, String realPassword, String nonce, String cnonce, String qop, String nc2, String username, String realm)
	{
		String outDigest = null;
		int key = LiveStreamRecorderBase$1.regionMatches();
		if (StringUtils.equals(passwordEncScheme, LiveStreamRecorderBase$1.regionMatches(34 + 122, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88)))) {
			outDigest = SHA256DigestUtils.generateAuthHTTP(method, nc, realPassword, nonce, cnonce, qop, nc2);
		} else {
			boolean useHttpDigest = isFileDigest;
			if (!useHttpDigest)
			{
				key = LiveStreamRecorderBase$1.regionMatches();
				useHttpDigest = StringUtils.equals(passwordEncScheme, LiveStreamRecorderBase$1.regionMatches(31 * 11, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(63, "")));
			}
			if (useHttpDigest) {
				outDigest = MD5DigestUtils.generateAuthHTTP(method, nc, realPassword, nonce, cnonce, qop, nc2);
			} else {
				key = LiveStreamRecorderBase$1.regionMatches();
				if(StringUtils.equals(this.passwordEncodingScheme, LiveStreamRecorderBase$1.regionMatches(7 * 51, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87))))
					outDigest = SHA256DigestUtils.generateAuth(method, nc, username, realPassword, realm, nonce, cnonce, qop, nc2);
				else
					outDigest = MD5DigestUtils.generateAuth(method, nc, username, realPassword, realm, nonce, cnonce, qop, nc2);
			}
		}
		return outDigest;
	}

	/*
	 * IAuthenticateHTTPProvider
	 */
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authenticationPassed = false;
		// Any HTTP check can trigger a background trim of stale nonce records, subject to the
		// TRIMTIME spacing.
		scheduleCleanup(vhost);
		int key;
		
		key = CommandInterfaceRequestEncoder$1.replace();
		String pragma = req.getHeader(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 47 * 3));
		if(pragma != null)
		{
			pragma = pragma.trim();
			String pragmaLower = pragma.toLowerCase();
			key = CommandInterfaceRequestEncoder$1.replace();
			if(pragmaLower.startsWith(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 48), 97 + 52)))
				pragma = pragma.substring(7);
			
			// Parsing here follows the same rules as the RTSP path: the first entry without an
			// equals sign ends the loop, and the last duplicate of a name wins.
			String pragmas[] = HTTPUtils.splitPragmas(pragma.trim());
			
			String authenticateUsername = null;
			String authenticateRealm = null;
			String authenticateNonce = null;
			String authenticateUri = null;
			String authenticateCNonce = null;
			String authenticateQop = null;
			String authenticateNc = null;
			String authenticateResponse = null;
			
			key = CommandInterfaceRequestEncoder$1.replace();
			// The method is upper-cased before it enters the digest, so a lowercase method value
			// still produces the same digest.
			String httpMethod = req.getHeader(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "", 43 + 118)).toUpperCase();
			for(int pragmaIndex = 0; pragmaIndex < pragmas.length; pragmaIndex++)
			{
				String p = pragmas[pragmaIndex];
				if (p.length() == 0)
					continue;
				int eqPos = p.indexOf('=');
				if (eqPos >= 0)
				{
					String name = p.substring(0, eqPos).trim();
					String value = p.substring(eqPos + 1).trim();
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(54, "") : "", 41 * 37).equals(name))
						authenticateUsername = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45), 37 * 13).equals(name))
						authenticateRealm = stripQuotes(value, true);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : "", 698 / 171).equals(name))
						authenticateNonce = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(74, ""), 55 * 25).equals(name))
						authenticateUri = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 123), 1262 / 212).equals(name))
						authenticateCNonce = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 109), 731 / 179).equals(name))
						authenticateQop = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 105) : "", 27 - -6).equals(name))
						authenticateNc = parseValue(value);
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 79), 91 + 67).equals(name))
						authenticateResponse = parseValue(value);
				}
				else
				{
					// parsing stops at the first entry without a value
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider authenticateProvider = null;
	    	if(usernamePasswordProviderName != null)
	    		authenticateProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
	    	else if(passwordFile != null)
	    		authenticateProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
	    	if(authenticateProvider != null)
	    	{
	    		authenticateProvider.setVHost(vhost);
				// Unlike the RTSP path, this path requires nc rather than uri to be present, along
				// with the method and the username.
				if(httpMethod != null && authenticateNc != null && authenticateUsername != null)
				{
					String realPassword = authenticateProvider.getPassword(authenticateUsername);
					if(realPassword != null)
					{
						String passwordEncScheme = authenticateProvider.getPasswordEncoding(authenticateUsername);
						// This tests the configured field, not the provider's scheme, so a missing
						// configuration makes every HTTP attempt fail with a warning.
						if (passwordEncodingScheme == null)
						{
							key = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(AuthenticateDigest.class).warn(CLASSNAME + CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : "", 39 + 2));
						}
						else
						{
							// When isFileDigest is true and the provider reports no scheme for the
							// user, the configured scheme is used instead.
							if(isFileDigest && passwordEncScheme == null)
							{
            					passwordEncScheme = passwordEncodingScheme;
            				}
							key = CommandInterfaceRequestEncoder$1.replace();
							if (StringUtils.equals(passwordEncScheme, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 101) : "", 17 * 41)))
							{
								key = CommandInterfaceRequestEncoder$1.replace();
								String warnText = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(45, ""), -45 - 37);
								key = CommandInterfaceRequestEncoder$1.replace();
								WMSLoggerFactory.getLogger(AuthenticateDigest.class).warn(CLASSNAME + warnText + authenticateUsername + CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 10) : "", 6 + 78));
							}
							else if ((passwordEncScheme != null) && (!StringUtils.equals(passwordEncScheme, CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace()) * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 82) : "", 9 + 60))) && (!StringUtils.equals(passwordEncScheme, passwordEncodingScheme)))
							{
								key = CommandInterfaceRequestEncoder$1.replace();
								String warnText = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : "", 13 - 5);
								key = CommandInterfaceRequestEncoder$1.replace();
								String warnText2 = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 98) : "", 34 - 9);
								key = CommandInterfaceRequestEncoder$1.replace();
								WMSLoggerFactory.getLogger(AuthenticateDigest.class).warn(CLASSNAME + warnText + passwordEncScheme + warnText2 + authenticateUsername + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(59, ""), 451 / 133));
							}
							else {
				    			String authenticateRealmTemp = authenticateRealm != null? authenticateRealm : defaultPassword;
				    			if(authenticateRealmTemp != null)
				    			{
									// The nonce must be a key in sessions, which means this
									// instance issued it in an earlier 401 and it has not yet been
									// trimmed.
									if(authenticateNonce != null)
									{
										HTTPProviderSessions session = null;
										synchronized(sessions)
										{
											session = sessions.get(authenticateNonce);
										}
										if (session != null)
										{
											// The touch happens before the digest comparison, so a
											// request with a known nonce extends that nonce's life
											// even when its response does not match.
											session.touch();
											String myResp = computeDigest(passwordEncScheme, httpMethod, authenticateNc, realPassword, authenticateNonce, authenticateQop, authenticateUri, authenticateCNonce, authenticateUsername, authenticateRealmTemp);
											if (myResp != null)
											{
												if(myResp.equals(authenticateResponse))
												{
													session.setCNonce(authenticateCNonce);
													authenticationPassed = true;
												}
											}
										}
									}
				    			}
							}
						}
					}
				}
	    	}
	    	else 
	    	{
	    		key = CommandInterfaceRequestEncoder$1.replace();
	    		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(54, ""), 9 * 11) + passwordFile);
	    	}
		}
		if (!authenticationPassed)
		{
			// Each failure issues and registers a new nonce. The sessions map therefore grows with
			// every failed request, and entries leave it only when run() finds them idle for more
			// than ten minutes.
			resp.setResponseCode(401);
			String nonce[] = createNonceHeaders();
			key = CommandInterfaceRequestEncoder$1.replace();
			resp.setHeader(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82), 11 * 5), nonce[1]);
			synchronized(sessions)
			{
				// The nonce is registered under the lock because run() may be iterating the map on
				// another thread.
				sessions.put(nonce[0], new HTTPProviderSessions(nonce[0]));
			}
		}
		return authenticationPassed;
	}

	/*
	 * IAuthenticateIPAccessList
	 */
	@Override
	@Deprecated
	public void setIPWhiteList(String ipWhiteList)
	{
		// Older name kept for interface compatibility; it simply delegates to setIPAllowList.
		setIPAllowList(ipWhiteList);
		return;
	}
	
	@Override
	public void setIPAllowList(String ipWhiteList)
	{
		// Replaces the whole allow list. A null or empty argument results in an empty list, which
		// turns allow-list checking off.
		publishIPAllowList = splitPropertyIntoIPList(ipWhiteList);
		return;
	}
	
	@Override
	@Deprecated
	public void setIPBlackList(String ipBlackList)
	{
		setIPBlockList(ipBlackList);
		return;
	}
	
	@Override
	public void setIPBlockList(String ipBlackList)
	{
		// Replaces the whole block list, following the same empty-input rule as the allow list.
		publishIPBlockList = splitPropertyIntoIPList(ipBlackList);
		return;
	}
	
	@Override
	@Deprecated
	public boolean isInPublishWhiteList(String sourceIP)
	{
		return isInPublishAllowList(sourceIP);
	}
	
	@Override
	public boolean isInPublishAllowList(String sourceIP)
	{
		return SecurityUtils.isInIPList(sourceIP, publishIPAllowList);
	}
	
	@Override
	@Deprecated
	public boolean isInPublishBlackList(String sourceIP)
	{
		return isInPublishBlockList(sourceIP);
	}
	
	@Override
	public boolean isInPublishBlockList(String sourceIP)
	{
		return SecurityUtils.isInIPList(sourceIP, publishIPBlockList);
	}
	
	@Override
	@Deprecated
	public boolean isWhiteListSet()
	{
		return isAllowListSet();
	}
	
	@Override
	public boolean isAllowListSet()
	{
		// Set means non-null and containing at least one entry.
		return publishIPAllowList != null && publishIPAllowList.size() > 0;
	}
	
	@Override
	@Deprecated
	public boolean isBlackListSet()
	{
		return isBlockListSet();
	}
	
	@Override
	public boolean isBlockListSet()
	{
		return publishIPBlockList != null && publishIPBlockList.size() > 0;
	}

    /**
     * Returns a new list, empty for empty input. Otherwise the lowercased text is split, each
     * piece is trimmed, pieces that SecurityUtils accepts as IP matching strings are kept, and
     * each rejected piece is logged with the class name and context.
     */
    protected List<String> splitPropertyIntoIPList(String ipList)
    {
        ArrayList<String> ipAccessList = new ArrayList<String>();

        if (StringUtils.isEmpty(ipList))
        {
            return ipAccessList;
        }

        String[] ips = ipList.toLowerCase().split("");

        for (String ip : ips)
        {
        	ip = ip.trim();
        	if (SecurityUtils.isValidIPMatchingString(ip))
        		ipAccessList.add(ip);
        	else
        	{
        		int key = CommandInterfaceRequestEncoder$1.replace();
        		WMSLoggerFactory.getLogger(null).warn(String.format(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(46, "") : "", -2 - 1), CLASSNAME, contextStr, ip));
        	}
        }

        return ipAccessList;
    }
    
}
