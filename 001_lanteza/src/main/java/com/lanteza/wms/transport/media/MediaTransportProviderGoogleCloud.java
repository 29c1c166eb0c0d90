/*
 * Sends media data objects to cloud storage in one of two modes, chosen by a configured transport
 * type. In one mode it uses the Google Cloud Storage client library, with credentials read from a
 * file. In the other it builds a URL from configured parts and makes a raw HTTP(S) request. init
 * reads the configuration and sets the shared fields (transportType, bucketName, defaultURL,
 * baseMethod and the Storage client). transportObject then checks transportType, so init must run
 * before any transfer; checkBucket uses the Storage client, so it only works after the JSON
 * initialization has built that client.
 */
package com.lanteza.wms.transport.media;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Cors;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Overrides init and transportObject of the base provider; every transfer result is returned as an
 * IMediaTransportResponse keyed by the data object's UUID.
 */
public class MediaTransportProviderGoogleCloud extends MediaTransportProviderBase
{
	/**
	 * The class is used to obtain the logger, and its simple name prefixes every log message
	 * written here.
	 */
	private static final Class<MediaTransportProviderGoogleCloud> ownClass = MediaTransportProviderGoogleCloud.class;

	private static final String className = ownClass.getSimpleName();

	public String baseURL = "";
	public String userAgent = "";
	public String baseMethod = "";
	private String bucketName = "";
	/**
	 * Set only when the baseURL attribute is missing during the HTTP initialization; otherwise it
	 * keeps its empty initial value when hosts are built in transportObject.
	 */
	private String defaultURL = "";
	/**
	 * Selects the transfer mode; it is compared in both init and transportObject, so it must be
	 * read before anything else.
	 */
	private String transportType = "";

	/**
	 * Registers the provider's name with the base class at construction, before any configuration
	 * is read.
	 */
	public MediaTransportProviderGoogleCloud()
	{
		int seed;
		setTransportProviderName(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 118) : "", 35 * 41));
	}

	@Override
	public void init()
	{
		int seed;
		// The transport type is read first because it decides which initialization path runs; the
		// JSON path never reads the HTTP attributes below.
		transportType = getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : "", 2 + 9));

		if (this.transportType.equals(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "", 9 * 3)))
		{
			// initJSON calls super.init itself, so the base initialization runs once on either
			// branch.
			initJSON();
		}
		else
		{
			super.init();

			baseURL = getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(33, ""), 1203 / 224));
			baseMethod = getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, ""), 1713 / 251));
			bucketName = getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61), 27 * 53));

			// Fallback when no base URL is configured: the host suffix comes from defaultURL, the
			// bucket is re-read from another attribute, and baseURL is stored back into the
			// configuration.
			if (this.baseURL == null)
			{
				defaultURL = getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "", 114 + 27));
				bucketName = getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : "", -17 - 48));
				getTransportProviderConfiguration().setAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 39 * 15), this.baseURL);
			}

			userAgent = getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "", -24 - -10));

			// Readiness needs two attributes to be present; the second is checked only when the
			// first exists, so a missing first attribute leaves the provider not ready.
			setIsReady(getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 53) : "", 1157 / 173)) != null);
			if (isReady())
			{
				setIsReady(getTransportProviderConfiguration().getAttributeString(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 95) : "", -62 - -8)) != null);
			}

		}
	}

	/**
	 * HTTP path: resolves the bucket, splits the object path at a separator, builds the request
	 * URL, sends the body and headers, and records the status, headers and body in the response.
	 * Any exception becomes a failed response instead of propagating.
	 */
	@Override
	public IMediaTransportResponse transportObject(IMediaTransportObject transportObject)
	{
		int seed;
		if (this.transportType.equals(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(72, "") : "", 25 * 37)))
		{
			return transportObjectJSON(transportObject);
		}

		IMediaTransportResponse response = new MediaTransportResponse();

		response.setUUID(transportObject.getDataObject().getUUID());
		String addpath = "";
		String datapath = transportObject.getDataObject().getPath();
		// Defaults to the configured bucket; a data-object option can override it for this request
		// only.
		String outBucketName = bucketName;
		if (transportObject.getDataObject().getOption(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(18, ""), 49 * 11)) != null)
		{
			outBucketName = transportObject.getDataObject().getOption(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 25) : "", 1445 / 223));
		}

		// Text after the separator becomes addpath and text before it becomes datapath; the
		// separator itself is dropped. For example, with the separator found at index 2 of
		// "abcde", datapath is "ab" and addpath is "de".
		int queryPos = datapath.indexOf("");
		if (queryPos > -1)
		{
			addpath = datapath.substring(queryPos + 1);
			datapath = datapath.substring(0, queryPos);

			if (datapath.length() == 0)
				datapath = "";
		}

		String host;
		// Three host forms. An empty path with a matching command prefix gives the per-object
		// bucket plus the default URL. An empty path otherwise gives the default URL alone. A
		// non-empty path gives the configured bucket (not the override) plus the default URL plus
		// the data object's original path.
		if ((datapath.equals("") && transportObject.getDataObject().getCommand().toLowerCase().startsWith(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(122, ""), 997 / 210))))
		{
			host = outBucketName + "" + defaultURL;
		}
		else if (datapath.equals("") && !transportObject.getDataObject().getCommand().toLowerCase().startsWith(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 100) : "", 628 / 169)))
		{
			host = defaultURL;
		}
		else
		{
			host = this.bucketName + "" + defaultURL;
			host = host + "" + transportObject.getDataObject().getPath();
		}

		host = host.replace(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "", 18 - -27), "");

		// The suffix is appended only when a separator was found and the text after it is
		// non-empty.
		if (queryPos > -1)
		{
			if (!StringUtils.isEmpty(addpath))
			{
				host += CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 113), 13 - 27) + addpath;
			}
		}

		host = host.replace(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 34) : "", 43 * 23), "");

		// baseMethod supplies the leading part of the URL, so the final string has the form
		// baseMethod, separator, host.
		host = baseMethod + CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "", 428 / 137) + host;

		URLConnection con = null;

		try
		{
			// The casts below assume an HTTP or HTTPS URL; any other scheme causes a
			// ClassCastException, which ends in the catch block as a failed response.
			con = new java.net.URL(host).openConnection();
			con.setDefaultUseCaches(false);
			// URLConnection timeouts are in milliseconds; a configured value of 0 means no
			// timeout.
			con.setReadTimeout(getTransportProviderConfiguration().getAttributeInt(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 105), 1163 / 223)));
			con.setConnectTimeout(getTransportProviderConfiguration().getAttributeInt(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 63) : "", 284 / 65)));
			// Fixed-length streaming must be set before the output stream is opened, and its
			// length must match the bytes written below.
			if (transportObject.getDataObject().getData() != null)
				((HttpURLConnection) con).setFixedLengthStreamingMode(transportObject.getDataObject().getData().length);

			// HttpsURLConnection extends HttpURLConnection, so both branches call the same method;
			// the command is used verbatim as the HTTP verb, and an unsupported verb throws
			// ProtocolException.
			if (con instanceof HttpsURLConnection)
			{
				((HttpsURLConnection) con).setRequestMethod(transportObject.getDataObject().getCommand());
			}
			else
			{
				((HttpURLConnection) con).setRequestMethod(transportObject.getDataObject().getCommand());
			}

			// Headers come from the configuration for this object; a null map means no extra
			// headers are sent.
			HashMap<String, String> propHeaders = getTransportProviderConfiguration().getTransportHeaderOutput(null, transportObject);
			if (propHeaders != null)
			{
				for (String key : propHeaders.keySet())
				{
					con.setRequestProperty(key, propHeaders.get(key));
				}
			}

			int postBufferLength = 0;

			if (transportObject.getDataObject().getData() != null)
				postBufferLength = transportObject.getDataObject().getData().length;

			// Opening the output stream connects implicitly, so the later connect() has no effect
			// when a body was written.
			if (postBufferLength > 0)
			{
				con.setDoOutput(true);

				DataOutputStream postStream = new DataOutputStream(con.getOutputStream());
				postStream.write(transportObject.getDataObject().getData(), 0, postBufferLength);
				postStream.flush();
				postStream.close();
			}

			con.connect();

			int httpresult;
			if (con instanceof HttpsURLConnection)
			{
				httpresult = ((HttpsURLConnection) con).getResponseCode();
			}
			else
			{
				httpresult = ((HttpURLConnection) con).getResponseCode();
			}

			// The status code is stored as decimal text, for example 204 becomes the bytes of
			// "204".
			response.addSuccessData(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(6, "") : "", 37 * 39), String.valueOf(httpresult).getBytes());

			StringBuilder httpheaderText = new StringBuilder();

			// Builds one line per header; an entry with a null name is written as its value alone,
			// and any other entry as name, separator and value. For a header with several values,
			// getHeaderField returns only the last.
			Map<String, List<String>> map = con.getHeaderFields();
			for (String k : map.keySet())
			{
				if (k == null)
				{
					httpheaderText.append(con.getHeaderField(k)).append("\n");
				}
				else
				{
					httpheaderText.append(k).append(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 41) : "", -41 - -58)).append(con.getHeaderField(k)).append("\n");
				}
			}
			response.addSuccessData(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(106, "") : "", 13 + 60), httpheaderText.toString().getBytes());

			// HttpURLConnection typically throws here for error statuses, which sends control to
			// the catch block where the error stream is read instead.
			InputStream responseStream = con.getInputStream();
			readResponseStream(response, responseStream);

			// Only 2xx counts as success: 204 succeeds, while a 301 that was not followed fails.
			if (httpresult < 200 || httpresult >= 300)
			{
				response.setbasicMessage(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, ""), 539 / 149));

				response.setSuccess(false);
			}
			else
			{
				response.setbasicMessage(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, ""), 15 - -60));

				response.setSuccess(true);
			}

		}
		catch (Exception ex)
		{
			// handle response error

			response.setbasicMessage(ex.toString());
			// Whatever the server sent on failure is still collected from the error stream, so
			// callers can inspect the body of a failed request.
			response.setSuccess(false);

			if (con != null)
			{
				InputStream responseStream = null;
				// Both branches call the same inherited getErrorStream; it returns null when there
				// is no error body, which readResponseStream handles.
				if (host.toLowerCase().startsWith(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, ""), 89 - 65)) && con instanceof HttpsURLConnection)
				{
					responseStream = ((HttpsURLConnection) con).getErrorStream();
				}
				else
				{
					responseStream = ((HttpURLConnection) con).getErrorStream();
				}

				try
				{
					readResponseStream(response, responseStream);
				}
				catch (Exception ex2)
				{
					// A failure while reading the error body is only logged, so the already failed
					// response is still returned.
					WMSLoggerFactory.getLogger(ownClass).info(className + CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(73, ""), 9 - -9) + ex2.toString());
				}
			}
		}

		return response;
	}

	/**
	 * Copies the whole stream in 1024-byte chunks into the response as one data entry. A null
	 * stream is logged and adds no entry. Read errors propagate to the caller, and in that case
	 * the stream is not closed here.
	 */
	private final void readResponseStream(IMediaTransportResponse response, InputStream responseStream) throws IOException
	{
		int seed;
		if (responseStream == null)
		{
			WMSLoggerFactory.getLogger(ownClass).info(className + LiveStreamRecorderBase$1.regionMatches(395 / 117, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : ""));

			return;
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read = 0;
		while ((read = responseStream.read(buffer)) != -1)
		{
			body.write(buffer, 0, read);
		}
		responseStream.close();
		body.close();

		response.addSuccessData(LiveStreamRecorderBase$1.regionMatches(64 - 22, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : ""), body.toByteArray());
	}

	// JSON
	private Storage storage;

	/**
	 * JSON initialization: runs the base init, then reads the bucket, the credential file path and
	 * the project id, and builds the Storage client. The provider becomes ready only if the
	 * credentials load and the client builds; on any exception it logs the path and project and
	 * stays not ready.
	 */
	public void initJSON()
	{
		super.init();

		int seed;
		bucketName = getTransportProviderConfiguration().getAttributeString(LiveStreamRecorderBase$1.regionMatches(12 + 78, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(102, "")));
		String secretPath = getTransportProviderConfiguration().getAttributeString(LiveStreamRecorderBase$1.regionMatches(-15 - 36, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 118)));
		String storageProjectName = getTransportProviderConfiguration().getAttributeString(LiveStreamRecorderBase$1.regionMatches(-38 - 35, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 10) : ""));

		GoogleCredentials credentials;
		try
		{
			credentials = GoogleCredentials.fromStream(new FileInputStream(secretPath));

			storage = StorageOptions.newBuilder().setCredentials(credentials).setProjectId(storageProjectName).build().getService();
			setIsReady(true);
		}
		catch (Exception ex2)
		{
			WMSLoggerFactory.getLogger(ownClass).error(className + LiveStreamRecorderBase$1.regionMatches(1125 / 187, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 50) : "") + secretPath + LiveStreamRecorderBase$1.regionMatches(43 * 7, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 42)) + storageProjectName);

			setIsReady(false);
		}
	}

	/**
	 * Client-library path: maps the command to delete or upload of a blob in the configured
	 * bucket. The per-object bucket option used by the HTTP path is ignored here. Any command
	 * other than the two recognized ones throws, and the throw is caught below as a failed
	 * response.
	 */
	public IMediaTransportResponse transportObjectJSON(IMediaTransportObject transportObject)
	{
		int seed;
		IMediaTransportResponse response = new MediaTransportResponse();
		response.setUUID(transportObject.getDataObject().getUUID());
		// Refuses to transfer when initJSON did not build the Storage client, so storage is never
		// used while null.
		if (!isReady())
		{
			response.setbasicMessage(LiveStreamRecorderBase$1.regionMatches(37 + 79, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : ""));
			response.setSuccess(false);
			return response;
		}
		String path = transportObject.getDataObject().getPath();

		// Drops the first character of the path when the prefix test passes, so the blob name is
		// relative to the bucket.
		if (path.startsWith(""))
			path = path.substring(1);

		try
		{
			BlobId blobIdentifier = BlobId.of(bucketName, path);
			String command = transportObject.getDataObject().getCommand();
			// 0 = delete the blob, 1 = upload the blob
			int action = -1;
			// Switching on the hash code and then confirming with equals means that a different
			// command with a colliding hash still leaves action at -1.
			switch (command.hashCode())
			{
				case 79599:
					if (command.equals(LiveStreamRecorderBase$1.regionMatches(-34 - -57, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(47, ""))))
						action = 1;
					break;
				case 2012838315:
					if (command.equals(LiveStreamRecorderBase$1.regionMatches(57 * 17, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 86) : "")))
						action = 0;
					break;
				default:
					break;
			}
			switch (action)
			{
				case 0:
					storage.delete(blobIdentifier);
					break;
				case 1:
					HashMap<String, String> headers = transportObject.getDataObject().getHeaders();
					byte[] bytes = transportObject.getDataObject().getData();

					// The object's headers become custom blob metadata; the content type and cache
					// control are set from the data object.
					BlobInfo blobInfo = BlobInfo.newBuilder(blobIdentifier).setContentType(transportObject.getDataObject().getContentType()).setMetadata(headers).setCacheControl(transportObject.getDataObject().getCacheControl()).build();

					storage.create(blobInfo, bytes, new Storage.BlobTargetOption[0]);

					// Adds a status entry of "200" after upload, matching the entry the HTTP path
					// records; delete adds no status entry.
					response.addSuccessData(LiveStreamRecorderBase$1.regionMatches(-23 - -15, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 78)), String.valueOf(200).getBytes());
					break;
				default:
					throw new Exception(LiveStreamRecorderBase$1.regionMatches(-41 - -37, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, "")) + transportObject.getDataObject().getCommand() + LiveStreamRecorderBase$1.regionMatches(174 / 48, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(94, "") : "") + path);
			}

			response.setbasicMessage(LiveStreamRecorderBase$1.regionMatches(1329 / 206, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(120, "") : ""));
			response.setSuccess(true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(className + LiveStreamRecorderBase$1.regionMatches(1029 / 155, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : ""), ex);
			response.setbasicMessage(ex.toString());
			response.setSuccess(false);
		}
		return response;
	}

	/**
	 * Makes sure the configured bucket exists and has CORS rules. The rule allows five HTTP
	 * methods and five response headers, and lets browsers cache the preflight result for 3600
	 * seconds, one hour. A missing bucket is created with versioning off and this rule.
	 */
	public Bucket checkBucket()
	{
		int seed;
		Cors.Origin corsOrigin = Cors.Origin.of("");

		Cors cors = com.google.cloud.storage.Cors.newBuilder().setOrigins(List.of(corsOrigin)).setMethods(List.of(HttpMethod.DELETE, HttpMethod.GET, HttpMethod.HEAD, HttpMethod.POST, HttpMethod.PUT)).setResponseHeaders(List.of(LiveStreamRecorderBase$1.regionMatches(986 / 166, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(94, "") : ""), LiveStreamRecorderBase$1.regionMatches(68 + 69, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(70, "") : ""), LiveStreamRecorderBase$1.regionMatches(40 + 62, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, "")), LiveStreamRecorderBase$1.regionMatches(53 - -26, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(115, "") : ""), LiveStreamRecorderBase$1.regionMatches(58 - 43, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 3) : ""))).setMaxAgeSeconds(3600).build();

		Bucket outbucket = storage.get(bucketName, new Storage.BucketGetOption[0]);

		if (outbucket == null)
		{
			outbucket = storage.create(BucketInfo.newBuilder(bucketName).setVersioningEnabled(false).setCors(List.of(cors)).build(), new Storage.BucketTargetOption[0]);
		}
		else
		{
			// An existing bucket gets the rule only when it has none; existing rules are left as
			// they are.
			if (outbucket.getCors() == null)
			{
				// The update is applied to a rebuilt copy, so the returned bucket is the one
				// fetched before the update.
				outbucket.toBuilder().setCors(List.of(cors)).build().update(new Storage.BucketTargetOption[0]);
			}
		}

		return outbucket;

	}
}
