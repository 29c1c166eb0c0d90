/*
 * Sets up and runs live transcoding for one incoming stream. The constructor checks licence data
 * and refuses to build the object if that check fails. init() resolves and loads a template into
 * the shared TranscoderStream, reads tuning properties over the field defaults, and then
 * initializes the TranscoderSession and the TranscoderStream in that order. Packets and metadata
 * reach the session only while the LicenseHolder reports valid. Lifecycle calls pass on to the
 * stream and the session, and registered action listeners are notified at each stage through a
 * snapshot of the listener set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
    
    /**
     * Created eagerly but not initialized until the end of init(). Packet, metadata, reset, close
     * and shutdown calls forward to it, so calling those before init() reaches an uninitialized
     * session.
     */
    private TranscoderSession    transcoderSession      = new TranscoderSession();
    /**
     * Filled by TranscoderStreamUtils.loadTemplate during init() and then handed to both the
     * session's and its own init(). isTemplateLoaded() reports whether it is still empty.
     */
    private TranscoderStream     transcoderStream       = new TranscoderStream();

    /**
     * The buffer counts, sort settings, timeout and frame rates below are defaults. init() passes
     * each current value as the fallback when reading properties, so a property, when present,
     * overrides the value held at that moment.
     */
    private int                  videoDecodingBuffers   = 1;
    private int                  videoEncodingBuffers   = 2;
    private int                  audioDecodingBuffers   = 1;
    private int                  audioEncodingBuffers   = 2;
    /**
     * No setter exists, so after construction it changes only through the property read in init().
     * The value is kept as a long and returned unchanged by getStreamNameGroupDelayStartTimeout().
     */
    private long                 streamNameGroupDelayStartTimeout = 5000L;
    private boolean              sortPackets            = true;
    private int                  sortBufferSize         = 750;
    private int                  sortFlushInterval      = 75;
    private String               templateName           = null;
    private String               templateDir            = null;
    /**
     * Guarded by its own monitor in add, remove and copy. Being a HashSet, adding the same
     * listener twice keeps one entry, and notification order is not defined.
     */
    private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
    private double               sourceStreamFrameRate  = 29.97;
    private double               sourceStreamMaxFrameRate  = 80;
    /**
     * Each instance builds its own holder. handlePacket and handleOnMetadata check isValid() on
     * every call, and getLicenseHolder() exposes the holder to other code.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();
    /**
     * Set from init() and from setStream(). The lifecycle methods act on the stream passed as
     * their own argument, not on this field.
     */
    private IMediaStream stream = null;
    private boolean              addTranscoderInfoToOnMetadata  = true;
    private boolean              extractSEIDataFromDecodedStream = true;
    /**
     * Defaults to 1 and has no property read in init(), so only setTranscoderType() changes it.
     */
    private int                  transcoderType = 1;
    
    /**
     * Runs the base constructor first, then checks licence data before the instance can be used.
     * Any failure, including an unexpected exception, comes out as LicensingException, so callers
     * need to handle only that type.
     */
    public LiveStreamTranscoder() throws LicensingException
    {
        super();
        
        try
        {
            // The value is read from the shared MediaStreamBase.sinfo map. The next line decodes
            // it with a BigInteger's bytes from the same map into the text that the two checks
            // below search.
            String sInfo = (String)MediaStreamBase.sinfo.get("");
            String sInfoDec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sInfo);
            // indexOf returning -1 means the expected combined value is absent from the decoded
            // text, and construction stops with a LicensingException.
            if (sInfoDec.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", -4 - 12)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
            {
                throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
            }
            // A second required value that must also appear in the decoded text. Both checks must
            // pass.
            if (sInfoDec.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(54 - 28, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
            {
                throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
            }
        }
        catch (Exception exc)
        {
            throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
        }               
    }
        
    /**
     * Convenience form that always logs a warning when the platform does not qualify.
     */
    public static boolean isTranscoderAvailable()
    {
        return isTranscoderAvailable(true);
    }

    /**
     * Returns true only when both system properties resolve and the OS matches one of two accepted
     * values while the architecture matches the accepted one. Every other case returns false, and
     * it logs the values found when showWarnings is set.
     */
    public static boolean isTranscoderAvailable(boolean showWarnings)
    {
        boolean isTransOS = false;
        
        String sysArch = System.getProperty(Base64.endsWith(61 * 23, ""));
        String sysOS = System.getProperty(Base64.endsWith(116 - 8, ""));
        // When the OS property is missing, the OS string falls back to a name chosen from the
        // commons-lang SystemUtils flags. On a platform none of the three flags matches, sysOS
        // stays null and the result is false.
        if (sysOS == null)
        {
            if (SystemUtils.IS_OS_WINDOWS)
                sysOS = Base64.endsWith(21 + 78, "");
            else if (SystemUtils.IS_OS_LINUX)
                sysOS = JSON.concat("", 51 * 53);
            else if (SystemUtils.IS_OS_MAC_OSX)
                sysOS = Base64.endsWith(58 - -26, "");
        }
        
        // A null on either side skips the comparison, leaving isTransOS false, and no equals() is
        // called on null.
        if (sysArch != null && sysOS != null)
        {
            if ((sysOS.equals(Base64.endsWith(41 * 5, "")) || sysOS.equals(Base64.endsWith(422/136, ""))) && sysArch.equals(Base64.endsWith(41*53, "")))
                isTransOS = true;
        }
        
        if (showWarnings && !isTransOS)
        {             
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-38 - -18, "") + sysOS + Base64.endsWith(31 * 15, "") + sysArch);
        }
        
        return isTransOS;
    }
    
    /**
     * Listeners hear of the start before the base class initializes, so at that point base-class
     * state such as properties may not yet reflect this stream. The order is: template lookup,
     * then property reads, then session and stream init, then the stop notification.
     */
    public void init(String streamName, IMediaStream stream, String role, IApplicationInstance appInstance, final LiveStreamTranscoderItem decodeTranscoderItem)
    {
        notifyInitStart(streamName,role,appInstance,decodeTranscoderItem);

        super.init(streamName, stream, role, appInstance, decodeTranscoderItem);
        
        this.stream = stream;
        
        // The template name and directory come from the application's transcoder context. The
        // directory then has the listed variables in it expanded from the vhost and application
        // values in envMap.
        LiveStreamTranscoderApplicationContext transAppContext = appInstance.getTranscoderApplicationContext();
        templateName = transAppContext.getTemplateName();
        templateDir = transAppContext.getTemplateDir();
        
        IVHost vhost = appInstance.getVHost();
        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(JSON.concat("", 45 * 23), vhost.getName());
        envMap.put(JSON.concat("", -30 - -50), vhost.getHomePath());
        envMap.put(JSON.concat("", 85 + 10), appInstance.getApplication().getName());
        envMap.put(JSON.concat("", 180/44), appInstance.getName());
        templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envMap);
        
        // Listeners run after the template directory is expanded but before any template is
        // resolved. A listener can therefore call setTemplateName or setTemplateDir, and the loop
        // below reads the changed value.
        notifyInitBeforeLoadTemplate();
        
        // Each piece of the split is a candidate template. Candidates are tried in order, and
        // blank pieces after trimming are skipped.
        String[] templateNames = templateName.split("");
        for (int t = 0; t < templateNames.length; t++)
        {
            String templateNameTemp = templateNames[t].trim();
            if (templateNameTemp.length() > 0)
            {
                // The marker inside a candidate is replaced with the stream name, so one template
                // name can pick a per-stream file.
                templateNameTemp = templateNameTemp.replace(Base64.endsWith(1112/172, ""), streamName);
                String transPath = null;
                
                if (transPath == null)
                {
                    // A candidate containing this marker is taken as a ready-made path and used
                    // unchanged, without checking that a file exists.
                    if (templateNameTemp.indexOf(JSON.concat("", 9 * 51)) >= 0)
                    {
                        transPath = templateNameTemp;
                    }
                    else
                    {
                        // Otherwise the candidate is joined to the expanded template directory. It
                        // becomes a file URL only when that file exists; a missing file leaves
                        // transPath null for the remote fallback.
                        transPath = templateDir + "" + templateNameTemp;
                        File transFile = new File(transPath);
                        if (transFile.exists())
                            transPath = URLUtils.pathToFileURL(transPath);
                        else
                            transPath = null;
                    }
                }
                
                // Fallback when no local path resolved: if Bootstrap supplies a config URL, a
                // query URL is built from the vhost, a fixed value, the application name and the
                // template name. It is used only if TranscoderStreamUtils.doesTemplateExist
                // confirms it.
                if (transPath == null)
                {
                    String configURLBase = Bootstrap.getConfigURL();
                    if(configURLBase != null)
                    {
                        String appName = appInstance.getApplication().getName();
                        String configURLTemplate = URLUtils.appendParamsToUrl(configURLBase,JSON.concat("", 37*41)+URLUtils.encodeValue(vhost.getName())+Base64.endsWith(55*29, "")+URLUtils.encodeValue(Base64.endsWith(1360/218, ""))+Base64.endsWith(788/146, "")+URLUtils.encodeValue(appName)+Base64.endsWith(35 * 9, "")+URLUtils.encodeValue(templateNameTemp));
                        if (TranscoderStreamUtils.doesTemplateExist(configURLTemplate))
                        {
                            // Once the existence check passes, a second URL is built from the same
                            // base and the same encoded values, and that second URL is the one
                            // loaded.
                            configURLTemplate = URLUtils.appendParamsToUrl(configURLBase,JSON.concat("", 31*55)+URLUtils.encodeValue(vhost.getName())+JSON.concat("", 16+57)+URLUtils.encodeValue(Base64.endsWith(53 - 36, ""))+JSON.concat("", 1274/189)+URLUtils.encodeValue(appName)+Base64.endsWith(67 - 52, "")+URLUtils.encodeValue(templateNameTemp));
                            transPath = configURLTemplate;
                        }
                    }
                }
                
                // Only resolved paths are logged. Candidates with no local or remote match go
                // straight to the next candidate.
                if (transPath != null)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.endsWith(42 - -29, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(78 + 6, "") + transPath);
                }
                else
                {
                    continue;
                }
                                
                // The loop stops at the first template that loads. When every load fails or no
                // candidate resolves, transcoderStream keeps whatever the attempts left in it, and
                // isTemplateLoaded() shows whether it is empty.
                if (TranscoderStreamUtils.loadTemplate(this, transcoderStream, transPath))
                    break;
                
            }
        }

        // Called whether or not a template loaded, so listeners must check isTemplateLoaded()
        // themselves.
        notifyInitAfterLoadTemplate();

        
        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
        // toString() on the whole transcoder stream is built only when debug logging is on, so the
        // cost is avoided otherwise.
        if (logger.isDebugEnabled())
        {
            logger.debug(Base64.endsWith(59 - -3, "") + appInstance.getContextStr() + "" + streamName + JSON.concat("", 35 * 11) + transcoderStream.toString());
        }
        
        // Each read uses the current field as its default. For example, videoEncodingBuffers
        // starts at 2 and stays 2 when the property is absent. If setVideoEncodingBuffers(4) was
        // called before init(), 4 becomes the fallback.
        videoDecodingBuffers = properties.getPropertyInt(Base64.endsWith(21 * 23, ""), videoDecodingBuffers);
        videoEncodingBuffers = properties.getPropertyInt(Base64.endsWith(57 * 19, ""), videoEncodingBuffers);
        audioDecodingBuffers = properties.getPropertyInt(JSON.concat("", 279/47), audioDecodingBuffers);
        audioEncodingBuffers = properties.getPropertyInt(JSON.concat("", 94+118), audioEncodingBuffers);
        sortPackets = properties.getPropertyBoolean(JSON.concat("", 43*45), sortPackets);
        sortBufferSize = properties.getPropertyInt(Base64.endsWith(29 - 52, ""), sortBufferSize);
        sortFlushInterval = properties.getPropertyInt(JSON.concat("", 39*61), sortFlushInterval);
        streamNameGroupDelayStartTimeout = properties.getPropertyLong(JSON.concat("", -10 - -32), streamNameGroupDelayStartTimeout);
        sourceStreamFrameRate = properties.getPropertyDouble(Base64.endsWith(5 + 64, ""), sourceStreamFrameRate);
        sourceStreamMaxFrameRate = properties.getPropertyDouble(Base64.endsWith(34 - -60, ""), sourceStreamMaxFrameRate);
        addTranscoderInfoToOnMetadata = properties.getPropertyBoolean(JSON.concat("", 207/54), addTranscoderInfoToOnMetadata);     
        extractSEIDataFromDecodedStream = properties.getPropertyBoolean(JSON.concat("", 60 - 13), extractSEIDataFromDecodedStream);
                
        // Properties are read before this point, so getters queried during session or stream init
        // return the configured values. The session is initialized before the stream, and both
        // receive the same transcoderStream.
        transcoderSession.init(this, transcoderStream);
        transcoderStream.init(this, transcoderStream);

        notifyInitStop();
    }

    /**
     * True once a template has put content into transcoderStream. It depends only on emptiness,
     * not on which candidate loaded.
     */
    public boolean isTemplateLoaded()
    {
        return !transcoderStream.isEmpty();
    }
    
    /**
     * Joins the vhost name, the application context string and the stream name, so it needs init()
     * to have set the app instance and stream name.
     */
    public String getContextStr()
    {
        return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
    }
    
    /**
     * Builds the property key from a prefix, the FLV audio codec name and a suffix. For example,
     * two codecs with different names read separate keys, and any codec without a configured key
     * gets 0.
     */
    public int getDecoderAudioImplementation(int audioCodecId)
    {
        int defaultImplementation = 0;
        String implProperty = Base64.endsWith(-64 - 21, "") + FLVUtils.audioCodecToString(audioCodecId) + Base64.endsWith(1438/234, "");
        return properties.getPropertyInt(implProperty, defaultImplementation);
    }

    /**
     * Same lookup for video, keyed by the FLV video codec name, and returns 0 when the property is
     * absent.
     */
    public int getDecoderVideoImplementation(int videoCodecId)
    {
        int defaultImplementation = 0;
        String implProperty = Base64.endsWith(750/168, "") + FLVUtils.videoCodecToString(videoCodecId) + Base64.endsWith(-38 - 49, "");
        return properties.getPropertyInt(implProperty, defaultImplementation);
    }

    
    public TranscoderSession getTranscodingSession()
    {
        return transcoderSession;
    }

    public TranscoderStream getTranscodingStream()
    {
        return transcoderStream;
    }
        
    /**
     * Packets are dropped silently while the licence holder reports invalid. No error or log tells
     * the caller.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        if (licenseHolder.isValid())
            transcoderSession.handlePacket(stream, packet);
    }
    
    /**
     * Metadata follows the same licence gate as packets. The timestamp and chunk-size flag pass to
     * the session unchanged.
     */
    public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long audioTimeStampStart, boolean oldChunkSize)
    {
        if (licenseHolder.isValid())
            transcoderSession.handleOnMetadata(stream, packet, audioTimeStampStart, oldChunkSize);
    }
    
    /**
     * Listeners are told before the session resets, so they still see the pre-reset state.
     */
    public void resetStream(IMediaStream stream)
    {
        notifyResetStream();
        transcoderSession.resetStream(stream);
    }

    /**
     * Closes the template-driven stream before the session, and unlike shutdown it sends no
     * listener notifications.
     */
    public void close(IMediaStream stream)
    {
    	transcoderStream.close(this);
        transcoderSession.close(stream);
    }

    /**
     * The shutdown callbacks bracket the work: start is sent before the stream and session shut
     * down, and stop after both return. An exception from either call would skip
     * notifyShutdownStop().
     */
    public void shutdown(IMediaStream stream)
    {
        notifyShutdownStart();
        transcoderStream.shutdown(this);
        transcoderSession.shutdown(stream);
        notifyShutdownStop();
    }

    
    public int getVideoDecodingBuffers()
    {
        return videoDecodingBuffers;
    }

    /**
     * Buffer counts set here after init() are not pushed to the session; init() reads them through
     * the properties only once.
     */
    public void setVideoDecodingBuffers(int videoDecodingBuffers)
    {
        this.videoDecodingBuffers = videoDecodingBuffers;
    }

    public int getVideoEncodingBuffers()
    {
        return videoEncodingBuffers;
    }

    public void setVideoEncodingBuffers(int videoEncodingBuffers)
    {
        this.videoEncodingBuffers = videoEncodingBuffers;
    }

    public int getAudioDecodingBuffers()
    {
        return audioDecodingBuffers;
    }

    public void setAudioDecodingBuffers(int audioDecodingBuffers)
    {
        this.audioDecodingBuffers = audioDecodingBuffers;
    }

    public int getAudioEncodingBuffers()
    {
        return audioEncodingBuffers;
    }

    public void setAudioEncodingBuffers(int audioEncodingBuffers)
    {
        this.audioEncodingBuffers = audioEncodingBuffers;
    }
    
    public boolean isSortPackets()
    {
        return sortPackets;
    }

    /**
     * Setting the sort flag before init() makes it the fallback for the sort property. Afterwards
     * it changes only this field.
     */
    public void setSortPackets(boolean sortPackets)
    {
        this.sortPackets = sortPackets;
    }
    
    public int getSortBufferSize()
    {
        return sortBufferSize;
    }
    
    public void setSortBufferSize(int sortBufferSize)
    {
        this.sortBufferSize = sortBufferSize;
    }

    public int getSortFlushInterval()
    {
        return sortFlushInterval;
    }

    public void setSortFlushInterval(int sortFlushInterval)
    {
        this.sortFlushInterval = sortFlushInterval;
    }
    
    public String getTemplateName()
    {
        return templateName;
    }

    /**
     * Used by init() as the source of template candidates, so changing it after init() has no
     * effect until init() runs again. A null name at init() time would fail at the split.
     */
    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }

    public String getTemplateDir()
    {
        return templateDir;
    }

    /**
     * init() reads the directory from the application context and expands variables, overwriting
     * this value. Only a call made during the before-load-template notification affects lookup.
     */
    public void setTemplateDir(String templateDir)
    {
        this.templateDir = templateDir;
    }
    
    
    /**
     * Adding a listener already in the set leaves the set unchanged.
     */
    public void addActionListener(ILiveStreamTranscoderActionNotify listener)
    {
        synchronized(actionListeners)
        {
            actionListeners.add(listener);
        }
    }
    
    /**
     * Returns false when the listener was not registered.
     */
    public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
    {
        synchronized(actionListeners)
        {
            return actionListeners.remove(listener);
        }
    }

    /**
     * Copies the set under its lock so callbacks run outside it. A listener that adds or removes
     * listeners during a callback then neither deadlocks nor disturbs the loop. Returns null
     * rather than an empty list when no listener is registered, and every caller checks for null.
     */
    private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = null;
        synchronized(actionListeners)
        {
            if (actionListeners.size() > 0)
            {
                activeListeners = new ArrayList<ILiveStreamTranscoderActionNotify>();
                activeListeners.addAll(actionListeners);
            }
        }
        
        return activeListeners;
    }

    /**
     * Each notifier below follows one pattern: snapshot the listeners, call each one in its own
     * try block, and log a warning with the exception text. One failing listener does not stop the
     * others or the transcoder.
     */
    public void notifyInitStart(String streamName,String role,IApplicationInstance appInstance,final LiveStreamTranscoderItem decodeTranscoderItem)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onInitStart(this,streamName,role,appInstance,decodeTranscoderItem);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1042/185, "") + e.toString());
                }
            }
        }
    }
    /**
     * Sent as the last step of init(), after the session and stream are initialized.
     */
    public void notifyInitStop()
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onInitStop(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -57 - 9) + e.toString());
                }
            }
        }
    }
    
    /**
     * Sent before the stream and session shut down, while both are still usable.
     */
    public void notifyShutdownStart()
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onShutdownStart(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 53 - 24) + e.toString());
                }
            }
        }
    }

    
    /**
     * Sent only after both shutdowns return normally.
     */
    public void notifyShutdownStop()
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onShutdownStop(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 39+54) + e.toString());
                }
            }
        }
    }
    
    /**
     * Called from resetStream() before the session reset.
     */
    public void notifyResetStream()
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onResetStream(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 41 * 51) + e.toString());
                }
            }
        }
    }
    
    /**
     * Listeners receive the transcoder after the template directory is expanded and before
     * template lookup.
     */
    public void notifyInitBeforeLoadTemplate()
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
            for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onInitBeforeLoadTemplate(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(87 + 19, "") + e.toString());
                }
            }
        }
    }

    /**
     * Runs after the template loop even when no template loaded.
     */
    public void notifyInitAfterLoadTemplate()
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
            for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onInitAfterLoadTemplate(this);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(45 * 19, "") + e.toString());
                }
            }
        }
    }

    /**
     * The bitrate value passes to every listener unchanged, and nothing here checks its range.
     */
    public void notifyCalculateSourceVideoBitrate(long actualSourceVideoBitrate)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onCalculateSourceVideoBitrate(this, actualSourceVideoBitrate);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 53-3) + e.toString());
                }
            }
        }
    }

    /**
     * Audio counterpart of the video bitrate notice, with the same pass-through of the value.
     */
    public void notifyCalculateSourceAudioBitrate(long actualSourceAudioBitrate)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onCalculateSourceAudioBitrate(this, actualSourceAudioBitrate);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(19 * 9, "") + e.toString());
                }
            }
        }
    }

    /**
     * Passes the destination object itself, so a listener can change it before later setup.
     */
    public void notifySessionDestinationCreate(TranscoderSessionDestination tsd)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionDestinationCreate(this, tsd);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(9 * 53, "") + e.toString());
                }
            }
        }
    }

    /**
     * Creation notice for a video encode. The init, setup and codec-info notices below carry the
     * same object at later stages.
     */
    public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode tsve)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionVideoEncodeCreate(this, tsve);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1289/219, "") + e.toString());
                }
            }
        }
    }

    /**
     * Audio counterpart of the video encode creation notice.
     */
    public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode tsae)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionAudioEncodeCreate(this, tsae);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 765/141) + e.toString());
                }
            }
        }
    }

    /**
     * Data-track counterpart of the encode creation notices.
     */
    public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode tsde)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionDataEncodeCreate(this, tsde);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 76 + 73) + e.toString());
                }
            }
        }
    }

    
    /**
     * Notifies listeners at the video encode init stage, with the same object as the creation
     * notice.
     */
    public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode tsve)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
            for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionVideoEncodeInit(this, tsve);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-9 - 21, "") + e.toString());
                }
            }
        }
    }

    /**
     * Audio counterpart of the video encode init notice.
     */
    public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode tsae)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionAudioEncodeInit(this, tsae);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 96 - 17) + e.toString());
                }
            }
        }
    }

    /**
     * Data-track counterpart of the encode init notices.
     */
    public void notifySessionDataEncodeInit(TranscoderSessionDataEncode tsde)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionDataEncodeInit(this, tsde);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-4 - -5, "") + e.toString());
                }
            }
        }
    }

    /**
     * Video encode setup notice; the listener receives the object as it stands at setup.
     */
    public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode tsve)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionVideoEncodeSetup(this, tsve);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(793/229, "") + e.toString());
                }
            }
        }
    }

    /**
     * Audio counterpart of the video setup notice.
     */
    public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode tsae)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionAudioEncodeSetup(this, tsae);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(39 * 17, "") + e.toString());
                }
            }
        }
    }

    /**
     * Passes both the video encode object and the codec info for it.
     */
    public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode tsve, MediaCodecInfoVideo codecInfo)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionVideoEncodeCodecInfo(this, tsve, codecInfo);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 57 * 29) + e.toString());
                }
            }
        }
    }

    /**
     * Passes both the audio encode object and the codec info for it.
     */
    public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode tsae, MediaCodecInfoAudio codecInfo)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionAudioEncodeCodecInfo(this, tsae, codecInfo);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(867/216, "") + e.toString());
                }
            }
        }
    }

    /**
     * Decode-side notice: only the codec info goes out, with no session object.
     */
    public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionVideoDecodeCodecInfo(this, codecInfo);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 736/123) + e.toString());
                }
            }
        }
    }

    /**
     * Audio decode counterpart of the video decode notice, again with codec info only.
     */
    public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onSessionAudioDecodeCodecInfo(this, codecInfo);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(164/51, "") + e.toString());
                }
            }
        }
    }
    
    /**
     * Sent on registration of a stream name group. The matching unregister notice carries the same
     * kind of object.
     */
    public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup tsng)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onRegisterStreamNameGroup(this, tsng);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 13 * 33) + e.toString());
                }
            }
        }
    }

    /**
     * Unregister counterpart; listeners get the group being removed.
     */
    public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup tsng)
    {
        List<ILiveStreamTranscoderActionNotify> activeListeners = copyActionListeners();

        if(activeListeners != null)
        {
        	for(ILiveStreamTranscoderActionNotify t : activeListeners)
            {
                try
                {
                    t.onUnregisterStreamNameGroup(this, tsng);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(24 + 84, "") + e.toString());
                }
            }
        }
    }
    
    /**
     * Read-only from outside: the value comes from the field default of 5000 or the property read
     * in init().
     */
    public long getStreamNameGroupDelayStartTimeout()
    {
        return streamNameGroupDelayStartTimeout;
    }

	/**
	 * Defaults to 29.97 unless the property in init() sets it.
	 */
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	/**
	 * Defaults to 80 and, like the nominal rate, may be overridden by its property in init().
	 */
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates by stream id to the session, so the answer reflects session state only.
	 */
	public boolean isTranscoderActive(long streamId)
	{
		return transcoderSession.isSessionActive(streamId);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Defaults to true and may be overridden by its property in init().
	 */
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}

	/**
	 * Defaults to true and may be overridden by its property in init().
	 */
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
}
