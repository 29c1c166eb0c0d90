/*
 * Pushes audio, video and data packets with timecodes into one clientless media stream that
 * belongs to an application instance. The createInstance factories look up or take the instance
 * and register the new publisher with it. They do this under the virtual host's application write
 * lock, the same lock close takes to unregister it. publish(name, mode) creates the stream on
 * first use, then starts it under a name or, with a null name, tears it down. The add and start
 * packet methods need that stream to exist first. A private monitor object guards the stream and
 * the timecode counters.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{

    /**
     * Private, so instances come only from createInstance, which also registers them. The -1
     * timecodes mark a kind of packet that has not been sent yet. maxTimecode starts at 0.
     */
    private Publisher()
    {
        fileExtension = Base64.valueOf("", 7 * 41);
        stream = null;
        streamType = Base64.valueOf("", 93 + 102);
        appInstance = null;
        lock = new Object();
        maxTimecode = 0L;
        lastAudioTimecode = -1L;
        lastVideoTimecode = -1L;
        lastDataTimecode = -1L;
    }

    public static Publisher createInstance(IVHost vhost, String applicationName)
    {
        // Same lookup as the three-argument form, but with a fixed default instance name.
        return createInstance(vhost, applicationName, Base64.valueOf("", -30 - 38));
    }

    /**
     * Returns null when the application is not found (a warning is logged), when the instance
     * lookup gives null, or when any exception is thrown. The vhost write lock makes the lookup
     * and addPublisher one step against other application changes, and the finally block always
     * releases it.
     */
    public static Publisher createInstance(IVHost vhost, String applicationName, String instanceName)
    {
        Publisher sendObjectFilter = null;
        Object reason = null;
        IApplicationInstance appInstance = null;
        WMSReadWriteLock rwl = vhost.getApplicationLock();
        rwl.writeLock().lock();
        try
        {
            IApplication application = vhost.getApplication(applicationName);
            if(application != null)
            {
                appInstance = application.getAppInstance(instanceName);
            } else
            {
                WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.lastIndexOf(-63 - 5, "") + applicationName + FileChunk.lastIndexOf(248 / 37, ""));
            }
            if(appInstance != null)
            {
                sendObjectFilter = new Publisher();
                sendObjectFilter.appInstance = appInstance;
                appInstance.addPublisher(sendObjectFilter);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 55 + 55) + e.toString());
        }
        finally
        {
            rwl.writeLock().unlock();
        }
        return sendObjectFilter;
    }

    /**
     * A null instance returns null at once, before any lock is taken, because its vhost is needed
     * to reach the lock.
     */
    public static Publisher createInstance(IApplicationInstance appInstance)
    {
        Publisher sendObjectFilter = null;
        if(appInstance == null)
            return null;
        WMSReadWriteLock rwl = appInstance.getVHost().getApplicationLock();
        rwl.writeLock().lock();
        try
        {
            if(appInstance != null)
            {
                sendObjectFilter = new Publisher();
                sendObjectFilter.appInstance = appInstance;
                appInstance.addPublisher(sendObjectFilter);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 21 * 57) + e.toString());
        }
        finally
        {
            rwl.writeLock().unlock();
        }
        return sendObjectFilter;
    }

    public IMediaStream getStream()
    {
        IMediaStream iMediaStream;
        // Reads under the monitor so the caller sees the stream as publish, createStream or close
        // last left it.
        synchronized(lock)
        {
            iMediaStream = stream;
        }
        return iMediaStream;
    }

    public String getStreamType()
    {
        return streamType;
    }

    public void setStreamType(String streamType)
    {
        this.streamType = streamType;
    }

    public void publish(String streamName)
    {
        publish(streamName, FileChunk.lastIndexOf(2 - -35, ""));
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension = fileExtension;
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    private final void resetTimecodes()
    {
        // Only streams that implement IMediaStreamTimecodeControl are reset; other stream types
        // keep their timecodes.
        if(stream instanceof IMediaStreamTimecodeControl)
        {
            WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.lastIndexOf(17 * 37, ""));
            ((IMediaStreamTimecodeControl)stream).resetTimecodes();
        }
    }

    /**
     * A null stream name selects the teardown branch of publish(String, String). The stream object
     * is kept afterwards and can be published again under a new name.
     */
    public void unpublish()
    {
        publish(null, null);
    }

    /**
     * Not synchronized itself; publish calls it while holding the monitor. It builds a stream only
     * while the field is null, using the next free index and the current streamType, so later
     * changes to streamType do not affect an existing stream.
     */
    public void createStream()
    {
        MediaStreamMap streamMap = appInstance.getStreams();
        if(stream == null)
        {
            stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamType);
            stream.setMergeOnMetadata(false);
            WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.lastIndexOf(440 / 67, ""), "", 200, null);
        }
    }

    public void publish(String streamName, String mode)
    {
        // Everything runs under the monitor so packet writes cannot interleave with the start or
        // teardown. Without an application instance it only logs an error and changes nothing.
        synchronized(lock)
        {
            IApplicationInstance appInstance = getAppInstance();
            if(appInstance == null)
            {
                WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.lastIndexOf(37 * 51, ""));
            } else
            {
                MediaStreamMap streamMap = appInstance.getStreams();
                createStream();
                if(streamName == null)
                {
                    // Teardown order: close the stream, tell listeners, stop publishing, drop the
                    // name from the stream map, log, then send the unpublish action with the
                    // stream's current name and record and append flags before the timecodes are
                    // reset.
                    stream.close();
                    streamMap.notifyPlayUnpublish(stream);
                    stream.publish();
                    stream.stopPublishing();
                    streamMap.clearStreamName(stream.getName(), stream);
                    if(stream.isRecord())
                        WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.lastIndexOf(704 / 220, ""), "", 200, stream.getName());
                    WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.valueOf("", 60 - -59), "", 200, stream.getName());
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                    resetTimecodes();
                } else
                {
                    String queryStr = "";
                    // decodeStreamExtension returns the name without its extension and the
                    // extension. The extension is stored in the field, so it becomes the default
                    // for later publish calls.
                    String name[] = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
                    streamName = name[0];
                    fileExtension = name[1];
                    boolean hasQuery = streamName.indexOf(FileChunk.lastIndexOf(59 - -6, "")) >= 0;
                    int pos = -1;
                    if(!hasQuery)
                    {
                        pos = streamName.indexOf("");
                        if(pos >= 0)
                        {
                            queryStr = streamName.substring(pos + 1);
                            streamName = streamName.substring(0, pos);
                        }
                    }
                    // isRecord is true for either of two mode values. isAppend keeps the stream's
                    // earlier append setting and is only switched on by a third mode value. For
                    // example, a null mode publishes without recording and leaves append as it
                    // was.
                    boolean isRecord = false;
                    boolean isAppend = stream.isAppend();
                    if(mode != null)
                    {
                        if(mode.compareToIgnoreCase(Base64.valueOf("", 779 / 235)) == 0 || mode.compareToIgnoreCase(Base64.valueOf("", 1483 / 249)) == 0)
                            isRecord = true;
                        if(mode.compareToIgnoreCase(Base64.valueOf("", 375 / 77)) == 0)
                            isAppend = true;
                    }
                    // A name already in the stream map only produces a warning; publishing goes
                    // ahead under that name.
                    if(streamMap.getStream(streamName) != null)
                        WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.valueOf("", -6 - 28) + streamName);
                    // The open, play, record, append, name, extension and query settings are all
                    // applied before startPublishing and the notifications, so those steps see the
                    // new values.
                    stream.setOpen(true);
                    stream.setPlay(false);
                    stream.setRecord(isRecord);
                    stream.setAppend(isAppend);
                    stream.setName(streamName);
                    stream.setExt(fileExtension);
                    stream.setQueryStr(queryStr);
                    stream.startPublishing();
                    streamMap.notifyPlayPublish(stream);
                    stream.notifyActionPublish(streamName, isRecord, isAppend);
                    WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.lastIndexOf(55 + 44, ""), "", 200, streamName);
                    if(isRecord)
                        WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.lastIndexOf(9 * 3, ""), "", 200, streamName);
                }
            }
        }
    }

    public void addVideoData(byte videoData[], long timecode)
    {
        // Sends the whole array; a null array throws a NullPointerException here.
        addVideoData(videoData, 0, videoData.length, timecode);
    }

    public void addVideoData(byte videoData[], int size, long timecode)
    {
        addVideoData(videoData, 0, size, timecode);
    }

    /**
     * If no stream exists yet, an error is logged and the packet is dropped. Otherwise it sets
     * timecode and size, starts a packet and appends its bytes in one locked step. maxTimecode is
     * a running maximum across all kinds: packets at 100 then 40 leave maxTimecode at 100 and
     * lastVideoTimecode at 40.
     */
    public void addVideoData(byte videoData[], int offset, int size, long timecode)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.valueOf("", 17 * 3));
            return;
        }
        synchronized(lock)
        {
            stream.setVideoTC(timecode, true);
            stream.setVideoSize(size);
            stream.startVideoPacket();
            stream.addVideoData(videoData, offset, size);
            maxTimecode = Math.max(maxTimecode, timecode);
            lastVideoTimecode = timecode;
        }
    }

    /**
     * Starts a video packet with its timecode and total size but no bytes. The bytes are then
     * given in one or more addVideoDataInc calls.
     */
    public void startVideoData(int size, long timecode)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.lastIndexOf(110 + 86, ""));
            return;
        }
        synchronized(lock)
        {
            stream.setVideoTC(timecode, true);
            stream.setVideoSize(size);
            stream.startVideoPacket();
            maxTimecode = Math.max(maxTimecode, timecode);
            lastVideoTimecode = timecode;
        }
    }

    /**
     * Appends bytes to the packet already started and leaves the timecode counters unchanged.
     */
    public void addVideoDataInc(byte videoData[], int offset, int size)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.valueOf("", 9 * 21));
            return;
        }
        synchronized(lock)
        {
            stream.addVideoData(videoData, offset, size);
        }
    }

    /**
     * Audio counterpart of startVideoData: starts a packet without bytes, to be filled by
     * addAudioDataInc.
     */
    public void startAudioData(int size, long timecode)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.valueOf("", 68 - 66));
            return;
        }
        synchronized(lock)
        {
            stream.setAudioTC(timecode, true);
            stream.setAudioSize(size);
            stream.startAudioPacket();
            maxTimecode = Math.max(maxTimecode, timecode);
            lastAudioTimecode = timecode;
        }
    }

    /**
     * Appends to the audio packet already started; timecodes are not touched.
     */
    public void addAudioDataInc(byte audioData[], int offset, int size)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.valueOf("", 723 / 235));
            return;
        }
        synchronized(lock)
        {
            stream.addAudioData(audioData, offset, size);
        }
    }

    public void addAudioData(byte audioData[], long timecode)
    {
        addAudioData(audioData, 0, audioData.length, timecode);
    }

    public void addAudioData(byte audioData[], int size, long timecode)
    {
        addAudioData(audioData, 0, size, timecode);
    }

    /**
     * Audio counterpart of the four-argument addVideoData, updating lastAudioTimecode and the
     * shared maximum.
     */
    public void addAudioData(byte audioData[], int offset, int size, long timecode)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.valueOf("", 40 - 26));
            return;
        }
        synchronized(lock)
        {
            stream.setAudioTC(timecode, true);
            stream.setAudioSize(size);
            stream.startAudioPacket();
            stream.addAudioData(audioData, offset, size);
            maxTimecode = Math.max(maxTimecode, timecode);
            lastAudioTimecode = timecode;
        }
    }

    public void addDataData(byte dataData[], long timecode)
    {
        addDataData(dataData, 0, dataData.length, timecode);
    }

    public void addDataData(byte dataData[], int size, long timecode)
    {
        addDataData(dataData, 0, size, timecode);
    }

    /**
     * Every data packet sent from this class gets the same fixed data type before its timecode and
     * size are set.
     */
    public void addDataData(byte dataData[], int offset, int size, long timecode)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.valueOf("", 75 + 123));
            return;
        }
        synchronized(lock)
        {
            stream.setDataType(18);
            stream.setDataTC(timecode, true);
            stream.setDataSize(size);
            stream.startDataPacket();
            stream.addDataData(dataData, offset, size);
            maxTimecode = Math.max(maxTimecode, timecode);
            lastDataTimecode = timecode;
        }
    }

    /**
     * Starts a data packet without bytes, to be filled by addDataDataInc. It updates
     * lastDataTimecode and the shared maximum.
     */
    public void startDataData(int size, long timecode)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.valueOf("", 24 + 88));
            return;
        }
        synchronized(lock)
        {
            stream.setDataType(18);
            stream.setDataTC(timecode, true);
            stream.setDataSize(size);
            stream.startDataPacket();
            maxTimecode = Math.max(maxTimecode, timecode);
            lastDataTimecode = timecode;
        }
    }

    /**
     * Appends to the data packet already started; no timecode is recorded.
     */
    public void addDataDataInc(byte dataData[], int offset, int size)
    {
        if(stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.lastIndexOf(1 - -59, ""));
            return;
        }
        synchronized(lock)
        {
            stream.addDataData(dataData, offset, size);
        }
    }

    public void flush()
    {
        synchronized(lock)
        {
            // Does nothing when no stream exists, so it is harmless before publish or after close.
            if(stream != null)
                stream.flush();
        }
    }

    /**
     * Removes the stream from the map by its source and clears the field, so later packet calls
     * log an error and return. Then it unregisters the publisher under the vhost write lock. The
     * monitor is released before that lock is taken, so this method never holds both at once.
     */
    public void close()
    {
        synchronized(lock)
        {
            if(stream != null)
            {
                IApplicationInstance appInstance = getAppInstance();
                if(appInstance != null)
                    appInstance.getStreams().removeStream(stream.getSrc());
                stream = null;
            }
        }
        WMSReadWriteLock rwl = appInstance.getVHost().getApplicationLock();
        rwl.writeLock().lock();
        try
        {
            appInstance.removePublisher(this);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 12 - 16) + e.toString());
        }
        finally
        {
            rwl.writeLock().unlock();
        }
    }

    public long getMaxTimecode()
    {
        // A long field is read under the monitor so the 64-bit value is read whole and the latest
        // write is visible.
        long l;
        synchronized(lock)
        {
            l = maxTimecode;
        }
        return l;
    }

    public long getLastAudioTimecode()
    {
        // -1 until the first audio packet with a timecode is started; the Inc methods do not
        // change it.
        long l;
        synchronized(lock)
        {
            l = lastAudioTimecode;
        }
        return l;
    }

    public long getLastVideoTimecode()
    {
        long l;
        synchronized(lock)
        {
            l = lastVideoTimecode;
        }
        return l;
    }

    public long getLastDataTimecode()
    {
        long l;
        synchronized(lock)
        {
            l = lastDataTimecode;
        }
        return l;
    }

    /**
     * Null until createStream runs and set back to null by close; every packet method checks it
     * first.
     */
    private IMediaStream stream;
    private String fileExtension;
    private String streamType;
    private IApplicationInstance appInstance;
    /**
     * Highest timecode seen across audio, video and data packets; it never goes down.
     */
    private long maxTimecode;
    private long lastAudioTimecode;
    private long lastVideoTimecode;
    private long lastDataTimecode;
    /**
     * Monitor that guards the stream and the four timecode fields.
     */
    private Object lock;
}
