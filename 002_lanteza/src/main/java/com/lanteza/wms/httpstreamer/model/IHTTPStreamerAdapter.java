/*
 * Declares an HTTP streamer adapter. It has properties, an item definition, a virtual host and an
 * ID. It serves requests that come in as RTMP request and response messages on a MINA IoSession.
 * It resolves stream names and repeater names per application instance. It finds application
 * contexts and checks whether files exist. It shuts down sessions and sets 4xx response headers.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	/**
	 * The request and response come as RtmpRequestMessage and RtmpResponseMessage, not as the
	 * IHTTPRequest and IHTTPResponse views.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public String getAdapterName();
	public String getID();
	public void setID(String value);
	/**
	 * Live and repeater checks are asked per application instance.
	 */
	public boolean isLive(IApplicationInstance appInstance);
	public boolean isRepeater(IApplicationInstance appInstance);
	public boolean canHandle(String streamName);
	public int getIdleFrequency();
	public String getRepeaterName(IApplicationInstance appInstance, String origStreamName);
	public String extractResolvedName(IApplicationInstance appInstance, String origStreamName);
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpProviderContextStr);
	/**
	 * The same lookup as above, with one extra flag to bypass the load check.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpProviderContextStr, boolean bypassLoadCheck);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpstreamerSession);
	/**
	 * Returns the parts of the resolved name, given the session, the instance, whether streaming
	 * is live and the original name.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isLiveStreaming, String origStreamName);
	public String getHTTPDate();
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamFileName);
	public void setThreadContext(IApplicationInstance appInstance);
	public int getSessionProtocol();
	/**
	 * The session protocol is a plain int, settable after construction.
	 */
	public void setSessionProtocol(int sessionProtocol);
	/**
	 * Takes both the app context and the session, along with the file name and extension and name
	 * parameters.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamFileName, String streamExtParam, String streamNameParam, IHTTPStreamerSession httpStreamerSession);
	public void setHTTPResponseHeader4xx(IHTTPResponse resp, IHTTPStreamerApplicationContext httpStreamerAppContext);
}
