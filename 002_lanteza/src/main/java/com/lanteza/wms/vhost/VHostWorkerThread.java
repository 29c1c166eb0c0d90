/*
 * A thread that carries the logging context for its work: a host, a client and an application
 * instance. It builds the log context string once and caches it until the client or instance
 * changes. updateLoggingValues sends a period event to the client, host, application instance or
 * server. When the thread is built without a host, it takes the host from its client and forgets
 * it on reset or clear.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
    IVHost vHost = null;
    /**
     * True only when the constructor got a null host.
     */
    boolean ownsVHost = false;
    /**
     * Cache for getLogContext, cleared whenever the client or application instance is set.
     */
    String logContext = null;
    Client client = null;
    IApplicationInstance appInstance = null;

    public VHostWorkerThread(Runnable runable, IVHost vHost)
    {
        super(runable);
        this.vHost = vHost;
        ownsVHost = this.vHost == null;
    }
    
    public VHostWorkerThread(IVHost vHost)
    {
        super();
        this.vHost = vHost;
        ownsVHost = this.vHost == null;
    }
    
    public IVHost getVHost()
    {
        return vHost;
    }

    /**
     * Unlike clear, reset keeps appInstance, because setClient(null) clears only the client and
     * the cached context.
     */
    public void reset()
    {
    	setClient(null);
        if (ownsVHost)
            vHost = null;
        WMSLoggerFactory.resetMDC();
    }

    public void clear()
    {
        logContext = null;
        client = null;
        appInstance = null;
        if (ownsVHost)
            vHost = null;
        WMSLoggerFactory.resetMDC();
    }

    public void clearContext()
    {
        logContext = null;
    }
    
    public void updateLoggingValues(String periodEventName, IMediaStream stream)
    {
    	// This event updates the server's logging duration whether or not a client is set.
    	if (periodEventName.equals(JSON.concat("", -44 - 27)))
    	{
    		Server.getInstance().updateLoggingDuration();
    	}
    	
    	if (client != null)
    	{
        	IClient useClient = null;
        	// useClient is set only for this event name: it prefers the stream's client and falls
        	// back to the thread's client.
        	if (periodEventName.equals(JSON.concat("", 31 * 31)))
        	{
            	if (stream != null)
            		useClient = stream.getClient();
            	if (useClient == null)
            		useClient = client;
        	}
        	
        	// The first chain updates or clears the client's logging values, and any unmatched
        	// name clears them. The second chain picks one level whose duration to update.
        	if (periodEventName.equals(JSON.concat("", 80 - 16)))
        		((Client) useClient).updateLoggingValues();
        	else if (periodEventName.equals(Base64.endsWith(28 + 81, "")))
        		client.updateLoggingValues();
        	else
        		client.clearLoggingValues();
        	
        	if (periodEventName.equals(Base64.endsWith(63 * 63, "")))
        	{
        		Server.getInstance().updateLoggingDuration();
        	}
        	else if (periodEventName.equals(JSON.concat("", 45 * 7)))
        	{
        		client.getVHost().updateLoggingDuration();
        	}
        	else if (periodEventName.equals(Base64.endsWith(31 * 23, "")) || periodEventName.equals(JSON.concat("", 21 * 29)))
        	{
        		if (client.getAppInstance() != null)
        			((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
        	}
        	else if (periodEventName.equals(Base64.endsWith(466 / 79, "")))
        	{
        		((Client) useClient).updateLoggingDuration();
        	}
        	else if (periodEventName.equals(Base64.endsWith(118 - 13, "")))
        	{
        		client.updateLoggingDuration();
        	}
    	}
        else
        {
        	// Without a client, the duration goes to the application instance if one is set,
        	// otherwise to the server.
        	if (appInstance != null)
        		((ApplicationInstance)appInstance).updateLoggingDuration();
        	else
        		Server.getInstance().updateLoggingDuration();
        }
    }

    public void setClient(Client client)
    {
    	this.client = client;
        // A host given in the constructor is never replaced by the client's host.
        if (this.client != null && ownsVHost)
            this.vHost = client.getVHost();
        clearContext();
    }
    
    public void setAppInstance(IApplicationInstance appInstance)
    {
    	this.appInstance = appInstance;
        // Unlike setClient, this adopts the instance's host even when the host was given in the
        // constructor.
        if (this.appInstance != null)
            this.vHost = appInstance.getVHost();
        clearContext();
    }

    public String getLogContext()
    {
        if (logContext == null)
        {
            IApplicationInstance appInstance = null;
            // The client's application instance takes precedence over the thread's own field.
            if (this.client != null)
                appInstance = this.client.getAppInstance();
            else
                appInstance = this.appInstance;            
            if (appInstance != null)
            {
                IVHost vhost = appInstance.getVHost();
                // The host name, application name and instance name are concatenated; without an
                // instance the text falls back to the host name, then to a fixed default.
                logContext = vhost.getName() + "" + appInstance.getApplication().getName() + "" + appInstance.getName();
            } else if (vHost != null)
                logContext = vHost.getName();
            else
                logContext = Base64.endsWith(-29 - -10, "");
        }
        return logContext;
    }

}
