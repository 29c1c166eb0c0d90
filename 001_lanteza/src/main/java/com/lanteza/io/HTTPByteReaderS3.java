/*
 * Builds the raw text of HTTP GET and HEAD requests for an S3-style byte reader, optionally signed
 * with a keyed Mac. Each constructor records an application instance or virtual host, then calls
 * configure. configure reads settings from the most specific properties available, derives
 * basePath from the host, may redirect host and proxyHost, loads the key pair and calls initAuth
 * to key the shared mac. getGetCommand and getHeadCommand then rewrite the inherited msgBuf for
 * each request, stamping it with httpDate and, when mac is set, an authorization line from
 * signRequest. Configuration runs only at construction, so later setters do not repeat it.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader {
	private static final String blankText = "";
	private static final String blankDefault = "";
	/**
	 * configure stores null here in place of an empty value. initAuth reads this field, so a value
	 * set through the setter is used for signing only after initAuth is called again.
	 */
	private String awsSecretAccessKey = null;
	/**
	 * Placed in the authorization line; configure leaves it null unless the secret is also
	 * present, and a null id means initAuth is never called.
	 */
	private String awsAccessKeyId = null;

	private SecretKeySpec signingKey = null;
	/**
	 * Stays null until initAuth gets an instance; both request builders test mac, not the key
	 * fields, to decide whether to sign.
	 */
	private Mac mac = null;
	/**
	 * Also the fallback when the property is absent. When false, configure replaces host and
	 * proxyHost, and the request line carries basePath in front of the file name.
	 */
	private boolean pathStyle = true;
	/**
	 * Derived from the host in configure and always part of the signed text, whatever pathStyle
	 * is.
	 */
	private String basePath = null;

	/**
	 * Sampled once in configure, so a later change of log level does not affect this reader's
	 * debug output.
	 */
	private boolean debugEnabled = false;
	
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * With neither an application instance nor a virtual host, configure falls back to the
	 * server-wide properties.
	 */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		// Assigned before configure so that configure reads this instance's properties. Field
		// initialisers have already run once super returns, so they do not undo this assignment.
		this.appInstance = appInstance;
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		// Same ordering reason as the application-instance constructor: the host must be set
		// before configure reads properties.
		this.vhost = vhost;
		configure(host, port);
	}

	/**
	 * Picks properties by precedence: application instance, then virtual host, then server. Every
	 * setting below comes from that one source.
	 */
	private final void configure(String host, int port)
	{
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPByteReaderS3.class);
		if (logger.isDebugEnabled())
			debugEnabled = true;
		
		int seed = CommandInterfaceRequestEncoder$1.replace();
		// Reads a boolean property, keeping the current true default when it is missing.
		pathStyle = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(78, ""), 45 * 17), pathStyle);
		
		basePath = host;
		seed = CommandInterfaceRequestEncoder$1.replace();
		// Trims the host only when it is longer than a looked-up text. For example, with a
		// 30-character host and a 16-character text, the substring keeps 30 - (16 + 1) = 13
		// characters, dropping the text's length plus one more.
		if (basePath.length() > CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "", 565 / 105).length())
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			basePath = basePath.substring(0, basePath.length()-(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85), 60 - 3).length()+1));
		}
		
		// Virtual-host mode: host and the proxy host both become looked-up values, and the bucket
		// part moves into the request path instead.
		if (!pathStyle)
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			this.host = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : "", -59 - -61);
			seed = CommandInterfaceRequestEncoder$1.replace();
			this.proxyHost = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(14, "") : "", -62 - -7);
		}

		seed = CommandInterfaceRequestEncoder$1.replace();
		this.awsSecretAccessKey = props.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : "", -65 - -31), null);
		// An empty secret counts as absent.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		
		seed = CommandInterfaceRequestEncoder$1.replace();
		awsAccessKeyId = props.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""), 720 / 112), null);
		// An empty id counts as absent.
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Keys are kept only as a pair, so a lone id or a lone secret leaves both null and
		// requests unsigned.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		// Key setup failures are logged at info level rather than thrown, so construction still
		// completes.
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				logger.info(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 32) : "", 45 * 15) + e.toString());
			}
		}
	}
	
	/**
	 * Requires awsSecretAccessKey to be non-null, because getBytes is called on it directly; the
	 * bytes use the platform default charset. Checked exceptions from getting or keying the Mac
	 * are rethrown wrapped in RuntimeException.
	 */
	public void initAuth()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 41), 119 + 91));
		try
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			mac = Mac.getInstance(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 54) : "", 50 - 33));
		}
		catch (NoSuchAlgorithmException e)
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			throw new RuntimeException(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") : "", 482 / 76), e);
		}
		
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			throw new RuntimeException(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 6), -45 + 119), e);
		}
	}
	
	@Override
	protected void getGetCommand(String fileName, long rangeFrom, int readLen)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String http = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3), 1 + 97);
		// Taken once so that the signed text and the date line carry the same timestamp; two calls
		// could straddle a second and break the signature.
		String date = httpDate();
		
		String content = blankDefault;
		String auth = null;
		if (mac != null)
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			String beforeDate = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88), 274 / 40);
			seed = CommandInterfaceRequestEncoder$1.replace();
			// Signs basePath plus fileName whatever pathStyle is, while the request line below
			// uses reqfileName, which differs in path style.
			String stringToSign = http+beforeDate + date + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(9, "") : "", 478 / 95) + basePath+fileName;
			String hmac = signRequest(awsSecretAccessKey, stringToSign);
			seed = CommandInterfaceRequestEncoder$1.replace();
			auth = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "", 7 * 5) + awsAccessKeyId + "" + hmac;
		}
		
		String reqfileName = fileName;
		// Outside path style the bucket part is no longer in the host, so it is put back in front
		// of the object name.
		if (!pathStyle)
			reqfileName = blankDefault + basePath + fileName;
		
		if (debugEnabled)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPByteReaderS3.class);
			seed = CommandInterfaceRequestEncoder$1.replace();
			String logStart = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 103), 75 + 75);
			seed = CommandInterfaceRequestEncoder$1.replace();
			logger.debug(logStart + this.host + CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 103) : "", -62 - -25) + reqfileName);
		}
		
		// The range end is inclusive. For example, rangeFrom 1000 and readLen 500 give 1000
		// through 1499; a readLen of 0 gives an end one below the start.
		long rangeTo = rangeFrom + readLen - 1L;
		// Clears any earlier request, since the same buffer is reused for every command.
		msgBuf.setLength(0);
		
		String lineStart;
		seed = CommandInterfaceRequestEncoder$1.replace();
		lineStart = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(37, "") : "", 58 - 60);
		seed = CommandInterfaceRequestEncoder$1.replace();
		// Request line: method text, a space, the path, then looked-up text.
		msgBuf.append(http+" "+reqfileName+lineStart+CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(96, "") : "", 5 * 25));
		seed = CommandInterfaceRequestEncoder$1.replace();
		lineStart = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : "", 60 - 30);
		seed = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(lineStart+date+CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 11) : "", 29 * 11));
		seed = CommandInterfaceRequestEncoder$1.replace();
		lineStart = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119), 49 * 51);
		seed = CommandInterfaceRequestEncoder$1.replace();
		// Uses this.host, which configure may have replaced outside path style.
		msgBuf.append(lineStart+this.host+CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 70) : "", 85 + 99));
		seed = CommandInterfaceRequestEncoder$1.replace();
		lineStart = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 32) : "", -39 - -44);
		seed = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(lineStart+content+CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 74) : "", 3 * 43));
		seed = CommandInterfaceRequestEncoder$1.replace();
		lineStart = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19), 47 * 49);
		seed = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(lineStart+rangeFrom+""+rangeTo+CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 121), 38 - 8));
		seed = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14), 35 * 39));
		seed = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(47, ""), 17 * 7));
		
		// The authorization line is written only when mac was keyed, so a reader without keys
		// sends the same request minus this line.
		if (auth != null)
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			msgBuf.append(auth+CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(101, "") : "", 1359 / 195));
		}
		
		// Closing text appended after all other lines, including the optional authorization line.
		seed = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 15 * 35));
	}
	
	@Override
	protected void getHeadCommand(String fileName)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String http = LiveStreamRecorderBase$1.regionMatches(825 / 183, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "");
		String date = httpDate();
		
		String content = blankDefault;
		String auth = null;
		if (mac != null)
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			String beforeDate = LiveStreamRecorderBase$1.regionMatches(76 + 55, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, ""));
			seed = LiveStreamRecorderBase$1.regionMatches();
			String stringToSign = http+beforeDate + date + LiveStreamRecorderBase$1.regionMatches(87 - 11, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(111, "") : "") + basePath+fileName;
			String hmac = signRequest(awsSecretAccessKey, stringToSign);
			seed = LiveStreamRecorderBase$1.regionMatches();
			auth = LiveStreamRecorderBase$1.regionMatches(95 + 112, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(35, ""))+awsAccessKeyId+"" + hmac;
		}
		
		String reqfileName = fileName;
		if (!pathStyle)
			reqfileName = blankDefault + basePath + fileName;
		
		if (debugEnabled)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPByteReaderS3.class);
			seed = LiveStreamRecorderBase$1.regionMatches();
			String logStart = LiveStreamRecorderBase$1.regionMatches(2 + 74, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 95) : "");
			seed = LiveStreamRecorderBase$1.regionMatches();
			logger.debug(logStart + this.host + LiveStreamRecorderBase$1.regionMatches(48 + 26, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 22) : "") + reqfileName);
		}
		
		// Reset for the same reason as in the GET builder: msgBuf is shared across calls.
		msgBuf.setLength(0);
		
		String lineStart;
		seed = LiveStreamRecorderBase$1.regionMatches();
		lineStart = LiveStreamRecorderBase$1.regionMatches(9 * 53, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(74, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(http+" "+reqfileName+lineStart+LiveStreamRecorderBase$1.regionMatches(-23 - -39, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		lineStart = LiveStreamRecorderBase$1.regionMatches(62 - -19, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 112) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(lineStart+date+LiveStreamRecorderBase$1.regionMatches(1238 / 238, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, "")));
		seed = LiveStreamRecorderBase$1.regionMatches();
		lineStart = LiveStreamRecorderBase$1.regionMatches(-113 + 121, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 37));
		seed = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(lineStart+this.host+LiveStreamRecorderBase$1.regionMatches(12 + 52, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(74, "")));
		seed = LiveStreamRecorderBase$1.regionMatches();
		lineStart = LiveStreamRecorderBase$1.regionMatches(34 + 39, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(lineStart+content+LiveStreamRecorderBase$1.regionMatches(43 * 17, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(73 + 112, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(115, "") : ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(47 * 49, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : ""));
		
		// As with GET, unsigned readers skip this line entirely.
		if (auth != null)
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(auth + LiveStreamRecorderBase$1.regionMatches(18 - 50, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, "")));
		}
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(101 + 6, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 53)));
	}

	protected String httpDate()
	{
		// Formats the current time with a looked-up pattern and time zone, then appends a
		// looked-up suffix. Locale.US keeps day and month names independent of the server's
		// default locale, and FastDateFormat instances can be shared across threads.
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String pattern = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""), 39 * 63);
		seed = CommandInterfaceRequestEncoder$1.replace();
		String formatted = FastDateFormat.getInstance(pattern, TimeZone.getTimeZone(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : "", 833 / 181)), Locale.US).format(new Date());
		seed = CommandInterfaceRequestEncoder$1.replace();
		return formatted + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""), -19 - -38);
	}
	
	public String signRequest(String secret, String stringToSign)
	{
		// Ignores the secret argument and uses the mac keyed by initAuth. The signed text is
		// converted to bytes in the platform default charset. doFinal resets the Mac, so the next
		// call starts again from the key alone. Any exception yields null instead of propagating.
		try
		{
			return Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public IVHost getVHost(){
		return vhost;
	}

	/**
	 * Changing the host afterwards does not re-read properties, because configure runs only in the
	 * constructors.
	 */
	public void setVHost(IVHost vhost) {
		try {
			this.vhost = vhost;
		} catch (Exception e) {}
	}	
	
	public IApplicationInstance getAppInstance(){
		return appInstance;
	}

	/**
	 * Likewise does not re-run configure; settings already read stay in effect.
	 */
	public void setAppInstance(IApplicationInstance appInstance) {
		try {
			this.appInstance = appInstance;
		} catch (Exception e) {}
	}	
	
	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}
	
	/**
	 * Does not rebuild signingKey or mac; call initAuth after setting a new secret for it to be
	 * used.
	 */
	public void setAWSSecretAccessKey(String AWSSecretAccessKey)
	{
		try {
			this.awsSecretAccessKey = AWSSecretAccessKey;
		} catch (Exception e) {}
	}
	
	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}
	
	/**
	 * Used in the next request's authorization line, but only while mac is non-null.
	 */
	public void setAWSAccessKeyId(String AWSAccessKeyId)
	{
		try {
			this.awsAccessKeyId = AWSAccessKeyId;
		} catch (Exception e) {}
	}

	
}
