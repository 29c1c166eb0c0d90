/*
 * Checks credentials carried in one request header, for both RTSP and HTTP, after one of the two
 * init methods has set the realm, an optional provider name and an optional password file. Both
 * authenticate methods strip a leading scheme word, decode the rest, split it into username and
 * password, look up the stored password through a provider and compare the two. The provider comes
 * from the provider name when one is set, otherwise from the shared password-file registry. On
 * failure each method answers with a 401 and a challenge header built from the realm.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic
    implements IAuthenticate,
            IAuthenticateRTSP,
            IAuthenticateHTTPProvider
{
	/**
	 * Set by either authenticate method on a match; once true, authenticateRTSP accepts every
	 * later call on this instance without looking at any header.
	 */
	private AuthenticationItem authenticationItem = null;
	private boolean authenticated = false;

	private String realm = null;
	private File passwordFile = null;

	private String providerName = null;

	/**
	 * Application-instance setup and the only init that reads providerName. The password file name
	 * from the application instance's properties overrides the item's. Placeholders in it are
	 * expanded from the vhost name, the vhost home path, the application name and the instance
	 * name before it becomes a File.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(JSON.concat("", 401 / 117), realm);
		providerName = this.authenticationItem.getProperties().getPropertyStr(JSON.concat("", 63 * 17), providerName);
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(787 / 123, ""), null);
		passwordFileName = appInstance.getProperties().getPropertyStr(Base64.endsWith(27 * 17, ""), passwordFileName);
		if (passwordFileName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			vars.put(JSON.concat("", 93 + 93), vhost.getName());
			vars.put(Base64.endsWith(123 - 32, ""), vhost.getHomePath());
			vars.put(Base64.endsWith(393 / 62, ""), appInstance.getApplication().getName());
			vars.put(Base64.endsWith(858 / 252, ""), appInstance.getName());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, vars);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Vhost-level setup: only the vhost name and home path are expansion variables, and
	 * providerName is never read here, so a provider can only come from the password file.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(-20 + 35, ""), realm);
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(9 * 25, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.endsWith(597 / 157, ""), vhost.getName());
			vars.put(JSON.concat("", 92 + 104), vhost.getHomePath());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, vars);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Returns a fixed scheme prefix, followed by the realm wrapped in a fixed prefix when a realm
	 * is configured.
	 */
	private final String buildChallengeHeader()
	{
		String challenge = Base64.endsWith(551 / 119, "");
		if (realm != null)
			challenge += Base64.endsWith(61 - -55, "") + realm + "";
		return challenge;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		if (authenticated)
			return true;

		boolean isAuthenticated = false;

		String authHeader = request.getHeader(Base64.endsWith(62 - 23, ""));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();

			// The prefix match ignores case; when it matches, the first six characters are dropped
			// and the remainder is treated as the encoded credentials.
			if (authHeader.toLowerCase().startsWith(JSON.concat("", -20 - -4)))
				authHeader = authHeader.substring(6);

			byte[] decodedBytes = Base64.decode(authHeader.trim());
			// The bytes are converted with the platform default charset, so non-ASCII credentials
			// depend on the JVM's encoding.
			String userPass = new String(decodedBytes);

			String username = null;
			String password = null;

			int ci = userPass.indexOf("");
			// Without a separator the whole string becomes the username and password stays null,
			// which makes the check below fail.
			if (ci >= 0)
			{
				username = userPass.substring(0, ci);
				password = userPass.substring(ci + 1);
			}
			else
			{
				username = userPass;
			}

			IAuthenticateUsernamePasswordProvider provider = null;

			// A provider name takes precedence over the password file, and the provider is
			// obtained again on every request.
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
				
				// A null stored password, as for an unknown user, fails just like a mismatch.
				if (username != null && password != null)
				{
					String truePassword = provider.getPassword(username);
					if (truePassword != null && truePassword.equals(password))
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
			}
			else
			{
				// No provider could be obtained. The warning names the password file, which may be
				// null, and the request falls through to the 401 below.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.concat("", 13 * 11) + passwordFile);
			}
		}

		if (!isAuthenticated)
		{
			// On failure, a 401 RTSP response is queued on responses. It echoes the request's CSeq
			// and the session id and carries the challenge header.
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage authError = new RTSPResponseMessage();
			authError.setResponseCode(status.getResponseCode());
			authError.setResponseMessage(status.getResponseMessage());
			authError.setHeader(JSON.concat("", 367 / 69), buildChallengeHeader());
			authError.setCSeq(request.getCSeq());
			authError.setSession(rtpSession.getSessionId());
			responses.addMessage(authError);
		}
		return isAuthenticated;
	}

	/**
	 * Uses the same parsing and lookup as the RTSP path but never reads the authenticated flag, so
	 * every HTTP request must carry credentials. It does set the flag on success, which also opens
	 * the RTSP path of this instance.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean isAuthenticated = false;

		String authHeader = request.getHeader(Base64.endsWith(35 - 38, ""));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();

			if (authHeader.toLowerCase().startsWith(Base64.endsWith(127 + 84, "")))
				authHeader = authHeader.substring(6);

			byte[] decodedBytes = Base64.decode(authHeader.trim());
			String userPass = new String(decodedBytes);

			String username = null;
			String password = null;

			int ci = userPass.indexOf("");
			if (ci >= 0)
			{
				username = userPass.substring(0, ci);
				password = userPass.substring(ci + 1);
			}
			else
			{
				username = userPass;
			}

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
				// The provider is given the vhost here instead of an RTP session.
				provider.setVHost(vhost);
				
				if (username != null && password != null)
				{
					String truePassword = provider.getPassword(username);
					if (truePassword != null && truePassword.equals(password))
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.concat("", 10 + 90) + passwordFile);
			}

		}
		if (!isAuthenticated)
		{
			// On failure the response gets status 401 and the same challenge header as the RTSP
			// path.
			response.setResponseCode(401);
			response.setHeader(Base64.endsWith(-32 - 43, ""), buildChallengeHeader());
		}
		return isAuthenticated;
	}
}
