/*
 * Writes DVR manifests through the configured file system: a main manifest describing the store,
 * and per-container manifests that get one appended line per entry. It also removes containers
 * that hold only their manifest. init must run first, because every method reads the file system,
 * application instance and store it saves; init also lets a store property replace the default
 * writer type given to the text writer factory. Failures are logged rather than thrown, so callers
 * get no signal that a write was lost.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister
    implements IDvrManifestPersister
{

    private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
    protected IDvrFileSystem fileSystem;
    protected IApplicationInstance appInstance;
    protected IDvrStreamStore store;
    private String persisterType;

    public DvrManifestPersister()
    {
        persisterType = Base64.valueOf("", -30 - -61);
    }

    public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        this.store = store;
        // The current default is passed as the fallback, so the store property takes effect only
        // when it is set.
        persisterType = store.getProperties().getPropertyStr(FileChunk.lastIndexOf(41 * 45, ""), persisterType);
    }

    public void purgeIndividualManifests(SortedSet<String> purgedContainers)
    {
        for (Iterator<String> it = purgedContainers.iterator(); it.hasNext();)
        {
            String container = it.next();
            String artifacts[] = fileSystem.listContainerArtifacts(container);
            String manifestName = DvrManifestUtils.createContainerManifestName(container);
            // only remove containers that are empty or hold nothing but their manifest
            if (artifacts.length != 0 && (artifacts.length != 1 || !artifacts[0].equals(manifestName)))
            {
                continue;
            }
            fileSystem.delete(container, manifestName);
            fileSystem.delete(container);
        }

    }

    public void persistMainManifest()
    {
        String mainManifestName = Base64.valueOf("", 73 + 76);
        // An existing main manifest is deleted before it is rewritten. If the delete fails, a
        // warning is logged and writing still goes ahead with append turned off.
        if (fileSystem.exists(mainManifestName) && !fileSystem.delete(mainManifestName))
        {
            WMSLoggerFactory.getLogger(logClass).warn((new StringBuilder(String.valueOf(Base64.valueOf("", 2 - 10)))).append(mainManifestName).toString());
        }
        try
        {
            IDvrTextWriter manifestWriter = DvrTextWriterFactory.createInstance(appInstance, null, persisterType, fileSystem, mainManifestName);
            manifestWriter.setAppend(false);
            manifestWriter.open();
            if (store != null)
            {
                // The record holds the store's record, play and encryption flags. It adds the
                // chunk group duration only when a chunker exists, and the last purge time and
                // current time only when a purge controller exists, all between fixed opening and
                // closing text.
                StringBuffer entryBuffer = new StringBuffer();
                entryBuffer.append(Base64.valueOf("", -58 - 44));
                appendField(entryBuffer, FileChunk.lastIndexOf(25 - 34, ""), Boolean.valueOf(store.canRecord()));
                appendField(entryBuffer, FileChunk.lastIndexOf(33 - 27, ""), Boolean.valueOf(store.canPlay()));
                appendField(entryBuffer, FileChunk.lastIndexOf(39 * 23, ""), Boolean.valueOf(store.hasEncryption()));
                IDvrChunker chunker = store.getChunker();
                if (chunker != null)
                {
                    appendField(entryBuffer, FileChunk.lastIndexOf(18 + 118, ""), Long.valueOf(chunker.getChunkGroupDuration()));
                }
                IDvrPurgeController purger = store.getPurgeController();
                if (purger != null)
                {
                    appendField(entryBuffer, Base64.valueOf("", 55 * 47), Long.valueOf(purger.getLastPurgeTime()));
                    appendField(entryBuffer, FileChunk.lastIndexOf(516 / 80, ""), Long.valueOf(purger.getCurrentTime()));
                }
                entryBuffer.append(FileChunk.lastIndexOf(-35 - -26, ""));
                manifestWriter.write(entryBuffer.toString());
                manifestWriter.close();
            }
        }
        catch (Exception e)
        {
            // A failure from the factory, open, write or close is logged together with the
            // manifest name.
            WMSLoggerFactory.getLogger(logClass).error((new StringBuilder(String.valueOf(Base64.valueOf("", 58 - -54)))).append(mainManifestName).toString(), e);
        }
    }

    private final void appendField(StringBuffer buffer, String fieldName, Object value)
    {
        // The format gets the field name, the value's string form and the field name again. If
        // formatting throws, including a null value failing on toString, str stays null and the
        // field is left out without notice.
        String str = null;
        try
        {
            str = String.format(FileChunk.lastIndexOf(-4 - -59, ""), new Object[] {
                fieldName, value.toString(), fieldName
            });
        }
        catch (Exception e) { }
        if (str != null)
        {
            buffer.append(str);
        }
    }

    public void persistManifestRecord(List<DvrManifestEntry> entries)
    {
        // A null or empty list writes nothing. Each entry is written on its own, so each one opens
        // and closes its container manifest again.
        if (entries != null && !entries.isEmpty())
        {
            for (Iterator<DvrManifestEntry> it = entries.iterator(); it.hasNext(); persistManifestRecord(it.next())) { }
        }
    }

    protected void persistManifestRecord(DvrManifestEntry ie)
    {
        long firstTimecode = ie.getStartTimecode();
        // The chunker picks the container from the entry's start timecode, so entries with the
        // same chunk group identifier share one container manifest; this step requires the store
        // to have a chunker.
        String containerId = store.getChunker().determineChunkGroupIdentifier(firstTimecode);
        // A missing container is created on demand; if creation fails, the error is logged and the
        // entry is dropped.
        if (!fileSystem.exists(containerId) && !fileSystem.createContainer(containerId))
        {
            String errStr = String.format(FileChunk.lastIndexOf(46 - -34, ""), new Object[] {
                Base64.valueOf("", 532 / 155), containerId
            });
            WMSLoggerFactory.getLogger(logClass).error(errStr);
            return;
        }
        String manifestName = DvrManifestUtils.createContainerManifestName(containerId);
        String manifestPath = (new StringBuilder(String.valueOf(containerId))).append(IDvrFileSystem.separator).append(manifestName).toString();
        try
        {
            IDvrTextWriter manifestWriter = DvrTextWriterFactory.createInstance(appInstance, null, persisterType, fileSystem, manifestPath);
            // Append mode keeps earlier entries. Each entry becomes one line: a fixed prefix, then
            // its manifest representation, then a newline.
            manifestWriter.setAppend(true);
            manifestWriter.open();
            String iStr = (new StringBuilder(String.valueOf(FileChunk.lastIndexOf(-10 - 61, "")))).append(ie.getManifestRepresentation()).toString();
            manifestWriter.write((new StringBuilder(String.valueOf(iStr))).append("\n").toString());
            manifestWriter.close();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error((new StringBuilder(String.valueOf(FileChunk.lastIndexOf(14 + 63, "")))).append(manifestPath).toString(), e);
        }
    }
}
