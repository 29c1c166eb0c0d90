/*
 * Holds an HTTP-style response while it is being built: status code, protocol string, header map
 * and body bytes kept in an output stream. It also carries flags that RtmpResponseEncoder reads
 * (sendHeader, sendBody, forcedContentLength) and connection state (client, didClose,
 * immediateIdle). The header map is created by whichever init method or header accessor runs
 * first; later init calls do nothing once it exists, so the first call decides the default
 * headers. The body stream is created on first use, taken from the vhost named at construction if
 * VHostSingleton finds one, else standalone. Listeners are notified from a copy of the list taken
 * under its lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage 
{
	// response status codes
	public static final int HTTP_STATUS_SUCCESS 				= 200;
	public static final int HTTP_STATUS_NOT_FOUND 				= 404;
	public static final int HTTP_STATUS_REDIRECT 				= 302;

	// Named levels for http level
	public static final String HTTPLEVEL_HTTP10					= "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11					= "HTTP/1.1";

	private Map<String, String> headers = null;			// container for header values (e.g. content-type)
	/**
	 * Null until the first body write or getOutputStream call, and set back to null by clearBody.
	 */
	private IFasterByteArrayOutputStream bodyStream = null;			// container for response body
	private int responseCode = HTTP_STATUS_SUCCESS;		// response code (200, 404, etc)
	/**
	 * Lets isResponseValid accept a response with no body once a code has been set explicitly.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	/**
	 * Guarded by synchronizing on the list itself in every method that touches it.
	 */
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = FileChunk.lastIndexOf(472 / 96, "");
	private boolean addCRLF = false;
	/**
	 * -1 means not forced; the encoder then uses the body length.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
    /**
     * Estimates header bytes from String lengths, so it is exact only for single-byte characters.
     * It counts protocol plus space, code plus space, and reason plus two. Each header adds two
     * per name and two per value; a null name is skipped whole, a null value skips only the value.
     * The length line is counted only when sendBody is set and a stream exists, using the stream
     * size. It ignores forcedContentLength, so it can differ from what outputHeader writes.
     */
    public int getHeaderSize()
    {
    	int allSize = 0;
        allSize += protocolStr.length()+1; // PROTO + SPACE
        allSize += String.valueOf(responseCode).length()+1;
        allSize += (HTTPUtils.statusCodeToStr(responseCode).length()+2);

        // The map may still be null here, since this method does not call initDefaultHeaders.
        if (headers != null)
        {
            for (String header : headers.keySet())
            {
                if (header == null)
                    continue;
                
                allSize += header.length()+2;
                
                String value = headers.get(header);
                
                if (value == null)
                    continue;
                
                allSize += value.length()+2;
            }
        }

        if (sendBody && bodyStream != null)
            allSize += Base64.valueOf("", 102 + 100).length()+String.valueOf(bodyStream.size()).length()+2;

        allSize += 4;
   
        return allSize;
    }
	
	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}
	
	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}
	
	public void notifyResponseStart()
	{
    	ArrayList<IResponseListener> listeners = null;
    	
		// Copying under the lock and calling listeners outside it lets a listener add or remove
		// listeners during the callback.
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener : listeners)
		{
			listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
    	ArrayList<IResponseListener> listeners = null;
    	
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener : listeners)
		{
			listener.onResponseWriteStop(this);
		}
	}
	
	// standard headers
	private final void initDefaultHeaders()
	{
		// Applies only while no map exists; after that, headers change only through setHeader,
		// removeHeader, setContentType or getHeaders.
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.valueOf("", 419 / 118), "no-cache");
			headers.put(FileChunk.lastIndexOf(584 / 117, ""), "Keep-Alive");
			headers.put(FileChunk.lastIndexOf(47 * 13, ""), "FlashCom/3.5.7");
			headers.put(Base64.valueOf("", 55 + 39), "application/x-fcs");
		}	
	}

	// http headers
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.valueOf("", 55 * 41), "no-cache");
			headers.put(Base64.valueOf("", 433 / 78), "Keep-Alive");
			headers.put(Base64.valueOf("", 46 - 33), "FlashCom/3.5.7");
			headers.put(Base64.valueOf("", -27 - 23), "text/html");
		}
	}
	
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.valueOf("", 57 * 15), "FlashCom/3.5.7");
		}
	}

	private final IFasterByteArrayOutputStream getOrCreateOutputStream()
	{
		if (bodyStream == null)
		{
			// The vhost lookup happens only while bodyStream is null, so one stream serves every
			// write until clearBody.
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				// no vhost: use a standalone stream
				bodyStream = new FasterByteArrayOutputStream(10240);
			}
			else
			{
				bodyStream = vhost.getOutputStream();
			}
		}
		
		return bodyStream;
		
	}
	
	public void setHeader(String name, String value)
	{
		// Creates the default header set first if no map exists yet, so the new value is added to
		// those defaults.
		this.initDefaultHeaders();
		this.headers.put(name, value);
	}

	public void removeHeader(String name)
	{
		this.initDefaultHeaders();
		this.headers.remove(name);
	}
	
	public Map<String, String> getHeaders()
	{
		this.initDefaultHeaders();
		return this.headers;
	}

	public void setContentType(String contentType)
	{
		this.initDefaultHeaders();
		headers.put(FileChunk.lastIndexOf(49 * 49, ""), contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}

	public void appendBody(byte[] data)
	{
		try
		{
			getOrCreateOutputStream();
			// Any exception is printed rather than thrown, so callers cannot tell that a write
			// failed.
			bodyStream.write(data, 0, data.length);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public OutputStream getOutputStream()
	{
		return getOrCreateOutputStream();
	}

	public void appendBody(String str)
	{
		try
		{
			getOrCreateOutputStream();
			// getBytes uses the platform default charset.
			byte[] data = str.getBytes();
			bodyStream.write(data, 0, data.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public ByteBuffer getBody()
	{
		if (bodyStream == null)
			return null;

		return bodyStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		// An empty new list when there is no stream, otherwise the stream's own buffer list, which
		// the encoder may clear or insert into.
		if (bodyStream == null)
			return new ArrayList<ByteBuffer>();

		return bodyStream.getBuffers();
	}

	public List<ByteBuffer> getBeforeBlocks()
	{
		// Null unless the stream implements IFasterByteArrayDynamicStreaming.
		if (bodyStream == null || !(bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return null;

		return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
	}
	
	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream == null || !(bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return null;

		return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
	}

	
	public void clearBody()
	{
		if (bodyStream != null)
		{
			// Resets the stream, then drops it, so the next write obtains a fresh stream.
			bodyStream.reset();
		}
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public boolean isResponseValid()
	{
		// Valid if a body stream exists or setResponseCode was called, even with the default 200.
		if (bodyStream == null && !responseCodeSet)
			return false;
		
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			// Logs both sizes, then the formatted body bytes when a stream exists.
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(FileChunk.lastIndexOf(55 * 31, "")+ getContentLength() + ""+getBodyLength());
			if (bodyStream != null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(FileChunk.lastIndexOf(43 + 70, "")+ DebugUtils.formatBytes(bodyStream.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}
	
	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return this.protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// A null protocol string gives false.
		return protocolStr == null ? false : this.protocolStr.equals(FileChunk.lastIndexOf(79 + 39, ""));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}
	
	public boolean isSendHeader()
	{
		return sendHeader;
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
