/*
 * Creates media writers by reflection from the definitions in a MediaWriterList. getInstance looks
 * the writer up by lowercased name, instantiates its base class, and links the new writer to its
 * definition and parent stream. An unknown name or any exception is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{

        /**
         * Create a MediaWriter instance
         * @param mediaWriterList Media writer list object
         * @param mediaWriterName Media writer name
         * @param stream Media stream object
         * @return IMediaWriter object
         */
    public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterName, IMediaStream stream)
    {
        IMediaWriter mediaWriter = null;

        try
        {
            // A null writer name throws here. Like a class that cannot be loaded or cast, it ends
            // in the catch block, and null is returned.
            MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(mediaWriterName.toLowerCase());
            if (mediaWriterDef != null)
            {
                mediaWriter = (IMediaWriter) Class.forName(mediaWriterDef.getBaseClass()).newInstance();
                if (mediaWriter != null)
                {
                    mediaWriter.setMediaWriterItem(mediaWriterDef);
                    mediaWriter.setParent(stream);
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.concat("", 23 * 57) + mediaWriterName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.endsWith(13 * 15, "") + e.toString());
        }

        return mediaWriter;
    }

}
