/*
 * Manages a live DVR stream and picks its store type from whether the stream has storage. With
 * storage, archived recordings are loaded during init and streams get a recordable store; without
 * it, streams get a repeater store. The storage flag, the loader class and the other state live in
 * the base class, which super.init must set up before anything here reads them.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager
    extends DvrStreamManagerBase
    implements IDvrStreamManager
{

    private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

    @Override
    public void init(String streamName, String namespace, IApplicationInstance app, LiveStreamPacketizerItem parent)
    {
        super.init(streamName, namespace, app, parent);
        if (super.hasStorage)
        {
            loadRecordings();
        }
    }

    public void loadRecordings()
    {
        // The guard is repeated because loadRecordings is public and can be called directly;
        // without storage it logs a warning with the stream's context and loads nothing.
        if (!super.hasStorage)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.lastIndexOf(-40 - -6, ""), FileChunk.lastIndexOf(26 - -54, ""), getContextStr()));
            return;
        }
        // The factory builds the loader from the configured loader class; a null result skips
        // loading.
        IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
        if (loader != null)
        {
            loader.loadArchivedRecordings();
        }
    }

    protected IDvrStreamStore constructStreamStore(String streamName)
    {
        if (super.hasStorage)
        {
            return new DvrRecordableStreamStore(this, streamName);
        } else
        {
            return new DvrRepeaterStreamStore(this, streamName);
        }
    }

    @Override
    public String toString()
    {
        // Formats the stream name, both stores, the three flags, the streams and the next version
        // into one string.
        return String.format(Base64.valueOf("", -47 - -10), Base64.valueOf("", 47 * 29), super.streamName, super.streamingStore, super.recordingStore, Boolean.valueOf(super.hasStorage), Boolean.valueOf(super.isRepeater), Boolean.valueOf(super.isRecorder), super.streams, Integer.valueOf(super.nextVersion));
    }
}
