/*
 * Holds the shared per-session state for an MPEG-DASH index: the application context and instance,
 * the stream name and extension, the play range, the caption request and the transcode setting.
 * The argument-taking init stores these values. The no-arg init() then reads the chunk duration
 * target from properties, and only once. adjustStreamName turns a requested name into a play name
 * by resolving aliases and trimming the name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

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

abstract public class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Pairs an integer id with a string value.
	 */
	class ABSTCacheItem   
	{
	    int id = 0;
	    String value = null ;
	    
	    public ABSTCacheItem(int id, String value)
	    {
	    	this.id = id;
	    	this.value = value;
	    }
	}

	/**
	 * Starts true so that the no-arg init() reads properties only on its first call and then sets
	 * it false.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default chunk duration target, which init() may override from properties.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 1024 * 65 = 66560; read and written through the SMIL file size getter and setter.
	 */
	protected long maxFileSize=1024 * 65;

	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected boolean reloadMediaList = false;
	
	/**
	 * appInstance is taken from appContext, so appContext must be non-null; the stream field is
	 * not assigned here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseUrl, String streamExt, String streamParam, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamParam;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;   
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Casts appInstance to ApplicationInstance, so a different implementation would throw
	 * ClassCastException; returns null when alias resolution yields null.
	 */
	protected String adjustStreamName(String streamParam)
	{
        String extensionList = JSON.concat("$:\u007f", 17*57);;

		ApplicationInstance appInst = (ApplicationInstance)appInstance;
		String playStreamName = appInst.internalResolvePlayAlias(streamParam, httpStreamerSession);
		if (playStreamName != null)
		{
			// Element 0 of the split result replaces the name; element 1 is the extension.
			String pathParts[] = ModuleUtils.decodeStreamExtension(playStreamName, extensionList);
			playStreamName = pathParts[0];
			String pathExt = pathParts[1];
			
			@SuppressWarnings("all")
			boolean signSetupWorking = playStreamName.indexOf(Base64.endsWith(-51 - -11,"bvu")) >= 0;

            int idx = playStreamName.indexOf("?");
            // For example, "clip?x=1" without the marker becomes "clip".
            if (!signSetupWorking &&  idx >= 0)
            {
            	playStreamName = playStreamName.substring(0, idx);
            }
		}
		return playStreamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Needs the argument-taking init first, because it reads appContext.
	 */
	public void init()
	{
		if(init)
		{
			WMSProperties appProps=appContext.getProperties();
			WMSProperties props=appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = appProps.getPropertyInt(JSON.concat("osabBf{aIcyceKecsg}zxCyk}~h", 116+14), chunkDurationTarget);
			// The HTTP streamer property is read second, so it wins over the application property
			// when both are set.
			chunkDurationTarget = props.getPropertyInt(Base64.endsWith(386/96, "iuc`LhycOe{a{Ugaua\u007fxvM{i{xj"),chunkDurationTarget);
			init=false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long size)
	{
		maxFileSize=size;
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
	 * Returns the input unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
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

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * False unless a subclass assigns the protected field.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
