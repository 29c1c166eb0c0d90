/*
 * Checks an HTTP request against a token whose expected digest is computed once, at construction,
 * from hashString and hashAlgorithm. The two-argument status tests the time window, then the
 * client IP, then the base URL. It stops at the first failure and returns one of the int codes
 * below. The three-argument status runs that first and only then compares the supplied hash. Each
 * failure passes a message to debug, which writes it only when debugging is enabled.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TokenDigest;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class SecureTokenHTTP extends SecureTokenDef
{
	/**
	 * Result codes returned by status; neither status method here returns NO_TOKEN.
	 */
	public static final int NO_TOKEN = -1;
	public static final int IS_VALID = 0;
	public static final int HASH_MISMATCH = 1;
	public static final int CLIENTIP_MISMATCH = 2;
	public static final int TIME_INVALID = 3;

	/**
	 * debug takes its logger and class name from SecureTokenDef, not from this subclass.
	 */
	private static final Class<SecureTokenDef> ownerClass = SecureTokenDef.class;
	
	private boolean debugEnabled = false;

	private String hashAlgorithm = null;
	/**
	 * Validity window in seconds since the epoch; a value of 0 or below turns off the check on
	 * that side.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private IApplicationInstance applicationInstance = null;
	private String hashString = null;
	private String expectedHash = null;
	/**
	 * Seconds since the epoch, set at construction and refreshed on every call to either status
	 * method.
	 */
	private long lastValidationTime = 0L;
	/**
	 * When null, status skips the client IP check.
	 */
	private String clientIP = null;
	private String baseURL = null;

	public SecureTokenHTTP(IApplicationInstance appInstance, String hashString, String hashAlgorithm, boolean debugEnabled)
	{
		super(null, null);
		this.applicationInstance = appInstance;
		this.debugEnabled = debugEnabled;
		this.hashString = hashString;
		this.hashAlgorithm = hashAlgorithm;

		// The digest is computed only here, so later calls to setHashString or setHashAlgorithm
		// leave the value of getHash unchanged.
		expectedHash = TokenDigest.digest(this.hashString,this.hashAlgorithm);
		
	    lastValidationTime = System.currentTimeMillis()/1000L;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long hlsSessionStartTime)
	{
		this.startTime = hlsSessionStartTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long hlsSessionEndTime)
	{
		this.endTime = hlsSessionEndTime;
	}

	public String getClientIP()
	{
		return clientIP;
	}

	public void setClientIP(String clientIP)
	{
		this.clientIP = clientIP;
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}
	
	public String getHashString()
	{
		return hashString;
	}

	public void setHashString(String hashString)
	{
		this.hashString = hashString;
	}
	
	public long getLastValidationTime()
	{
		return lastValidationTime;
	}

	public String getHash()
	{
		return this.expectedHash;
	}

	public String getBaseURL()
	{
		return baseURL;
	}

	public void setBaseURL(String baseURL)
	{
		this.baseURL = baseURL;
	}
	
	public int status(String clientIP, String baseURL, String hash)
	{
		int ret = status(clientIP, baseURL);
		
		// The hash is compared only after the time, IP and URL checks pass; a null hash never
		// equals the expected digest, so it yields HASH_MISMATCH.
		if(ret == IS_VALID && !this.expectedHash.equals(hash))
		{
			ret = HASH_MISMATCH;
			// The debug line includes both the received hash and the expected digest.
			String contextStr = applicationInstance.getContextStr();
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 71) : "", 21 * 23);
			int seed2 = CommandInterfaceRequestEncoder$1.replace();
			debug(ownerClass, contextStr, prefix + hash + CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(61, ""), -19 - -17) + this.expectedHash);
		}

		if(baseURL != null && ret == IS_VALID && !this.baseURL.equals(baseURL))
		{
			// A base URL mismatch reuses HASH_MISMATCH, since there is no separate code for it.
			ret = HASH_MISMATCH;
			String contextStr = applicationInstance.getContextStr();
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, ""), 991 / 194);
			int seed2 = CommandInterfaceRequestEncoder$1.replace();
			debug(ownerClass, contextStr, prefix + hash + CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(31, ""), 969 / 197) + this.baseURL);
		}
		
		return ret;
	}

	public int status(String clientIP, String baseURL)
	{
		int ret = IS_VALID;
	    // Current time in whole seconds, compared directly with startTime and endTime, so those
	    // must be in seconds too.
	    lastValidationTime = System.currentTimeMillis()/1000L;
		
	    // Equality passes on both sides: with startTime 1000 a check at second 1000 is valid and
	    // one at 999 gives TIME_INVALID; with endTime 2000, second 2000 passes and 2001 fails.
	    if(startTime > 0 && lastValidationTime < startTime)
	    {
	    	ret = TIME_INVALID;
			String contextStr = applicationInstance.getContextStr();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(116 / 31, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(72, "") : "");
			long validationTime = lastValidationTime;
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			debug(ownerClass, contextStr, prefix + validationTime + LiveStreamRecorderBase$1.regionMatches(63 * 5, seed2 * 3 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 68)) + startTime);
	    }
	    else if(endTime > 0 && lastValidationTime > endTime)
	    {
	    	ret = TIME_INVALID;
			String contextStr = applicationInstance.getContextStr();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(47 - 35, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(47, "") : "");
			long validationTime = lastValidationTime;
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			debug(ownerClass, contextStr, prefix + validationTime + LiveStreamRecorderBase$1.regionMatches(2 - -37, seed2 * 4 % seed2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(97, "")) + this.endTime);
	    }
	    else if(this.clientIP != null && !this.clientIP.equals(clientIP)) 
	    {
	    	ret = CLIENTIP_MISMATCH;
			String contextStr = applicationInstance.getContextStr();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(46 + 53, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(24, "") : "");
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			debug(ownerClass, contextStr, prefix + clientIP + LiveStreamRecorderBase$1.regionMatches(5 * 15, seed2 * 4 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(7, "") : "") + this.clientIP);
		}
		else if(baseURL != null && !baseURL.equals(this.baseURL))
		{
			ret = HASH_MISMATCH;
			String contextStr = applicationInstance.getContextStr();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(377 / 64, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : "");
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			debug(ownerClass, contextStr, prefix + clientIP + LiveStreamRecorderBase$1.regionMatches(5 * 45, seed2 * 3 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 4)) + this.baseURL);
		}

		return ret;
	}

	protected void debug(Class ownerClass, String microContext, String logMsg)
	{
		// Messages go out at info level only when debugEnabled was true in the constructor;
		// callers still build the message string either way.
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(ownerClass).info(
					"" + microContext + ""
					+ ownerClass.getSimpleName() + ""
							+ logMsg);
		}
	}

}
