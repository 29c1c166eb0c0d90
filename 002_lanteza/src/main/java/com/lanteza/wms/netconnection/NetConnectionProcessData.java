/*
 * Reassembles incoming chunked messages from a connection's byte buffer and dispatches each
 * message once all of it has arrived. processNextRequest joins bytes left over from the previous
 * call with the new bytes, then loops over chunk headers. When the connection's protocol is 4 the
 * header is parsed by the session; otherwise the header is one to twelve bytes long, with its
 * length set by the first byte's top two bits. Chunk payloads build up in a per-chunk-stream
 * AMFObj held in the connection's reqAMFObjs list. When an object reaches its declared size, audio
 * and video go to a target stream, control messages update connection state, and command and data
 * messages become RequestFunctions handed to NetConnectionProcessFunctions. Unused bytes and
 * unfinished functions are stored back on the connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
		
	/**
	 * Logs the client id and closes the connection; any exception from close is logged rather than
	 * thrown, so the parsing loop can still reach its break.
	 */
	private static void closeConnection(INetConnection conn)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.concat("", 39 - -56)+conn.getClientId());
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(23 * 59, "")+e.toString());
			}
		}		
	}    
	
	/**
	 * Only the last dataLength bytes before data's limit are new input. Partial request functions
	 * are moved out of newFuncs onto the connection before return. data is released in the finally
	 * block on every path, so callers must not use it after this call.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer data, int opType, int dataLength, List newFuncs)
	{
		try
		{
			byte[] origData = null;
			int dataOffset = 0;
			// The saved leftover state is read and then cleared so it is used exactly once; it is
			// set again at the end if bytes or a pending chunk remain.
			byte[] leftOverData = conn.getLeftOverData();
			int leftOverCID = conn.getLeftOverCID();
			conn.clearLeftOverData();
			int origDataSize = dataLength;
	        // With leftover bytes, a new array holds the old bytes followed by the new ones. For
	        // example, 10 leftover bytes and 50 new bytes give a 60-byte array that is parsed from
	        // offset 0.
	        if (leftOverData != null)
	        {
	        	origDataSize = leftOverData.length + dataLength;
	        	origData = new byte[origDataSize];
	            System.arraycopy(leftOverData,0,origData,0,leftOverData.length);
	            data.position(data.limit()-dataLength);
	            data.get(origData, leftOverData.length, dataLength);
	    	} 
	    	else
	    	{
	    		// With no leftover, the buffer's backing array is used without copying. For
	    		// example, limit 100 and dataLength 40 give dataOffset 60 and an end position of
	    		// 100.
	    		try
	    		{
	    			origData = data.array();
	    			dataOffset = data.limit() - dataLength;
	    			origDataSize = origDataSize + dataOffset;
	    		}
	    		catch(Exception e) {}
	    		// If the buffer exposes no array (the call threw), the new bytes are copied into a
	    		// private array that starts at offset 0.
	    		if (origData == null)
	    		{
		    		origData = new byte[dataLength];
		    		data.position(data.limit()-dataLength);
		            data.get(origData);
	    		}
	    	}     	
		
			int origDataOffset = dataOffset;
			int origDataEndPos = origDataSize;		
			dataLength = origDataEndPos - origDataOffset;
					
			HashMap currentPartialFunctions = new HashMap();
			
			// Functions left partial by the previous call go into both the per-call map keyed by
			// chunk stream id and newFuncs, then are cleared from the connection; any that are
			// still partial are put back at the end.
			Map partialFunctions = conn.getPartialFunctions();
	        for (Integer lKey : (Set<Integer>) partialFunctions.keySet()) 
	        {
	        	currentPartialFunctions.put(lKey, partialFunctions.get(lKey));
	        	newFuncs.add(partialFunctions.get(lKey));        	
	        }
	        conn.clearPartialFunctions();
	        
	        // reqAMFObjs is indexed by chunk stream id and lives on the connection, so a message
	        // split across calls keeps its collected bytes and header fields.
	        List reqAMFObjs = conn.getReqAMFObjs();
	        MediaStreamMap streams = conn.getStreams();
	        int inChunkSize = conn.getReceiveChunkSize();
	        
	        // The last source and stream are cached so that consecutive media messages from one
	        // source skip the stream lookup. lastAMFObjWmsNumber likewise skips the list lookup
	        // when consecutive chunks share a chunk stream id.
	        IMediaStream lastTargetStream = null;
			int lastAMFObjSrc = -1;
			int lastAMFObjWmsNumber = -1;
			AMFObj amfObj = null;
			int ProtocolType;
	        // Makes sure closeConnection runs only for the first error found in this call; for a
	        // later error of the same kind, parsing goes on with a zero length.
	        boolean bErrorShown = false;
			
			ProtocolType = conn.getProtocol();
			WOWZSession wowzSession = conn.getWowzSession();    
	
	        
			// Each pass consumes one chunk. dataOffsetBack records where the chunk starts, so an
			// incomplete header can rewind and leave the whole chunk as leftover.
			while (true)
			{
				int dataOffsetBack = dataOffset;

				int cid = 0;
				int src = -1;
				int type = 0;
				long timecode = -1;
				int chunkLength = 0;
				if (ProtocolType == 4)
				{
		    		WOWZHeader wowzHeader = null;
		    		
					// A chunk cut short by the previous call has no new header; its remaining
					// bytes belong to the stored chunk stream id.
					if (leftOverCID >= 0)
					{
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						// A null header means too few bytes; breaking here saves the rest as
						// leftover.
						wowzHeader = wowzSession.parseHeader(origData, dataOffset, origDataEndPos-dataOffset);
		    			if (wowzHeader == null)
		    			{
		    				break;
		    			}
		    			
		    			// The header is consumed only when it and its payload, capped at 512
		    			// bytes, are all present. For example, a message of size 2000 needs only
		    			// 512 bytes after the header.
		    			int headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
		    			if (dataOffset+headerSize + Math.min(wowzHeader.size, 512) > origDataEndPos)
		    			{
		    				break;
		    			}
		    			dataOffset += headerSize;
		    			
		    			
		    			// An action of 2 logs and closes the connection, but parsing of the
		    			// current buffer goes on.
		    			WOWZProtocolMsgResponse msgResponse = wowzSession.handleMessage(wowzHeader, origData, dataOffset, Math.min(wowzHeader.size, 512));
		    			// action 2 asks for the connection to be closed
		    			if (msgResponse.action == 2)
		    			{
    						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith(21 * 61, "")+msgResponse.description);
    						closeConnection(conn);		    				
		    			}
		    			
		    			// Protocol messages are handled completely here and skip the AMFObj
		    			// assembly and dispatch below.
		    			if (wowzHeader.isProtocol)
		    			{
			    			if (wowzSession.handleProtocolMessage(wowzHeader, origData, dataOffset, Math.min(wowzHeader.size, 512)).action == 2)
			    			{
	    						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.concat("", 47 * 45)+msgResponse.description);
	    						closeConnection(conn);		    				
			    			}
			    			
	    					dataOffset += Math.min(wowzHeader.size, 512);
	    					continue;
		    			}
						cid = wowzHeader.cid;
					}
					// Finds or creates the AMFObj for this chunk stream id, padding the list with
					// nulls so that set is in range. For example, cid 5 with a list of size 3
					// appends three nulls, making size 6.
					if (lastAMFObjWmsNumber != cid)
					{
						amfObj = null;
						if (cid < reqAMFObjs.size())
							amfObj = (AMFObj)reqAMFObjs.get(cid);
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, conn.getObjectEncoding());
							while(reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid,amfObj);
						}
						lastAMFObjWmsNumber = cid;
					}
					
					// A new header resets size, type and source, sets the timecode as an absolute
					// value or adds it as a delta, and empties the container; a continuation keeps
					// the earlier values.
					if (wowzHeader != null)
					{
				    	amfObj.setSize(wowzHeader.size);
				    	amfObj.setType(wowzHeader.type);
				    	amfObj.setSrc(wowzHeader.src);
				    	if (wowzHeader.isTimecodeAbs)
				    		amfObj.setAbsTimecodeLong(wowzHeader.timecode);
				    	else
				    		amfObj.incAbsTimecode(wowzHeader.timecode);
				    	
				    	amfObj.clearByteContainer();
					}

					src = amfObj.getSrc();
					type = amfObj.getType();
					// chunkLength is the number of bytes still missing from the message. A
					// negative value means the container holds more than the declared size.
					chunkLength = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (chunkLength < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(29 * 29, "") + chunkLength);
						if (!bErrorShown)
						{
							closeConnection(conn);
							bErrorShown = true;
							break;
						}
						chunkLength = 0;
					}
					
					// If fewer bytes remain than the message needs, all remaining bytes are taken
					// and the id is saved, so the next call resumes without a header.
					if (chunkLength > ((origDataEndPos-dataOffset)))		
					{
						chunkLength = (origDataEndPos-dataOffset);
						leftOverCID = cid;
					}
					
				}
				else
				{
				
					// header length in bytes, taken from the top two bits of the first byte
					int headerType = 1;
					// For example, a first byte of 0x43 masks to 0x40, giving an 8-byte header on
					// chunk stream 3.
					switch (origData[dataOffset] & 0xC0)
					{
				    	case 0x00:
				    	{
				    		headerType=12;
				    		break;
				    	}
				    	case 0x40:
				    	{
				    		headerType=8;
				    		break;
				    	}
				    	case 0x80:
				    	{
				    		headerType=4;
				    		break;
				    	}
				    	case 0xC0:
				    	{
				    		headerType=1;
				    		break;
				    	}
				    	default:
				    	{
				    		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.concat("", 60 - 19)+Integer.toHexString(origData[dataOffset] & 0x0FF) + Base64.endsWith(49 * 43, "") + dataOffset);
				    		if (bErrorShown == false)
				    		{
				    			closeConnection(conn);
				    			bErrorShown = true;
				    		}
				    		break;
				    	}
					}
		            
		    		
		            int spnLen = 0;
		            // The low six bits hold the chunk stream id. Values 0 and 1 mean that one or
		            // two further bytes hold the id minus 64; for example, a low value of 0
		            // followed by the byte 10 gives id 74. The offset is left on the last id byte
		            // because the increment below steps past it.
		            cid = (origData[dataOffset]&0x3f);
		            if (cid <= 1)
		            {
		            	dataOffset++;
		            	spnLen = spnLen + cid+1;
		            	if ((dataOffset+spnLen) > origDataEndPos)
		            	{
		            		dataOffset = dataOffsetBack;
		            		break;
		            	}
		            	cid = 64 + (int)BufferUtils.byteArrayToInt(origData, dataOffset, spnLen,true);
		            	dataOffset = dataOffset+(spnLen-1);
		            }
		            
					if (lastAMFObjWmsNumber != cid)
					{
						amfObj = null;
						if (cid < reqAMFObjs.size())
							amfObj = (AMFObj)reqAMFObjs.get(cid);
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, conn.getObjectEncoding());
							while(reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid,amfObj);
						}
						lastAMFObjWmsNumber = cid;
					}
					
				    // Rewinds and stops if the basic header is not fully present.
				    if ((dataOffset+headerType+spnLen) > origDataEndPos)
				    {
	            		dataOffset = dataOffsetBack;
				    	break;
				    }
				    
					dataOffset++;
				    // Headers of 4 bytes or more carry a 3-byte timecode. A value of 0xFFFFFF
				    // flags an extended 4-byte timecode that follows the header.
				    if (headerType>=4)
				    {
					    timecode = BufferUtils.byteArrayToInt(origData, dataOffset, 3, false);
					    amfObj.setLongTimecode(timecode == 0xFFFFFF);
					    dataOffset += 3;
				    }
	
				    // Headers of 8 bytes or more add a 3-byte message size and a 1-byte type, and
				    // only the 12-byte header adds a 4-byte source id.
				    if (headerType>=8)
				    {
					    chunkLength = (int)BufferUtils.byteArrayToInt(origData, dataOffset, 3, false);
					    dataOffset += 3;
				    	amfObj.setSize(chunkLength);
				    	amfObj.setType(origData[dataOffset]&0xFF);
				    	dataOffset++;
				    }		
	
				    if (headerType==12)
				    {
				    	amfObj.setSrc((int)BufferUtils.byteArrayToInt(origData, dataOffset, 4, true));
				    	dataOffset += 4;
				    }
		            
				    // The flag stays set on the object, so a 1-byte continuation header of such a
				    // message also reads the 4-byte extended timecode.
				    if (amfObj.isLongTimecode())
				    {
					    if ((dataOffset+4) > origDataEndPos)
					    {
		            		dataOffset = dataOffsetBack;
					    	break;
					    }
					    timecode = BufferUtils.byteArrayToLong(origData, dataOffset, 4, false);
					    amfObj.setTimecode(timecode);
					    dataOffset += 4;
				    }
	
					src = amfObj.getSrc();
					type = amfObj.getType();
					
					// A chunk carries at most inChunkSize bytes, and less for the last chunk. For
					// example, with size 300, chunk size 128 and 256 bytes already held, the chunk
					// is 44 bytes.
					chunkLength = inChunkSize;
					if (headerType >= 4)
						amfObj.clearByteContainer();
					int max_chunkLength = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (max_chunkLength < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.concat("", 51 - 4) + max_chunkLength);
						if (!bErrorShown)
						{
							closeConnection(conn);
							bErrorShown = true;
							break;
						}
						max_chunkLength = 0;
					}
					if (chunkLength > max_chunkLength)
						chunkLength = max_chunkLength;				
							        
					// Unlike the protocol 4 branch, this branch does not split a chunk across
					// calls; a chunk whose payload is incomplete is rewound whole.
					if ((dataOffset+chunkLength) > origDataEndPos)
		    		{
	            		dataOffset = dataOffsetBack;
						break;
		    		}
							    
					// A timecode of -1 means a 1-byte header, which reuses the stored timecode; 4-
					// and 8-byte headers store theirs as a delta.
					if (timecode == -1)
						timecode = amfObj.getTimecode();
					else if (headerType < 12 && !amfObj.isLongTimecode())
						amfObj.setTimecode(timecode);
	
					// The absolute timecode advances only on the first chunk of a message.
					if (amfObj.isByteContainerEmpty())
					{
						long absTimecode = amfObj.getAbsTimecode();
	    				StringBuffer sb = new StringBuffer();
	
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecode);
	    					sb.append(JSON.concat("", 43 * 19));
						}
						else if (headerType == 12)
						{
							// For example, with absolute 0x1000010 (high part 0x1000000, low part
							// 16) and an incoming 0xFFFFF0, the new absolute value is 0xFFFFF0
							// instead of jumping forward.
							long highTimecode = amfObj.getAbsTimecode() & 0xFFFFFFFFFF000000L;
							long lowTimecode = amfObj.getAbsTimecode() & 0xFFFFFF;
							// a short timecode near the 24 bit limit right after a wrap belongs to the previous range
							if (highTimecode > 0L && lowTimecode <= 250L && timecode >= (0xFFFFFF-249))
							{
								long newAbsTimecode = (highTimecode-(16777215+1))+(timecode);
								amfObj.setAbsTimecodeLong(newAbsTimecode);
								sb.append(Base64.endsWith(445 / 85, ""));
		        				WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.concat("", -53 - 4) + highTimecode + Base64.endsWith(61 + 48, "") + lowTimecode + JSON.concat("", 78 + 113) + timecode + Base64.endsWith(83 + 115, "") + newAbsTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(timecode);
								if (absTimecode == 0)
									amfObj.setTimecode(timecode);
								sb.append(JSON.concat("", 8 + 36));
							}
						}
						else
						{
							amfObj.incAbsTimecode(timecode);
	    					sb.append(JSON.concat("", 39 * 49));
						}
					}
				}
				
				List amfObjChunkList = null;
				AMFObjChunk lastAMFObjChunk = null;
				
				// Once the container reaches the declared size, its chunk list and first chunk are
				// taken for dispatch. The container and long-timecode flag are then reset so that
				// the next message on this id starts empty.
				amfObj.addChunk(origData, dataOffset, chunkLength);
				amfObj.incByteContainerLevel(chunkLength);
				boolean isByteContainerFull = amfObj.isByteContainerFull();
				
				if (isByteContainerFull)
				{
					amfObjChunkList = amfObj.getChunks();
					if (amfObjChunkList.size() > 0)
						lastAMFObjChunk = (AMFObjChunk)amfObjChunkList.get(0);
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
	
				if (isByteContainerFull)
				{
					// audio, video and data messages go to the target stream
					if (
							(type==8 || type==9 ||
							(type==18 || type==15))
							&& src > 0
					)
					{
			    		IMediaStream targetStream = null;
	
			    		// Uses the connection's fixed target stream if it has one, otherwise the
			    		// stream for this source id; the result is cached while the source stays
			    		// the same, and a failed lookup clears the cache.
			    		if (src != lastAMFObjSrc)
			    		{
				    		targetStream = ((NetConnection)conn).getTargetStream();
				    		if (targetStream == null)
				    		{
				        		targetStream = streams.getStream(conn, src);
				    		}
			    		}
			    		else
			    		{
			    			targetStream = lastTargetStream;
			    		}
			    		
			    		if (targetStream != null)
			    		{
			    			lastAMFObjSrc = src;
			    			lastTargetStream = targetStream;
			    			// Each media kind sets the packet size and absolute timecode, starts a
			    			// packet, and then appends every chunk while counting the bytes
			    			// received.
			    			int packetSize = amfObj.getSize();
							if (type==8)
							{
				    			targetStream.setAudioSize(packetSize);
				    			targetStream.setAudioTC(amfObj.getAbsTimecode());
				    			
				    			targetStream.startAudioPacket();
				    			
					        	for (AMFObjChunk amfObjChunk : (List<AMFObjChunk>) amfObjChunkList)
					        	{
				    				targetStream.addAudioData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
				    				((NetConnection)conn).incrementMediaInBytes(amfObjChunk.len);
					        	}
							}
							else if (type==9)
				    		{
				    			targetStream.setVideoSize(packetSize);
				    			targetStream.setVideoTC(amfObj.getAbsTimecode());
				    			
				    			targetStream.startVideoPacket();
				    			
					        	for (AMFObjChunk amfObjChunk : (List<AMFObjChunk>) amfObjChunkList)
					        	{
				    				targetStream.addVideoData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
				    				((NetConnection)conn).incrementMediaInBytes(amfObjChunk.len);
					        	}
				    		}
							else if (type==18 || type==15)
				    		{
				    			targetStream.setDataType(type);
				    			targetStream.setDataSize(packetSize);
				    			targetStream.setDataTC(amfObj.getAbsTimecode());
				    			
				    			targetStream.startDataPacket();
				    			
					        	for (AMFObjChunk amfObjChunk : (List<AMFObjChunk>) amfObjChunkList)
					        	{
				    				targetStream.addDataData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
				    				((NetConnection)conn).incrementMediaInBytes(amfObjChunk.len);
					        	}
				    		}
			    		}
			    		else
			    		{
			    			lastAMFObjSrc = -1;
			    			lastTargetStream = null;
			    		}
					}
	
					if (type != 8 && type != 9)
					{
						if (type == 1)
						{
							// The new chunk size is read from the first chunk and ignored unless
							// positive; it is stored on the connection and also applies to the
							// rest of this call.
							if (lastAMFObjChunk != null)
							{
				        		int newChunkSize = (int)BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset);
				        		if (newChunkSize > 0)
				        			inChunkSize = newChunkSize;
							}
							conn.setReceiveChunkSize(inChunkSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.endsWith(191 / 33, "") + inChunkSize);
						}
						else if (type == 3)
			        	{
							long clientTotalBytes = 0;
			        		if (lastAMFObjChunk != null)
			        			clientTotalBytes = BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset);
			        	}
			        	else
			        	{
							if (type == 4)
							{	
					        	// User control messages begin with a 2-byte event code, followed
					        	// by event data starting at offset 2.
					        	int control = 0;
	
				        		if (lastAMFObjChunk != null)
				        			control = (int)BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset, 2);
	
				        		// Event 3 carries a stream id at offset 2 and a buffer time at
				        		// offset 6. These are turned into a type 20 command made of a
				        		// name, transaction 0, a null and the buffer time, and that
				        		// command is processed at once.
				        		if (control == 3)
				        		{
				        			int streamId = 0;
					        		int bufferTimeMS = 0;
					        		
					        		
					        		if (lastAMFObjChunk != null)
					        		{
					        			streamId  = (int)BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset+2, 4);
					        			bufferTimeMS  = (int)BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset+6, 4);
					        		}
				        			
				        			String cmdName = JSON.concat("", 113 - 11);					        			
				        			double transId = 0;
				        			
					        		AMFDataList amfData = new AMFDataList();
									
					        		AMFDataItem cmdAMF  = new AMFDataItem(cmdName);
					        		amfData.add(cmdAMF );					        		

					        		AMFDataItem transIdAMF  = new AMFDataItem((double)transId);
					        		amfData.add(transIdAMF );					        		
					        		amfData.add(new AMFDataItem());
					        		AMFDataItem dIs  = new AMFDataItem((double)bufferTimeMS);
					        		amfData.add(dIs );
									
					        		byte[] amfRawData = amfData.serialize();
									RequestFunction rf = new RequestFunction();
									rf.setSize(amfRawData.length);
									rf.setSrc(streamId);
									rf.setType(20);																
									rf.setTimecode(amfObj.getAbsTimecode());
									rf.setWmsNumber(cid);
									rf.addData(amfRawData, 0, amfRawData.length);
									List reqFuncs = new ArrayList();
									reqFuncs.add(rf);
									NetConnectionProcessFunctions.processFunctions(conn, reqFuncs);
									
				        		}
				        		else if (control == 6)
				        		{
				        			// The reply is queued on the connection's response functions
				        			// rather than written here.
				        			int eventData = 0;
				        			if (lastAMFObjChunk != null)
				        			{
				        				eventData  = (int)BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset+2, 4);
				        			}
				        			// ping response: user control event 7 with the request's timestamp, on chunk stream 2
				        			byte[] resp = new byte[6];
				        			BufferUtils.intToByteArray(7, resp, 0, 2);
				        			BufferUtils.intToByteArray(eventData, resp, 2, 4);
					        		ResponseFunction gm = new ResponseFunction(conn);
					        		gm.setType(4);
					        		gm.setRetAMFNumber(2);
					        		gm.addBytes(resp);
	
					        		conn.getRespFunctions().add(gm);
				        		}
				        		else if (control == 7)
				        		{
				        			// The echoed timestamp is passed to the connection's ping
				        			// handling.
				        			int timestamp  = 0;
				        			if (lastAMFObjChunk != null)
				        			{
				        				timestamp  = (int)BufferUtils.byteArrayToInt(lastAMFObjChunk.buffer, lastAMFObjChunk.offset+2, 4);
				        			}
				        			conn.handlePingResult(timestamp,true);
				        		}
							}
							else 
							{
								if (type == 20 || (type==17 || type==18 || type==15 || type==19 || type==16))
								{
									RequestFunction reqFunc = (RequestFunction) currentPartialFunctions.get(new Integer(cid));
									// A message with no size is logged; the first such error in a
									// call closes the connection and ends parsing.
									if (amfObj.getSize() <= 0)
									{
										WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.concat("", 120 + 37) + type + Base64.endsWith(19 * 17, "") + amfObj.getSize());
										if (!bErrorShown)
										{
											closeConnection(conn);
											bErrorShown = true;
											break;
										}
									}
									
									// a new function is always started here
									if (reqFunc == null || true)
									{
										reqFunc = new RequestFunction();
										reqFunc.setSize(amfObj.getSize());
										reqFunc.setSrc(amfObj.getSrc());
										reqFunc.setType(type);
										reqFunc.setTimecode(amfObj.getAbsTimecode());
										reqFunc.setWmsNumber(cid);
										currentPartialFunctions.put(new Integer(cid), reqFunc);
										
										// Only functions with a positive size are tracked in
										// newFuncs.
										if (amfObj.getSize() > 0)
											newFuncs.add(reqFunc);
									}
									if (reqFunc != null)
									{
										for (AMFObjChunk amfObjChunk : (List<AMFObjChunk>) amfObjChunkList)
										{
											reqFunc.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
										}
										// This point is reached only with a full container, so the
										// function is processed right away and then dropped from
										// newFuncs and the per-call map.
										if (isByteContainerFull)
										{
											List reqFuncs = new ArrayList();
											reqFuncs.add(reqFunc);
											NetConnectionProcessFunctions.processFunctions(conn, reqFuncs);
											newFuncs.remove(reqFunc);											
											currentPartialFunctions.remove(new Integer(cid));
										}
									}
									else
									{
										WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith(17 - 2, ""));
									}
								}
							}
			        	}
					}
				}
	            
		        // Moves past the payload; the loop ends once all the data has been parsed.
		        dataOffset += chunkLength;
				
				if (dataOffset >= origDataEndPos)
					break;
		    }
	
				    
	    	// Unparsed bytes are saved with the pending id. When every byte was used but a message
	    	// is still open, only the id is saved, so the next call continues that message without
	    	// a header.
	    	if (dataOffset < origDataEndPos)
	    	{
	    		conn.setLeftOverData(origData, dataOffset, origDataEndPos - dataOffset, leftOverCID);
	    	}
	    	else
	    	{
	    		if (leftOverCID >= 0)
	    			conn.setLeftOverData(null, 0, 0, leftOverCID);
	    	}
	    	
	        // Functions still partial are moved to the connection, keyed by chunk stream id, for
	        // the next call.
	        Iterator iterator = newFuncs.iterator(); 
		    while (iterator. hasNext())
		    {
		    	RequestFunction rf = (RequestFunction) iterator.next();
		    	if (rf.isPartial())
		    	{
		    		conn.addPartialFunction(new Integer(rf.getWmsNumber()), rf);
		    		iterator.remove();
		    	}
		    }
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith(-29 - -11, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			data.release();
		}
	}

	
}
