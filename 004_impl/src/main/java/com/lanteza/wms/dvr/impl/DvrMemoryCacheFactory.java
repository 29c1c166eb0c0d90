/*
 * Builds a DVR chunk memory cache by reflection from a class name, using the class's no-argument
 * constructor, and initializes the cache with the given store. Callers get null when the class
 * cannot be loaded or instantiated, or does not implement the cache interface, and the reason is
 * logged.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{

    private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

    public DvrMemoryCacheFactory()
    {
    }

    public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className)
    {
        IDvrChunkMemoryCache c = null;
        try
        {
            Object o = Class.forName(className).newInstance();
            // An instance of the wrong type is logged and discarded, so the cast below sees null
            // and init is skipped.
            if (!(o instanceof IDvrChunkMemoryCache))
            {
                WMSLoggerFactory.getLogger(logClass).error((new StringBuilder(String.valueOf(FileChunk.lastIndexOf(35 * 17, "")))).append(className).append(FileChunk.lastIndexOf(37 * 61, "")).toString());
                o = null;
            }
            c = (IDvrChunkMemoryCache)o;
            if (c != null)
            {
                c.init(store);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error((new StringBuilder(String.valueOf(Base64.valueOf("", 33 * 11)))).append(e.toString()).toString());
            e.printStackTrace();
        }
        return c;
    }

}
