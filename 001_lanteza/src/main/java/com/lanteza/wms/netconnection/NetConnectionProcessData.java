/*
 * Parses raw bytes received on a connection into per-chunk-stream message objects and dispatches
 * each message once all its bytes are in. The bytes arrive either as WOWZ frames (protocol 4) or
 * as RTMP chunks. processNextRequest puts any bytes left over from the previous call in front of
 * the new ones, then walks the chunks, using an AMFObj per chunk stream id to keep header state
 * and gather the payload. Audio, video and data messages go to a media stream, chunk-size and user
 * control messages are handled here, and command-style messages go to
 * NetConnectionProcessFunctions. The connection carries the state between calls: leftover bytes
 * and their stream id, the receive chunk size, the AMFObj list and unfinished RequestFunctions.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData {

    /**
     * Shared error path: logs an info line with the client id, then closes the connection. An
     * exception thrown by close is logged and swallowed, so the parse loop that called it can
     * still break out normally.
     */
    private static void closeConnection(INetConnection netConnection) {
        WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
        int seed = CommandInterfaceRequestEncoder$1.replace();
        logger.info(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
                ? ""
                : LiveStreamRecorderBase$1.regionMatches(3, ""), 14 - -42)
                + netConnection.getClientId());
        if (netConnection != null) {
            // Catching here keeps a failing close from unwinding into processNextRequest's own
            // error handler.
            try {
                netConnection.close();
            } catch (Exception e) {
                WMSLogger errorLogger = WMSLoggerFactory.getLogger(RequestProcessData.class);
                int errorSeed = CommandInterfaceRequestEncoder$1.replace();
                errorLogger.error(CommandInterfaceRequestEncoder$1.replace(errorSeed * 4 % errorSeed == 0
                        ? ""
                        : CommandInterfaceRequestEncoder$1.replace("", 70), 61 - 23), e);
            }
        }
    }

    /**
     * The new bytes are the last responseLen bytes before the buffer's limit. On return, every
     * function in partialDeferredFunctions that still reports isPartial has been moved onto the
     * connection's partial map and taken out of the list. The buffer is released in the finally
     * block whatever happens.
     */
    public static void processNextRequest(INetConnection netConnection, ByteBuffer response, int srcOffset, int responseLen, List<RequestFunction> partialDeferredFunctions) {
        int chunkHeaderLen;

        try {
            int offset = 0;
            byte[] responseBytes = null;
            // Leftover state is read and cleared before parsing, so the only leftover stored at
            // the end is whatever this call leaves unparsed.
            byte[] leftOverData = netConnection.getLeftOverData();
            int leftOverCID = netConnection.getLeftOverCID();
            netConnection.clearLeftOverData();

            // dataSize is the end index into responseBytes, not always a length: on the
            // backing-array path it grows to the buffer's limit.
            int dataSize = responseLen;

            // Example: 5 leftover bytes and responseLen 100 give a 105-byte array with the
            // leftover at 0..4 and the new bytes at 5..104, parsed from offset 0.
            if (leftOverData != null) {

                //add leftover data to the buffer and process it
                dataSize += leftOverData.length;
                responseBytes = new byte[dataSize];

                System.arraycopy(leftOverData, 0, responseBytes, 0, leftOverData.length);

                // Positioning at limit minus responseLen reads only the newly received tail of the
                // buffer.
                response.position(response.limit() - responseLen);
                response.get(responseBytes, leftOverData.length, responseLen);

            } else {

                // use the buffer's backing array directly when it has one
                try {
                    // Using the backing array avoids a copy, and indices stay absolute in that
                    // array. Example: limit 300 and responseLen 100 give offset 200 and dataSize
                    // 300.
                    responseBytes = response.array();
                    offset = response.limit() - responseLen;

                    dataSize += offset;
                } catch (Exception e) {
                }

                // If array() threw, the exception above was ignored and the tail is copied into a
                // fresh array, so offset stays 0 and dataSize equals responseLen.
                if (responseBytes == null) {
                    responseBytes = new byte[responseLen];

                    response.position(response.limit() - responseLen);
                    response.get(responseBytes);
                }
            }

            // Maps chunk stream id to the RequestFunction being assembled for it during this call.
            Map<Integer, RequestFunction> partial = new HashMap<Integer, RequestFunction>();

            // keep track of partial functions from the last run and add them to this run
            Map<Integer, RequestFunction> lastPartial = netConnection.getPartialFunctions();
            // Functions left unfinished by the previous call are seeded into this call's map and
            // also added to the caller's list; the loop at the end moves them back if they are
            // still partial.
            for (Integer key : lastPartial.keySet()) {
                partial.put(key, lastPartial.get(key));
                partialDeferredFunctions.add(lastPartial.get(key));
            }
            // Cleared so that only functions still partial after this call are registered again at
            // the end.
            netConnection.clearPartialFunctions();

            // Indexed by chunk stream id; each AMFObj keeps the size, type, src and timecodes that
            // later compressed headers on the same id reuse.
            List<AMFObj> reqAMFObjs = netConnection.getReqAMFObjs();
            MediaStreamMap streams = netConnection.getStreams();

            // Kept as a local so a set-chunk-size message met mid-buffer takes effect for the
            // chunks that follow it in this same call.
            int receiveChunkSize = netConnection.getReceiveChunkSize();

            // stream and oldAudioSrc cache the last media stream lookup by src; oldObjNumber
            // caches obj; shownMessage limits the guarded error paths to one close per call.
            IMediaStream stream = null;
            int oldAudioSrc = -1;
            AMFObj obj = null;
            int oldObjNumber = -1;
            boolean shownMessage = false;

            int protocol = netConnection.getProtocol();
            WOWZSession wowzSession = netConnection.getWowzSession();

            // loop to process all the data returned in this response
            while (true) {

                // On the RTMP path an incomplete chunk rewinds to this offset, so its header is
                // stored with the leftover bytes and parsed again on the next call.
                int startOffset = offset;
                int src;
                int objNumber;
                int objType;
                int chunkSize;

                if (protocol == 4) {

                    // WOWZ framing
                    WOWZHeader header = null;

                    // A non-negative leftOverCID means the previous call stopped partway through a
                    // WOWZ body on that id; the bytes at offset continue that body and carry no
                    // header. Resetting it means only the first iteration continues that body this
                    // way.
                    if (leftOverCID >= 0) {
                        objNumber = leftOverCID;
                        leftOverCID = -1;
                    } else {

                        // parse the header
                        header = wowzSession.parseHeader(responseBytes, offset, dataSize - offset);

                        // incomplete header, wait for more data
                        if (header == null) {
                            break;
                        }

                        // The availability check needs the header plus at most 512 body bytes.
                        // Example: header.size 2000 gives bodySize 512, so the loop proceeds once
                        // offset + headerSize + 512 ≤ dataSize.
                        int headerSize = wowzSession.getHeaderSize(header.flags);
                        int bodySize = Math.min(header.size, 512);

                        // make sure full header is available
                        if (offset + headerSize + bodySize > dataSize) {
                            // Breaking here leaves offset at the header's start, so the whole
                            // frame is saved as leftover and parsed again.
                            break;
                        }
                        offset += headerSize;

                        WOWZProtocolMsgResponse wpResp = wowzSession.handleMessage(header, responseBytes, offset, bodySize);
                        // Action 2 logs and closes the connection, but this frame is still
                        // processed below.
                        if (wpResp.action == 2) {
                            WMSLogger logger = WMSLoggerFactory.getLogger(NetConnectionProcessData.class);
                            int seed = LiveStreamRecorderBase$1.regionMatches();
                            logger.error(LiveStreamRecorderBase$1.regionMatches(25 * 27,
                                    seed * 5 % seed != 0
                                    ? CommandInterfaceRequestEncoder$1.replace("", 112)
                                    : "")
                                    + wpResp.description);
                            closeConnection(netConnection);
                        }

                        // Protocol frames are consumed whole by handleProtocolMessage; their body
                        // is skipped and they never touch an AMFObj.
                        if (header.isProtocol) {
                            if (wowzSession.handleProtocolMessage(header, responseBytes, offset, bodySize).action == 2) {
                                WMSLogger logger = WMSLoggerFactory.getLogger(NetConnectionProcessData.class);
                                int seed = LiveStreamRecorderBase$1.regionMatches();
                                logger.error(LiveStreamRecorderBase$1.regionMatches(599 / 146,
                                        seed * 5 % seed == 0
                                        ? ""
                                        : CommandInterfaceRequestEncoder$1.replace("", 100))
                                        + wpResp.description);
                                closeConnection(netConnection);
                            }
                            offset += bodySize;
                            continue;
                        }

                        objNumber = header.cid;
                    }

                    // The list is padded with nulls so set(objNumber) is valid. Example: size 3
                    // and objNumber 5 add entries at 3, 4 and 5, then store the new AMFObj at 5.
                    if (oldObjNumber != objNumber) {
                        obj = objNumber < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(objNumber) : null;
                        if (obj == null) {
                            obj = new AMFObj(objNumber, netConnection.getObjectEncoding());
                            while (reqAMFObjs.size() <= objNumber) {
                                reqAMFObjs.add(null);
                            }
                            reqAMFObjs.set(objNumber, obj);
                        }
                        oldObjNumber = objNumber;
                    }

                    // Only a frame with a fresh header resets the message fields and starts a new
                    // payload; a continuation keeps the AMFObj as it is. The header's timecode is
                    // taken either as absolute or as a delta added to the running absolute value.
                    if (header != null) {
                        obj.setSize(header.size);
                        obj.setType(header.type);
                        obj.setSrc(header.src);

                        if (header.isTimecodeAbs)
                            obj.setAbsTimecodeLong(header.timecode);
                        else
                            obj.incAbsTimecode(header.timecode);

                        obj.clearByteContainer();
                    }

                    src = obj.getSrc();
                    objType = obj.getType();
                    // The chunk is whatever the message still lacks. Example: size 1000 with 400
                    // already gathered gives 600.
                    chunkSize = obj.getSize() - obj.getByteContainerLevel();

                    // A negative value means more bytes were gathered than the message size. The
                    // first time in a call this closes the connection and ends the loop.
                    if (chunkSize < 0) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
                        int seed = LiveStreamRecorderBase$1.regionMatches();
                        logger.error(LiveStreamRecorderBase$1.regionMatches(-22 - 38,
                                seed * 2 % seed != 0
                                ? LiveStreamRecorderBase$1.regionMatches(107, "")
                                : "") + chunkSize);
                        if (!shownMessage) {
                            closeConnection(netConnection);
                            shownMessage = true;
                            break;
                        }
                        chunkSize = 0;
                    }

                    // A body that runs past the data is clamped, and its id is remembered.
                    // Example: 600 needed and 250 left gives chunkSize 250 with leftOverCID set,
                    // so the next call continues the body without a header.
                    if (chunkSize > (dataSize - offset)) {
                        chunkSize = (dataSize - offset);
                        leftOverCID = objNumber;
                    }
                } else {

                    // RTMP chunk header: the top two bits select the header length
                    chunkHeaderLen = 1;
                    // The masked values 0, 64, 128 and 192 are RTMP header formats 0 to 3. The
                    // lengths 12, 8, 4 and 1 include the one-byte basic header.
                    switch (responseBytes[offset] & 0xc0) {
                        case 0:
                            chunkHeaderLen = 12;
                            break;
                        case 64:
                            chunkHeaderLen = 8;
                            break;
                        case 128:
                            chunkHeaderLen = 4;
                            break;
                        case 192:
                            chunkHeaderLen = 1;
                            break;
                        default:
                            {
                                String hex = Integer.toHexString(0xff & responseBytes[offset]);
                                WMSLogger logger = WMSLoggerFactory.getLogger(NetConnectionProcessData.class);
                                int seed = LiveStreamRecorderBase$1.regionMatches();
                                String prefix = LiveStreamRecorderBase$1.regionMatches(30 + 51,
                                        seed * 3 % seed != 0
                                        ? CommandInterfaceRequestEncoder$1.replace("", 49) : "");
                                int seed2 = LiveStreamRecorderBase$1.regionMatches();
                                logger.error(prefix + hex + LiveStreamRecorderBase$1.regionMatches(-29 - 13,
                                        seed2 * 3 % seed2 == 0 ? ""
                                        : CommandInterfaceRequestEncoder$1.replace("", 120)) + offset);
                                if (!shownMessage) {
                                    closeConnection(netConnection);
                                    shownMessage = true;
                                }
                                break;
                            }
                    }

                    // extended chunk stream id
                    int cidBytes = 0;
                    // The low six bits are the chunk stream id. Values 0 and 1 mean one or two
                    // more id bytes follow, and the id becomes 64 plus their value. Example: a
                    // first byte of 0x00 followed by 10 gives objNumber 74 and cidBytes 1.
                    objNumber = responseBytes[offset] & 0x3f;
                    if (objNumber <= 1) {
                        offset++;
                        cidBytes += objNumber + 1;
                        if (offset + cidBytes > dataSize) {
                            offset = startOffset;
                            break;
                        }
                        objNumber = 64 + BufferUtils.byteArrayToInt(responseBytes, offset, cidBytes, true);
                        // Leaves offset on the last extended id byte; the increment after the
                        // header-length check steps past it, just as it steps past the single
                        // basic byte otherwise.
                        offset += cidBytes - 1;
                    }

                    if (oldObjNumber != objNumber) {
                        obj = objNumber < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(objNumber) : null;
                        if (obj == null) {
                            obj = new AMFObj(objNumber, netConnection.getObjectEncoding());
                            while (reqAMFObjs.size() <= objNumber) {
                                reqAMFObjs.add(null);
                            }
                            reqAMFObjs.set(objNumber, obj);
                        }
                        oldObjNumber = objNumber;
                    }

                    // The full message header must be present; otherwise the loop rewinds and the
                    // chunk is kept for the next call.
                    if (offset + chunkHeaderLen + cidBytes > dataSize) {
                        offset = startOffset;
                        break;
                    }
                    offset++;

                    // -1 marks a one-byte header, which carries no timestamp field.
                    long timecode = -1L;
                    if (chunkHeaderLen >= 4) {
                        timecode = BufferUtils.byteArrayToInt(responseBytes, offset, 3, false);
                        // A 24-bit timestamp of 0xFFFFFF means a four-byte extended timestamp
                        // follows the header.
                        obj.setLongTimecode(timecode == 16777215L);
                        offset += 3;
                    }
                    if (chunkHeaderLen >= 8) {
                        int size = BufferUtils.byteArrayToInt(responseBytes, offset, 3, false);
                        offset += 3;
                        obj.setSize(size);
                        obj.setType(0xff & responseBytes[offset]);
                        offset++;
                    }
                    if (chunkHeaderLen == 12) {
                        // The four-byte message stream id becomes src, which later selects the
                        // media stream.
                        obj.setSrc(BufferUtils.byteArrayToInt(responseBytes, offset, 4, true));
                        offset += 4;
                    }
                    if (obj.isLongTimecode()) {
                        // The extended timestamp must be fully present too, or the chunk is
                        // rewound.
                        if (offset + 4 > dataSize) {
                            offset = startOffset;
                            break;
                        }
                        timecode = BufferUtils.byteArrayToLong(responseBytes, offset, 4, false);
                        obj.setTimecode(timecode);
                        offset += 4;
                    }

                    src = obj.getSrc();
                    objType = obj.getType();
                    // A chunk payload is at most the receive chunk size, and less at the message's
                    // end. Example: size 128 and a 300-byte message give chunks of 128, 128 and
                    // 44.
                    chunkSize = receiveChunkSize;
                    // Any header with a timestamp (formats 0 to 2) starts a new message and drops
                    // bytes gathered earlier; a one-byte header continues the current one.
                    if (chunkHeaderLen >= 4) {
                        obj.clearByteContainer();
                    }

                    int remaining = obj.getSize() - obj.getByteContainerLevel();
                    if (remaining < 0) {
                        WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
                        int seed = LiveStreamRecorderBase$1.regionMatches();
                        logger.error(LiveStreamRecorderBase$1.regionMatches(126 + 4,
                                seed * 5 % seed == 0 ? ""
                                : CommandInterfaceRequestEncoder$1.replace("", 101)) + remaining);
                        if (!shownMessage) {
                            closeConnection(netConnection);
                            shownMessage = true;
                            break;
                        }
                        remaining = 0;
                    }
                    if (chunkSize > remaining) {
                        chunkSize = remaining;
                    }
                    // Unlike the WOWZ path, an RTMP chunk payload is never split across calls: an
                    // incomplete one rewinds so the whole chunk is seen again.
                    if (offset + chunkSize > dataSize) {
                        offset = startOffset;
                        break;
                    }

                    // A one-byte header reuses the stored timecode. Headers of 4 or 8 bytes store
                    // the new delta; a 12-byte header's value is handled as absolute below.
                    if (timecode == -1L) {
                        timecode = obj.getTimecode();
                    } else if (chunkHeaderLen < 12 && !obj.isLongTimecode()) {
                        obj.setTimecode(timecode);
                    }

                    // Absolute time moves only at the first chunk of a message, so later chunks of
                    // the same message do not add the delta again.
                    if (obj.isByteContainerEmpty()) {
                        long absTimecode = obj.getAbsTimecode();
                        if (obj.isLongTimecode()) {
                            obj.setAbsTimecodeLong(timecode);
                            int seed = LiveStreamRecorderBase$1.regionMatches();
                            LiveStreamRecorderBase$1.regionMatches(66 + 28,
                                    seed * 5 % seed != 0
                                    ? LiveStreamRecorderBase$1.regionMatches(96, "") : "");
                        } else if (chunkHeaderLen == 12) {
                            // Handles a new absolute 24-bit time that lies just before a wrap of
                            // the current one. Example: current 16777221 (high 16777216, low 5)
                            // and incoming 16777000 meet the test, giving 16777216 − 16777216 +
                            // 16777000 = 16777000 instead of a jump forward by 2^24.
                            long currentAbsTimecode = obj.getAbsTimecode();
                            long highBits = currentAbsTimecode & ~0xffffffL;
                            long lowBits = currentAbsTimecode & 0xffffffL;
                            // the new absolute timecode lies just before a 24-bit wrap of the current one
                            if (highBits > 0L && lowBits <= 250L && timecode >= 16776966L) {
                                long adjustedTimecode = highBits - 16777216L + timecode;
                                obj.setAbsTimecodeLong(adjustedTimecode);
                                int seed = LiveStreamRecorderBase$1.regionMatches();
                                LiveStreamRecorderBase$1.regionMatches(43 * 55,
                                        seed * 4 % seed == 0 ? ""
                                        : LiveStreamRecorderBase$1.regionMatches(30, ""));
                                WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
                                int seed1 = LiveStreamRecorderBase$1.regionMatches();
                                String text1 = LiveStreamRecorderBase$1.regionMatches(100 + 72,
                                        seed1 * 4 % seed1 == 0
                                        ? ""
                                        : CommandInterfaceRequestEncoder$1.replace("", 13));
                                int seed2 = LiveStreamRecorderBase$1.regionMatches();
                                String text2 = LiveStreamRecorderBase$1.regionMatches(338 / 51,
                                        seed2 * 3 % seed2 != 0
                                        ? LiveStreamRecorderBase$1.regionMatches(26, "") : "");
                                int seed3 = LiveStreamRecorderBase$1.regionMatches();
                                String text3 = LiveStreamRecorderBase$1.regionMatches(29 - -4,
                                        seed3 * 4 % seed3 == 0 ? ""
                                        : LiveStreamRecorderBase$1.regionMatches(74, ""));
                                int seed4 = LiveStreamRecorderBase$1.regionMatches();
                                logger.warn(text1 + highBits + text2 + lowBits + text3 + timecode
                                        + LiveStreamRecorderBase$1.regionMatches(-60 - -29,
                                        seed4 * 2 % seed4 != 0
                                        ? LiveStreamRecorderBase$1.regionMatches(31, "")
                                        : "") + adjustedTimecode);
                            } else {
                                obj.setAbsTimecodeShort(timecode);
                                // On the first message (absolute time still 0) the value is also
                                // stored as the delta, so a following one-byte header has a
                                // timecode to reuse.
                                if (absTimecode == 0L) {
                                    obj.setTimecode(timecode);
                                }
                                int seed = LiveStreamRecorderBase$1.regionMatches();
                                LiveStreamRecorderBase$1.regionMatches(35 - -27,
                                        seed * 4 % seed == 0 ? ""
                                        : CommandInterfaceRequestEncoder$1.replace("", 79));
                            }
                        } else {
                            // Headers of 4 or 8 bytes, and one-byte headers, add their delta to
                            // the running absolute time.
                            obj.incAbsTimecode(timecode);
                            int seed = LiveStreamRecorderBase$1.regionMatches();
                            LiveStreamRecorderBase$1.regionMatches(87 + 87,
                                    seed * 5 % seed == 0 ? ""
                                    : LiveStreamRecorderBase$1.regionMatches(68, ""));
                        }
                    }
                }

                List<AMFObjChunk> chunks = null;
                AMFObjChunk rsubChunk = null;
                // Each chunk's bytes are added as a separate piece, and the fill level decides
                // when the message is complete.
                obj.addChunk(responseBytes, offset, chunkSize);
                obj.incByteContainerLevel(chunkSize);

                boolean byteContainerIsFull = obj.isByteContainerFull();
                if (byteContainerIsFull) {
                    // The chunk list and its first piece are taken before the container is
                    // cleared; the control messages below read their fields from this first piece
                    // only.
                    chunks = obj.getChunks();
                    if (chunks.size() > 0) {
                        rsubChunk = (AMFObjChunk) chunks.get(0);
                    }
                    obj.clearByteContainer();
                    obj.setLongTimecode(false);
                }


                if (byteContainerIsFull) {

                    // pass media packets to their stream
                    if ((objType == 8 || objType == 9 || objType == 18 || objType == 15) && src > 0) {

                        //find the stream to use with the objects src in case it has changed
                        if (oldAudioSrc != src) {
                            // A target stream set on the connection takes priority over looking up
                            // src. The lookup runs again only when src changes.
                            IMediaStream tStream = ((NetConnection) netConnection).getTargetStream();
                            stream = tStream != null ? tStream : streams.getStream(netConnection, src);
                        }
                        if (stream != null) {
                            oldAudioSrc = src;

                            // pass the data off to the streams audio, video, or meta data services
                            int objSize = obj.getSize();

                            // Size and timecode are set before the packet starts, then each piece
                            // is appended and counted toward media-in bytes.
                            if (objType == 8) {
                                stream.setAudioSize(objSize);
                                stream.setAudioTC(obj.getAbsTimecode());
                                stream.startAudioPacket();


                                // pass the audio data to the stream
                                for (AMFObjChunk chunk : chunks) {
                                    stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
                                    ((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
                                }

                            } else if (objType == 9) {
                                stream.setVideoSize(objSize);
                                stream.setVideoTC(obj.getAbsTimecode());
                                stream.startVideoPacket();

                                // pass the video data to the stream
                                for (AMFObjChunk chunk : chunks) {
                                    stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
                                    ((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
                                }


                            } else {
                                if (objType == 18 || objType == 15) {
                                    stream.setDataType(objType);
                                    stream.setDataSize(objSize);
                                    stream.setDataTC(obj.getAbsTimecode());
                                    stream.startDataPacket();

                                    // pass the data to the stream
                                    for (AMFObjChunk chunk : chunks) {
                                        stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
                                        ((NetConnection) netConnection).incrementMediaInBytes(chunk.len);
                                    }

                                }
                            }
                        } else
                            oldAudioSrc = -1;
                    }

                    // Data types 18 and 15 also continue past this test, so after going to the
                    // stream they reach the function path below.
                    if (objType != 8 && objType != 9) {

                        // Type 1 sets the chunk size. Both the local value and the connection are
                        // updated, so later chunks in this call and later calls use the new size.
                        if (objType == 1) {
                            if (rsubChunk != null) {
                                receiveChunkSize = BufferUtils.byteArrayToInt(rsubChunk.buffer, rsubChunk.offset);
                            }
                            netConnection.setReceiveChunkSize(receiveChunkSize);
                            WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
                            int seed = LiveStreamRecorderBase$1.regionMatches();
                            logger.debug(LiveStreamRecorderBase$1.regionMatches(6 + 2,
                                    seed * 4 % seed != 0
                                    ? LiveStreamRecorderBase$1.regionMatches(123, "")
                                    : "") + receiveChunkSize);
                        } else if (objType == 3) {
                            if (rsubChunk != null) {
                                BufferUtils.byteArrayToInt(rsubChunk.buffer, rsubChunk.offset);
                            }
                        } else if (objType == 4) {
                            // Type 4 is a user control message whose first two bytes are the event
                            // type.
                            int rsubType = 0;
                            if (rsubChunk != null) {
                                rsubType = BufferUtils.byteArrayToInt(rsubChunk.buffer, rsubChunk.offset, 2);
                            }
                            // Event 3 carries a 4-byte id and a 4-byte value. They become a type
                            // 20 function call whose arguments are a name, 0.0, an empty item and
                            // the value, and it is processed at once as if the client had sent it.
                            if (rsubType == 3) {
                                int clientId = 0;
                                int ping = 0;
                                if (rsubChunk != null) {
                                    clientId = BufferUtils.byteArrayToInt(rsubChunk.buffer, rsubChunk.offset + 2, 4);
                                    ping = BufferUtils.byteArrayToInt(rsubChunk.buffer, rsubChunk.offset + 6, 4);
                                }

                                AMFDataList list = new AMFDataList();
                                int seed = LiveStreamRecorderBase$1.regionMatches();
                                list.add(new AMFDataItem(LiveStreamRecorderBase$1.regionMatches(7 + 115,
                                        seed * 3 % seed != 0
                                        ? LiveStreamRecorderBase$1.regionMatches(101, "")
                                        : "")));
                                list.add(new AMFDataItem(0.0));
                                list.add(new AMFDataItem());
                                list.add(new AMFDataItem((double) ping));
                                byte[] dataBytes = list.serialize();
                                RequestFunction tmpFunc = new RequestFunction();
                                tmpFunc.setSize(dataBytes.length);
                                tmpFunc.setSrc(clientId);
                                tmpFunc.setType(20);
                                tmpFunc.setTimecode(obj.getAbsTimecode());
                                tmpFunc.setWmsNumber(objNumber);
                                tmpFunc.addData(dataBytes, 0, dataBytes.length);
                                List<RequestFunction> tmpRfc = new ArrayList<RequestFunction>();
                                tmpRfc.add(tmpFunc);
                                NetConnectionProcessFunctions.processFunctions(netConnection, tmpRfc);
                            } else if (rsubType == 6) { //PING REQUEST
                                int clientId = 0;
                                if (rsubChunk != null) {
                                    clientId = BufferUtils.byteArrayToInt(rsubChunk.buffer, rsubChunk.offset + 2, 4);
                                }
                                // ping response: user control event 7 with the request's timestamp, on chunk stream 2
                                byte[] dataBytes = new byte[6];
                                BufferUtils.intToByteArray(7, dataBytes, 0, 2);
                                BufferUtils.intToByteArray(clientId, dataBytes, 2, 4);
                                ResponseFunction tmpFunc = new ResponseFunction(netConnection);
                                tmpFunc.setType(4);
                                tmpFunc.setRetAMFNumber(2);
                                tmpFunc.addBytes(dataBytes);
                                // The reply is not written here; it is appended to the
                                // connection's response queue.
                                netConnection.getRespFunctions().add(tmpFunc);
                            } else if (rsubType == 7) { //PING REQUEST RESPONSE
                                int clientId = 0;
                                if (rsubChunk != null) {
                                    clientId = BufferUtils.byteArrayToInt(rsubChunk.buffer, rsubChunk.offset + 2, 4);
                                }
                                // Event 7 reports the echoed 4-byte value to the connection as a
                                // ping result.
                                netConnection.handlePingResult(clientId, true);
                            }

                        } else if (objType == 20
                                || (objType == 17 || objType == 18 || objType == 15 || objType == 19)
                                || objType == 16) {
                            // Types 20, 17, 19 and 16, together with data types 18 and 15, are
                            // turned into RequestFunctions keyed by chunk stream id.
                            RequestFunction function = (RequestFunction) partial.get(new Integer(objNumber));

                            // disconnect on a function without a body
                            if (obj.getSize() <= 0) {
                                WMSLogger logger = WMSLoggerFactory.getLogger(NetConnectionProcessData.class);
                                int seed = LiveStreamRecorderBase$1.regionMatches();
                                String prefix = LiveStreamRecorderBase$1.regionMatches(96 - 49,
                                        seed * 4 % seed == 0
                                        ? ""
                                        : LiveStreamRecorderBase$1.regionMatches(84, ""));
                                int seed2 = LiveStreamRecorderBase$1.regionMatches();
                                logger.error(prefix + objType + LiveStreamRecorderBase$1.regionMatches(-41 + 76,
                                        seed2 * 2 % seed2 != 0
                                        ? LiveStreamRecorderBase$1.regionMatches(107, "") : "")
                                        + obj.getSize());
                                if (!shownMessage) {
                                    closeConnection(netConnection);
                                    shownMessage = true;
                                    break;
                                }
                            }

                            // a new data container is always started, replacing any previous one
                            boolean createFunction = function == null;
                            if (!createFunction) {
                                createFunction = true;
                            }
                            if (createFunction) {
                                // The new function copies size, src, type, absolute time and chunk
                                // stream id from the AMFObj, and is registered in the partial map
                                // and, when its size is positive, the caller's list.
                                function = new RequestFunction();
                                function.setSize(obj.getSize());
                                function.setSrc(obj.getSrc());
                                function.setType(objType);
                                function.setTimecode(obj.getAbsTimecode());
                                function.setWmsNumber(objNumber);
                                partial.put(new Integer(objNumber), function);
                                if (obj.getSize() > 0)
                                    partialDeferredFunctions.add(function);
                            }

                            // add received data to the data container
                            if (function != null) {

                                // Here the message is complete, so after its pieces are copied in,
                                // the function is dispatched at once and dropped from both the
                                // caller's list and the partial map.
                                for (AMFObjChunk chunk : chunks) {
                                    function.addData(chunk.buffer, chunk.offset, chunk.len);
                                }
                                if (byteContainerIsFull) {
                                    List<RequestFunction> tmpRfc = new ArrayList<RequestFunction>();
                                    tmpRfc.add(function);
                                    NetConnectionProcessFunctions.processFunctions(netConnection, tmpRfc);
                                    partialDeferredFunctions.remove(function);
                                    partial.remove(new Integer(objNumber));
                                }
                            } else {
                                WMSLogger logger = WMSLoggerFactory.getLogger(NetConnectionProcessData.class);
                                int seed = LiveStreamRecorderBase$1.regionMatches();
                                logger.error(LiveStreamRecorderBase$1.regionMatches(51 * 13,
                                        seed * 2 % seed != 0
                                        ? CommandInterfaceRequestEncoder$1.replace("", 56) : ""));
                            }
                        }
                    }
                }

                // Moves past the payload; the loop ends once every byte up to dataSize is
                // consumed.
                offset += chunkSize;
                if (offset >= dataSize)
                    break;
            }

            // store any incomplete data and process in the next cycle
            if (offset < dataSize) {
                netConnection.setLeftOverData(responseBytes, offset, dataSize - offset, leftOverCID);
            } else {
                // When every byte was used but a WOWZ body is still unfinished, only the id is
                // kept, so the next call reads the continuation without a header.
                if (leftOverCID >= 0) {
                    netConnection.setLeftOverData(null, 0, 0, leftOverCID);
                }
            }

            //remove partial functions from the deferred tasks that we don't need since they will be handled by a future run
            for (Iterator<RequestFunction> it = partialDeferredFunctions.iterator(); it.hasNext(); ) {
                RequestFunction function = (RequestFunction) it.next();
                if (function.isPartial()) {
                    netConnection.addPartialFunction(new Integer(function.getWmsNumber()), function);
                    it.remove();
                }
            }
        } catch (Exception e) {
            // Any exception during parsing is logged and ends this call; state already stored on
            // the connection stays as it is.
            WMSLogger logger = WMSLoggerFactory.getLogger(NetConnectionProcessData.class);
            int seed = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(13 * 19,
                    seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 46)
                    : ""), e);
        } finally {
            // Released in finally so the buffer is returned on every path, including after an
            // exception.
            response.release();
        }


    }

}
