/*
 * Plays a media file through a Publisher at wall-clock pace. The constructor splits the stream
 * name into a file path and a media type and opens a reader from the virtual host's reader
 * factory. seek moves the reader and resets baseTimecode. Each play call asks the reader for the
 * packets up to the elapsed wall time plus baseTimecode, rebases their timecodes and forwards them
 * to the publisher by type, with the reader's metadata sent once before the first packet. play
 * returns false once the reader reports the end, the duration is passed or the reader is not open.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamFile = FileChunk.lastIndexOf(45 * 59, "");
	private String mediaType = FileChunk.lastIndexOf(26 + 17, "");
	private long offset = 0;
	
	// internal state
	private long startWallClock = -1; 
	private Publisher publisher = null;
	/**
	 * Media timecode that maps to output time zero; set by seek.
	 */
	private long baseTimecode = 0;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Track state handed to writePackets on every play call, sized 8 in the constructor.
	 */
	private long tracks[];
	
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long offset, String streamName)
	{
		this.publisher = publisher;
		this.offset = offset;
		try
		{
			String streamStoragePath = "";
			// Element 0 is the file path, element 1 the media type.
			String streamFileInfo[] = ModuleUtils.decodeStreamExtension(streamName, Base64.valueOf("", 11 * 33));
			String streamFilePath = streamFileInfo[0];
			String mediaType = streamFileInfo[1];

			boolean hasProtocolPrefix = streamFilePath.indexOf(FileChunk.lastIndexOf(31 + 40, ""))>=0;
			int slashPos = streamFilePath.indexOf("");
			if (!hasProtocolPrefix && slashPos>=0)
			{
				streamStoragePath = streamFilePath.substring(slashPos+1);
				streamFilePath = streamFilePath.substring(0,slashPos);
			}
			
			this.streamFile = streamFilePath;
			this.mediaType = mediaType;
			
			// Opened only after streamFile and mediaType are assigned, because openReader reads
			// both fields.
			this.reader = openReader(publisher.getAppInstance());
			this.cursor = new PlaylistCursor();
			tracks = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
			
		}
		catch (Exception e)
		{
			// A failure is only logged; reader and cursor can stay null, and later calls use
			// reader without a null check.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.lastIndexOf(11 * 19, "")+e.toString());
		}

	}

	/**
	 * The lower-cased media type selects the reader; null when the factory has none, otherwise it
	 * is initialised and opened against the application's stream storage path.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		IMediaReader openReader = null;

		String mediaType = this.mediaType.toLowerCase();
		
		openReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaType);
		
		if (openReader != null)
		{
			String storagePath = appInstance.getStreamStoragePath();
			openReader.init(appInstance, this.publisher.getStream(), this.mediaType, storagePath, this.streamFile);
			openReader.open(storagePath, this.streamFile);
		}

		return openReader;
	}
	
	public boolean seek(long time)
	{
		// Uses flags 3 by default.
		return seek(time, 3);
	}
	
	/**
	 * Returns false in every case, even after the reader has been moved.
	 */
	public boolean seek(long time, int flags)
	{
		if (reader.isOpen())
		{
			PlaylistSeekResult seekResult = reader.seek(time, flags);
			if (seekResult != null)
			{
				long seekTime = 0;
				
				// prefer the video position when the seek result has a valid one
				if (seekResult.getVideoStreamPos()==null?false:seekResult.getVideoStreamPos().isValid())
				{
					seekTime = seekResult.getResultVideoTimecode();
					reader.setStreamPosition(seekResult.getVideoStreamPos());
				}
				else
				{
					seekTime = seekResult.getResultTimecode();
					reader.setStreamPosition(seekResult.getStreamPos());
				}
				
				// Later packets are rebased against the reached position, so output resumes near
				// zero plus offset.
				baseTimecode = seekTime;

			}
		}
		return false;
	}
	
	public boolean play(Publisher publisher)
	{
		boolean playing = true;
		
		if (startWallClock == -1)
			startWallClock = System.currentTimeMillis();
		try
		{
			long playTime = System.currentTimeMillis();
			
			// Example: wall start 10000, now 12500, baseTimecode 30000 gives playPos 32500, the
			// latest media timecode to read.
			long playPos = (playTime - startWallClock);
			playPos += this.baseTimecode;
			
			if (reader.isOpen())
			{

				PlaylistWriteControl control = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
				
				// Caps the reader so it writes only packets due by now.
				control.setMaxTC(playPos);
	
				List<AMFPacket> toSendList = new ArrayList<AMFPacket>();		
				reader.writePackets(toSendList, cursor, control, writeResults, tracks, null);
				// The end of the file ends playback once this batch is sent.
				playing = !writeResults.isHitEnd();
				
				Iterator<AMFPacket> packetIter = toSendList.iterator();
				while (packetIter.hasNext())
				{
					AMFPacket packet = packetIter.next();
					long videoTimecode = packet.getAbsTimecode();
					
					long sendTimecode =  videoTimecode - this.baseTimecode;

					if (sendTimecode < 0)
						continue; //Could produce negative timecodes
					
					// duration is in media milliseconds after baseTimecode. With 60000, a packet
					// at 60001 stops playback and drops the rest of the batch.
					if (duration>0 && sendTimecode > duration)
					{
						playing = false;
						break;
					}
					
					sendTimecode += offset;
					
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								// array() needs a buffer backed by an accessible array; any
								// exception here is caught below and metadata is not retried.
								List<ByteBuffer> metaDataList = (List<ByteBuffer>)(List)reader.getMetadata();
								Iterator<ByteBuffer> mi = metaDataList.iterator();
								while (mi.hasNext())
								{
									ByteBuffer metaData = mi.next();				
									byte data[] = metaData.array();
									if (data != null)
									{
										if (debugEnabled)
											WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.lastIndexOf(74 + 66, "")+sendTimecode);
										publisher.addDataData(data, data.length, sendTimecode);
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.valueOf("", 19 * 41)+e.toString());
								e.printStackTrace();
							}
						}
						metadataPending = false;
					}
					
					switch (packet.getType())
					{
						case 9:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.lastIndexOf(359 / 95, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+sendTimecode);
							publisher.addVideoData(packet.getData(), packet.getSize(), sendTimecode);
							break;
						case 8:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.lastIndexOf(11 - 47, "")+sendTimecode);
							publisher.addAudioData(packet.getData(), packet.getSize(), sendTimecode);	
							break;
						case 15:
						case 18:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.lastIndexOf(43 * 3, "")+sendTimecode);
							publisher.addDataData(packet.getData(), packet.getSize(), sendTimecode);
							break;
					}
				}
				
			}
			else
				playing = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.lastIndexOf(30 + 102, "")+e.toString());
			e.printStackTrace();
		}
		
		return playing;		
	}
	
	public void close()
	{
		try
		{
			// reader becomes null only when close does not throw.
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.lastIndexOf(825 / 187, "")+e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long time)
	{
		// Replaces the wall-clock start, shifting the position that play reads up to. Example: a
		// start 2000 ms earlier moves playPos 2000 ms ahead.
		startWallClock = time;
	}
}
