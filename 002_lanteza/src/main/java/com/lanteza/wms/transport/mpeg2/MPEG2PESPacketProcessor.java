/*
 * Turns the MPEG-2 transport packets of one PID into PES data for a subclass. processMpeg2Packet
 * puts the packet in currentPacket, checks the continuity counter, and either parses the
 * adaptation field or skips it. When the payload unit start flag is set, it scans for the 00 00 01
 * prefix, passes the bytes before it on as headerless data, and parses the PES header. The rest of
 * the payload then goes to handlePESData along with that header. checkContinuity, findPESHeader,
 * processPESHeader and boundedPayloadLength all read currentPacket, which is only non-null while
 * processMpeg2Packet runs.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
    /**
     * Marks PID and continuityCounter as not yet seen, so the first packet cannot raise a
     * continuity error.
     */
    public static final int INVALID = -1;

    public int PID = INVALID;
    /**
     * Holds the 4-bit counter of the previous packet, so the next packet can be compared with it.
     */
    public int continuityCounter = INVALID;
    /**
     * Holds the result of the latest check only and is overwritten on every packet.
     */
    public boolean continuityError = false;
    /**
     * Must be non-null once packets arrive, because findPESHeader and processPESHeader call it
     * without a null check.
     */
    protected IMPEG2StreamListener listener = null;

    /**
     * The codec is stored here, and every parsed header is created as an inner instance of this
     * one object.
     */
    protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();

    /**
     * Set at the start of processMpeg2Packet and cleared at its end.
     */
    protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

    /**
     * When true, processPESHeader logs each field it decodes.
     */
    private boolean verboseLogging = false;
    /**
     * When true, adaptation fields are parsed and handed to the listener; when false they are
     * skipped by their length byte.
     */
    private boolean adaptationHeadersEnabled = false;

    public MPEG2PESPacketProcessor()
    {
    }

    public void notifyAdaptationHeaders(boolean doit)
    {
        adaptationHeadersEnabled = doit;
    }

    public void setCodec(int codecId)
    {
        pesPacket.setCodec(codecId);
    }

    public int getCodec()
    {
        return pesPacket.getCodec();
    }

    /**
     * Gets len bytes starting at the current payload position. The header is null for bytes that
     * come before a new header and for packets without a start flag.
     */
    public abstract void handlePESData(int len, MPEG2PESPacket.PESHeader header);

    /**
     * Clamps a requested length into the range 0 to payloadAvailable(). For example, a request of
     * 200 with 150 available gives 150, and a request of -5 gives 0, so reads never run past the
     * packet.
     */
    private int boundedPayloadLength(int len)
    {
        int available = currentPacket.payloadAvailable();
        if (len < 0)
            return 0;
        return (len > available) ? Math.max(available, 0) : len;
    }

    // Records the packet's continuity counter; flags one that does not follow the previous one (mod 16)
    public void checkContinuity()
    {
        // Example: after a counter of 15, the expected value is (15+1)&0x0F = 0, so only a packet
        // carrying 0 avoids the error flag.
        continuityError = continuityCounter != INVALID && currentPacket.continuityCounter != ((continuityCounter + 1) & 0x0F);
        continuityCounter = currentPacket.continuityCounter;
    }

    /**
     * Counts every byte read and returns the offset of the prefix's first 00, measured from the
     * current position. For example, AA 00 00 01 leaves the count at 4, and subtracting 3 gives 1.
     * The loop ends only on a match or on an exception from payloadRead; in that case it returns
     * the bytes read so far. Callers must rewind, because the read position has moved.
     */
    public int findPESHeader()
    {
        int currentOffset = 0;
        int matchPrefix = 0;
        try
        {
            while (true)
            {
                int c = currentPacket.payloadRead();
                currentOffset++;
                switch (c)
                {
                    case 0:
                        matchPrefix++;
                        break;
                    case 1:
                        // The 01 counts as a start code only when exactly two zeros come right
                        // before it; otherwise the zero run starts over.
                        if (matchPrefix == 2)
                        {
                            // move back to the start of the 00 00 01 prefix
                            currentOffset -= 3;
                            // Logs the PID and offset only when the listener's throttle allows it.
                            if (listener.logThrottleDoLog())
                                listener.logDebug(String.format(JSON.concat("", 188 / 50), currentPacket.PID, currentOffset));
                            return currentOffset;
                        }
                        matchPrefix = 0;
                        break;
                    default:
                        matchPrefix = 0;
                }
            }
        }
        catch (Exception e)
        {
        }
        return currentOffset;
    }

    /**
     * The order matters: currentPacket must be set before checkContinuity, and the adaptation
     * field must be consumed before the payload mark is set.
     */
    public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
    {
        currentPacket = packet;
        MPEG2PESPacket.PESHeader header = null;
        // Runs on every packet, including ones that carry only an adaptation field.
        checkContinuity();

        // Bit value 2 of the adaptation field control means an adaptation field comes before the
        // payload.
        if ((packet.adaptationFieldControl & 2) == 2)
        {
            if (adaptationHeadersEnabled)
            {
                AdaptationField adaptationField = packet.adaptationFieldRead();
                listener.adaptationFieldAvailable(adaptationField);
            }
            else
            {
                // The first byte gives the field's length. Skipping that many bytes leaves the
                // read position at the real payload; a length of 0 means there is nothing to skip.
                int adaptationFieldSize = packet.payloadRead();
                if (adaptationFieldSize > 0)
                    packet.payloadSkip(adaptationFieldSize);
            }
        }
        // mark payload beginning
        packet.payloadMark();
        // go past possible PES data without header at beginning of payload
        if (packet.PUSI)
        {
            // The search moves the read position, so payloadReset returns to the mark before any
            // bytes are passed on.
            int startOfPesPacket = findPESHeader();
            packet.payloadReset();
            // Bytes before the prefix finish the previous PES packet. processPESHeader starts at
            // the current position, so the header is parsed at the prefix only if handlePESData
            // consumed these bytes.
            if (startOfPesPacket > 0)
                handlePESData(startOfPesPacket, null);
            // A packet whose payload holds nothing after the leading data leaves header null.
            if (packet.payloadAvailable() > 0)
                header = processPESHeader();
        }
        // send data to listeners
        if (packet.payloadAvailable() > 0)
            handlePESData(packet.payloadAvailable(), header);

        // Clearing this keeps helper methods from using a stale packet between calls.
        currentPacket = null;
    }

    /**
     * Reads the 3-byte prefix, the stream id and the 2-byte length. For the listed stream ids no
     * optional header follows, so the body is either skipped (0xbe, padding) or copied into
     * packetDataBytes. Any other id has its flag bytes and optional fields decoded.
     */
    public MPEG2PESPacket.PESHeader processPESHeader()
    {
        MPEG2PESPacket.PESHeader header = pesPacket.new PESHeader();

        header.startCodePrefix = currentPacket.payloadReadInt(3, 0xffffff);
        // A prefix other than 1 is logged but does not stop parsing.
        if ((header.startCodePrefix != 1) && (listener.logThrottleDoLog()))
            listener.logWarn(Base64.endsWith(28 - 56, "") + currentPacket.PID + Base64.endsWith(872 / 188, "") + header.startCodePrefix);
        header.streamId = currentPacket.payloadRead();
        header.length = currentPacket.payloadReadInt(2, 0xffff);
        if ((header.streamId == 0xbc) || (header.streamId == 0xbe) || (header.streamId == 0xbf) || (header.streamId == 0xf0) || (header.streamId == 0xf1) ||
                (header.streamId == 0xff) || (header.streamId == 0xf2) || (header.streamId == 0xf8))
        {
            // A declared length longer than the packet is cut to the bytes actually available.
            int dataLength = boundedPayloadLength(header.length);
            if (header.streamId == 0xbe)
            {
                currentPacket.payloadSkip(dataLength);
            }
            else
            {
                header.packetDataBytes = new byte[dataLength];
                currentPacket.payloadRead(header.packetDataBytes, 0, dataLength);
            }
        }
        else
        {
            int ch = currentPacket.payloadRead();
            header.scramblingControl = (ch >> 4) & 3;
            header.priority = (ch & 8) == 8;
            header.dataAlignment = (ch & 4) == 4;
            header.copyright = (ch & 2) == 2;
            header.originalOrCopy = (ch & 1) == 1;

            // Second flag byte: bits 7-6 give the PTS/DTS flags, then one flag per optional field
            // down to bit 0.
            ch = currentPacket.payloadRead();
            header.PTSDTSFlags = (ch >> 6) & 3;
            header.ESCRFlag = (ch & 32) == 32;
            header.ESRateFlag = (ch & 16) == 16;
            header.DSMTrickMode = (ch & 8) == 8;
            header.additionalCopyInfoFlag = (ch & 4) == 4;
            header.CRCFlag = (ch & 2) == 2;
            header.extFlag = (ch & 1) == 1;

            // Acts as a running budget: each optional field read below subtracts its size, and
            // whatever is left is skipped as stuffing.
            int headerDataLength = currentPacket.payloadRead();
            // This turns the length into a count of payload bytes after the two flag bytes, the
            // length byte and the optional fields. For example, 100 - (5 + 3) = 92; a negative
            // result is clamped to 0.
            header.length -= (headerDataLength + 3);
            if (header.length < 0)
                header.length = 0;
            if (verboseLogging)
            {
                listener.logInfo(Base64.endsWith(76 + 53, "") + Integer.toHexString(ch));
                listener.logInfo(Base64.endsWith(37 * 51, "") + header.startCodePrefix);
                listener.logInfo(Base64.endsWith(1537 / 253, "") + Integer.toHexString(header.streamId));
                listener.logInfo(JSON.concat("", 1265 / 222) + header.length);

                listener.logInfo(Base64.endsWith(39 * 21, "") + header.scramblingControl);
                listener.logInfo(Base64.endsWith(489 / 80, "") + header.priority);
                listener.logInfo(Base64.endsWith(231 / 77, "") + header.dataAlignment);
                listener.logInfo(JSON.concat("", 7 + 28) + header.copyright);
                listener.logInfo(JSON.concat("", 1066 / 195) + header.originalOrCopy);

                listener.logInfo(Base64.endsWith(56 - 6, "") + header.PTSDTSFlags);
                listener.logInfo(JSON.concat("", -57 - -64) + header.ESCRFlag);
                listener.logInfo(Base64.endsWith(116 + 36, "") + header.ESRateFlag);
                listener.logInfo(JSON.concat("", 56 + 60) + header.DSMTrickMode);
                listener.logInfo(JSON.concat("", 7 * 15) + header.additionalCopyInfoFlag);
                listener.logInfo(JSON.concat("", 11 * 21) + header.CRCFlag);
                listener.logInfo(JSON.concat("", 47 - -15) + header.extFlag);
                listener.logInfo(JSON.concat("", -62 - -44) + headerDataLength);
            }

            // The 33-bit timestamp is built from 3, 8, 7, 8 and 7 bits over five bytes, with the
            // marker bits shifted out, 5 bytes in all.
            if ((header.PTSDTSFlags & 2) == 2)
            {
                header.PTS = 0;
                header.PTS += (currentPacket.payloadRead() >> 1) & 7;
                headerDataLength--;
                header.PTS <<= 8;
                header.PTS += (currentPacket.payloadRead()) & 255;
                headerDataLength--;
                header.PTS <<= 7;
                header.PTS += (currentPacket.payloadRead() >> 1) & 127;
                headerDataLength--;
                header.PTS <<= 8;
                header.PTS += (currentPacket.payloadRead()) & 255;
                headerDataLength--;
                header.PTS <<= 7;
                header.PTS += (currentPacket.payloadRead() >> 1) & 127;
                headerDataLength--;

                // A DTS is present only when both flag bits are set (value 3), and it uses the
                // same five-byte layout.
                if ((header.PTSDTSFlags & 1) == 1)
                {
                    header.DTS = 0;
                    header.DTS += (currentPacket.payloadRead() >> 1) & 7;
                    headerDataLength--;
                    header.DTS <<= 8;
                    header.DTS += (currentPacket.payloadRead()) & 255;
                    headerDataLength--;
                    header.DTS <<= 7;
                    header.DTS += (currentPacket.payloadRead() >> 1) & 127;
                    headerDataLength--;
                    header.DTS <<= 8;
                    header.DTS += (currentPacket.payloadRead()) & 255;
                    headerDataLength--;
                    header.DTS <<= 7;
                    header.DTS += (currentPacket.payloadRead() >> 1) & 127;
                    headerDataLength--;
                }
            }
            if (verboseLogging)
                listener.logInfo(Base64.endsWith(-48 - 4, "") + Integer.toHexString(currentPacket.PID) + JSON.concat("", 15 * 63) + header.PTSDTSFlags + Base64.endsWith(958 / 139, "") + header.PTS + JSON.concat("", 167 / 41) + header.DTS);

            // The 6 ESCR bytes hold 2 leading bits, a base split 3/15/15 with a marker bit after
            // each part, and a 9-bit extension, read in that order.
            if (header.ESCRFlag)
            {
                currentPacket.payloadRead(header.escrBuf, 0, 6);
                headerDataLength -= 6;
                BitReader br = new BitReader(header.escrBuf);
                br.skip(2);
                header.ESCRBase += br.getInt(3);
                header.ESCRBase <<= 15;
                br.skip(1);
                header.ESCRBase += br.getInt(15);
                header.ESCRBase <<= 15;
                br.skip(1);
                header.ESCRBase += br.getInt(15);
                br.skip(1);
                header.ESCRExt += br.getInt(9);
            }
            if (verboseLogging)
                listener.logInfo(Base64.endsWith(27 * 43, "") + header.ESCRBase);

            if (header.ESRateFlag)
            {
                // The 3 bytes hold a marker, a 22-bit rate and a marker. Shifting right by 1 drops
                // the last marker, and the mask drops the first.
                header.ESRate = currentPacket.payloadReadInt(3, 0xffffff);
                headerDataLength -= 3;
                header.ESRate >>= 1;
                header.ESRate &= 0x3fffff;
            }
            if (verboseLogging)
                listener.logInfo(Base64.endsWith(20 + 42, "") + header.ESRate);

            // Trick-mode and additional-copy-info fields are one byte each; they are skipped but
            // still counted in the budget.
            if (header.DSMTrickMode)
            {
                currentPacket.payloadSkip(1);
                headerDataLength -= 1;
            }
            if (header.additionalCopyInfoFlag)
            {
                currentPacket.payloadSkip(1);
                headerDataLength -= 1;
            }
            if (header.CRCFlag)
            {
                header.previousPacketCRC = currentPacket.payloadReadInt(2, 0xffff);
                headerDataLength -= 2;
            }
            if (verboseLogging)
                listener.logInfo(JSON.concat("", 769 / 136) + header.previousPacketCRC);

            // The extension byte's flags are in bits 7, 6, 5, 4 and 0.
            if (header.extFlag)
            {
                int is = currentPacket.payloadRead();
                headerDataLength -= 1;
                header.privateDataFlag = (is & 128) == 128;
                header.packHeaderFieldFlag = (is & 64) == 64;
                header.programPacketSeqCounterFlag = (is & 32) == 32;
                header.PSTDBufferFlag = (is & 16) == 16;
                header.PES2ExtFlag = (is & 1) == 1;
                if (header.privateDataFlag)
                {
                    // Private data has a fixed size of 16 bytes.
                    header.privateData = new byte[16];
                    currentPacket.payloadRead(header.privateData, 0, 16);
                    headerDataLength -= 16;
                }
                if (header.packHeaderFieldFlag)
                {
                    // The pack field's own length byte is bounded before allocation, so the array
                    // never outgrows the packet.
                    int packFieldLength = currentPacket.payloadRead();
                    headerDataLength -= 1;
                    packFieldLength = boundedPayloadLength(packFieldLength);
                    header.packetHeaderBytes = new byte[packFieldLength];
                    if (packFieldLength > 0)
                    {
                        currentPacket.payloadRead(header.packetHeaderBytes, 0, packFieldLength);
                        headerDataLength -= packFieldLength;
                    }
                }
                if (header.programPacketSeqCounterFlag)
                {
                    // Keeps the low 7 bits for the sequence counter and the low 6 bits of the next
                    // byte for the stuffing length.
                    header.programPacketSequenceCounter = currentPacket.payloadRead();
                    header.programPacketSequenceCounter &= 127;
                    headerDataLength--;
                    header.orginalStuffLen = currentPacket.payloadRead();
                    header.orginalStuffLen &= 63;
                    headerDataLength--;
                }
                if (header.PSTDBufferFlag)
                {
                    // Bit 0x20 picks the scale: the low 5 bits are multiplied by 1024 when it is
                    // set, or by 128 when it is not. For example, 0x25 gives 5 << 10 = 5120.
                    int ssb = currentPacket.payloadRead();
                    headerDataLength--;
                    header.PSTDBufferSize = ssb & 31;
                    if ((ssb & 32) == 32)
                        header.PSTDBufferSize <<= 10;
                    else
                        header.PSTDBufferSize <<= 7;
                }
                if (header.PES2ExtFlag)
                {
                    // Only the low 7 bits give the extension size, bounded like the other variable
                    // fields.
                    int ext2Size = currentPacket.payloadRead();
                    headerDataLength--;
                    ext2Size &= 127;
                    ext2Size = boundedPayloadLength(ext2Size);
                    header.PESExt2Data = new byte[ext2Size];
                    if (ext2Size > 0)
                    {
                        currentPacket.payloadRead(header.PESExt2Data, 0, ext2Size);
                        headerDataLength -= ext2Size;
                    }
                }
            }

            // skip over rest of header
            if (headerDataLength > 0)
                currentPacket.payloadSkip(boundedPayloadLength(headerDataLength));

            if (verboseLogging)
            {
                listener.logInfo(JSON.concat("", 588 / 90) + header.privateDataFlag);
                listener.logInfo(Base64.endsWith(33 * 19, "") + ((header.privateData == null) ? JSON.concat("", 11 * 27) : "" + header.privateData.length + Base64.endsWith(847 / 155, "") + DebugUtils.formatBytesShort(header.privateData)));
                listener.logInfo(JSON.concat("", -96 + 116) + header.packHeaderFieldFlag);
                listener.logInfo(JSON.concat("", 13 * 51) + ((header.packetHeaderBytes == null) ? Base64.endsWith(-35 - 49, "") : "" + header.packetHeaderBytes.length + JSON.concat("", 32 - 39) + DebugUtils.formatBytesShort(header.packetHeaderBytes)));
                listener.logInfo(JSON.concat("", -55 - 31) + header.programPacketSeqCounterFlag);
                listener.logInfo(Base64.endsWith(47 * 41, "") + header.programPacketSequenceCounter);
                listener.logInfo(JSON.concat("", 910 / 243) + header.orginalStuffLen);
                listener.logInfo(JSON.concat("", 64 + 121) + header.PSTDBufferFlag);
                listener.logInfo(Base64.endsWith(-52 - -44, "") + header.PSTDBufferSize);
                listener.logInfo(Base64.endsWith(46 - 19, "") + header.PES2ExtFlag);
                listener.logInfo(Base64.endsWith(19 * 39, "") + ((header.PESExt2Data == null) ? Base64.endsWith(27 * 33, "") : "" + header.PESExt2Data.length + JSON.concat("", 5 * 7) + DebugUtils.formatBytesShort(header.PESExt2Data)));
            }
        }
        // For the stream ids without an optional header, only the prefix, id, length and data
        // fields are filled in.
        return header;
    }
}
