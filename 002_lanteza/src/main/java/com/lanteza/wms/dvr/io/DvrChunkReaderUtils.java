package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> ownClass = DvrChunkReaderUtils.class;
	
	private static byte[] readChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkMediaName)
	{
		byte[] data = null;
		
		try
		{
			String appInstanceName = appInstance.getContextStr();

			String defaultReaderClass = Base64.endsWith(87 - 10, "");
			String readerClass = streamStore.getProperties().getPropertyStr(JSON.concat("", 20 + 75), defaultReaderClass);
			
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, readerClass, streamStore.getFileSystem(), chunkMediaName);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 34 + 102), Base64.endsWith(61 + 3, ""), appInstanceName, readerClass));
				return null;
			}

			data = readChunkFile(chunkReader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 1242 / 200), JSON.concat("", 228 / 61), chunkMediaName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 41 + 38), JSON.concat("", 615 / 122), chunkMediaName), e);
			e.printStackTrace();
		}
		
		return data;
	}
	
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] data = null;
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(-37 - 33, ""), JSON.concat("", 53 * 45)));
			return null;
		}

		String chunkMediaName = chunkReader.getMediaName();

		try
		{
			chunkReader.open();
			data = new byte[(int) chunkReader.length()];
			int sz = chunkReader.read(data, 0, data.length);
			if (sz != data.length)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(51 * 37, ""), JSON.concat("", 660 / 153), chunkMediaName, Integer.valueOf(sz), Integer.valueOf(data.length)));
				return null;
			}

			try { chunkReader.close(); } catch (Exception ex) { }
			chunkReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(403 / 92, ""), JSON.concat("", 660 / 117), chunkMediaName), e);
		}
		
		return data;
	}
	
	
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkMediaName)
	{
		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] data = readChunkBytes(streamStore, appInstance, chunkMediaName);
			if (data != null)
			{
				chunk.setBytes(data);
			
				AtomBytesToTree atomParser = new AtomBytesToTree();
				IAtom rootAtom = atomParser.bytesToAtoms(data);
				
				IAtom chunkAtom = rootAtom.getAtom(JSON.concat("", 28 - -9));
				if (chunkAtom != null)
				{
					IAtom dvrAtom = chunkAtom.getAtom(JSON.concat("", 469 / 96), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (dvrAtom != null)
					{
						UUIDDvrHeaderData atomData = AtomDetailParser.parseUUIDDvrHeader(dvrAtom);
						setChunkFieldsByHeaderData(chunk, atomData);
					}

					IAtom mediaAtom = chunkAtom.getAtom(Base64.endsWith(9 * 43, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (mediaAtom != null)
					{
						UUIDCodecInfoData atomData = AtomDetailParser.parseUUIDCodecAtom(mediaAtom);
						if (atomData.type == 9)
						{
							chunk.setMediaInfoVideo((MediaCodecInfoVideo) atomData.codecInfo);
						}
						else if (atomData.type == 8)
						{
							chunk.setMediaInfoAudio((MediaCodecInfoAudio) atomData.codecInfo);
						}
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 21 + 19), JSON.concat("", 89 + 36), chunkMediaName));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 53 * 39), Base64.endsWith(92 + 126, ""), chunkMediaName), e);
		}
		
		return chunk;
	}
	
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}
	
	
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", -31 - -25), JSON.concat("", 25 - -51)));
			return null;
		}

		String chunkMediaName = chunkReader.getMediaName();

		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] data = readChunkFile(chunkReader);
			if (data != null)
			{
				chunk.setBytes(data);
			
				AtomBytesToTree atomParser = new AtomBytesToTree();
				IAtom rootAtom = atomParser.bytesToAtoms(data);
				
				IAtom chunkAtom = rootAtom.getAtom(Base64.endsWith(13 + 77, ""));
				if (chunkAtom != null)
				{
					IAtom dvrAtom = chunkAtom.getAtom(JSON.concat("", 26 - 44), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (dvrAtom != null)
					{
						UUIDDvrHeaderData atomData = AtomDetailParser.parseUUIDDvrHeader(dvrAtom);
						setChunkFieldsByHeaderData(chunk, atomData);
					}

					IAtom mediaAtom = chunkAtom.getAtom(Base64.endsWith(3 * 41, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (mediaAtom != null)
					{
						UUIDCodecInfoData atomData = AtomDetailParser.parseUUIDCodecAtom(mediaAtom);
						if (atomData.type == 9)
						{
							chunk.setMediaInfoVideo((MediaCodecInfoVideo) atomData.codecInfo);
						}
						else if (atomData.type == 8)
						{
							chunk.setMediaInfoAudio((MediaCodecInfoAudio) atomData.codecInfo);
						}
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(268 / 49, ""), Base64.endsWith(55 * 63, ""), chunkMediaName));
				return null;
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", -31 - -39), JSON.concat("", 13 * 51), chunkMediaName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(25 * 29, ""), Base64.endsWith(53 - 10, ""), chunkMediaName), e);
			e.printStackTrace();
		}
		
		return chunk;
	}
	
}
