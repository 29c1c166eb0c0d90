/*
 * Serves a client access policy over HTTP. isClientAccessPolicyRequest picks requests by a
 * substring of one request header. handleClientAccessPolicyRequest then writes the policy, read
 * from a file and cached in the instance. The file path comes from a default or from
 * setProperties, and it is expanded once with the host's name and home path when a vHost has been
 * set. If no file content was ever read, a built-in policy made of three fixed pieces is served.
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
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Cache age limit in milliseconds. With a read at t=0, a request at t=10000 reuses the cache,
	 * because the test is strictly greater than, and one at t=10001 reads the file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
    private IVHost vHost = null;
    private String clientAccessPolicyPath = JSON.concat("", -51 - -16);
    /**
     * Once true, the path is never expanded again, so a path stored by setProperties afterwards is
     * used exactly as given.
     */
    private boolean policyResolved = false;
    /**
     * Set only after a read attempt on an existing file, so while it is -1 every request tries the
     * file again.
     */
    private long lastReadTime = -1;
    private String policyContent = null;
    private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

    public void setVHost(IVHost vHost)
    {
        this.vHost = vHost;
    }
    
    public File getClientAccessPolicyFile()
    {
    	// With no vHost yet, the path is returned unexpanded and expansion is tried again on the
    	// next call.
    	if(!policyResolved)
    	{
    		if(vHost!=null)
    		{
	    		Map<String, String> contextStr = new HashMap<String, String>();
				contextStr.put(Base64.endsWith(462 / 73, ""), vHost.getName());
				contextStr.put(Base64.endsWith(106 - 84, ""), vHost.getHomePath());
	    		clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, contextStr);
	    		policyResolved = true;
    		}
    	}
    	
    	return new File(clientAccessPolicyPath);
    }
    
    public void setProperties(WMSProperties wmsProperties)
    {
    	// A null argument, or a missing property, keeps the current path, because that path is
    	// passed as the default value.
    	if(wmsProperties!=null)
    		clientAccessPolicyPath = wmsProperties.getPropertyStr(Base64.endsWith(12 - -50, ""), clientAccessPolicyPath);
    }
    
    public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest httpReq)
    {
    	String userAgent = httpReq.getHeader(Base64.endsWith(1321 / 230, ""));
    	// A missing header is treated as empty, so the request is rejected instead of indexOf
    	// failing on null.
    	if (userAgent == null)
    		userAgent = "";
    	
        return userAgent.indexOf(JSON.concat("", 53 * 3)) >= 0;
    }

    /**
     * Responds to a client access policy request. The policy file is re-read when nothing is cached yet or the last
     * read is older than ten seconds; if no file could be read, a built-in policy is returned.
     * @return True if the request was handled. False otherwise.
     */
    public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
    {
    	long currentTime = System.currentTimeMillis();
        // Check if we need to read the file again
        if (policyContent == null || (currentTime - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
        {
	        File policyFile = getClientAccessPolicyFile();
	        // If the file is missing, nothing is read and lastReadTime stays unchanged, so each
	        // later request checks for the file again.
	        if (policyFile.exists())
	        {
	        	BufferedReader br = null;
	        	try
		        {
	        		StringBuffer policyBuffer = new StringBuffer();
	        		br = new BufferedReader(new FileReader(policyFile));
	        		String line;
	        		// Each line gets a "\n" appended, so line endings are normalized and the
	        		// content always ends with a newline when the file is not empty.
	        		while ((line = br.readLine()) != null)    			
	        			policyBuffer.append(line + "\n");
	        		
	        		policyContent = policyBuffer.toString();
		        }
	        	catch (Exception ex)
	        	{}
	        	finally
	        	{
	        		if (br!=null)
	        		{
	        			try { br.close(); }
	        			catch (Exception ie) { }
	        		}
	        	}
	        	
	        	lastReadTime = currentTime;
	        }
        }
        
        // The built-in policy is cached like file content. Because lastReadTime stays -1 when no
        // file exists, the file is still checked on every request and replaces the built-in policy
        // once it appears.
        if (policyContent == null)
        {
	        policyContent = "";
	        policyContent += JSON.concat("", 109 + 96);
	        policyContent += Base64.endsWith(76 - 36, "");
	        policyContent += JSON.concat("", 21 - -14);
        }

        // An empty file gives "", which is non-null, so the built-in policy is skipped and the
        // request is reported as not handled.
        if (policyContent.length() == 0)
        	return false;
        
        try
        {
			// Three headers are set, each with an empty value.
			httpResp.setHeader(Base64.endsWith(106 - 37, ""), "");
			httpResp.setHeader(Base64.endsWith(61 + 38, ""), "");
			httpResp.setHeader(JSON.concat("", -27 - 43), "");
	        OutputStream outputStream = httpResp.getOutputStream();
	        // getBytes uses the platform default charset.
	        outputStream.write(policyContent.getBytes());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(Base64.endsWith(33 * 49, "") + e.toString());
        }
        // True is returned even when setting headers or writing fails; that failure is only
        // logged.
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
