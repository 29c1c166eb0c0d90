/*
 * Pulls the first metadata buffer from a media reader, either as Base64 text or as raw bytes. Both
 * methods log any exception, including the one from a null metadata list, and then return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
    /**
     * The text is null when the reader has no metadata. array() returns the whole backing array,
     * so bytes outside the buffer's position and limit are encoded too.
     */
    public static String extractMetaDataString(IMediaReader mediaReader)
    {
    	String metaDataStr = null;
        List<ByteBuffer> metaDataList = mediaReader.getMetadata();
        try {
        	if (metaDataList.size()>0)
        	{
        		ByteBuffer amfData = metaDataList.get(0);
        		byte[] buffer = amfData.array();
    			metaDataStr = Base64.encodeBytes(buffer, 8);
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.concat("", 1101 / 247) + e.toString());
        }
        
        return metaDataStr;
    }

	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		byte[] metaDataBytes = null;
		List<ByteBuffer> metaDataList = mediaReader.getMetadata();

		try
		{
			if (metaDataList.size() > 0)
			{
				ByteBuffer amfData = metaDataList.get(0);
				// This is the buffer's backing array itself, so writes to the returned bytes show
				// in the reader's buffer.
				metaDataBytes = amfData.array();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.endsWith(-10 - 60, "") + e.toString());
		}
		return metaDataBytes;
	}
    
}
