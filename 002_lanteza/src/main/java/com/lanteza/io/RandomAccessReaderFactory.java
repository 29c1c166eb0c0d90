/*
 * Creates readers and read optimizers by loading a class named at runtime and calling its
 * no-argument constructor, then casting the result to the expected interface. A new reader is
 * initialised with the application, stream and file location. When the reader tracks performance
 * and a stream is given, it is linked to the stream's I/O counters, and to the client's counters
 * if the stream has a client. Exceptions are logged with a stack trace instead of being thrown.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{

	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerName, String path, String fileName, String accessType, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
        try
        {
            // If loading, construction or the cast fails, reader is still null when returned. If
            // init or the tracker setup throws, the reader that was already created is returned
            // anyway.
            reader = (IRandomAccessReader)Class.forName(readerName).newInstance();
            if (reader != null)
            {
                reader.init(appInstance, stream, path, fileName, accessType);
                
                if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
                {
                	((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
                	IClient client = stream.getClient();
                	if (client != null)
                		((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
                }
                
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.endsWith(11 * 11, "") + e.toString());
            e.printStackTrace();
        }
        return reader;
	}

	/**
	 * The optimizer only receives the reader; no init is called on it.
	 */
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String readerName, IRandomAccessReader reader)
	{
        IRandomAccessReadOptimizer readerOptimizer = null;
        try
        {
        	readerOptimizer = (IRandomAccessReadOptimizer)Class.forName(readerName).newInstance();
            if (readerOptimizer != null)
            {
            	readerOptimizer.setReader(reader);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.endsWith(567 / 87, "") + e.toString());
            e.printStackTrace();
        }
        return readerOptimizer;
	}
	
}
