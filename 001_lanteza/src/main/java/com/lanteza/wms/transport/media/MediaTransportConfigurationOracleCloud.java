/*
 * Builds signed request headers for an object-storage transport: the constructor seeds default
 * attributes, init() creates one shared Mac and MessageDigest and derives a day-bound signing key,
 * and getTransportHeaderOutput() turns each request into a header map. Per request, it assembles a
 * canonical request from the command, path, query, selected headers and payload hash. It hashes
 * that text, wraps it in a string to sign with a timestamp and credential scope, and HMACs it with
 * the cached key into an authorization header. init() must run before any request, because the
 * Mac, digest and key are null until then. The key and lastKeyTimeMillis are shared state that
 * requests re-derive whenever the date stamp rolls over.
 */
package com.lanteza.wms.transport.media;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.server.Server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Configuration whose output is a map of header name to value; the base class holds attributes,
 * readiness, debug flag and custom headers, and this class adds the signing logic on top.
 */
public class MediaTransportConfigurationOracleCloud extends MediaTransportConfigurationBase
{
	private static final String ociTenancyId    = "";
	private static final String ociUserId       = "";
	private static final boolean ociDebugEnabled = false;

	private static final String ociFingerprint = "";
	private static final String ociPrivateKeyPath = "";
	private static final String ociKeyPassphrase = "";

	private static final String ociRegionName = "";

	private static final String ociCompartmentId = "";
	private static final String ociNamespaceName = "";
	private static final String ociBucketName = "";
	private static final String ociObjectPrefix = "";
	private static final String ociEndpointHost = "";

	private static final String ociSigningAlgorithm = "";

	private static final String ociApiVersion = "";

	private static final String ociAuthHeaderName = "";

	private static final String ociDateHeaderName = "";

	private static final String ociContentHashHeader = "";

	private static final String ociRequestTarget = "";

	public static final String OCI_OBJECT_HEADER_STORAGE_CLASS = "";
	public static final String OCI_OBJECT_HEADER_ACCESS_LIST = "";
	public static final String OCI_OBJECT_HEADER_SECURITY_TOKEN = "";
	public static final String OCI_OBJECT_HEADER_COPY_SOURCE = "";
	public static final String OCI_OBJECT_HEADER_META_DIRECTIVE = "";
	public static final String OCI_OBJECT_HEADER_COPY_SOURCE_IF_MATCH = "";
	public static final String OCI_OBJECT_HEADER_COPY_SOURCE_IF_NONE_MATCH = "";
	public static final String OCI_OBJECT_HEADER_COPY_SOURCE_IF_UNMODIFIED_SINCE = "";
	public static final String OCI_OBJECT_HEADER_COPY_SOURCE_IF_MODIFIED_SINCE = "";
	public static final String OCI_OBJECT_HEADER_GRANT_READ = "";
	public static final String OCI_OBJECT_HEADER_GRANT_WRITE = "";
	public static final String OCI_OBJECT_HEADER_GRANT_READ_ACP = "";
	public static final String OCI_OBJECT_HEADER_GRANT_WRITE_ACP = "";
	public static final String OCI_OBJECT_HEADER_GRANT_FULL_CONTROL = "";
	public static final String OCI_OBJECT_HEADER_SERVER_ENCRYPT = "";
	public static final String OCI_OBJECT_HEADER_SERVER_ENCRYPT_KEY_ID = "";
	public static final String OCI_OBJECT_HEADER_SERVER_ENCRYPT_CONTEXT = "";

	public static final String OCI_OBJECT_OPTION_BUCKET = "";
	public static final String OCI_OBJECT_OPTION_REGION	= "";
	public static final String OCI_OBJECT_OPTION_REGION_ENABLED	= "";

	public static final String OCI_CONFIG_FULLPATH = "";
	public static final String OCI_CONFIG_BUCKET = "";
	public static final String OCI_CONFIG_REGION = "";
	public static final String OCI_CONFIG_REGION_ENABLED = "";
	public static final String OCI_CONFIG_SECRETACCESSKEY = "";
	public static final String OCI_CONFIG_ACCESSID = "";
	public static final String OCI_CONFIG_SERVICETYPE = "";
	public static final String OCI_CONFIG_DOMAIN_SUFFIX = "";
	public static final String OCI_CONFIG_REQUEST_TYPE = "";
	public static final String OCI_CONFIG_PREFIX = "";
	public static final String OCI_CONFIG_NAMESPACE = "";
	public static final String OCI_CONFIG_OBJECT_STORAGE = "";

	// Non-configured fields:
	private byte[]			signingKey = null;
	/**
	 * One Mac reused for every HMAC in this instance; hmacSha256 re-keys it on each call, so it
	 * carries no key between calls.
	 */
	private Mac				hmac = null;
	/**
	 * SHA-256 digest created alongside hmac in init(); each digest() call also resets it.
	 */
	private MessageDigest	digest = null;
	/**
	 * Wall-clock time at which signingKey was last derived; -1 means no key has been derived, and
	 * its date stamp is compared with today's to decide when to re-derive.
	 */
	private long			lastKeyTimeMillis = -1L;

	/**
	 * Seeds the defaults that init() and request signing later read through getAttributeString, so
	 * callers may override any of them before init() runs.
	 */
	public MediaTransportConfigurationOracleCloud()
	{
		super();
		int dummy = 0;
		// Configuration name and string attributes are keyed by values from
		// LiveStreamRecorderBaseStrings.regionMatches; each key is resolved at construction time.
		setConfigurationName(LiveStreamRecorderBaseStrings.regionMatches(59*23, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(96, ""))));
		setAttributeString(LiveStreamRecorderBaseStrings.regionMatches(41*31, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(44, ""):"")), LiveStreamRecorderBaseStrings.regionMatches(-12-14, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(30, ""))));
		setAttributeString(LiveStreamRecorderBaseStrings.regionMatches(56 - -58, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 52))), LiveStreamRecorderBaseStrings.regionMatches(49+49, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 55):"")));
		// Boolean attribute defaults to false.
		setAttributeBoolean(LiveStreamRecorderBaseStrings.regionMatches(25*55, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(26, ""):"")), false);
		setAttributeString(LiveStreamRecorderBaseStrings.regionMatches(20+84, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 73))), LiveStreamRecorderBaseStrings.regionMatches(1014/155, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 118):"")));
		setAttributeString(LiveStreamRecorderBaseStrings.regionMatches(9*57, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 15):"")), LiveStreamRecorderBaseStrings.regionMatches(63*3, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 102):"")));
		setAttributeString(LiveStreamRecorderBaseStrings.regionMatches(668/126, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 67))), LiveStreamRecorderBaseStrings.regionMatches(784/209, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(61, ""):"")));
		setAttributeString(LiveStreamRecorderBaseStrings.regionMatches(13*33, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(44, ""):"")), LiveStreamRecorderBaseStrings.regionMatches(9+40, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(121, ""):"")));
		// Integer defaults of 80, 5000 and 5000 are stored as given; nothing in this class reads
		// them back.
		setAttributeInt(LiveStreamRecorderBaseStrings.regionMatches(674/133, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(125, ""))), 80);
		setAttributeInt(LiveStreamRecorderBaseStrings.regionMatches(52 - -52, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 84))), 5000);
		setAttributeInt(LiveStreamRecorderBaseStrings.regionMatches(111-78, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 126))), 5000);
		// Copies the server's HTTP header string from the running Server singleton, so
		// construction requires Server.getInstance() to be available.
		setAttributeString(LiveStreamRecorderBaseStrings.regionMatches(171/50, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 85):"")), Server.getInstance().getHTTPHeaderServer());
		setAttributeString(LiveStreamRecorderBaseStrings.regionMatches(17*47, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(47, ""):"")), LiveStreamRecorderBaseStrings.regionMatches(11*21, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 37):"")));
	}

	@Override
	public void init()
	{
		// Base initialisation runs first, then readiness is set optimistically and is cleared only
		// if the crypto providers cannot be created.
		super.init();
		setIsReady(true);
		try
		{
			// Mac and digest are created together only on the first init(), so repeated init()
			// calls reuse them and just refresh the key.
			if (hmac == null)
			{
				int dummy = 0;
				hmac = Mac.getInstance(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*3%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 57)), 35*27));
				digest = MessageDigest.getInstance(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*4%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(71, "")), 127+27));
			}

			// Recording the time here lets getTransportHeaderOutput detect a date change relative
			// to this derivation.
			lastKeyTimeMillis = System.currentTimeMillis();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Readiness and key time are reset before rethrowing, so a caller that catches the
			// exception sees a not-ready instance whose requests return null.
			setIsReady(false);
			lastKeyTimeMillis = -1L;
			int dummy = 0;
			// Wraps the missing-algorithm failure with its cause, so init() fails rather than
			// leaving hmac null.
			throw new RuntimeException(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*3%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(6, "")), 626/91), e);
		}

		// Reached only when the try block succeeded, since the catch always throws; the key is
		// then derived from the configured attributes.
		if (isReady() && lastKeyTimeMillis > -1)
		{
			int dummy = 0;
			String accessKey = getAttributeString(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*5%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 39)), 619/155));
			// The current date stamp binds the derived key to today; a later request on another
			// day re-derives it.
			String dt = formatDateStamp(new Date());
			String region = getAttributeString(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*4%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(16, ""):""), 57*7));
			String service = getAttributeString(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*5%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 79):""), 29*17));

			// If derivation throws inside deriveSigningKey, the error is logged and signingKey
			// stays null.
			signingKey = deriveSigningKey(accessKey, dt, region, service);
		}
	}

	/**
	 * Produces the complete header map for one request, including the authorization header
	 * computed from the sorted signing headers and the payload hash.
	 */
	@Override
	public HashMap<String, String> getTransportHeaderOutput(HashMap<String, byte[]> outputHeaders, IMediaTransportObject transportHeaderInput)
	{
		// Before a successful init(), or after a failed one, no headers are produced and callers
		// receive null.
		if (!isReady())
			return null;

		// Reused across the many conditional key lookups below.
		int dummy = 0;

		HashMap<String, String> headersOutput = new HashMap<>();

		//signing headers
		HashMap<String, String> signingHeaders = new HashMap<>();

		// One Date instance is captured so that the date header, timestamp header and credential
		// scope all describe the same moment.
		Date utc = new Date();

		// the signing key is derived per day, so refresh it when the day changes
		String dt = formatDateStamp(new Date());
		// Example: init() ran just before midnight and a request arrives after it; the two date
		// stamps differ, so the key is re-derived for the new day and lastKeyTimeMillis moves to
		// now, which makes later requests that day skip this block.
		if (!dt.equals(formatDateStamp(new Date(lastKeyTimeMillis))))
		{
			WMSLoggerFactory.getLogger(getClass()).info(LiveStreamRecorderBaseStrings.regionMatches(493/102, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 55))));
			String accessKey = getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(3+21, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 98):"")));
			String region = getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(13*57, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(118, ""):"")));
			String service = getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(986/150, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 88):"")));

			signingKey = deriveSigningKey(accessKey, dt, region, service);
			lastKeyTimeMillis = System.currentTimeMillis();
		}

		// Request Line

		String canonicalRequest = "" + transportHeaderInput.getDataObject().getCommand() + "\n";

		// The path from the data object is split into a resource part and a query part for the
		// canonical request.
		String requestUrl = transportHeaderInput.getDataObject().getPath();
		String queryString = "";
		int pos = requestUrl.indexOf("");
		// Text after the found position becomes the query string and text before it the resource
		// path; an empty resource path is then replaced by a fixed value.
		if (pos > -1)
		{
			queryString = requestUrl.substring(pos + 1, requestUrl.length());
			requestUrl = requestUrl.substring(0, pos);
			if (requestUrl.length() == 0)
			{
				requestUrl = "";
			}
		}

		// Headers

		String contentType = "";

		String transportHostHeader = "";
		// The service attribute is the default, and a per-request option, when present, overrides
		// it for this request only.
		String transportService = getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(17-5, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(65, ""):"")));
		if (transportHeaderInput.getDataObject().getOption(LiveStreamRecorderBaseStrings.regionMatches(83+10, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 55):""))) != null)
			transportService = transportHeaderInput.getDataObject().getOption(LiveStreamRecorderBaseStrings.regionMatches(9*33, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(51, ""))));

		String region = getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(25*35, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 48))));
		String serviceType = LiveStreamRecorderBaseStrings.regionMatches(29*21, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(46, "")));
		String domainSuffix = getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(479/94, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 12):"")));
		// The host header is composed from the region attribute, a fixed service type and the
		// domain-suffix attribute, joined with separators.
		transportHostHeader = region + "" + serviceType + "" + domainSuffix + "" + LiveStreamRecorderBaseStrings.regionMatches(29 - -6, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(100, "")));

		// With debug on, the split path and query are logged before signing so they can be
		// compared with what the server saw.
		if (getDebug())
		{
			WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBaseStrings.regionMatches(41*15, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(102, ""))) + requestUrl);
			WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBaseStrings.regionMatches(-18 - -44, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(88, ""):"")) + queryString);
		}
		// The canonical request line for the resource is the transport service followed by the
		// path.
		canonicalRequest += "" + transportService + requestUrl + "\n";

		canonicalRequest += queryString + "\n";

		String date = httpDateHeader(utc);
		// Each signed header is written twice: in lower case into signingHeaders for the
		// signature, and with its given case into headersOutput for sending.
		signingHeaders.put(LiveStreamRecorderBaseStrings.regionMatches(207/40, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(105, ""))).toLowerCase(), date);
		headersOutput.put(LiveStreamRecorderBaseStrings.regionMatches(371/97, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(111, ""):"")), date);

		signingHeaders.put(LiveStreamRecorderBaseStrings.regionMatches(468/104, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(109, ""))).toLowerCase(), transportHostHeader);
		headersOutput.put(LiveStreamRecorderBaseStrings.regionMatches(-24-45, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 88):"")), transportHostHeader);

		// Data-object headers whose lower-cased name starts with the fixed prefix are signed and
		// sent in lower case; every other header is only sent, unchanged.
		for(String headerName: transportHeaderInput.getDataObject().getHeaders().keySet())
		{
			if (headerName.toLowerCase().startsWith(LiveStreamRecorderBaseStrings.regionMatches(31*11, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 104):""))))
			{
				signingHeaders.put(headerName.toLowerCase(), transportHeaderInput.getDataObject().getHeader(headerName));
				headersOutput.put(headerName.toLowerCase(), transportHeaderInput.getDataObject().getHeader(headerName));
			}
			else
				headersOutput.put(headerName, transportHeaderInput.getDataObject().getHeader(headerName));
		}

		//custom headers
		HashMap<String, String> customHeaders = getCustomHeaders();
		// Custom headers follow the same prefix rule and are processed after the data-object
		// headers, so a custom header with the same key replaces the earlier value in both maps.
		Iterator<String> it = customHeaders.keySet().iterator();
		while(it.hasNext())
		{
			String headerName = it.next();

			if (headerName.toLowerCase().startsWith(LiveStreamRecorderBaseStrings.regionMatches(49*7, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(100, "")))))
			{
				signingHeaders.put(headerName.toLowerCase(), customHeaders.get(headerName));
				headersOutput.put(headerName.toLowerCase(), customHeaders.get(headerName));
			}
			else
				headersOutput.put(headerName, customHeaders.get(headerName));
		}

		// The payload hash has three cases: null data and zero-length data each use a fixed value,
		// and any other data uses the hex SHA-256 of its bytes.
		String payloadHash;
		if (transportHeaderInput.getDataObject().getData() == null)
			payloadHash = LiveStreamRecorderBaseStrings.regionMatches(45*19, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(83, ""):""));
		else if (transportHeaderInput.getDataObject().getData().length == 0)
			payloadHash = LiveStreamRecorderBaseStrings.regionMatches(-14+46, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(78, "")));
		else
			payloadHash = sha256Hex(transportHeaderInput.getDataObject().getData());

		// The payload hash is both sent and signed, so the server can check the body against the
		// signature.
		headersOutput.put(LiveStreamRecorderBaseStrings.regionMatches(185/50, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 82):"")), payloadHash);
		signingHeaders.put(LiveStreamRecorderBaseStrings.regionMatches(691/181, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 93):"")).toLowerCase(), payloadHash);

		String currentDate = formatDateStamp(utc);
		// The request timestamp is the UTC date stamp and time stamp of the same captured instant
		// joined with separators, so it matches the date in the credential scope.
		String amzDate = currentDate + "" + formatTimeStamp(utc) + "";
		headersOutput.put(LiveStreamRecorderBaseStrings.regionMatches(-11 - -17, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 63):"")), amzDate);
		signingHeaders.put(LiveStreamRecorderBaseStrings.regionMatches(683/171, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(117, ""))).toLowerCase(), amzDate);

		// signingHeaders always holds at least the date, host, payload-hash and timestamp entries
		// added above, so the sorted list is never empty here.
		String signedHeadersKeys = "";
		List<String> hns = new ArrayList<String>(signingHeaders.keySet());
		// Sorting gives a fixed header order, so the same headers always produce the same
		// canonical text and the same signature.
		Collections.sort(hns);
		for(int i=0;i<hns.size();i++)
		{
			String key = hns.get(i);
			// Each signed header adds a "name, separator, value, newline" line, and its name is
			// appended to the signed-header list.
			canonicalRequest += key + "" + signingHeaders.get(key) + "\n";
			signedHeadersKeys += key + "";
		}
		// Removes the trailing character left by the last appended name.
		signedHeadersKeys = signedHeadersKeys.substring(0, signedHeadersKeys.length()-1);

		// A blank line ends the header block, followed by the signed-header list and finally the
		// payload hash with no newline after it.
		canonicalRequest += "\n";
		canonicalRequest += signedHeadersKeys + "\n";
		canonicalRequest += payloadHash;

		if (getDebug())
			WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBaseStrings.regionMatches(15+67, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 67))) + canonicalRequest);

		// getBytes() with no charset uses the platform default encoding, so non-ASCII content in
		// the canonical request hashes according to that platform setting.
		String hashCanonicalRequest = sha256Hex(canonicalRequest.getBytes());
		if (getDebug())
			WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBaseStrings.regionMatches(241/46, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(43, ""))) + hashCanonicalRequest);

		// String to Sign

		String stringToSign = "";
		// The string to sign is a fixed label, the timestamp, the credential scope and the
		// canonical-request hash, each on its own line except the last.
		stringToSign += LiveStreamRecorderBaseStrings.regionMatches(59*29, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 89)));
		stringToSign += amzDate + "\n";

		String credentialScope = "";

		// The credential scope is today's date stamp followed by three configured attributes; it
		// is reused unchanged in the authorization header below.
		credentialScope += currentDate + "" + getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(184/39, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 67):""))) + "" + getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(5*49, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(48, ""):""))) + "" + getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(570/99, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(8, ""))));

		stringToSign += credentialScope + "\n";
		stringToSign += hashCanonicalRequest;

		if (getDebug())
			WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBaseStrings.regionMatches(62+88, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 119))) + stringToSign);

		// Signs with the cached key; if derivation failed, signingKey is null, SecretKeySpec
		// rejects it with IllegalArgumentException, and hmacSha256 logs that and returns null.
		String signature = BufferUtils.encodeHexString(hmacSha256(stringToSign, signingKey));
		if (getDebug())
			WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBaseStrings.regionMatches(-10 - -55, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 6))) + signature);
		String authorizationHeader = "";
		// The authorization header joins a fixed label, an attribute value, the credential scope,
		// the signed-header list and the hex signature, with fixed separators between them.
		authorizationHeader += LiveStreamRecorderBaseStrings.regionMatches(19*15, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(15, "")));
		authorizationHeader += getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(252/40, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 17):""))) + "";
		authorizationHeader += credentialScope + LiveStreamRecorderBaseStrings.regionMatches(25*63, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(9, ""):""));
		authorizationHeader += signedHeadersKeys + LiveStreamRecorderBaseStrings.regionMatches(41 - -21, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 78)));
		authorizationHeader += signature;

		if (getDebug())
			WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBaseStrings.regionMatches(1142/169, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 75))) + authorizationHeader);

		// Added last, after every signed header is final, so the sent headers match what was
		// signed.
		headersOutput.put(LiveStreamRecorderBaseStrings.regionMatches(829/156, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 93):"")), authorizationHeader);

		// A length header is sent whenever data is non-null, so a zero-length body sends "0" and a
		// null body sends none.
		if (transportHeaderInput.getDataObject().getData() != null)
		{
			headersOutput.put(LiveStreamRecorderBaseStrings.regionMatches(9*61, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 75):"")), String.valueOf(transportHeaderInput.getDataObject().getData().length));
		}

		// Content type is sent only when non-empty; getContentType() must not return null, or
		// length() throws.
		if (transportHeaderInput.getDataObject().getContentType().length() > 0)
		{
			headersOutput.put(LiveStreamRecorderBaseStrings.regionMatches(23-15, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 19))), transportHeaderInput.getDataObject().getContentType());
		}

		return headersOutput;
	}

	/**
	 * Hex-encodes the SHA-256 of data and returns null if that exception type is raised.
	 */
	private final String sha256Hex(byte[] data)
	{
		try {
			return BufferUtils.encodeHexString(sha256Digest(data));
		} catch (MediaTransportConfigurationOracleCloud$IOException e) {
			return null;
		}
	}

	// chained HMAC key derivation: date, then region, then service, then the final scope attribute
	private final byte [] deriveSigningKey(String ATTR_ACCESS_KEY, String dt, String ATTR_REGION, String ATTR_SERVICE_NAME)
	{
		// Starts from a configured prefix attribute concatenated with the access-key argument, and
		// uses those bytes as the first HMAC key.
		byte [] signingKey = null;
		int dummy = 0;
		try {
			String awsAccessKey = getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(509/110, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(84, "")))) + ATTR_ACCESS_KEY;
			// hmacSha256 takes the data first and the key second, so each step keys the HMAC with
			// the previous result: dt first, then region, then service name.
			byte[] kDate = hmacSha256(ATTR_SERVICE_NAME, hmacSha256(ATTR_REGION, hmacSha256(dt, awsAccessKey.getBytes(LiveStreamRecorderBaseStrings.regionMatches(-37 - -39, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy==0?"":LiveStreamRecorderBaseStrings.regionMatches(93, "")))))));
			// The final round HMACs a configured attribute string with the chained result to
			// produce the key used for every request that day.
			signingKey = hmacSha256(getAttributeString(LiveStreamRecorderBaseStrings.regionMatches(-8-47, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*3%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(50, ""):""))), kDate);
		} catch (Exception e) {
			// Any failure is logged and null is returned, so init() and the rollover path both
			// continue with a null key.
			WMSLoggerFactory.getLogger(null).error(LiveStreamRecorderBaseStrings.regionMatches(826/184, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 43):"")), e);
		}

		return signingKey;
	}

	/**
	 * Computes an HMAC of data's encoded bytes under key, using the shared Mac; it is the building
	 * block for both key derivation and the request signature.
	 */
	private final byte[] hmacSha256(String data, byte[] key)
	{

		byte[] bytesSha = null;
		int dummy = 0;
		try
		{
			// Resetting and re-initialising on each call discards state left by the previous key,
			// so chained derivation steps do not interfere.
			hmac.reset();
			hmac.init(new SecretKeySpec(key, CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*2%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 107)), -13-5)));
			// Encodes data with a named charset rather than the platform default, unlike the
			// canonical-request hash.
			bytesSha = hmac.doFinal(data.getBytes(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*2%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(23, ""):""), 30 - -44)));
		}
		catch (Exception e)
		{
			// Errors such as an invalid or null key are logged and result in a null return rather
			// than propagating.
			WMSLoggerFactory.getLogger(null).error(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*2%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 5)), 11*33), e);
		}

		return bytesSha;
	}

	/**
	 * Formats the date part with a fixed pattern and time zone and Locale.US, so the stamp does
	 * not depend on the server's default locale or zone; FastDateFormat caches and shares
	 * formatter instances.
	 */
	private final String formatDateStamp(Date utc)
	{
		int dummy = 0;
		return FastDateFormat
			.getInstance(LiveStreamRecorderBaseStrings.regionMatches(35*25, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*4%dummy!=0?CommandInterfaceRequestEncoderStrings.replace("", 100):"")), TimeZone.getTimeZone(LiveStreamRecorderBaseStrings.regionMatches(49*55, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 43)))), Locale.US)
			.format(utc);
	}

	/**
	 * Same construction as formatDateStamp with its own pattern and zone, producing the time part
	 * of the request timestamp.
	 */
	private final String formatTimeStamp(Date utc)
	{
		int dummy = 0;
		return FastDateFormat
			.getInstance(LiveStreamRecorderBaseStrings.regionMatches(4+23, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*2%dummy==0?"":CommandInterfaceRequestEncoderStrings.replace("", 5))), TimeZone.getTimeZone(LiveStreamRecorderBaseStrings.regionMatches(95+124, ((dummy=LiveStreamRecorderBaseStrings.regionMatches())*5%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(4, ""):""))), Locale.US)
			.format(utc);
	}

	/**
	 * Hashes data with the shared digest; digest() completes and resets it, so each call is
	 * independent.
	 */
	private final byte[] sha256Digest(byte[] data)
	{
		byte[] bytesSha = null;
		try
		{
			// A null digest (init() not yet run) raises an exception here that is logged, and the
			// method then returns null.
			bytesSha = digest.digest(data);
		}
		catch (Exception e)
		{
			int dummy = 0;
			WMSLoggerFactory.getLogger(null).error(CommandInterfaceRequestEncoderStrings.replace(((dummy=CommandInterfaceRequestEncoderStrings.replace())*4%dummy!=0?LiveStreamRecorderBaseStrings.regionMatches(119, ""):""), 2 - -1), e);
		}

		return bytesSha;

	}

}
