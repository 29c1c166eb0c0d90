/*
 * Turns stream names into Verimatrix resource settings read from a text map file, one stream per
 * line. loadMapFile parses the whole file into a fresh map and swaps it in under lock only when
 * reading succeeds, recording the file's date and size. Each streamToResource call first asks
 * mapFileChanged whether that date or size moved, reloads if so, then copies the matching entry
 * into a new VerimatrixResourceToStream. init loads the file once, so mapPath and delimiter must
 * be set before it is called.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps stream names to Verimatrix resources using a map file. The map file is reloaded if its size or last modified
 * date has changed.
 */
public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
    class ResourceHolder
    {
        // default values are invalid values
        String streamName = null;
        String resourceName = null;
        /**
         * -1 marks a missing or unparseable value. streamToResource copies a count or interval
         * only when it is zero or more, leaving the target's own default otherwise.
         */
        long positionCount = -1;
        int keyRotateInterval = -1;
    }

    protected String mapPath = null;

    protected IApplicationInstance appInstance = null;
    protected Object lock = new Object();
    protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
    protected long mapFileLastModDate = -1;
    protected long mapFileLastSize = -1;

    protected String delimiter = "";

    public VerimatrixStreamToResourceMapper()
    {
    }

    /**
     * Trims the text and, where fixed markers match, drops its first and last character. It then
     * splits the text into parameters and splits each one at its first name/value separator. Names
     * match case-insensitively, and a parameter with no separator or an unknown name is ignored.
     */
    public ResourceHolder parseResource(String resourceParams)
    {
        ResourceHolder holder = new ResourceHolder();
        resourceParams = resourceParams.trim();

        if (resourceParams.startsWith(""))
            resourceParams = resourceParams.substring(1);

        if (resourceParams.endsWith(""))
            resourceParams = resourceParams.substring(0, resourceParams.length() - 1);

        String[] params = resourceParams.split("");

        for (int i = 0; i < params.length; i++)
        {
            String param = params[i].trim();
            if (param.length() <= 0)
                continue;

            int ep = param.indexOf("");
            if (ep >= 0)
            {
                String pname = param.substring(0, ep).trim();
                String pvalue = param.substring(ep + 1).trim();

                if (pname.equalsIgnoreCase(com.lanteza.util.JSON.concat("", 101 - 36)))
                    holder.resourceName = pvalue;
                else if (pname.equalsIgnoreCase(com.lanteza.util.JSON.concat("", -57 - -51)))
                {
                    // A value that does not parse as a long leaves -1, so the default applies
                    // later.
                    long tmp = -1;
                    try
                    {
                        tmp = Long.parseLong(pvalue);
                    }
                    catch (Exception e)
                    {
                    }
                    holder.positionCount = tmp;
                }
                else if (pname.equalsIgnoreCase(com.lanteza.util.JSON.concat("", 47 * 55)))
                {
                    long tmp = -1;
                    try
                    {
                        tmp = Long.parseLong(pvalue);
                    }
                    catch (Exception e)
                    {
                    }
                    // The long is narrowed to int, so a value beyond int range wraps instead of
                    // failing.
                    holder.keyRotateInterval = (int) tmp;
                }
            }
        }

        return holder;
    }

    /**
     * Builds tmpMap first, so a missing file or a read error leaves the previous map and the
     * stored date and size untouched.
     */
    public void loadMapFile()
    {
        Map<String, ResourceHolder> tmpMap = new HashMap<String, ResourceHolder>();
        long modDate = -1;
        long fileSize = -1;

        boolean success = false;
        BufferedReader reader = null;

        try
        {
            // A null mapPath makes the File constructor throw. The exception is caught below and
            // logged, and no map is loaded.
            File mf = new File(mapPath);
            if (mf.exists() == false)
            {
                WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(com.lanteza.util.Base64.endsWith(689 / 146, "") + mapPath + com.lanteza.util.JSON.concat("", 925 / 214));
            }
            else
            {
                reader = new BufferedReader(new FileReader(mf));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    // Blank lines and lines that start with the comment prefix are skipped.
                    if (line.startsWith("") || line.length() == 0)
                        continue;

                    String streamName = null;
                    ResourceHolder holder = null;
                    // Only the first delimiter splits the line, and later occurrences stay in the
                    // parameter text. A line with no delimiter is skipped without a log.
                    int ep = line.indexOf(delimiter);
                    if (ep >= 0)
                    {
                        streamName = line.substring(0, ep).trim();
                        String params = line.substring(ep + 1).trim();
                        if (streamName != null && params != null)
                        {
                            holder = this.parseResource(params);
                            holder.streamName = streamName;
                            // A line without a resource name is logged and dropped. A repeated
                            // stream name keeps the last line's settings, because put replaces the
                            // earlier entry.
                            if (holder.resourceName != null)
                                tmpMap.put(streamName, holder);
                            else
                                WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(com.lanteza.util.Base64.endsWith(282 / 43, "") + streamName);
                        }
                    }
                }
                // Closed on the success path and nulled, so the cleanup block below does not close
                // it twice.
                reader.close();
                reader = null;

                modDate = mf.lastModified();
                fileSize = mf.length();

                success = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(com.lanteza.util.JSON.concat("", 55 * 41) + e.toString());
            e.printStackTrace();
        }

        try
        {
            if (reader != null)
                reader.close();
            reader = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(com.lanteza.util.JSON.concat("", 1275 / 237) + e.toString());
        }

        if (success)
        {
            int count = 0;

            synchronized (lock)
            {
                map.clear();
                map.putAll(tmpMap);

                // A zero date, which File.lastModified returns when it cannot read one, leaves the
                // stored date and size as they were, so the next check still reports a change.
                if (modDate > 0)
                {
                    mapFileLastModDate = modDate;
                    mapFileLastSize = fileSize;
                }
                count = map.size();
            }

            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(com.lanteza.util.Base64.endsWith(119 + 38, "") + count);
        }
    }

    /**
     * Reports a change only for a file that exists: a missing file gives -1 for both values, which
     * never passes the > 0 tests. For example, with a stored date of 1000 and a stored size of 50,
     * a file now 60 bytes long returns true even if its date is still 1000.
     */
    public boolean mapFileChanged()
    {
        long modDate = -1;
        long fileSize = -1;

        try
        {
            File mf = new File(mapPath);
            if (mf.exists())
            {
                modDate = mf.lastModified();
                fileSize = mf.length();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(com.lanteza.util.JSON.concat("", 7 * 27) + e.toString());
        }

        return (modDate > 0 && modDate != mapFileLastModDate) || (fileSize > 0 && fileSize != mapFileLastSize);
    }

    public void init(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
        loadMapFile();
    }

    /**
     * Sets the token between the stream name and resource parameters in the map file
     * 
     * @param delimiter
     */
    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }

    public String getMapPath()
    {
        return mapPath;
    }

    /**
     * Sets the path to the map file
     * 
     * @param mapPath path to the map file
     */
    public void setMapPath(String mapPath)
    {
        this.mapPath = mapPath;
    }

    /**
     * The session and packetizer overloads ignore their second argument and look up by name alone.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
    {
        return streamToResource(streamName);
    }

    public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer packetizer)
    {
        return streamToResource(streamName);
    }

    public VerimatrixResourceToStream streamToResource(String streamName)
    {
        // Checks the file on every lookup and reloads outside the lock, so concurrent callers may
        // each reload. Each reload replaces the map as a whole.
        if (mapFileChanged())
            loadMapFile();

        VerimatrixResourceToStream ret = null;
        ResourceHolder holder = null;

        synchronized (lock)
        {
            holder = map.get(streamName);
        }

        // Unmapped names return null; otherwise the fields are copied into a new object, so
        // callers never share the cached holder.
        if (holder != null)
        {
            ret = new VerimatrixResourceToStream();
            ret.streamName = holder.streamName;
            ret.resourceId = holder.resourceName;
            if (holder.positionCount >= 0)
                ret.positionCount = holder.positionCount;
            if (holder.keyRotateInterval >= 0)
                ret.keyRotateInterval = holder.keyRotateInterval;
        }

        return ret;
    }
}
