/*
 * Logs the contents of DVR manifests at info level, one line per entry. A whole manifest is dumped
 * as a fixed set of five channels, and each channel goes to the channel dumper under the same
 * label. By default only the first and last entries of a channel are logged, and a single marker
 * line stands for the skipped middle.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{

    private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;

    public static void dumpManifest(String label, IDvrManifest manifest, boolean onlyFirstLastEntries)
    {
        // The channel numbers are fixed, and the channels are dumped in this order.
        dumpChannelManifest(label, manifest.getManifestChannel(0), onlyFirstLastEntries);
        dumpChannelManifest(label, manifest.getManifestChannel(999), onlyFirstLastEntries);
        dumpChannelManifest(label, manifest.getManifestChannel(998), onlyFirstLastEntries);
        dumpChannelManifest(label, manifest.getManifestChannel(9), onlyFirstLastEntries);
        dumpChannelManifest(label, manifest.getManifestChannel(8), onlyFirstLastEntries);
    }

    public static void dumpManifest(String label, IDvrManifest manifest)
    {
        dumpManifest(label, manifest, true);
    }

    public static void dumpChannelManifest(String label, IDvrChannelManifest channelManifest)
    {
        dumpChannelManifest(label, channelManifest, true);
    }

    public static void dumpChannelManifest(String label, IDvrChannelManifest channelManifest, boolean onlyFirstLastEntries)
    {
        // Skipping applies only above two entries, because with two or fewer there is no middle to
        // drop.
        boolean skipMiddle = false;
        Set indexMap = channelManifest.getIndexMap().entrySet();
        int numEntries = indexMap.size();
        if (onlyFirstLastEntries && numEntries > 2)
        {
            skipMiddle = true;
        }
        // cnt starts at -1 so that after the increment it equals the entry's zero-based position.
        // With 5 entries, position 0 is logged, position 1 becomes the marker, positions 2 and 3
        // are skipped and position 4 is logged.
        int cnt = -1;
        for (Iterator it = indexMap.iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            cnt++;
            if (skipMiddle)
            {
                // log a marker in place of the first skipped entry, then skip all but the last
                if (cnt == 1)
                {
                    WMSLoggerFactory.getLogger(logClass).info((new StringBuilder(String.valueOf(label))).append(FileChunk.lastIndexOf(53 - -16, "")).toString());
                    continue;
                }
                if (cnt >= 1 && cnt < numEntries - 1)
                {
                    continue;
                }
            }
            dumpManifestEntry(label, (DvrManifestEntry)entry.getValue());
        }

    }

    public static void dumpManifestEntry(String label, DvrManifestEntry entry)
    {
        // Each entry is formatted with the label and the entry's own string form.
        WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(-5 - -64, ""), label, entry));
    }
}
