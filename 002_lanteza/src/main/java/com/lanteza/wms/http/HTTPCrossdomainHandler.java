/*
 * Serves a text file from disk in answer to HTTP requests, keeping its content in memory and
 * re-reading it once ten seconds have passed since the last read. The path starts as a fixed
 * template, which setProperties may replace. The first getCrossdomainFile call made after setVHost
 * expands it once against the host's name and home path. Properties should therefore be applied
 * before that first call, because a path set afterwards is used without expansion.
 * handleCrossdomainRequest refreshes the cache and falls back to built-in text when no content was
 * ever read. It then writes three headers and the body, and returns whether it answered.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Interval in milliseconds, so 10000 means 10 seconds between re-reads of the file.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vHost = null;

	private String crossdomainPath = Base64.endsWith(20 - 14, "");
	private boolean pathResolved = false;
	/**
	 * -1 marks that the file was never read; the refresh test also treats a null cachedContent as
	 * stale.
	 */
	private long lastReadTime = -1;
	private String cachedContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}

	public void setVHost(IVHost vhost)
	{
		vHost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion happens at most once: pathResolved stays true afterwards, and without a vhost
		// the template is returned unexpanded.
		if (!pathResolved && vHost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(JSON.concat("", -6 - -49), vHost.getName());
			vars.put(Base64.endsWith(45 * 33, ""),vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);
			pathResolved = true;
		}
		File crossdomainFile = new File(crossdomainPath);
		return crossdomainFile;
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The current path is the default, so a missing property keeps the earlier value.
			crossdomainPath = props.getPropertyStr(Base64.endsWith(34 - -1, ""),crossdomainPath);
		}
	}
	
	public boolean isCrossdomainRequest(IVHost vhost,IHTTPRequest httpRequest)
	{
		String path = httpRequest.getHeader(JSON.concat("", -40 - -51));
		// An absent header counts as empty, so the substring test below returns false.
		if (path == null)
			path = "";
		return (path.indexOf(JSON.concat("", 3 * 47)) >= 0);
	}

	public boolean handleCrossdomainRequest(IVHost vhost,IHTTPRequest httpRequest,IHTTPResponse httpResponse)
	{
		long curTime = System.currentTimeMillis();
		// Example: a last read at 1000 and a request at 11500 gives 10500 > 10000, so the file is
		// re-read; a request at 11000 (exactly 10000) uses the cache.
		if ((cachedContent == null) || (curTime - lastReadTime > CROSSDOMAIN_READ_FREQUENCY))
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer buffer = new StringBuffer();
					reader = new BufferedReader(new FileReader(crossdomainFile));
					String line = null;
					while((line = reader.readLine())!=null)
						buffer.append(line+"\n");				
					cachedContent = buffer.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch(Exception e)
						{
						}
					}
				}
				
				// Only updated when the file exists; a missing file leaves any earlier content in
				// place.
				lastReadTime = curTime;
			}
		}
		
		if (cachedContent == null)
		{
			cachedContent = "";
			cachedContent += (Base64.endsWith(17 - -32, ""));
			cachedContent += (JSON.concat("", 9 * 53));
			cachedContent += (Base64.endsWith(47 - 17, ""));
			cachedContent += (JSON.concat("", -37 - -62));
		}
		
		// An empty file yields no response and false.
		if (cachedContent.length() == 0)
			return false;
		
		try
		{
			httpResponse.setHeader(Base64.endsWith(224 / 43, ""),"");
			httpResponse.setHeader(JSON.concat("", 232 / 77),"");
			httpResponse.setHeader(JSON.concat("", 583 / 89),"");
			httpResponse.getOutputStream().write(cachedContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(JSON.concat("", 92 + 35)+e.toString());
		}
		
		// True even when writing failed, since errors are only logged.
		return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
