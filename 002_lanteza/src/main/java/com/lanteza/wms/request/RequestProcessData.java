/*
 * Splits the bytes received on one client connection into chunked messages and sends each finished
 * message where it belongs. A call first puts any bytes left over from the previous call in front
 * of the new input. It then reads headers in one of two framings: protocol 4 goes through the
 * client's WOWZSession, and every other protocol uses RTMP-style chunk headers. The payload of
 * each chunk is gathered into a per-chunk-stream AMFObj until the declared message size is
 * reached. Finished audio, video and data messages go to the owning IMediaStream, control messages
 * are handled inline, and command-like messages become RequestFunction objects run through
 * flushFunction. Unfinished bytes and unfinished functions are stored back on the Client, so the
 * next call picks up where this one stopped.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData {

	/**
	 * Width of the window on each side of the 24-bit timestamp wrap point 0x1000000 that the
	 * 12-byte-header rollover check uses.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	  
	/**
	 * One byte range to scan. Reading runs from index up to myDataLen, which is an end offset
	 * rather than a length when myData is the shared input array.
	 */
	public static class ContentChunk {
		
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

    /**
     * Closes the client's socket session and then removes the client from the virtual host by id,
     * so no more data is routed to it.
     */
    protected static void killConnection(IVHost vhost, Client client)
    {
    	WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.concat("", 1392 / 200) + client.getClientId());
		if (vhost == null || client == null)
    		return;
    	
    	IoSession ioSession = client.getIoSession();
		if (ioSession != null)
		{
            try
            {
            	// Any exception from close is swallowed so that the client is still removed from
            	// the vhost below.
            	ioSession.close();
            }
        	catch (Exception ce)
        	{
        	}
		}

		vhost.removeClient(client.getClientId());
    }

	/**
	 * Returns at once while the function is still partial. A complete function is run alone
	 * through RequestProcessFunctions and then taken out of the shared list, so the final sweep in
	 * processNextRequest neither runs it again nor stores it as partial. touch records activity on
	 * the connection.
	 */
	public static void flushFunction(IVHost vhost, Client cnxnInfo, List functions, RequestFunction reqFunction)
	{
		if (reqFunction.isPartial())
			return;

		List tmpFunctions = new ArrayList();
		tmpFunctions.add(reqFunction);
		RequestProcessFunctions.processFunctions(vhost, cnxnInfo, tmpFunctions);
		functions.remove(reqFunction);
		cnxnInfo.touch();
	}
	
	/**
	 * inBuffer's backing array holds inLen new bytes starting at inBufferIndex, and functions
	 * gathers the RequestFunction objects built here. The buffer is released in the finally block,
	 * so callers must not use it after this returns.
	 */
	public static void processNextRequest(IVHost vhost, Client cnxnInfo, ByteBuffer inBuffer, int inBufferIndex, int inLen, List functions)
	{		
		boolean streamRecoveryMode = false;
		
		try {

			// The left-over state is read and then cleared. It is set again at the end only if
			// this call also stops in the middle of a message.
			byte[] leftOverData = cnxnInfo.getLeftOverData();
			int leftOverMissing = cnxnInfo.getLeftOverMissing();
			int leftOverCID = cnxnInfo.getLeftOverCID();
			
			// reset left over in connection info
			cnxnInfo.clearLeftOverData();

			// create data array for processing
			
			int myInputOffset = inBufferIndex;
			// Reading goes through array() with explicit offsets, not through the buffer's
			// position.
			inBuffer.position(0);
			
			ContentChunk[] contentChunks;
			byte[] myInput = inBuffer.array();
			
			if(leftOverData!=null) {
				
				// The previous call recorded how many bytes its last chunk lacked, and the new
				// input covers them. Chunk 0 is the old bytes plus exactly those missing bytes,
				// and chunk 1 is the rest of the input read in place. Example: 10 old bytes, 6
				// missing, inLen 20, offset 0 gives a 16-byte chunk 0 and a chunk 1 that runs from
				// index 6 to end 20. When the missing count equals inLen, only one chunk is made.
				if(leftOverMissing>0 && leftOverMissing<=inLen) {
					contentChunks = new ContentChunk[(leftOverMissing<inLen) ? 2 : 1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverMissing+leftOverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(myInput, myInputOffset, contentChunks[0].myData, leftOverData.length, leftOverMissing);
					if(contentChunks.length>1) {
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = myInputOffset+inLen;
						contentChunks[1].myData = myInput;
						contentChunks[1].index = myInputOffset+leftOverMissing;
					}
				}
				else {
					// The missing count is unknown (zero) or larger than the new input, so all new
					// bytes are appended to the old ones in one copied chunk.
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length+inLen;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(myInput, myInputOffset, contentChunks[0].myData, leftOverData.length, inLen);
				}
			}
			else {
				// With nothing left over, the input array is scanned in place from inBufferIndex
				// with no copy.
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = myInputOffset+inLen;
				contentChunks[0].myData = myInput;
				contentChunks[0].index = myInputOffset;
			}
			
			// copy current partial functions into temp map
			Map tmpPartialFunctions = new HashMap();
			// Functions left partial by earlier calls go into a temporary map keyed by
			// chunk-stream id, so continuation bytes can be appended to them. They are also added
			// to functions so the final sweep can store them again. The client's map is cleared
			// and rebuilt at the end.
			Map partialFunctions = cnxnInfo.getPartialFunctions();
			Iterator partialFunctionIterator = partialFunctions.keySet().iterator();
			while (partialFunctionIterator.hasNext()) {
				Integer key = (Integer) partialFunctionIterator.next();
				tmpPartialFunctions.put(key, partialFunctions.get(key));

				// add the partial function to the functions list
				functions.add(partialFunctions.get(key));
			}
			cnxnInfo.clearPartialFunctions();

			// initialize some variables
			List reqAMFObjs = cnxnInfo.getReqAMFObjs();
			IMediaStream stream = null;
			IApplicationInstance appInstance = cnxnInfo.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			// Held locally because a set-chunk-size message (type 1) can change it partway through
			// this call.
			int receiveChunkSize = cnxnInfo.getReceiveChunkSize();
			// The source id of the last message routed to a stream, so the stream lookup runs
			// again only when the source changes.
			int lastSrc = -1;
			AMFObj reqAMFObj = null;
			// The chunk-stream id that reqAMFObj currently belongs to. It avoids a list lookup
			// when consecutive chunks share a stream.
			int callingCID = -1;

			int protocol = cnxnInfo.getProtocol();
			WOWZSession wowzSession = cnxnInfo.getWowzSession();

			// loop through each chunk
			for (int contentChunkCnt = 0; contentChunkCnt < contentChunks.length; contentChunkCnt++) {
				int index = contentChunks[contentChunkCnt].index;
				byte[] myData = contentChunks[contentChunkCnt].myData;
				int myDataLen = contentChunks[contentChunkCnt].myDataLen;

				int leftover = 0;
				
				// loop through content chunk
				while (true) {
					int beginIndex = index;
					int len = 0;
					int headerSize = 0;

					int src = -1;
					int size = -1;
					int type = -1;
					int incomingSrc = -1;
					// A non-negative leftOverCID means the previous call stopped inside a WOWZ
					// message body for that chunk stream, so the next bytes are body with no
					// header.
					int cid = leftOverCID>=0 ? leftOverCID : -1;

					// WOWZ
					if (protocol == 4) {
						WOWZHeader header = null;
						if(cid>=0) {
							// The saved id is used only once, so later iterations parse headers
							// again.
							leftOverCID = -1;
						}
						else {
							// parse the header
							header = wowzSession.parseHeader(myData, index, myDataLen
									- index);
							// If the header is incomplete, the loop exits and the bytes from index
							// on are saved as left-over data after the loop.
							if (header == null)
								break; // incomplete header

							// ignore the header
							headerSize = wowzSession.getHeaderSize(header.flags);
							len += headerSize;

							// get ready to handle the message
							if (index + len + Math.min(header.size,512) > myDataLen)
								break; // not enough data

							// handle the message
							index += headerSize;
							WOWZProtocolMsgResponse response = wowzSession
									.handleMessage(header, myData, index, Math.min(
											header.size,512));
							// action 2 closes the connection
							if (response.action == 2) {
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(53 * 17, "") + response.description);
								killConnection(vhost, cnxnInfo);
							}

							// handle the protocol message
							if (header.isProtocol) {
								if (wowzSession.handleProtocolMessage(
										header, myData, index, Math.min(header.size,
												512)).action == 2) {
									WMSLoggerFactory
											.getLogger(RequestProcessData.class).error(
													Base64.endsWith(390 / 112, "")
															+ response.description);
									killConnection(vhost, cnxnInfo);
								}
								index += Math.min(header.size, 512);
								continue;
							}

							cid = header.cid;
						}

						// get the correct processing object
						if (callingCID != cid) {
							reqAMFObj = cid < reqAMFObjs.size() ? (AMFObj) reqAMFObjs
									.get(cid) : null;
							if (reqAMFObj == null) {
								reqAMFObj = new AMFObj(cid, cnxnInfo
										.getObjectEncoding());
								for (; reqAMFObjs.size() <= cid;)
									reqAMFObjs.add(null);
								reqAMFObjs.set(cid, reqAMFObj);
							}
							callingCID = cid;
						}

						// handle the header
						if (header != null) {
							// A header timecode is either absolute or a delta added to the stored
							// absolute time.
							reqAMFObj.setSize(header.size);
							reqAMFObj.setType(header.type);
							reqAMFObj.setSrc(header.src);
							if (header.isTimecodeAbs)
								reqAMFObj.setAbsTimecodeLong(header.timecode);
							else
								reqAMFObj.incAbsTimecode(header.timecode);
						}

						incomingSrc = reqAMFObj.getSrc();
						type = reqAMFObj.getType();

						// The number of bytes still needed to finish the message. A negative value
						// means the container already holds more than the declared size.
						len = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
						if (len < 0) {
							String fv = cnxnInfo.getFlashVer();
							if (fv == null)
								fv = Base64.endsWith(4 - 3, "");
							String logStr = "";
							// For the error log, hex-dumps up to 128 bytes starting at the
							// message's first byte, cut short at the end of the data.
							if (beginIndex >= 0) {
								int logSize = 128;
								if (logSize > myDataLen - beginIndex)
									logSize = myDataLen - beginIndex;
								if (logSize > 0)
									logStr = BufferUtils.encodeHexString(myData, beginIndex, logSize);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
								JSON.concat("", 146 / 44) + cnxnInfo.getClientId() + "" + fv + Base64.endsWith(862 / 202, "") + headerSize + ""
								+ reqAMFObj.getByteContainerLevel() + "" + logStr);
							
                            if (!streamRecoveryMode) {
                                streamRecoveryMode = true;
                            }
                            killConnection(vhost, cnxnInfo);
                            // len is set to zero so that nothing is appended for this message.
                            len = 0;
						}

						// When the body runs past this buffer, only the bytes present are taken,
						// and cid is kept so the next call carries on with body bytes and no
						// header.
						if (len > myDataLen - index) {
							len = myDataLen - index; // set len to amount of data left
							leftOverCID = cid;
						}
					} // RTMP chunk header
					else {
						// The top two bits of the first byte select the header format: 0x00 means
						// 12 bytes, 0x40 means 8, 0x80 means 4 and 0xc0 means 1.
						headerSize = 1;
						switch (myData[index] & 0xc0) {
						case 0x00:
							headerSize = 12;
							break;
						case 0x40:
							headerSize = 8;
							break;
						case 0x80:
							headerSize = 4;
							break;
						case 0xc0:
							headerSize = 1;
							break;
						default:
							// We screwed up at this point, there's no more change to recover
							String fv = cnxnInfo.getFlashVer();
							if (fv == null)
								fv = Base64.endsWith(828 / 131, "");
							String logStr = "";
							if (beginIndex >= 0) {
								int logSize = 128;
								if (logSize > myDataLen - beginIndex)
									logSize = myDataLen - beginIndex;
								if (logSize > 0)
									logStr = BufferUtils.encodeHexString(myData, beginIndex, logSize);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
								Base64.endsWith(-51 - -12, "") + cnxnInfo.getClientId() + "" + fv + JSON.concat("", 17 - -26) + (myData[index]&0xc0) + JSON.concat("", 19 * 57) + logStr);
							
							if (!streamRecoveryMode) {
								streamRecoveryMode = true;
							}
							killConnection(vhost, cnxnInfo);
						}

						int extHeaderlen = 0;
						// The low six bits give the chunk-stream id. Values 0 and 1 mean one or
						// two more id bytes follow, and the id becomes 64 plus their value.
						// Example: a first byte of 0x01 makes extHeaderlen 2, so two bytes are
						// read.
						cid = myData[index] & 0x3f;
						if (cid <= 1) {
							index++;
							extHeaderlen += cid + 1;
							if (index + extHeaderlen > myDataLen) {
								index = beginIndex;
								break;
							}
							cid = 64
									+ BufferUtils.byteArrayToInt(myData, index,
											extHeaderlen, true);
							// index ends on the last basic-header byte. The increment after the
							// bounds check then steps past it, in both the extended and the plain
							// case.
							index += extHeaderlen - 1;
						}

						if (callingCID != cid) {
							reqAMFObj = cid < reqAMFObjs.size() ? (AMFObj) reqAMFObjs
									.get(cid) : null;
							if (reqAMFObj == null) {
								reqAMFObj = new AMFObj(cid, cnxnInfo
										.getObjectEncoding());
								for (; reqAMFObjs.size() <= cid;)
									reqAMFObjs.add(null);
								reqAMFObjs.set(cid, reqAMFObj);
							}
							callingCID = cid;
						}

						// If the rest of the header is not present, index goes back to beginIndex
						// so the whole chunk, header included, is saved and parsed again next
						// call.
						if (index + headerSize + extHeaderlen > myDataLen) {
							index = beginIndex;
							break;
						}

						index += 1;

						long timecode = -1;
						// 4-byte and longer headers carry a 3-byte timestamp. A value of 0xffffff
						// marks a 4-byte extended timestamp later in the header.
						if (headerSize >= 4) {
							timecode = BufferUtils.byteArrayToInt(myData, index, 3,false);
							reqAMFObj.setLongTimecode(timecode == 0xffffff);
							index += 3;
						}

						// 8-byte and longer headers add a 3-byte message length and a 1-byte type
						// id.
						if (headerSize >= 8) {
							size = BufferUtils.byteArrayToInt(myData, index, 3,false);
							index += 3;
							reqAMFObj.setSize(size);
							reqAMFObj.setType(0xff & myData[index]);
							index += 1;
						}
						// Only the 12-byte header carries the 4-byte message stream id, which is
						// stored as src.
						if (headerSize == 12) {
							src = BufferUtils.byteArrayToInt(myData, index, 4, true);
							reqAMFObj.setSrc(src);
							index += 4;
						}

						// The flag stays on the AMFObj. So a 1-byte continuation header of a
						// message with an extended timestamp also consumes 4 timestamp bytes.
						if (reqAMFObj.isLongTimecode()) {
							if (index + 4 > myDataLen) {
								index = beginIndex;
								break;
							}
							timecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
							index += 4;
						}
						
						incomingSrc = reqAMFObj.getSrc();
						type = reqAMFObj.getType();
						// Each chunk's payload is at most the receive chunk size, and it is cut
						// below to what the message still needs.
						len = receiveChunkSize;

						if (headerSize >= 4) {
							// A header of 4 or more bytes starts a new message, so any bytes half
							// collected on this chunk stream are discarded.
							reqAMFObj.clearByteContainer();
						}

						int segLen = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
						if (segLen < 0) {
				            String fv = cnxnInfo.getFlashVer();
				            if (fv == null)
				            	fv = Base64.endsWith(37 * 53, "");
				            String logStr = "";
				    		if (beginIndex >= 0) {
				    			int logSize = 128;
								if (logSize > myDataLen - beginIndex)
									logSize = myDataLen - beginIndex;
								if (logSize > 0)
									logStr = BufferUtils.encodeHexString(myData, beginIndex, logSize);
				    		}
				            WMSLoggerFactory.getLogger(RequestProcessData.class).error(
				                Base64.endsWith(828 / 120, "") + cnxnInfo.getClientId() + "" + fv + Base64.endsWith(56 + 77, "") + headerSize + "" + reqAMFObj.getByteContainerLevel() + "" + logStr);
				            if (!streamRecoveryMode) {
				                streamRecoveryMode = true;
				            }
				            killConnection(vhost, cnxnInfo);
				            segLen = 0;
				        }
						
						// Example: chunk size 128, message size 300 and 256 bytes already
						// collected gives segLen 44, so len becomes 44.
						if (len > segLen) {
							len = segLen;
						}

						// If the chunk's payload is not all here, leftover records how many bytes
						// are missing, and index goes back to the chunk start for parsing next
						// time. Example: len 128 with 50 bytes available gives leftover 78, which
						// becomes leftOverMissing on the next call.
						if (index + len > myDataLen) {
							leftover = len - (myDataLen - index);
							index = beginIndex;
							break;
						}

						// set time
						if (timecode == -1)
							timecode = reqAMFObj.getTimecode();
						else if (headerSize < 12 && !reqAMFObj.isLongTimecode())
							reqAMFObj.setTimecode(timecode);

						// set time for empty objects
						if(reqAMFObj.isByteContainerEmpty()) {
							// When this chunk begins a message, the absolute time is updated once.
							// An extended timestamp sets it directly, a 12-byte header sets it
							// with a rollover check, and any other header adds its delta.
							long tc = reqAMFObj.getAbsTimecode();
							String logStr = "";
							if (reqAMFObj.isLongTimecode()) {
								reqAMFObj.setAbsTimecodeLong(timecode);
								logStr = Base64.endsWith(108 + 113, "");
							}
							else if (headerSize == 12) {
								// time rollover
								// if the abs timecode already has more than 24 bits, its low 24 bits are small
								// and the current timecode is just below the 24 bit wrap, step the abs timecode back
								long hiTime = reqAMFObj.getAbsTimecode() & ~0xFFFFFFL;
								long loTime = reqAMFObj.getAbsTimecode() & 0xFFFFFFL;
								if(hiTime > 0 && loTime <= TIMEROLLOVERSLOP && timecode >= (0x1000000-TIMEROLLOVERSLOP)) {
									// Example: absolute 0x1000010 splits into hi 0x1000000 and lo
									// 16, which is within 250 of the wrap. With an incoming
									// 0xFFFFF0, which is at least 0xFFFF06, the result is
									// 0x1000000 - 0x1000000 + 0xFFFFF0 = 0xFFFFF0, the value just
									// before the wrap instead of one cycle later.
									long fixedTimecode = hiTime - 0x1000000 + timecode;
									reqAMFObj.setAbsTimecodeLong(fixedTimecode);
									logStr = Base64.endsWith(39 * 55, "");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.concat("", 8 + 79)+hiTime+JSON.concat("", 893 / 202)+loTime+Base64.endsWith(127 + 54, "")+timecode+Base64.endsWith(39 - 7, "")+fixedTimecode);
								}
								else {
									// When no absolute time was set before (tc is 0), the value
									// also seeds the stored timecode that later headers without a
									// timestamp reuse.
									reqAMFObj.setAbsTimecodeShort(timecode);
									if(tc==0)
										reqAMFObj.setTimecode(timecode);
									logStr = JSON.concat("", 126 + 64);
								}
							}
							else {
								// For 4- and 8-byte headers this is the delta read from the
								// header. For 1-byte headers it is the delta stored earlier on
								// this chunk stream.
								reqAMFObj.incAbsTimecode(timecode);
								logStr = Base64.endsWith(48 - 28, "");
							}
						}
					}

					List list = null;
					// Counts chunks over the whole connection. A chunk stream's last counter value
					// shows how many chunks ago it last received data.
					long lastReqChunkCounter = cnxnInfo.incAndGetLastReqChunkCounter();
					
					AMFObjChunk amfObjChunk = null;
					reqAMFObj.addChunk(myData, index, len);

					reqAMFObj.incByteContainerLevel(len);
					reqAMFObj.setChunkCounter(lastReqChunkCounter);
					
			        boolean isByteContainerFull = reqAMFObj.isByteContainerFull();
			        // Once the message is complete, its chunk list is captured and the container
			        // reset. The first chunk is kept because control messages are decoded from
			        // their leading bytes.
			        if(isByteContainerFull) {
						list = reqAMFObj.getChunks();
						if(list.size()>0)
							amfObjChunk = (AMFObjChunk) list.get(0);
						reqAMFObj.clearByteContainer();
						reqAMFObj.setLongTimecode(false);
			        }

					// On every 100th chunk, bytes held in unfinished messages are summed. Streams
					// with no pending bytes, the stream that got this chunk and ids 0 to 63 are
					// left out of the limit sum. Example: pending 5000 on stream 64 and 3000 on
					// stream 65 against a limit of 6000 gives 8000 > 6000, so the connection is
					// killed.
					if((lastReqChunkCounter%100)==0) {
						long totalContainerLength = 0;
						long maxPendingBytes = 0;
						long sourcePendingBytes = 0;
						for(AMFObj tmpReq: (List<AMFObj>)reqAMFObjs) {
							if(tmpReq==null)
								continue;

							long byteLen = tmpReq.getByteContainerLevel();
							
							if(byteLen<=0)
								continue;
							
							totalContainerLength += byteLen; 

							if(tmpReq.getChunkCounter()==lastReqChunkCounter)
									continue;
							
							// don't count the built-in channels in limits
							if(tmpReq.getId()<=63)
								continue;
							
							long agePendingRequest = lastReqChunkCounter - tmpReq.getChunkCounter();
							if(agePendingRequest>maxPendingBytes) {
								maxPendingBytes = agePendingRequest;
							}
							
							sourcePendingBytes += byteLen;
						}

						long maxPendingPacket = cnxnInfo.getMaximumPendingReadBytes();
						if(maxPendingPacket>0 && sourcePendingBytes>maxPendingPacket) {
							String fv = cnxnInfo.getFlashVer();
							if (fv == null)
								fv = JSON.concat("", 865 / 151);
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
									JSON.concat("", 27 * 31)
											+ cnxnInfo.getClientId() + "" + fv + Base64.endsWith(75 + 109, "") + type
											+ JSON.concat("", 96 + 72) + reqAMFObj.getSize() + JSON.concat("", 1408 / 211) + sourcePendingBytes + "" + maxPendingPacket);
							killConnection(vhost, cnxnInfo);
						}
					}
					
					if(isByteContainerFull) {
						// RTMP message types 8 (audio), 9 (video) and 18 or 15 (data) are routed
						// to a stream. Message stream id 0 is not routed.
						if (type == 8 || type == 9 || type == 18 || type == 15) {
							if (incomingSrc > 0) {
								if (incomingSrc != lastSrc)
									stream = streams.getStream(cnxnInfo, incomingSrc);
								if (stream != null) {
									IClient client = stream.getClient();
									// A stream owned by a different client is ignored, so one
									// connection cannot feed another client's stream.
									if (client != null && client.getClientId() != cnxnInfo.getClientId())
										stream = null;
								}
								if (stream != null) {
									lastSrc = incomingSrc;
									int realSize = reqAMFObj.getSize();
									if (type == 8) {
										stream.setAudioSize(realSize);
										stream.setAudioTC(reqAMFObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startAudioPacket();
										Iterator itr = list.iterator();
										while (itr.hasNext()) {
											AMFObjChunk chunk = (AMFObjChunk) itr.next();
											stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
										}
									} else if (type == 9) {
										stream.setVideoSize(realSize);
										stream.setVideoTC(reqAMFObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startVideoPacket();
										Iterator itr = list.iterator();
										while (itr.hasNext()) {
											AMFObjChunk chunk = (AMFObjChunk) itr.next();
											stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
										}
									} else if (type == 0x12 || type == 0x0f) {
										stream.setDataType(type);
										stream.setDataSize(realSize);
										stream.setDataTC(reqAMFObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startDataPacket();
										Iterator itr = list.iterator();
										while (itr.hasNext()) {
											AMFObjChunk chunk = (AMFObjChunk) itr.next();
											stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
										}
									}
									// Estimates wire bytes as payload plus header plus one byte
									// per full chunk. Example: size 1000, header 12 and chunk size
									// 128 gives 1000 + 12 + 7 = 1019.
									int totalLen = realSize + headerSize + (realSize / receiveChunkSize);
									cnxnInfo.incrementMediaInBytes(totalLen);
									stream.incrementMediaInBytes(totalLen);
								} else
									lastSrc = -1;
							}
						}
		
						if (type != 8 && type != 9) {
							if (type == 1) {
								if (amfObjChunk != null) {
									// Set chunk size: the first 4 bytes give the new size. Values
									// of zero or below are ignored, and the result is also stored
									// on the client for later calls.
									int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								cnxnInfo.setReceiveChunkSize(receiveChunkSize);
							} else if (type == 3) {
								int bytesRead = 0;
								if (amfObjChunk != null)
									bytesRead = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
							} else if (type == 4) {
								// User control: the first 2 bytes hold the event type. Event 3
								// carries a 4-byte stream id and a 4-byte buffer length.
								int event = 0;
								if (amfObjChunk != null)
									event = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
		
								if (event == 3) {
									int bufferType = 0;
									int bufferTime = 0;
									if (amfObjChunk != null) {
										bufferType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
										bufferTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
									}
		
									// Stream id 0 sets the client-wide buffer time. Any other id
									// becomes an AMF0 command (type 20) that carries the buffer
									// time on that stream and is processed at once.
									if (bufferType == 0) {
										cnxnInfo.setBufferTime(bufferTime);
									} else {
										AMFDataList dataList = new AMFDataList();
										dataList.add(new AMFDataItem(JSON.concat("", 97 + 34)));
										dataList.add(new AMFDataItem(0.0));
										dataList.add(new AMFDataItem());
										dataList.add(new AMFDataItem((double) bufferTime));
		
										byte[] dataBytes = dataList.serialize();
										RequestFunction reqFunction = new RequestFunction();
										reqFunction.setSize(dataBytes.length);
										reqFunction.setSrc(bufferType);
										reqFunction.setType(20);
										reqFunction.setTimecode(reqAMFObj.getAbsTimecode());
										reqFunction.setWmsNumber(cid);
										reqFunction.addData(dataBytes, 0, dataBytes.length);
										functions.add(reqFunction);
										flushFunction(vhost, cnxnInfo, functions, reqFunction);
									}
								} else if (event == 6) {
									int tmp = 0;
									if (amfObjChunk != null)
										tmp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
		
									// ping response: user control event 7 with the request's timestamp, on chunk stream 2
									byte[] tmpBytes = new byte[6];
									BufferUtils.intToByteArray(7, tmpBytes, 0, 2);
									BufferUtils.intToByteArray(tmp, tmpBytes, 2, 4);
									ResponseFunction responseFunction = new ResponseFunction(cnxnInfo);
									responseFunction.setType(4);
									responseFunction.setRetAMFNumber(2);
									responseFunction.addBytes(tmpBytes);
									// The reply is only queued on the client's response list. It
									// is not written from here.
									cnxnInfo.getRespFunctions().add(responseFunction);
		
								} else if (event == 7) {
									// Event 7 passes the echoed timestamp to the client's ping
									// tracking.
									int tmp = 0;
									if (amfObjChunk != null)
										tmp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
									cnxnInfo.handlePingResult(tmp, true);
								}
							} else if (type == 0x14 || type == 0x11 || type == 0x12 || type == 0x0f || type == 0x13 || type == 0x10) {
								Integer key = new Integer(cid);
								RequestFunction reqFunction = (RequestFunction) tmpPartialFunctions.get(key);
		
								long realSize = reqAMFObj.getSize();
								// A finished message with a size of zero or less is logged with a
								// hex dump of its first chunk, and the connection is killed.
								if(realSize<=0){
									String fv = cnxnInfo.getFlashVer();
									if (fv == null)
										fv = Base64.endsWith(1124 / 165, "");
									String logStr = "";
									if (beginIndex >= 0 && amfObjChunk!=null) {
										int logSize = amfObjChunk.len;
										logStr = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, logSize);
									}
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(
										Base64.endsWith(35 * 47, "") + cnxnInfo.getClientId() + "" + fv + JSON.concat("", 1210 / 211)+type+JSON.concat("", 11 - -5)+ realSize + "" + logStr);
									
			                        if (!streamRecoveryMode) {
			                            streamRecoveryMode = true;
			                        }
									killConnection(vhost, cnxnInfo);
								}
								
								boolean isReadyToProcess = reqFunction == null;
								if(!isReadyToProcess)
									isReadyToProcess = true;
								
								if (isReadyToProcess) {
									// The new function copies size, source, type, absolute time
									// and header size from the message. It is added to functions
									// only when the size is positive.
									reqFunction = new RequestFunction();
									reqFunction.setSize(reqAMFObj.getSize());
									reqFunction.setSrc(reqAMFObj.getSrc());
									reqFunction.setType(type);
									reqFunction.setTimecode(reqAMFObj.getAbsTimecode());
									reqFunction.setWmsNumber(cid);
									reqFunction.setHeaderSize(headerSize);
									tmpPartialFunctions.put(key, reqFunction);
									if (reqAMFObj.getSize() > 0)
										functions.add(reqFunction);
								}
		
								// The message's chunks are appended and its map entry dropped once
								// complete. flushFunction then runs it if it reports itself
								// complete.
								if (reqFunction != null) {
									Iterator itr = list.iterator();
									while (itr.hasNext()) {
										AMFObjChunk portion = (AMFObjChunk) itr.next();
		
										reqFunction.addData(portion.buffer, portion.offset, portion.len);
									}
									if (isByteContainerFull) {
										tmpPartialFunctions.remove(key);
									}
									flushFunction(vhost, cnxnInfo, functions,reqFunction);
								} else {
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.concat("", 343 / 79));
			                        if (!streamRecoveryMode) {
			                            streamRecoveryMode = true;
			                        }
								}
							}
						}
					}
					
					// Moves past the payload. The inner loop ends when the chunk's end offset is
					// reached.
					index += len;		
					if(index>=myDataLen)
						break;
				}

				// Bytes from index onward were not consumed, either because the header was
				// incomplete or because index went back to the chunk start. They are saved
				// together with the missing count and the WOWZ chunk-stream id. With nothing
				// unread but a WOWZ body still open, only the id is saved.
				if(index<myDataLen) {
					// more data left
					cnxnInfo.setLeftOverData(myData, index, myDataLen-index, leftover, leftOverCID);
				}
				else if(leftOverCID>=0)
					cnxnInfo.setLeftOverData(null, 0, 0, 0, leftOverCID);
			}
			
			// remove the partial functions from the function list.
			Iterator functionIterator = functions.iterator();
			// Functions still partial go back into the client's map by chunk-stream id and are
			// taken out of the list, so the list keeps only complete ones.
			while (functionIterator.hasNext()) {
				RequestFunction reqFunction = (RequestFunction) functionIterator.next();
				if (reqFunction.isPartial()) {
					cnxnInfo.addPartialFunction(new Integer(reqFunction.getWmsNumber()), reqFunction);
					functionIterator.remove();
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown. The input buffer is still released by the
			// finally block.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(63 - 43, "")+e.toString());
			e.printStackTrace();
        } finally {
    		inBuffer.release();
        }
	}
}
