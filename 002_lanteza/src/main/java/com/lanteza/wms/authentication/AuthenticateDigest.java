/*
 * Implements a challenge-response check for RTSP and HTTP. A failed request gets a 401 carrying a
 * freshly hashed nonce, and a later request must return that nonce with a response hash that
 * MD5DigestUtils recomputes from the stored password. RTSP keeps only the most recently issued
 * nonce in a field, while HTTP keeps every issued nonce in a synchronized map of session records.
 * Expired HTTP records are removed by run, which schedulePurge sends to the vhost's handler thread
 * pool no more often than every five seconds. Stored passwords come from the provider name first,
 * then from the password file.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest
    implements IAuthenticate,
    IAuthenticateRTSP,
    IAuthenticateHTTPProvider,
    Runnable
{
	/**
	 * Per-nonce record for HTTP clients, stored in httpSessions under its nonce. lastTouched
	 * drives expiry, and cnonce is kept after a successful check.
	 */
	class HTTPProviderSessions
	{
		long lastTouched = -1L;
		String nonce = NOUNCEKEY;
		String cnonce = NOUNCEKEY;

		public HTTPProviderSessions(String n)
		{
			nonce = n;
			touch();
		}

		public void setCNonce(String inCNonce)
		{
			cnonce = inCNonce;
		}

		public void touch()
		{
			lastTouched = System.currentTimeMillis();
		}

		/**
		 * True once more than HTTPPROVIDERTIMEOUT milliseconds (600000, ten minutes) have passed
		 * since the last touch. The constructor's touch counts as the first one.
		 */
		public boolean isTimeout()
		{
			return System.currentTimeMillis() - lastTouched > HTTPPROVIDERTIMEOUT;
		}

	}

	public static final int HTTPPROVIDERTIMEOUT = 600000;
	/**
	 * Minimum gap in milliseconds between two purge runs dispatched by schedulePurge.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";

	private AuthenticationItem authenticationItem = null;
	/**
	 * Set only by a successful RTSP check; once true, authenticateRTSP accepts every later call on
	 * this instance.
	 */
	private boolean authenticated = false;

	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the most recent RTSP challenge. Each new challenge replaces it, so an RTSP client
	 * must answer the latest one.
	 */
	private String nonce = null;
	
	/**
	 * Guarded by synchronizing on the map itself, because authenticateHTTPProvider adds and reads
	 * entries while run removes them on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	private long lastPurgeTime = -1L;

	private String providerName = null;

	/**
	 * Reads the realm, the provider name and the password file name. The application instance's
	 * value for the file name overrides the item's, and placeholders in it are expanded from the
	 * vhost name, vhost home path, application name and instance name.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.concat("", -61 - 61), realm);
		providerName = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(573 / 121, ""), providerName);
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(991 / 177, ""), null);
		passwordFileName = appInstance.getProperties().getPropertyStr(JSON.concat("", 84 - 36), passwordFileName);
		if (passwordFileName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			vars.put(JSON.concat("", 740 / 118), vhost.getName());
			vars.put(Base64.endsWith(57 - 9, ""), vhost.getHomePath());
			vars.put(JSON.concat("", 1324 / 201), appInstance.getApplication().getName());
			vars.put(JSON.concat("", -71 + 78), appInstance.getName());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, vars);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Vhost-level setup that expands only the vhost name and home path and never reads
	 * providerName.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.concat("", 198 / 41), realm);
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(948 / 202, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.endsWith(729 / 122, ""), vhost.getName());
			vars.put(JSON.concat("", 472 / 137), vhost.getHomePath());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, vars);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Builds the RTSP challenge and, as a side effect, replaces the nonce field with an MD5 hash
	 * of the client address, the current time and a fixed string. Every challenge issued therefore
	 * invalidates the one before it.
	 */
	private final String buildChallenge(String ipAddress)
	{
		String challenge = JSON.concat("", 38 - -29);
		String realmHeader = NOUNCEKEY;
		if (realm != null)
		{
			if (realmHeader.length() > 0)
				realmHeader += Base64.endsWith(-63 - 37, "");
			realmHeader += Base64.endsWith(-53 - 33, "") + realm + "";
		}
		if (realmHeader.length() > 0)
			realmHeader += Base64.endsWith(122 + 72, "");
		
		nonce = MD5DigestUtils.generateHash(ipAddress + NOUNCEKEY + System.currentTimeMillis() + NOUNCEKEY + Base64.endsWith(11 * 57, ""));
		challenge += realmHeader + JSON.concat("", 87 - 38) + nonce + "";
		return challenge;
	}

	private final String unquoteIfQuoted(String tok)
	{
		return unquote(tok, false);
	}

	/**
	 * Drops the first and last characters when tok starts with a quote or forceQuote is set; an
	 * unquoted token comes back unchanged unless forced. For example, a quoted ab gives ab, a bare
	 * pair of quotes gives an empty string, a forced unquoted abc gives b, and an empty tok gives
	 * an empty string.
	 */
	private final String unquote(String tok, boolean forceQuote)
	{
		if (tok.length() > 0 && tok.charAt(0) != '"' && !forceQuote)
			return tok;
		if (tok.length() > 2)
			return tok.substring(1, tok.length() - 1);
		return new String();
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		if (authenticated)
			return true;		
		boolean isAuthenticated = false;

		String authHeader = request.getHeader(JSON.concat("", 285 / 48));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();

			// A case-insensitive prefix match drops the first seven characters before the
			// parameter list is split.
			if (authHeader.toLowerCase().startsWith(Base64.endsWith(-17 - -34, "")))
			{
				authHeader = authHeader.substring(7);
			}

			String[] tokens = HTTPUtils.splitPragmas(authHeader.trim());

			String username = null;
			String realmHeader = null;
			String nonceHeader = null;
			String digest = null;
			String cnonce = null;
			String nc = null;
			String qop = null;
			String response = null;

			// The method value is read from a request header by name; when it is absent, the check
			// below fails.
			String method = request.getHeader(Base64.endsWith(37 * 41, ""));

			// Parameter names are matched exactly, including case. A repeated name keeps its last
			// value, and the first token without '=' ends parsing, so every token after it is
			// ignored.
			for(String token:tokens)
			{
				if (token.length() == 0)
					continue;

				int eq = token.indexOf('=');
				if (eq < 0)
					break;
				String tname = token.substring(0, eq).trim();
				String tval = token.substring(eq + 1).trim();
				if (Base64.endsWith(29 + 124, "").equals(tname))
					username = unquoteIfQuoted(tval);
				// The realm is always unquoted by position, so an unquoted value loses its first
				// and last characters.
				if (Base64.endsWith(48 + 8, "").equals(tname))
					realmHeader = unquote(tval, true);
				if (Base64.endsWith(37 * 9, "").equals(tname))
					nonceHeader = unquoteIfQuoted(tval);
				if (JSON.concat("", 62 - 47).equals(tname))
					digest = unquoteIfQuoted(tval);
				if (Base64.endsWith(105 + 40, "").equals(tname))
					cnonce = unquoteIfQuoted(tval);
				if (JSON.concat("", 8 - 10).equals(tname))
					nc = unquoteIfQuoted(tval);
				if (Base64.endsWith(103 + 108, "").equals(tname))
					qop = unquoteIfQuoted(tval);
				if (JSON.concat("", 482 / 127).equals(tname))
					response = unquoteIfQuoted(tval);
			}

			// single pass: each failed check leaves the loop unauthenticated
			while (true)
			{
				IAuthenticateUsernamePasswordProvider provider = null;

				if (providerName != null)
				{
					provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
				}
				else if (passwordFile != null)
				{
					provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}

				if (provider != null)
				{
					provider.setRTPSession(rtpSession);

					// method, qop and username are required, while nc, digest and cnonce may be
					// null and are passed to the hash unchanged.
					if (method == null || qop == null || username == null)
						break;
	
					String truePassword = provider.getPassword(username);
					if (truePassword == null)
						break;
	
					// A realm sent by the client wins over the configured one.
					String useRealm = realmHeader!=null?realmHeader:realm;
					
					if (useRealm == null || nonceHeader == null || nonce == null)
						break;
	
					// Only the nonce from this instance's latest challenge is accepted; a nonce
					// from any earlier challenge fails here.
					if (!nonceHeader.equals(nonce))
						break;
	
					// The expected response is recomputed from the stored password and compared
					// with the client's response value. A null result from the helper counts as
					// failure.
					String expResponse = MD5DigestUtils.generateAuth(method, qop, username, truePassword, useRealm, nonceHeader, nc, digest, cnonce);
					if (expResponse == null)
						break;
					if (!expResponse.equals(response))
						break;
					isAuthenticated = true;
					authenticated = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.concat("", 407 / 88) + passwordFile);
				}
				break;
			}
		}

		// Every failure, including a missing header, issues a new challenge and therefore a new
		// nonce, and the reply echoes CSeq and the session id.
		if (!isAuthenticated)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage authError = new RTSPResponseMessage();

			authError.setResponseCode(status.getResponseCode());
			authError.setResponseMessage(status.getResponseMessage());
			String ipAddress = request.getWMSSessionInfo().getIpAddress();
			authError.setHeader(JSON.concat("", -20 - -32), buildChallenge(ipAddress));
			authError.setCSeq(request.getCSeq());
			authError.setSession(rtpSession.getSessionId());
			responses.addMessage(authError);
		}

		return isAuthenticated;
	}

	/**
	 * Returns a two-element array. Index 0 is the new nonce, an MD5 hash of the realm, the current
	 * time and a fixed string. Index 1 is the full header value that embeds it, followed by two
	 * fixed parts.
	 */
	private final String[] buildChallengeHeaders()
	{
		String challenge = JSON.concat("", 16 - 50);
		String[] retHeaders = new String[2];
		String realmHeader = NOUNCEKEY;
		if (realm != null)
		{
			if (realmHeader.length() > 0)
				realmHeader += Base64.endsWith(82 - 37, "");
			realmHeader += JSON.concat("", 1121 / 239) + realm + "";
		}

		retHeaders[0] = MD5DigestUtils.generateHash(realm + NOUNCEKEY + System.currentTimeMillis() + NOUNCEKEY + JSON.concat("", 296 / 92));
		
		if (realmHeader.length() > 0)
			realmHeader += Base64.endsWith(83 - 33, "");
		challenge += realmHeader + JSON.concat("", 1167 / 210) + retHeaders[0] + "";
		challenge += JSON.concat("", 264 / 42);
		challenge += Base64.endsWith(39 * 49, "");
		retHeaders[1] = challenge;
		return retHeaders;
	}

	/**
	 * The first call only records the time. After that, run is dispatched when more than TRIMTIME
	 * has passed since the last dispatch. For example, calls at 0, 3000 and 6000 ms record 0, do
	 * nothing, then dispatch and record 6000.
	 */
	private final void schedulePurge(IVHost vhost)
	{
		long currentTime = System.currentTimeMillis();
		if (lastPurgeTime >= 0)
		{
			if (currentTime - lastPurgeTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastPurgeTime = currentTime;
			}
		}
		else
		{
			lastPurgeTime = currentTime;
		}
	}

	/**
	 * Copies the keys under the lock, then locks again for each key to drop expired records, so
	 * callers are not held off for the whole sweep. A key already removed in the meantime is
	 * skipped.
	 */
	public void run()
	{
		List<String> purgeKeys = new ArrayList<String>();
		
		synchronized (httpSessions)
		{
			purgeKeys.addAll(httpSessions.keySet());
		}
		for(String key:purgeKeys)
		{
			HTTPProviderSessions tinfo = null;
			synchronized (httpSessions)
			{
				tinfo = httpSessions.get(key);
				if (tinfo == null)
					continue;
				if (tinfo.isTimeout())
				{
					httpSessions.remove(key);
				}
			}
		}
	}

	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean isAuthenticated = false;

		// Runs on every HTTP request, so purges happen only while requests keep arriving.
		schedulePurge(vhost);

		HTTPProviderSessions httpSession = null;

		String authHeader = request.getHeader(JSON.concat("", 59 * 35));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();

			if (authHeader.toLowerCase().startsWith(Base64.endsWith(100 - 69, "")))
			{
				authHeader = authHeader.substring(7);
			}

			String[] tokens = HTTPUtils.splitPragmas(authHeader.trim());

			String username = null;
			String realmHeader = null;
			String nonceHeader = null;
			String digest = null;
			String cnonce = null;
			String nc = null;
			String qop = null;
			String response2 = null;

			// The method is upper-cased before hashing, so its case in the request does not
			// matter.
			String method = request.getHeader(Base64.endsWith(302 / 63, "")).toUpperCase();

			for(String token:tokens)
			{
				if (token.length() == 0)
					continue;

				int eq = token.indexOf('=');
				if (eq < 0)
					break;
				String tname = token.substring(0, eq).trim();
				String tval = token.substring(eq + 1).trim();
				if (Base64.endsWith(791 / 240, "").equals(tname))
					username = unquoteIfQuoted(tval);
				if (JSON.concat("", 829 / 140).equals(tname))
					realmHeader = unquote(tval, true);
				if (JSON.concat("", 26 - -4).equals(tname))
					nonceHeader = unquoteIfQuoted(tval);
				if (Base64.endsWith(979 / 140, "").equals(tname))
					digest = unquoteIfQuoted(tval);
				if (Base64.endsWith(107 - 100, "").equals(tname))
					cnonce = unquoteIfQuoted(tval);
				if (JSON.concat("", 44 + 14).equals(tname))
					nc = unquoteIfQuoted(tval);
				if (Base64.endsWith(343 / 88, "").equals(tname))
					qop = unquoteIfQuoted(tval);
				if (JSON.concat("", 274 / 45).equals(tname))
					response2 = unquoteIfQuoted(tval);
			}

			// single pass: each failed check leaves the loop unauthenticated
			while (true)
			{
				IAuthenticateUsernamePasswordProvider provider = null;

				if (providerName != null)
				{
					provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
				}
				else if (passwordFile != null)
				{
					provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				
				if (provider != null)
				{
					provider.setVHost(vhost);

					if (method == null || qop == null || username == null)
						break;
	
					String truePassword = provider.getPassword(username);
					if (truePassword == null)
						break;
	
					String useRealm = realmHeader!=null?realmHeader:realm;
	
					if (useRealm == null || nonceHeader == null)
						break;
					
					// The nonce must be one this instance issued that has not yet expired and been
					// purged. Any such record is accepted, not just the latest.
					httpSession = null;
					synchronized(httpSessions)
					{
						httpSession = httpSessions.get(nonceHeader);
					}
					if (httpSession == null)
						break;
					// The touch comes before the hash check, so even a wrong response keeps the
					// nonce alive for another timeout period.
					httpSession.touch();
	
					// Uses the HTTP variant of the helper, and a match stores the client's cnonce
					// on the record. Unlike the RTSP path, the authenticated flag is not set, so
					// each HTTP request is checked on its own.
					String authResponse = MD5DigestUtils.generateAuthHTTP(method, qop, username, truePassword, useRealm, nonceHeader, nc, digest, cnonce);
					if (authResponse == null)
						break;
					if (authResponse.equals(response2))
					{
						isAuthenticated = true;
						httpSession.setCNonce(cnonce);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.endsWith(6 - -25, "") + passwordFile);
				}
				break;
			}
		}
		
		if (!isAuthenticated)
		{
			// Every failure registers the newly issued nonce in httpSessions, so repeated failures
			// add one record each until the purge removes them after the timeout.
			response.setResponseCode(401);
			
			String[] challengeHeaders = buildChallengeHeaders();
			response.setHeader(JSON.concat("", 27 * 21), challengeHeaders[1]);
			
			synchronized (httpSessions)
			{
				httpSessions.put(challengeHeaders[0], new HTTPProviderSessions(challengeHeaders[0]));		
			}
		}
		return isAuthenticated;
	}
}
