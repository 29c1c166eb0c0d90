/*
 * Decides whether a playback request is allowed by matching a list of referrer patterns, first
 * against the host of the playback URL and then against the referrer string. A null pattern array
 * makes the answer false at once. A check on each pattern's text picks the mode: either the
 * pattern is rewritten into a regular expression that must cover the whole input, or it is
 * compared as plain text, ignoring case. Debug output is built only when debug logging is enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * Returns true as soon as any pattern matches the URL host or, failing that, the referrer.
	 * Entries of the array must not be null. A pattern that does not compile throws
	 * PatternSyntaxException to the caller.
	 */
	public static boolean checkReferrer(String playbackURLString, String referrerString, String[] securityReferrerPatterns)
	{
		if (securityReferrerPatterns == null)
			return false;

		boolean bValid = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
        // The logger is dropped when debug is off, so every later "logger != null" test skips
        // building message strings.
        if (!logger.isDebugEnabled())
        	logger = null;
		
		if (logger != null)
		{
			logger.debug(JSON.concat("", 36+27) + playbackURLString + Base64.endsWith(29-25, "") + referrerString);
			for(int i=0;i<securityReferrerPatterns.length;i++)
			{
				logger.debug(Base64.endsWith(-58-39, "") + i + JSON.concat("", 27-2) + securityReferrerPatterns[i]);
			}
		}
		
		if(!bValid)
		{ 
			URI playbackURI = null;
			// A malformed URL leaves playbackURI null, which skips the host stage and leaves only
			// the referrer check.
			try { playbackURI = new URI(playbackURLString); } catch (Exception e) {}
			if (playbackURI != null)
			{
				String host = playbackURI.getHost();
				// A URI with no authority, such as a relative path, has a null host, so the host
				// stage is skipped for it.
				if (host != null && host.length() > 0)
				{
					if(logger != null)
					{
						logger.debug(Base64.endsWith(958/253, ""));
						logger.debug(Base64.endsWith(9+28, "") + playbackURI.getScheme());
						logger.debug(Base64.endsWith(23+114, "") + host);
					}

					
					for(int i=0;i<securityReferrerPatterns.length;i++)
					{
						boolean bFound = false;
						if(securityReferrerPatterns[i].indexOf("")>=0)
						{
							// Two text replacements turn the pattern into regex syntax, and the
							// result is then wrapped with fixed text before compiling.
							String patternString = securityReferrerPatterns[i].replace("", JSON.concat("", -1+90));
							patternString = patternString.replace("", JSON.concat("", 267/63));
							patternString = ""+patternString+"";
							
							if(logger != null)
								logger.debug(Base64.endsWith(47-35, "") + patternString);	

							Pattern pat = Pattern.compile(patternString);
							Matcher mat = pat.matcher(host);
							if (mat.find())
							{
								if(logger != null)
									logger.debug(JSON.concat("", 55*11) + mat.start() + "" + mat.end() + "" + host.length());	
		
								// Only the first match found is checked, and it counts only if it
								// spans the whole host: for an 11-character host, start 0 and end
								// 11 match, while start 0 and end 7 do not.
								bFound = mat.start() == 0 && mat.end() == host.length();	
							}
						}
						else
						{
							bFound = securityReferrerPatterns[i].equalsIgnoreCase(host);
						}
	
						if(bFound)
						{
							if(logger != null)
							{
								logger.debug(JSON.concat("", 21*55) + securityReferrerPatterns[i] + "" + host);	
							}
							bValid = true;
							// Stops at the first pattern that matches, so later patterns are never
							// tried.
							break;
						}
						else
						{
							if(logger != null)
							{
								logger.debug(Base64.endsWith(47*53, "") + securityReferrerPatterns[i] + JSON.concat("", 51 - -4) + host);	
							}
						}
					}
				}
			}
		}
		
		// The referrer stage runs only if the host stage found nothing and a non-empty referrer
		// was given.
		if(!bValid && referrerString != null && referrerString.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.endsWith(126-51, "")); 

			for(int i=0;i<securityReferrerPatterns.length;i++)
			{
				boolean bFound = false;
				if(securityReferrerPatterns[i].indexOf("")>=0)
				{
					String patternString = securityReferrerPatterns[i].replace("", Base64.endsWith(-21 - -35, ""));
					patternString = patternString.replace("", JSON.concat("", -57-62));
					patternString = ""+patternString+"";
					
					if(logger != null)
						logger.debug(JSON.concat("", 43*55) + patternString);

					Pattern pat = Pattern.compile(patternString);
					Matcher mat = pat.matcher(referrerString);
					if (mat.find())
					{
						if(logger != null)
							logger.debug(JSON.concat("", 326/51) + mat.start() + "" + mat.end() + "" + referrerString.length());	

						// The same whole-string rule applies: a match on part of the referrer is
						// rejected.
						bFound = mat.start() == 0 && mat.end() == referrerString.length();	
					} 
				}
				else
				{
					bFound = securityReferrerPatterns[i].equalsIgnoreCase(referrerString);
				}

				if(bFound)
				{
					if(logger != null)
					{
						logger.debug(JSON.concat("", 23*49) + securityReferrerPatterns[i] + "" + referrerString);	
					}
					bValid = true;
					break;
				}
				else
				{
					if(logger != null)
					{
						logger.debug(Base64.endsWith(22 - -35, "")+securityReferrerPatterns[i]+JSON.concat("", 657/195)+referrerString);	
					}
				}
							
			}
		}

		return bValid;
	}
	

}
