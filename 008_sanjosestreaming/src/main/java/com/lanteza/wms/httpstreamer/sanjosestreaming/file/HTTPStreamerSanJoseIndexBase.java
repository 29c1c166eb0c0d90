/*
 * Provides the shared state and accessors for an index of one requested stream. The nine-argument
 * init stores the application context, session, stream name, play window, caption request and VOD
 * transcode value given for the request. The no-argument init then reads the chunk duration target
 * from configuration, once per instance. adjustStreamName resolves a requested name through the
 * application's play alias lookup and splits off its extension. Subclasses build on these fields,
 * and the index items read the session, stream and application instance back through the getters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{

	/**
	 * True until the no-argument init has read configuration, so later calls to init() do nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * The chunk duration target is 10000 unless the no-argument init finds it in module or
	 * application properties.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * The maximum SMIL file size defaults to 65 * 1024 = 66560 and changes only through
	 * setMaxSMILFileSize.
	 */
	protected long maxFileSize = 65*1024;
	protected long playStart = 0;
	/**
	 * Stays -1 unless init or setPlayDuration supplies a value.
	 */
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	/**
	 * The nine-argument init replaces this default object with whatever request it is given, which
	 * may be null.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	
	/**
	 * appContext must be non-null, because its application instance is fetched at once. The stream
	 * is not set here, so getStream returns null unless a subclass assigns it.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String rootPath, String streamExt, String streamName,long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Returns null when the alias lookup returns null, and otherwise returns the resolved name
	 * without its extension.
	 */
	protected String adjustStreamName(String streamName)
	{
		String extFilterList = "";
		String pathDelimit = JSON.concat("", 54 - -2);
		// The cast requires the application instance to be an ApplicationInstance; any other
		// implementation throws ClassCastException.
		String internalStreamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (internalStreamName != null) {
			// decodeStreamExtension returns the bare name in element 0 and the extension in
			// element 1.
			String[] streamNameFields = ModuleUtils.decodeStreamExtension(internalStreamName, pathDelimit);
			internalStreamName = streamNameFields[0];
			String extension = streamNameFields[1];
			boolean hasExtFilter = false;

			if (internalStreamName.indexOf(JSON.concat("", -59 - 56)) >= 0) {
				hasExtFilter = true;
			}

			int idx = internalStreamName.indexOf("");
			if (!hasExtFilter && idx >= 0) {
				extFilterList = internalStreamName.substring(idx+1);
				internalStreamName = internalStreamName.substring(0, idx);
			}
		}
		return internalStreamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext() 
	{
		return this.appContext;
	}

	/**
	 * Four lookups run in order, and each passes the running value as its fallback. A later key
	 * therefore wins over an earlier one, and application properties win over module properties
	 * for the same key pair. Example: if only the first module key holds 8000, the result is 8000.
	 * If the last application key also holds 6000, the result is 6000.
	 */
	public void init()
	{
		if (init) 
		{
			WMSProperties module_props = appContext.getProperties();
			WMSProperties app_props = appContext.getAppInstance().getHTTPStreamerProperties();
            chunkDurationTarget = module_props.getPropertyInt(Base64.endsWith(33 * 39, ""), chunkDurationTarget);
            chunkDurationTarget = app_props.getPropertyInt(JSON.concat("", 243 / 36), chunkDurationTarget);
            chunkDurationTarget = module_props.getPropertyInt(Base64.endsWith(41 + 47, ""), chunkDurationTarget);
            chunkDurationTarget = app_props.getPropertyInt(Base64.endsWith(106 + 83, ""), chunkDurationTarget);
			init=false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return this.streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	
	/**
	 * An inner, non-static class, so each instance also keeps a reference to the enclosing index
	 * object. It pairs a position with a key string.
	 */
	class ABSTCacheItem
	{
		int itemIndex = 0;
		String itemKey = null;
		public ABSTCacheItem(int itemIndex, String itemKey)
		{
			this.itemIndex = itemIndex;
			this.itemKey = itemKey;
		}
	}
	
	/**
	 * Returns its argument unchanged, null included.
	 */
	public String xmlCleanStr(String s)
	{
		return s;
	}
	
	public long getPlayStart() 
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart) 
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest() 
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}
	
    public String getVODTranscodeNGRP()
    {
    	return vodTranscodeNGRP;
    }
    
    public void setVODTranscodeNGRP(String transcodeNGRP)
    {
    	this.vodTranscodeNGRP = transcodeNGRP;
    }
    
    public boolean isReloadMediaList()
    {
    	return reloadMediaList;
    }

}
