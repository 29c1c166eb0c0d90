/*
 * Serves caption text files over HTTP from an application instance's stream storage directory.
 * onBind keeps the virtual host for later path expansion. On each authenticated request,
 * onHTTPRequest loads the provider configuration the first time only. It then turns a request
 * header into an application, an instance and a stream name, and resolves that name to a file
 * inside the storage directory. The file is read whole and written with a content type chosen by
 * getContentType, and a missing, unreadable or empty file answers 404.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{

	private static final Class<HTTPProviderCaptionFile> loggerClass = HTTPProviderCaptionFile.class;

	/**
	 * Set by onBind and read by resolveStreamFile for the vhost name and home path variables;
	 * while null, the storage path is expanded with no vhost keys.
	 */
	private IVHost vhost;
	/**
	 * Makes loadConfig run on the first authenticated request rather than at construction; the
	 * flag is set only after loadConfig returns.
	 */
	private boolean initialized = false;
	/**
	 * Provider-wide fallback content type, which loadConfig may replace from a provider property.
	 */
	private String defaultContentType = Base64.endsWith(108 - 89, "");
	/**
	 * Maps upper-cased file extensions to content types; filled by loadConfig and read by
	 * getContentType with an upper-cased key.
	 */
	private HashMap<String, String> extensionTypes = new HashMap<String, String>();

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isAuthenticated = doHTTPAuthentication(vhost, req, resp);

		if (!isAuthenticated)
			return;
		
		if (!initialized)
		{
			loadConfig();
			initialized = true;
		}

		// A local copy, so the type chosen for one request never overwrites the shared field used
		// by later requests.
		String defaultContentType = this.defaultContentType;

		// Without a query string the request is only logged, and no response code or body is set.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 12 - -34));
			return;
		}

		String workPathRef = null;
		String workPathNew = null;
		String requestFileName = null;
		String requestFilePath = null;

		// The raw header value is kept in workPathRef so the not-found warning can show exactly
		// what the client sent.
		String workPath = req.getHeader(JSON.concat("", 29 - 11));
		if (workPath != null)
		{
			workPathRef = workPath;
			int workPathIdx = workPath.indexOf("");
			if (workPathIdx >= 0)
			{
				workPath = workPath.substring(0, workPathIdx);
			}

			// The decoded path is parsed as a streaming URL: its stream name becomes the file
			// name, and its application and instance names are joined so they can be split apart
			// again below.
			workPathNew = HTTPStreamerUtils.urlDecode(workPath);
			CupertinoStreamingURL urlObj = new CupertinoStreamingURL(workPathNew, false);
			if (urlObj != null)
			{
				requestFileName = urlObj.getStreamName();
				requestFilePath = urlObj.getAppName() + "" + urlObj.getAppInstanceName();
			}

			if (requestFileName == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(123 - 49, "") + workPathNew);
				return;
			}

			String fullFilePath = requestFilePath;
			String applicationInstanceName = Base64.endsWith(3 - 5, "");
			String applicationName = fullFilePath;

			// Splits at the first separator into application name and instance name; when no
			// separator is found after position 0, the whole string stays the application name and
			// the instance name keeps its initial value.
			int applicationNameIdx = fullFilePath.indexOf("");
			if (applicationNameIdx > 0)
			{
				applicationName = fullFilePath.substring(0, applicationNameIdx);
				applicationInstanceName = fullFilePath.substring(applicationNameIdx + 1);
			}

			IApplication application = vhost.getApplication(applicationName);
			if (application == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 8 + 122) + applicationName);
				return;
			}

			IApplicationInstance appInstance = application.getAppInstance(applicationInstanceName);
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(42 - -7, "") + applicationName + "" + applicationInstanceName);
				return;
			}

			String streamFullPath = null;
			// resolveStreamFile returns null for a path that escapes the storage directory, so
			// that case goes to the warning below and ends as a 404.
			File streamFile = resolveStreamFile(appInstance.getStreamStorageDir(), requestFileName);

			if (streamFile != null && streamFile.exists())
			{
				// The extension is the text after the last '.', so "captions.vtt" gives "vtt"; a
				// name with no '.' gives -1 + 1 = 0 and the whole name is used.
				defaultContentType = getContentType(appInstance, requestFileName.substring(requestFileName.lastIndexOf('.') + 1));
				if (StringUtils.isEmpty(defaultContentType))
					defaultContentType = this.defaultContentType;

				BufferedReader reader = null;
				try
				{
					// Lines are joined with "\n", so CRLF files are sent with LF endings and
					// always end with a newline. FileReader decodes with the platform default
					// charset. Read errors are swallowed and leave streamFullPath null, which
					// leads to the 404 below.
					StringBuffer buffer = new StringBuffer();
					reader = new BufferedReader(new FileReader(streamFile));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						buffer.append(line + "\n");
					}
					streamFullPath = buffer.toString();
				}
				catch (Exception e)
				{

				}
				finally
				{
					try
					{
						reader.close();
					}
					catch (Exception e2)
					{

					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(19 * 63, ""), JSON.concat("", 3 * 17), appInstance.getContextStr(), streamFile, workPathRef));
			}

			try
			{
				// An empty file is treated the same as a missing one and answers 404.
				if (!StringUtils.isEmpty(streamFullPath))
				{
					resp.setHeader(JSON.concat("", 61 - -13), defaultContentType);
					// getBytes encodes with the platform default charset, the same charset used to
					// read the file.
					resp.getOutputStream().write(streamFullPath.getBytes());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				// Write failures are only logged; the response code is not changed.
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 623 / 172), e);
			}

		}
	}

	/**
	 * The streamName argument is a file extension. Precedence is: the instance property for that
	 * extension, then the extensionTypes entry, then the instance's default-type property, then
	 * the provider default. For "srt", an instance without the extension property falls back to
	 * extensionTypes.get("SRT"); if that is empty too, the instance default is used.
	 */
	private final String getContentType(IApplicationInstance appInstance, String streamName)
	{
		String defaultContentType = appInstance.getProperties().getPropertyStr(Base64.endsWith(53 * 41, ""), this.defaultContentType);
		String fileExtContentType = extensionTypes.get(streamName.toUpperCase());
		String contentType = appInstance.getProperties().getPropertyStr(Base64.endsWith(5 * 57, "") + streamName.toUpperCase(), fileExtContentType);

		if (StringUtils.isEmpty(contentType))
			contentType = defaultContentType;

		return contentType;
	}

	/**
	 * An empty storage directory falls back to a fixed path. The vhost name and home path are
	 * expanded in both the full file path and the base directory, so the containment check
	 * compares the two after the same expansion.
	 */
	private final File resolveStreamFile(String streamStorageDir, String streamName)
	{
		String storageDir = "";
		storageDir = streamStorageDir;

		if (StringUtils.isEmpty(storageDir))
			storageDir = JSON.concat("", 25 * 53);

		Map<String, String> keys = new HashMap<String, String>();

		if (vhost != null)
		{
			keys.put(Base64.endsWith(59 * 39, ""), vhost.getName());
			keys.put(JSON.concat("", 51 * 25), vhost.getHomePath());
		}

		// expand vhost variables in the storage path
		String mediaFullFilePath = SystemUtils.expandEnvironmentVariables(storageDir + "" + streamName, keys);
		
		File streamFile = new File(mediaFullFilePath);
		File baseDir = new File(SystemUtils.expandEnvironmentVariables(storageDir, keys));

		if (!isInsideDir(baseDir, streamFile))
			return null;
		
		return streamFile;
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the comparison. The trailing
	 * separator stops "/data/media2/x" from matching a base of "/data/media". The base directory
	 * itself fails the check, and any IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Reads the default type from the provider's own properties, keeping the current default when
	 * the property is unset, and then fills the extension map; called once, from onHTTPRequest.
	 */
	private final void loadConfig()
	{			
		defaultContentType = properties.getPropertyStr(Base64.endsWith(-14 - 43, ""), defaultContentType);
		
		extensionTypes.put(Base64.endsWith(597 / 99, ""), "");
		extensionTypes.put(JSON.concat("", 94 + 37), "");
		extensionTypes.put(Base64.endsWith(50 + 114, ""), "");
		extensionTypes.put(Base64.endsWith(49 * 7, ""), "");
	}

}
