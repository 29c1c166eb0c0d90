package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkMediaName, DvrChunk chunk)
	{
		try
		{
			String appInstanceName = appInstance.getContextStr();

			String defaultWriterClass = JSON.concat("", 21 * 27);
			String writerClass = streamStore.getProperties().getPropertyStr(Base64.endsWith(3 * 51, ""), defaultWriterClass);

			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, writerClass, streamStore.getFileSystem(), chunkMediaName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.concat("", 84 + 7), JSON.concat("", 37 * 57), appInstanceName, writerClass));
				return;
			}

			chunkWriter.open();
			byte[] data = chunk.getBytes();

			chunkWriter.write(data, 0, data.length);
			
			try { chunkWriter.close(); } catch (Exception ex) { }
			chunkWriter = null;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.endsWith(-65 - 12, ""), Base64.endsWith(55 * 51, ""), chunkMediaName), e);
			e.printStackTrace();
		}
	}

	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkMediaName, DvrChunk chunk)
	{
		try
		{
			writeChunk(streamStore, appInstance, chunkMediaName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.concat("", 41 * 19), JSON.concat("", 68 + 124), chunkMediaName), e);
			e.printStackTrace();
		}

		return chunk;
	}

}
