/*
 * Static helpers for media streams: they read a stored stream's duration and average bitrate
 * through a media reader, frame outgoing messages onto an output stream, and load stream
 * definitions from an XML file into a StreamList. The length and bitrate methods each get an
 * IMediaReader from MediaReaderFactory for the stream's extension. They initialise it against the
 * application instance's storage path, read its figures and close it, returning 0 on any failure.
 * directOutput and packetOutput share one framing scheme: a WOWZ session header around the whole
 * payload when the writer reports protocol 4, otherwise a byte header followed by the payload in
 * maxChunkSize pieces with short continuation headers. Both read and update per-chunk-stream state
 * in the caller's AMFObj, so successive messages on one chunk stream must go through the same
 * AMFObj in send order.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils {
	
	/**
	 * Returns the stored stream's duration in seconds, or 0 when no reader exists for its
	 * extension or reading fails. The reader's duration is divided by 1000, so a reader reporting
	 * 90500 yields 90.5.
	 */
	public static double getStreamLength(IMediaStream stream) {
		double duration = 0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String mediaFolderPath = appInstance.getStreamStoragePath();
				// The reader must be initialised with the storage folder and stream name before
				// getDuration has anything to report.
				mediaReader.init(appInstance, stream, stream.getExt(), mediaFolderPath, stream.getName());
				
				duration = (double)mediaReader.getDuration() / 1000.0;
				
				mediaReader.close();
			}
		} catch(Exception e) {
			// Any failure in lookup, initialisation or reading is logged together with the
			// application instance and stream name, and the method falls through to return the 0
			// it started with.
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			int prefixKey = LiveStreamRecorderBase$1.regionMatches();
			String errorPrefix = LiveStreamRecorderBase$1.regionMatches(122 - 108, prefixKey * 5 % prefixKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, ""));
			int suffixKey = LiveStreamRecorderBase$1.regionMatches();
			logger.error(errorPrefix+appInstance+""+streamName+LiveStreamRecorderBase$1.regionMatches(1173 / 176, suffixKey * 2 % suffixKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 64) : ""), e);
		}
		
		return duration;
	}

	/**
	 * Average bitrate in bits per second: file length in bytes times 8, divided by duration in
	 * seconds. For example, 2,000,000 bytes over 10 s gives 1,600,000. Returns 0 when there is no
	 * reader, the duration is zero or anything fails.
	 */
	public static double getStreamBitrate(IMediaStream stream) {
		double bitrate = 0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String mediaFolderPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), mediaFolderPath, stream.getName());
				
				double duration = (double)mediaReader.getDuration() / 1000.0;
				long length = mediaReader.getLength();
				
				// A zero duration would divide to infinity or NaN, so bitrate keeps its initial 0.
				if (duration != 0)
					bitrate = ((double) length*8) / duration;
					
				mediaReader.close();
			}
		} catch(Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			int prefixKey = CommandInterfaceRequestEncoder$1.replace();
			String errorPrefix = CommandInterfaceRequestEncoder$1.replace(prefixKey * 2 % prefixKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76), 294 / 96);
			int suffixKey = CommandInterfaceRequestEncoder$1.replace();
			logger.error(errorPrefix+appInstance+""+streamName+CommandInterfaceRequestEncoder$1.replace(suffixKey * 2 % suffixKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, ""), 759 / 138), e);
		}
		
		return bitrate;
	}

	/**
	 * URL-based form of getStreamLength for callers that have only a name: it decodes the name and
	 * extension from the URL, builds a local IMediaStream carrying them and reads the duration the
	 * same way, in seconds, with 0 on failure.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String url) {
		double duration = 0;
		
		// get the stream extension and name
		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		// decodeStreamExtension returns the bare name at index 0 and the extension at index 1,
		// using the base stream extension when the URL supplies none.
		String[] streamParts = ModuleUtils.decodeStreamExtension(url, defaultStreamExt);
		String streamName = streamParts[0];
		String streamExt = streamParts[1];
		int secondaryKey = LiveStreamRecorderBase$1.regionMatches();
		// Names containing this marker count as secondary files and keep their full text, skipping
		// the query-string split below.
		boolean isSecondaryFile = streamName.indexOf(LiveStreamRecorderBase$1.regionMatches(17 * 3, secondaryKey * 2 % secondaryKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119))) >= 0 ? true:false;

		// pull the query string off
		int queryPos = streamName.indexOf("");
		// Everything after queryPos becomes the query string and everything before it the name
		// handed to the reader.
		if (!isSecondaryFile && queryPos >= 0)
		{
			queryStr = streamName.substring(queryPos+1);
			streamName = streamName.substring(0,queryPos);
		}
		
		String streamFileName = null;
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The reader's init takes an IMediaStream, so one is built here from the decoded
				// name, extension and query string, with no file name given.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, streamFileName, streamExt, queryStr, 0, -1, 1);
				
				String mediaFolderPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, mediaFolderPath, streamName);
				
				duration = (double)mediaReader.getDuration() / 1000.0;
				
				mediaReader.close();
			}
		} catch(Exception e) {
			// The error line combines a logged prefix, the application instance and the stream
			// name.
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			int prefixKey = LiveStreamRecorderBase$1.regionMatches();
			String errorPrefix = LiveStreamRecorderBase$1.regionMatches(785 / 235, prefixKey * 4 % prefixKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3));
			int suffixKey = LiveStreamRecorderBase$1.regionMatches();
			logger.error(errorPrefix+appInstance+""+streamName+LiveStreamRecorderBase$1.regionMatches(817 / 125, suffixKey * 4 % suffixKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(102, "")), e);
		}
		
		return duration;
	}
	
	
	/**
	 * Same decoding and reader setup as the URL form of getStreamLength, then the same
	 * bytes-times-8-over-seconds bitrate, with 0 for a zero duration, a missing reader or any
	 * failure.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String url) {
		double bitrate = 0;
		
		// get the stream extension and name
		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		String[] streamParts = ModuleUtils.decodeStreamExtension(url, defaultStreamExt);
		String streamName = streamParts[0];
		String streamExt = streamParts[1];
		int secondaryKey = CommandInterfaceRequestEncoder$1.replace();
		boolean isSecondaryFile = streamName.indexOf(CommandInterfaceRequestEncoder$1.replace(secondaryKey * 3 % secondaryKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(108, ""), 634 / 103)) >= 0 ? true:false;

		// pull the query string off
		int queryPos = streamName.indexOf("");
		// As in the URL form of getStreamLength, the split only happens for names not marked as
		// secondary files.
		if (!isSecondaryFile && queryPos >= 0)
		{
			queryStr = streamName.substring(queryPos+1);
			streamName = streamName.substring(0,queryPos);
		}

		String streamFileName = null;
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, streamFileName, streamExt, queryStr, 0, -1, 1);
				
				String mediaFolderPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, mediaFolderPath, streamName);

				double duration = (double)mediaReader.getDuration() / 1000.0;
				long length = mediaReader.getLength();
				
				if (duration != 0)
					bitrate = ((double) length*8) / duration;
				
				mediaReader.close();
			}
		} catch(Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			int prefixKey = CommandInterfaceRequestEncoder$1.replace();
			String errorPrefix = CommandInterfaceRequestEncoder$1.replace(prefixKey * 3 % prefixKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 93) : "", 13 + 80);
			int suffixKey = CommandInterfaceRequestEncoder$1.replace();
			logger.error(errorPrefix+appInstance+""+streamName+CommandInterfaceRequestEncoder$1.replace(suffixKey * 5 % suffixKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82), 25 * 9), e);
		}
		
		return bitrate;
	}	
	
	/**
	 * Sends a byte array to a stream, framed for the protocol of the stream.
	 * Returns the number of bytes written.
	 */
	public static int directOutput(byte[] data, int[] headerData, boolean isTimecodeAbs, int src, OutputStream writer, AMFObj amfObj, byte[] buffer, int maxChunkSize)
	{
		// Running total of every byte handed to writer, headers and payload alike. It is the
		// return value and keeps whatever was counted before an exception.
		int bytesOut = 0;
		
		try
		{
			// headerData holds the type at index 0, the payload length at 1 and the timecode at 2.
			// The mask reads the timecode as unsigned, so -1 becomes 4294967295 rather than a
			// negative number.
			long timecode = ((long) headerData[2]) & 0xFFFFFFFFL;
			int length = headerData[1];
			int type = headerData[0];
			int protocol = IFasterByteArrayOutputStream.getProtocol(writer);
			
			int chunkId = amfObj.getId();
			
			boolean isNew = amfObj.isNew();
			// A chunk stream's first message always goes out with an absolute timecode, whatever
			// the caller asked for. The flag is cleared next, so later calls use the caller's
			// choice.
			isTimecodeAbs = isTimecodeAbs | isNew;
			
			amfObj.setNew(false);
			// Protocol 4 writers get WOWZ framing: one header object built from the same fields,
			// bracketed by sendStart and sendStop, and the payload written whole with no chunking.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(writer);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = chunkId;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = isTimecodeAbs;
				wowzHeader.size = length;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
				
				// AMFObj keeps the last header values sent on this chunk stream. The other branch
				// compares against the stored src to decide whether the src must be repeated.
				amfObj.setSize(length);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);
				
				bytesOut += wowzSession.sendStart(writer);
				bytesOut += wowzSession.writeHeader(writer, wowzHeader);
				
				if (length > 0)
				{
					writer.write(data,0,length);
					bytesOut += length;
				}
				
				bytesOut += wowzSession.sendStop(writer);
			}
			else
			{
				int bufferIndex = 0;
				boolean importantTimecode = false;
				// Scratch header layout: byte 0 holds the chunk id, 1-3 the timecode big-endian,
				// 4-6 the length big-endian and 7 the type. Bytes 8-11 optionally carry src
				// little-endian, so bufferIndex ends at 8 or 12.
				buffer[bufferIndex] = (byte) (0xFF & chunkId);
				
				//Timecode
				if (timecode >= 16777215L)
				{
					// Timecodes needing more than 3 bytes are written here as 0xFFFFFF and sent in
					// full as a 4-byte extended timecode after the header. For example, 20,000,000
					// exceeds 16,777,215 and takes this path.
					buffer[bufferIndex+1] = (byte) 0xFF;
					buffer[bufferIndex+2] = (byte) 0xFF;
					buffer[bufferIndex+3] = (byte) 0xFF;	
					
					importantTimecode = true;
				}
				else
				{
					buffer[bufferIndex+1] = (byte) (0xFF & (timecode >> 16));
					buffer[bufferIndex+2] = (byte) (0xFF & (timecode >> 8));
					buffer[bufferIndex+3] = (byte) (0xFF & timecode);
				}
				
				// Only the low 24 bits of the length fit in the size field. The type occupies the
				// fourth byte of this group.
				bufferIndex += 4;
					
				//size
				buffer[bufferIndex]   = (byte) (0xFF & (length >> 16));
				buffer[bufferIndex+1] = (byte) (0xFF & (length >> 8));
				buffer[bufferIndex+2] = (byte) (0xFF & length);
				buffer[bufferIndex+3] = (byte) type;
				
				bufferIndex += 4;
				
				amfObj.setSize(length);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				
				//stream id
				if(isTimecodeAbs || amfObj.getSrc() != src)
				{
					// The src is added, making a 12-byte header, when the timecode is absolute or
					// src differs from the one recorded for this chunk stream. Otherwise the
					// header stays 8 bytes.
					buffer[bufferIndex]   = (byte) (0xFF & src);
					buffer[bufferIndex+1] = (byte) (0xFF & (src >> 8));
					buffer[bufferIndex+2] = (byte) (0xFF & (src >> 16));
					buffer[bufferIndex+3] = (byte) (0xFF & (src >> 24));	
					
					bufferIndex += 4;
					amfObj.setSrc(src);
				}
				
				// Chunk ids from 64 need a two-byte basic header: a first byte with low 6 bits 0,
				// then id minus 64, so id 70 is sent as second byte 6. Buffer byte 0 is then
				// skipped when the rest of the header is written.
				if(chunkId >= 64)
				{
					byte[] comboHeader = new byte[2];
					
					// The 0x40 bit marks the 8-byte header form without src. With a 12-byte header
					// the first byte stays 0.
					if(bufferIndex < 12)
						comboHeader[0] = 64;
					
					// Set the last 8 bits
					comboHeader[1] = (byte) ((chunkId - 64) & 0xFF);
					
					writer.write(comboHeader,0,2);
					writer.write(buffer, 1, bufferIndex - 1);
					// Two basic-header bytes plus bufferIndex - 1 header bytes past byte 0 gives
					// bufferIndex + 1.
					bytesOut += bufferIndex + 1;
				}
				else
				{
					// Ids below 64 sit in the low 6 bits of byte 0, so the 0x40 marker for the
					// 8-byte form is ORed in directly.
					if(bufferIndex < 12)
						buffer[0] |= 0x40;
					
					writer.write(buffer, 0, bufferIndex);
					bytesOut += bufferIndex;
				}
				
				//extended time stamp
				if(importantTimecode)
				{
					// The full 32-bit timecode follows whenever the 3-byte field was saturated.
					// Buffer can be reused because its header bytes have already been written.
					buffer[0] = (byte) (0xFF & (timecode >> 24));
					buffer[1] = (byte) (0xFF & (timecode >> 16));
					buffer[2] = (byte) (0xFF & (timecode >> 8));
					buffer[3] = (byte) (0xFF & timecode);

					writer.write(buffer,0,4);
					
					bytesOut += 4;
				}

				// A zero-length message ends after its header. Otherwise the payload goes out in
				// pieces of at most maxChunkSize, so 300 bytes with a chunk size of 128 go out as
				// 128, 128 and 44.
				if(length > 0)
				{
					// Size of chunks
					int chunkSize = maxChunkSize;

					// Progress in packet write
					int progress = 0;

					// Size of the packet
					int size = length;
					
					int headerLength = 0;
					int headerPos = 0;
					
					// maxChunkSize must be positive; with 0, each pass writes nothing and progress
					// never reaches size.
					do 
					{
						// Every piece after the first is preceded by a continuation header
						// repeating no fields: 0xC0 | id, or 0xC0 and id - 64 for ids from 64. The
						// extended timecode is repeated when one was sent.
						if (progress > 0) 
						{
							if (chunkId >= 64)
							{
								buffer[0] = (byte) 0xC0;
								buffer[1] = (byte) ((chunkId - 64) & 0xFF);
								
								writer.write(buffer,0,2);
								
								bytesOut += 2;
							}
							else
							{
								buffer[0] = (byte) (0xC0 | (0xFF & chunkId));
								
								writer.write(buffer,0,1);
								
								bytesOut += 1;
							}
							
							if(importantTimecode)
							{
								buffer[0] = (byte) (0xFF & (timecode >> 24));
								buffer[1] = (byte) (0xFF & (timecode >> 16));
								buffer[2] = (byte) (0xFF & (timecode >> 8));
								buffer[3] = (byte) (0xFF & timecode);

								writer.write(buffer,0,4);
								
								bytesOut += 4;
							}
							
						}
						
						
						
						// Take a full chunk unless fewer bytes remain.
						headerLength = chunkSize;
						if (headerLength > size - progress)
							headerLength = (size - progress);


						writer.write(data,progress,headerLength);
						bytesOut += headerLength;
						
						progress += headerLength;
					
					} while (progress != size);
				}
			}
			
		}
		catch (Exception e)
		{
			// Any write failure is logged, and the bytes counted so far are returned.
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			int messageKey = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(474 / 114, messageKey * 2 % messageKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, "")), e);
		}
		
		return bytesOut;
	}
	
	/**
	 * Sends an AMF packet via a stream. Returns the number of bytes written.
	 */
	public static int packetOutput(OutputStream writer, IMediaStream stream, AMFPacket packet, long callCount, AMFObj amfObj, byte[] buffer, int maxChunkSize)
	{
		try
		{
			// Delegates with allowBlocking true, so writers implementing
			// IFasterByteArrayWriteReference get the flagged write path. A NullPointerException
			// escaping the call is reported as 0 bytes written.
			return packetOutput(writer, stream, packet, callCount, amfObj, buffer, maxChunkSize, true);
		}
		catch (NullPointerException e)
		{
			return 0;
		}
	}
	
	/**
	 * Sends an AMF packet via a stream. Returns the number of bytes written.
	 */
	public static int packetOutput(OutputStream writer, IMediaStream stream, AMFPacket packet, long callCount, AMFObj amfObj, byte[] buffer, int maxChunkSize, boolean allowBlocking)
	{
		int bytesOut = 0;
		
		try
		{
			// Packet data
			byte[] data = packet.getData();
			
			int protocol = IFasterByteArrayOutputStream.getProtocol(writer);
			
			int chunkId = amfObj.getId();
			// src comes from the stream, not the caller. callCount is taken as this packet's
			// absolute timecode.
			int src = stream.getSrc();
			boolean importantTimecode;
			long timecode;
			
			IFasterByteArrayWriteReference fastWriter = null;
			
			// With allowBlocking, writers implementing IFasterByteArrayWriteReference are written
			// through its four-argument write with true as the last argument. Otherwise plain
			// OutputStream writes are used.
			if(allowBlocking && writer instanceof IFasterByteArrayWriteReference)
			{
				fastWriter = (IFasterByteArrayWriteReference) writer;
			}
			
			// A packet with null data is sent as a header with size 0 and no body.
			int packetSize = (data != null ? data.length : 0);
			int type = packet.getType();
			// The first packet on a chunk stream always carries an absolute timecode.
			importantTimecode = amfObj.isNew();
			amfObj.setNew(false);
			
			if (protocol == 4)
			{
				// A callCount below the last absolute timecode would give a negative delta, so the
				// timecode is sent absolute instead.
				if(!importantTimecode && callCount < amfObj.getAbsTimecode())
					importantTimecode = true;
				
				// The timecode is either callCount itself or the delta from the previous packet on
				// this chunk stream; a previous 1000 and a callCount of 1040 give 40. callCount is
				// then stored as the base for the next delta.
				timecode = importantTimecode ? callCount : (callCount - amfObj.getAbsTimecode());
				amfObj.setAbsTimecodeLong(callCount);
				
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(writer);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = chunkId;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = importantTimecode;
				wowzHeader.size = packetSize;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
				
				// Running absolute timecode implied by the headers sent so far: reset to the
				// header value when absolute, otherwise advanced by the delta.
				long sentAbsTimecode = amfObj.getSentAbsTimecode();
				if (wowzHeader.isTimecodeAbs)
					sentAbsTimecode = wowzHeader.timecode;
				else
					sentAbsTimecode += wowzHeader.timecode;
				amfObj.setSentAbsTimecode(sentAbsTimecode);
				
				amfObj.setSize(packetSize);
				amfObj.setType(type);
				// The stored timecode is 0 after an absolute header and the delta otherwise.
				amfObj.setTimecode(importantTimecode ? 0 : timecode);
				amfObj.setLastSentAbsTimecode(importantTimecode);
				amfObj.setSrc(src);
				
				bytesOut += wowzSession.sendStart(writer);
				
				bytesOut += wowzSession.writeHeader(writer, wowzHeader);
				
				if (packetSize > 0)
				{
					if (fastWriter != null)
					{
						fastWriter.write(data, 0, packetSize, true);
					}
					else
					{
						writer.write(data,0,packetSize);
					}
					bytesOut += packetSize;
				}
				
				bytesOut += wowzSession.sendStop(writer);
			}
			else
			{
				// Besides a new chunk stream and a backwards timecode, a delta of 16,777,215 or
				// more also forces an absolute timecode here.
				if(!importantTimecode)
				{
					if(callCount < amfObj.getAbsTimecode())
						importantTimecode = true;
					else if ((callCount - amfObj.getAbsTimecode()) >= 16777215L)
						importantTimecode = true;
				}
					
					// If the timecode (packet time difference in milliseconds) is greater than 16777215 (3 byte range), set the header timecode to the maximum value and
				// also include the 4 byte timestamp extension as part of the following body -- otherwise, simply use the timecode delta
				timecode = importantTimecode ? callCount : (callCount - amfObj.getAbsTimecode());
				amfObj.setAbsTimecodeLong(callCount);
				
				// From here the header layout matches directOutput. A non-absolute timecode is
				// always a delta below 16,777,215, so additionalHeaderNeeded is only ever set
				// together with importantTimecode, which also forces the src and hence a 12-byte
				// header.
				int bufferIndex = 0;
				boolean additionalHeaderNeeded = false;
				buffer[bufferIndex] = (byte) (0xFF & chunkId);
				
				//Timecode
				if (timecode >= 16777215L)
				{
					buffer[bufferIndex+1] = (byte) 0xFF;
					buffer[bufferIndex+2] = (byte) 0xFF;
					buffer[bufferIndex+3] = (byte) 0xFF;	
					
					additionalHeaderNeeded = true;
				}
				else
				{
					buffer[bufferIndex+1] = (byte) (0xFF & (timecode >> 16));
					buffer[bufferIndex+2] = (byte) (0xFF & (timecode >> 8));
					buffer[bufferIndex+3] = (byte) (0xFF & timecode);
				}
					
				bufferIndex += 4;
					
				//size
				buffer[bufferIndex]   = (byte) (0xFF & (packetSize >> 16));
				buffer[bufferIndex+1] = (byte) (0xFF & (packetSize >> 8));
				buffer[bufferIndex+2] = (byte) (0xFF & packetSize);
				buffer[bufferIndex+3] = (byte) type;
				
				bufferIndex += 4;
				
				amfObj.setSize(packetSize);
				amfObj.setType(type);
				amfObj.setTimecode(importantTimecode ? 0 : timecode);
				amfObj.setLastSentAbsTimecode(importantTimecode);
				
				//stream id
				if(importantTimecode || amfObj.getSrc() != src)
				{
					buffer[bufferIndex]   = (byte) (0xFF & src);
					buffer[bufferIndex+1] = (byte) (0xFF & (src >> 8));
					buffer[bufferIndex+2] = (byte) (0xFF & (src >> 16));
					buffer[bufferIndex+3] = (byte) (0xFF & (src >> 24));	
					
					bufferIndex += 4;
					amfObj.setSrc(src);
				}
				
				// Track the absolute time stamp sent on this chunk stream
				long sentAbsTimecode = BufferUtils.byteArrayToInt(buffer, 1, 3);
				// The 3 timecode bytes just written are read back. A 12-byte header (bufferIndex >
				// 8) resets the running value to timecode, while an 8-byte header adds its delta,
				// so 5000 plus 40 gives 5040. The saturated 0xFFFFFF never reaches the adding
				// branch, since it only occurs with a 12-byte header.
				long lastAbsTimecode = amfObj.getSentAbsTimecode();
				if (bufferIndex > 8) {
					sentAbsTimecode = timecode;
				}
				else
				{
					sentAbsTimecode += lastAbsTimecode;
				}
				amfObj.setSentAbsTimecode(sentAbsTimecode);
				
				// Ids from 64 use a 2-byte basic header, or 3 bytes once id - 64 exceeds 255; the
				// low bits of the first byte are 0 or 1 to say which. For example, id 400 gives
				// 336, sent as 0x50 then 0x01.
				if(chunkId >= 64)
				{
					int highByte = (chunkId - 64);
					int bytesLength = 2;
					
					if (highByte > 0xFF)
						bytesLength++;
					
					byte[] comboHeader = new byte[bytesLength];
					
					// 64 is the 0x40 marker for the 8-byte header form, added to the 0 or 1 size
					// selector. A 12-byte header leaves only the selector.
					if(bufferIndex < 12)
						comboHeader[0] = (byte) (64 + (bytesLength - 2));
					
					// Set the last 8 bits
					comboHeader[1] = (byte) (highByte & 0xFF);
					
					if (bytesLength == 3)
						comboHeader[2] = (byte) ((highByte >> 8) & 0xFF);
					
					if (fastWriter != null)
					{
						fastWriter.write(comboHeader,0,bytesLength, true);
						
						// A fresh copy goes to fastWriter rather than buffer itself, because
						// buffer is overwritten later in this call by the extended timecode and
						// continuation headers.
						byte[] clippedBuffer = new byte[bufferIndex-1];
						System.arraycopy(buffer, 1, clippedBuffer, 0, bufferIndex-1);
						
						fastWriter.write(clippedBuffer, 0, clippedBuffer.length, true);
					}
					else
					{
						writer.write(comboHeader,0,bytesLength);
						writer.write(buffer, 1, bufferIndex - 1);
					}
					
					// bytesLength basic-header bytes plus bufferIndex - 1 header bytes past byte
					// 0.
					bytesOut += bufferIndex + bytesLength - 1;
				}
				else
				{
					if(bufferIndex < 12)
						buffer[0] |= 0x40;
					
					if (fastWriter != null)
					{	
						byte[] clippedBuffer = new byte[bufferIndex];
						System.arraycopy(buffer, 0, clippedBuffer, 0, bufferIndex);
						
						fastWriter.write(clippedBuffer, 0, clippedBuffer.length, true);
					}
					else
					{
						writer.write(buffer, 0, bufferIndex);
					}
					
					bytesOut += bufferIndex;
				}
				
				//extended time stamp
				if(additionalHeaderNeeded)
				{
					// The full 32-bit timecode follows the header whenever the 3-byte field held
					// 0xFFFFFF.
					buffer[0] = (byte) (0xFF & (timecode >> 24));
					buffer[1] = (byte) (0xFF & (timecode >> 16));
					buffer[2] = (byte) (0xFF & (timecode >> 8));
					buffer[3] = (byte) (0xFF & timecode);
					
					if (fastWriter != null)
					{
						byte[] clippedBuffer = new byte[4];
						System.arraycopy(buffer, 0, clippedBuffer, 0, 4);
						
						fastWriter.write(clippedBuffer, 0, clippedBuffer.length, true);
					}
					else
					{
						writer.write(buffer,0,4);
					}
					
					bytesOut += 4;
				}

				if(packetSize > 0)
				{
					// Size of chunks
					int chunkSize = maxChunkSize;
					
					// Packets that fit in one chunk skip the loop and its continuation headers
					// entirely.
					if(packetSize <= chunkSize)
					{	
						if (fastWriter != null)
						{	
							fastWriter.write(data, 0, packetSize, true);
						}
						else
						{
							writer.write(data, 0, packetSize);
						}
						
						bytesOut += packetSize;
					}
					else
					{
						// Progress in packet write
						int progress = 0;
	
						// Size of the packet
						int size = data.length;
						
						int headerLength = 0;
						int headerPos = 0;
						
						// Same splitting as directOutput: pieces of at most chunkSize, each after
						// the first preceded by a continuation header and, when needed, the 4-byte
						// extended timecode.
						do 
						{
							if (progress > 0) 
							{
								if (chunkId >= 64)
								{
									int highByte = (chunkId - 64);
									int byteLength = 2;
									
									if (highByte > 0xFF)
										byteLength = 3;
									
									// 0xC0 marks a header carrying no fields, plus 0 or 1 to
									// select the 2- or 3-byte id form.
									buffer[0] = (byte) (0xC0 + (byte)(byteLength - 2));
									buffer[1] = (byte) (highByte & 0xFF);
									if (byteLength == 3)
										buffer[2] = (byte) ((highByte >> 8) & 0xFF);
									
									if (fastWriter != null)
									{	
										byte[] clippedBuffer = new byte[byteLength];
										System.arraycopy(buffer, 0, clippedBuffer, 0, byteLength);
										
										fastWriter.write(clippedBuffer, 0, clippedBuffer.length, true);
									}
									else
									{
										writer.write(buffer,0,byteLength);
									}
									
									bytesOut += byteLength;
								}
								else
								{
									buffer[0] = (byte) (0xC0 | (0xFF & chunkId));
									
									if (fastWriter != null)
									{	
										byte[] clippedBuffer = new byte[1];
										System.arraycopy(buffer, 0, clippedBuffer, 0, 1);
										
										fastWriter.write(clippedBuffer, 0, clippedBuffer.length, true);
									}
									else
									{
										writer.write(buffer,0,1);
									}
									
									bytesOut += 1;
								}
								
								if(additionalHeaderNeeded)
								{
									buffer[0] = (byte) (0xFF & (timecode >> 24));
									buffer[1] = (byte) (0xFF & (timecode >> 16));
									buffer[2] = (byte) (0xFF & (timecode >> 8));
									buffer[3] = (byte) (0xFF & timecode);
									
									if (fastWriter != null)
									{	
										byte[] clippedBuffer = new byte[4];
										System.arraycopy(buffer, 0, clippedBuffer, 0, 4);
										
										fastWriter.write(clippedBuffer, 0, clippedBuffer.length, true);
									}
									else
									{
										writer.write(buffer,0,4);
									}
									
									bytesOut += 4;
								}
								
							}
							
							headerLength = chunkSize;
							if (headerLength > size - progress)
								headerLength = (size - progress);
	
							if (fastWriter != null)
							{
								fastWriter.write(data, progress, headerLength, true);
							}
							else
							{
								writer.write(data,progress,headerLength);
							}
							
							progress += headerLength;
						
							bytesOut += headerLength;
						
						} while (progress != size);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged, and the count of bytes already handed to the writer is
			// returned.
			WMSLogger logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			int messageKey = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(71 - 31, messageKey * 2 % messageKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57)), e);
		}
		
		return bytesOut;
	}
	
	// load a stream configuration file
	public static boolean loadConfigFile(StreamList streamList, String filePath) {
		// Returns true once a document has been parsed and walked, even if the definition query
		// finds nothing. Returns false when the file is missing, which is not logged, or when
		// parsing fails, which is logged.
		boolean success = false;

		WMSLogger debugLogger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		int debugKey = CommandInterfaceRequestEncoder$1.replace();
		debugLogger.debug(CommandInterfaceRequestEncoder$1.replace(debugKey * 2 % debugKey != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : "", -9 - 53) + filePath);

		try {
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			Document doc = null;
			int resourceKey = CommandInterfaceRequestEncoder$1.replace();
			// Paths starting with this marker are read as class-path resources relative to VHost,
			// with as many leading characters cut off as the prefix built on the next line is
			// long. Any other path goes to DocumentBuilder.parse(String), which treats it as a
			// URI.
			if(filePath.startsWith(CommandInterfaceRequestEncoder$1.replace(resourceKey * 3 % resourceKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "", 59 - -3)))
			{
				int prefixKey = CommandInterfaceRequestEncoder$1.replace();
				doc = db.parse(VHost.class.getResourceAsStream(filePath.substring(CommandInterfaceRequestEncoder$1.replace(prefixKey * 5 % prefixKey != 0 ? LiveStreamRecorderBase$1.regionMatches(101, "") : "", 1301 / 220).length())));
			}
			else
				doc = db.parse(filePath);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			int defExprKey = CommandInterfaceRequestEncoder$1.replace();
			// The first expression selects the stream definition elements from the root. The
			// second is evaluated against each definition to find its property nodes.
			String streamDefExpr = CommandInterfaceRequestEncoder$1.replace(defExprKey * 2 % defExprKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115), 57 - -28);
			int propsExprKey = CommandInterfaceRequestEncoder$1.replace();
			String streamPropsExpr = CommandInterfaceRequestEncoder$1.replace(propsExprKey * 2 % propsExprKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 123), 37 * 5);
			
			if (doc != null) {
				Element eModuleNode = (Element) doc.getDocumentElement();
				
				XMLUtils.getVersion(eModuleNode);

				XPathExpression exprStreamDef = xpath.compile(streamDefExpr);
				XPathExpression exprStreamPropName = xpath.compile(streamPropsExpr);

				// load the stream definitions into the file
				Node nStreamDef = null;
				
				NodeList nlStreamDefs = (NodeList) exprStreamDef.evaluate(eModuleNode, XPathConstants.NODESET);
				if (nlStreamDefs != null)
				{
					// Each definition needs three child elements found by tag name; if one is
					// missing, only that definition is skipped.
					for (int s = 0; s < nlStreamDefs.getLength(); s++) {
						nStreamDef = nlStreamDefs.item(s);
						
						Element eStreamElem = (Element) nStreamDef;

						int nameKey = CommandInterfaceRequestEncoder$1.replace();
						Node nStreamName = XMLUtils.getNodeByTagName(eStreamElem, CommandInterfaceRequestEncoder$1.replace(nameKey * 2 % nameKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 84), 8 - -25));
						int urlKey = CommandInterfaceRequestEncoder$1.replace();
						Node nURL = XMLUtils.getNodeByTagName(eStreamElem, CommandInterfaceRequestEncoder$1.replace(urlKey * 2 % urlKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 72) : "", 970 / 251));
						int sourceKey = CommandInterfaceRequestEncoder$1.replace();
						Node nMediaStreamSource = XMLUtils.getNodeByTagName(eStreamElem, CommandInterfaceRequestEncoder$1.replace(sourceKey * 3 % sourceKey != 0 ? LiveStreamRecorderBase$1.regionMatches(102, "") : "", 27 + 43));

						if(nStreamName == null || nURL == null || nMediaStreamSource == null)
							continue;
						
						String streamName = XMLUtils.getNodeValue(nStreamName);
						String streamURL = XMLUtils.getNodeValue(nURL);

						String mediaStreamSource = XMLUtils.getNodeValue(nMediaStreamSource);
						int emptyKey = CommandInterfaceRequestEncoder$1.replace();
						// A source value equal to this string, ignoring case, is stored as null
						// rather than as text.
						if (mediaStreamSource.compareToIgnoreCase(CommandInterfaceRequestEncoder$1.replace(emptyKey * 3 % emptyKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(109, ""), 43 - -35)) == 0)
							mediaStreamSource = null;

						StreamItem streamDef = new StreamItem(streamName, streamURL, mediaStreamSource);
						
						// The definition is added to the StreamList's definitions keyed by its
						// stream name.
						streamList.getStreamDefs().put(streamName, streamDef);

						int descriptionKey = CommandInterfaceRequestEncoder$1.replace();
						// The description element is optional. The properties come from the second
						// XPath expression evaluated against this definition node.
						Element nStreamDescription = (Element) XMLUtils.getNodeByTagName(eStreamElem, CommandInterfaceRequestEncoder$1.replace(descriptionKey * 5 % descriptionKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(54, ""), 63 * 53));
						if (nStreamDescription != null) {
							streamDef.setDescription(XMLUtils.getNodeValue(nStreamDescription));
						}
						WMSProperties streamProps = streamDef.getProperties();
						
						NodeList nlPropName = (NodeList) exprStreamPropName.evaluate(nStreamDef, XPathConstants.NODESET);
						if (nlPropName != null)
							XMLUtils.loadConfigProperies(nlPropName, streamProps);

						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamDef.toString());
					}					
					
				}
				else
				{
					// Reached only when the query returns null. The error names the file and the
					// expression, and success is still set to true below.
					WMSLogger errorLogger = WMSLoggerFactory.getLogger(StreamUtils.class);
					int prefixKey = CommandInterfaceRequestEncoder$1.replace();
					String errorPrefix = CommandInterfaceRequestEncoder$1.replace(prefixKey * 5 % prefixKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 117), -22 - 30);
					int middleKey = CommandInterfaceRequestEncoder$1.replace();
					String errorMiddle = CommandInterfaceRequestEncoder$1.replace(middleKey * 5 % middleKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 31) : "", 62 + 64);
					int suffixKey = CommandInterfaceRequestEncoder$1.replace();
					errorLogger.error(errorPrefix+filePath+errorMiddle+streamDefExpr+CommandInterfaceRequestEncoder$1.replace(suffixKey * 3 % suffixKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102), 736 / 144));
				}
					
				success = true;
				
			}			
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			// Parse and XPath failures are logged with the file path, and false is returned.
			WMSLogger errorLogger = WMSLoggerFactory.getLogger(StreamUtils.class);
			int prefixKey = CommandInterfaceRequestEncoder$1.replace();
			String errorPrefix = CommandInterfaceRequestEncoder$1.replace(prefixKey * 5 % prefixKey != 0 ? LiveStreamRecorderBase$1.regionMatches(1, "") : "", 49 * 47);
			int suffixKey = CommandInterfaceRequestEncoder$1.replace();
			errorLogger.error(errorPrefix+filePath+CommandInterfaceRequestEncoder$1.replace(suffixKey * 2 % suffixKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "", 53 - 15), e);
		}

		return success;
	}		
	
}
