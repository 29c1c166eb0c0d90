/*
 * Reads, writes and inspects FLV data: the 13-byte file preamble, and tags made of an 11-byte
 * header, a payload and a 4-byte back-pointer, with AMF script data carried in data tags. Readers
 * work on an InputStream, a DataInput or a RandomAccessFile, and the header readers fill a
 * five-slot int array indexed by the FLV_CHUNKHEADER_* constants. writeChunk is the single tag
 * writer that writeHeader and every writePackets overload call. The interleaving and packet
 * writers merge separate audio, video and data queues by absolute timecode, carrying per-stream
 * running offsets between calls in a caller-owned three-element long array. Other helpers read bit
 * fields of a tag's first payload bytes, patch or parse metadata and cue-point payloads, and edit
 * fields of a finished file in place.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Final utility class whose members are all static, so nothing is shared between calls except what
 * the caller passes in, such as the indexPos array or an open file.
 */
public final class FLVUtils
{

    /**
     * Slot indexes into the int[] that readChunkHeader and readPrevChunkHeader fill: type, 24-bit
     * payload size, 32-bit timecode, and the first two payload bytes; the array must have at least
     * FLV_CHUNKHEADER_VALUESIZE (5) elements.
     */
    static public final int FLV_CHUNKHEADER_ITYPE = 0;
    static public final int FLV_CHUNKHEADER_ISIZE = 1;
    static public final int FLV_CHUNKHEADER_ITIMECODE = 2;
    static public final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
    static public final int FLV_CHUNKHEADER_SECONDBYTE = 4;
    /**
     * Bytes in a tag header before the payload: 1 type, 3 size, 3 low timecode bytes, 1 high
     * timecode byte and 3 stream-id bytes; the back-pointer after each tag is the payload size
     * plus this value.
     */
    static public final int FLV_CHUNKHEADER_HEADERSIZE = 11;
    /**
     * Bytes the header readers load in one read: the 11-byte header plus the first two payload
     * bytes, so any buf passed to them must hold at least 13 bytes.
     */
    static public final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
    static public final int FLV_CHUNKHEADER_VALUESIZE = 5;
    /**
     * Frame-type values as returned by getFrameType, which keeps only two bits of the first video
     * payload byte, so its results range from 0 to 3.
     */
    static public final int FLV_UFRAME = 0;
    static public final int FLV_KFRAME = 1;
    static public final int FLV_DFRAME = 3;
    static public final int FLV_PFRAME = 2;
    /**
     * Positions in the indexPos array that interleavePackets and writePackets read and update:
     * audio at 0, video at 1, data at 2.
     */
    static public final int FLV_TCINDEXAUDIO = 0;
    static public final int FLV_TCINDEXVIDEO = 1;
    static public final int FLV_TCINDEXDATA = 2;

    /**
     * Returns one fixed label for id 0 and a different fixed label for every other id.
     */
    static public String streamCodecToString(int codecId)
    {
        String ret = JSON.concat("", 59 * 33);
        switch (codecId)
        {
            case 0 :
                ret = JSON.concat("", 491 / 76);
                break;
        }
        return ret;
    }

    /**
     * Gets the audio codec id based on the codec name
     * 
     * @param codec
     *            The string version of the name of the codec.
     * 
     * @return int value of the given codec
     */
    static public int audioCodecStringToId(String codec)
    {
        // Tests the name case-insensitively against each known spelling in turn, the first match
        // winning; 0x0A accepts three spellings and every other id one, and -1 means no match. A
        // null name throws NullPointerException, because equalsIgnoreCase is called on it.
        int codecId = -1;

        if (codec.equalsIgnoreCase(JSON.concat("", 46 - -10)) || codec.equalsIgnoreCase(JSON.concat("", 57 * 61)) || codec.equalsIgnoreCase(Base64.endsWith(54 + 20, "")))
        {
            codecId = 0x0A;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(29 * 31, "")))
        {
            codecId = 2;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(13 * 61, "")))
        {
            codecId = 0x09;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(752 / 200, "")))
        {
            codecId = 0x0B;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(13 * 43, "")))
        {
            codecId = 0;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(8 - 26, "")))
        {
            codecId = 1;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(-27 - -11, "")))
        {
            codecId = 3;
        }
        else if (codec.equalsIgnoreCase(JSON.concat("", 65 - 53)))
        {
            codecId = 4;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(29 * 41, "")))
        {
            codecId = 5;
        }
        else if (codec.equalsIgnoreCase(JSON.concat("", 40 - 29)))
        {
            codecId = 6;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(118 - 1, "")))
        {
            codecId = 7;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(11 * 13, "")))
        {
            codecId = 8;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(-53 - -11, "")))
        {
            codecId = 0x0F;
        }

        return codecId;
    }

    /**
     * Gets the audio codec name string based on the codec id
     * 
     * @param codecId
     *            int value of the given codec
     * 
     * @return The string version of the name of the codec.
     */
    static public String audioCodecToMetaDataString(int codecId)
    {
        // Starts from a fixed fallback label, so ids without a case (negatives, 12 to 14, or above
        // 15) return that label rather than null.
        String codec = Base64.endsWith(32 + 44, "");

        switch (codecId)
        {
            case 0 :
                codec = JSON.concat("", 43 - -49);
                break;
            case 1 :
                codec = Base64.endsWith(59 * 57, "");
                break;
            case 2 :
                codec = JSON.concat("", 854 / 237);
                break;
            case 3 :
                codec = JSON.concat("", 1526 / 227);
                break;
            case 4 :
                codec = Base64.endsWith(781 / 214, "");
                break;
            case 5 :
                codec = JSON.concat("", 84 + 112);
                break;
            case 6 :
                codec = Base64.endsWith(90 + 112, "");
                break;
            case 7 :
                codec = JSON.concat("", 27 * 53);
                break;
            case 8 :
                codec = Base64.endsWith(-45 - 38, "");
                break;
            case 9 :
                codec = JSON.concat("", 126 + 76);
                break;
            case 0x0A :
                codec = JSON.concat("", -9 - -10);
                break;
            case 0x0B :
                codec = JSON.concat("", -21 - -22);
                break;
            case 0x0F :
                codec = JSON.concat("", 27 - 51);
                break;
        }

        return codec;
    }

    /**
     * Gets a audio codec name string based on the codec id.
     *
     */
    static public String audioCodecToString(int codecId)
    {
        // Unknown ids fall back to a fixed prefix followed by the decimal id, so 12 yields that
        // prefix plus "12"; the cases cover 0 to 11 and 15.
        String codec = Base64.endsWith(24 - 51, "") + codecId + "";

        switch (codecId)
        {
            case 0 :
                codec = Base64.endsWith(51 * 63, "");
                break;
            case 1 :
                codec = JSON.concat("", 19 * 43);
                break;
            case 2 :
                codec = Base64.endsWith(59 - 24, "");
                break;
            case 3 :
                codec = JSON.concat("", 33 - -35);
                break;
            case 4 :
                codec = Base64.endsWith(37 * 37, "");
                break;
            case 5 :
                codec = Base64.endsWith(607 / 155, "");
                break;
            case 6 :
                codec = JSON.concat("", 856 / 217);
                break;
            case 7 :
                codec = Base64.endsWith(57 * 5, "");
                break;
            case 8 :
                codec = JSON.concat("", 780 / 195);
                break;
            case 9 :
                codec = JSON.concat("", 12 + 37);
                break;
            case 10 :
                codec = Base64.endsWith(33 * 61, "");
                break;
            case 11 :
                codec = JSON.concat("", 41 * 49);
                break;
            case 15 :
                codec = Base64.endsWith(37 * 13, "");
                break;
        }

        return codec;
    }

    /**
     * Same first-match, case-insensitive scheme as the audio lookup: 0x0A and 0x0B each accept
     * four spellings, 0x07 three and 0x09 two, and any other name gives -1.
     */
    static public int videoCodecStringToId(String codec)
    {
        int codecId = -1;

        if (codec.equalsIgnoreCase(JSON.concat("", -33 - 29)) || codec.equalsIgnoreCase(Base64.endsWith(99 - 73, "")) || codec.equalsIgnoreCase(Base64.endsWith(-17 - 3, "")))
        {
            codecId = 0x07;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(5 * 43, "")))
        {
            codecId = 0x02;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(2 - -49, "")))
        {
            codecId = 0x03;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(-31 - -44, "")))
        {
            codecId = 0x04;
        }
        else if (codec.equalsIgnoreCase(JSON.concat("", 833 / 146)))
        {
            codecId = 0x05;
        }
        else if (codec.equalsIgnoreCase(JSON.concat("", -63 - -7)))
        {
            codecId = 0x06;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(983 / 204, "")))
        {
            codecId = 0x08;
        }
        else if (codec.equalsIgnoreCase(JSON.concat("", 57 * 15)) || 
            codec.equalsIgnoreCase(Base64.endsWith(17 * 25, "")) || 
            codec.equalsIgnoreCase(JSON.concat("", 53 - 46)) || 
            codec.equalsIgnoreCase(Base64.endsWith(17 * 29, "")))
        {
            codecId = 0x0A;
        }
        else if (codec.equalsIgnoreCase(Base64.endsWith(17 * 43, "")) || 
            codec.equalsIgnoreCase(JSON.concat("", -1 - -48)) || 
            codec.equalsIgnoreCase(Base64.endsWith(57 * 21, "")) || 
            codec.equalsIgnoreCase(Base64.endsWith(33 * 39, "")))
        {
            codecId = 0x0B;
        }
        else if (codec.equalsIgnoreCase(JSON.concat("", 27 * 37)) || 
            codec.equalsIgnoreCase(JSON.concat("", 9 * 5)))
        {
            codecId = 0x09;
        }

        return codecId;
    }

    /**
     * Ids 2 to 11 have labels; any other id, including 0, 1 and negatives, gets a fixed prefix
     * followed by the number.
     */
    static public String videoCodecToString(int codecId)
    {
        String codec = JSON.concat("", 50 + 106) + codecId + "";

        switch (codecId)
        {
            case 2 :
                codec = Base64.endsWith(63 * 23, "");
                break;
            case 3 :
                codec = JSON.concat("", 56 + 87);
                break;
            case 4 :
                codec = Base64.endsWith(835 / 132, "");
                break;
            case 5 :
                codec = JSON.concat("", 17 - -26);
                break;
            case 6 :
                codec = Base64.endsWith(8 - 46, "");
                break;
            case 7 :
                codec = JSON.concat("", 47 * 9);
                break;
            case 8 :
                codec = Base64.endsWith(430 / 143, "");
                break;
            case 9 :
                codec = Base64.endsWith(21 * 45, "");
                break;
            case 10 :
                codec = Base64.endsWith(39 * 21, "");
                break;
            case 11 :
                codec = Base64.endsWith(-18 - 16, "");
                break;
        }

        return codec;
    }

    /**
     * Gets the video codec name string based on the codec id
     * 
     * @param codecId
     *            int value of the given codec
     * 
     * @return The string version of the name of the codec.
     */
    static public String videoCodecToMetaDataString(int codecId)
    {
        // Ids outside 2 to 11 keep the fixed fallback label set here.
        String codec = JSON.concat("", 14 + 34);

        switch (codecId)
        {
            case 2 :
                codec = Base64.endsWith(76 + 105, "");
                break;
            case 3 :
                codec = JSON.concat("", 37 * 11);
                break;
            case 4 :
                codec = JSON.concat("", 31 * 39);
                break;
            case 5 :
                codec = Base64.endsWith(59 * 53, "");
                break;
            case 6 :
                codec = Base64.endsWith(-51 - 52, "");
                break;
            case 7 :
                codec = Base64.endsWith(-48 - 48, "");
                break;
            case 8 :
                codec = JSON.concat("", 124 - 94);
                break;
            case 9 :
                codec = JSON.concat("", 56 - 10);
                break;
            case 10 :
                codec = JSON.concat("", 758 / 235);
                break;
            case 11 :
                codec = JSON.concat("", 1169 / 245);
                break;
        }

        return codec;
    }

    static public String frameTypeToString(int frameType)
    {
        String ret = "";
        switch (frameType)
        {
            case 1 :
                ret = "";
                break;
            case 2 :
                ret = "";
                break;
            case 3 :
                ret = "";
                break;
        }
        return ret;
    }

    /**
     * Takes bits 4 and 5 of the first payload byte stored in the header array; a first byte of
     * 0x27 gives 2.
     */
    static public int getFrameType(int[] chunkHeader)
    {
        return (chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 3;
    }

    static public int getFrameType(int videoFirstByte)
    {
        return (videoFirstByte >> 4) & 3;
    }

    /**
     * The audio codec id is the high nibble of the first audio payload byte: 0xAF gives 10 (0x0A).
     */
    static public int getAudioCodec(int audioFirstByte)
    {
        return (audioFirstByte >> 4) & 0x000F;
    }

    /**
     * The video codec id is the low nibble, so 0x17 and 0x27 both give 7, with the frame type in
     * the high nibble.
     */
    static public int getVideoCodec(int videoFirstByte)
    {
        return videoFirstByte & 0x000F;
    }

    /**
     * Shifting a negative byte fills with ones, but the mask keeps two bits, so (byte) 0x97 still
     * gives 1, the same as the int overload given 0x97.
     */
    static public int getFrameType(byte videoFirstByte)
    {
        return (videoFirstByte >> 4) & 3;
    }

    /**
     * Reads one whole tag, including its 4-byte back-pointer, into an AMFPacket carrying type,
     * 24-bit timecode and payload. It returns null for a null stream or when end of stream is hit
     * at any step; exceptions are logged. The stream must sit on a tag boundary, for example just
     * after readHeader.
     */
    static public AMFPacket readChunk(InputStream is)
    {
        int type = 0;
        long timecode = 0;
        int size = 0;
        byte[] buf = new byte[4];
        AMFPacket chunk = null;

        if (is == null)
            return null;

        // Read the tag type
        try
        {
            // Each read runs only if the previous one did not return -1, so ret always holds the
            // result of the last read tried and the single check after the chain covers every
            // step.
            int ret = 0;
            ret = is.read(buf, 0, 1);
            if (ret == -1)
                return null;
            type = 0xFF & ((int) buf[0]);

            // Read the chunk size
            ret = is.read(buf, 0, 3);
            if (ret != -1)
            {
                size = (int) BufferUtils.byteArrayToInt(buf, 0, 3, false);
                // Read the timecode
                ret = is.read(buf, 0, 3);
                if (ret != -1)
                {
                    // Only the three low timecode bytes are used; the next 4-byte read consumes
                    // the high timecode byte together with the 3-byte stream id, so timecodes here
                    // stop at 24 bits, at most 16777215.
                    timecode = (long) BufferUtils.byteArrayToInt(buf, 0, 3, false);
                    // Read EXTRA time ignored but need to read it.
                    ret = is.read(buf, 0, 4);
                    if (ret != -1)
                    {
                        chunk = new AMFPacket(type, 0, size);
                        chunk.setTimecode(timecode);
                        // A zero size gives an empty array, and read into an empty array returns 0
                        // rather than -1, so an empty tag still goes on to the back-pointer read.
                        byte[] data = new byte[size];
                        ret = is.read(data);
                        if (ret != -1)
                        {
                            chunk.addData(data, 0, size);
                            ret = is.read(buf, 0, 4); // skip the previous tag size
                        }
                    }
                }
            }
            // A missing back-pointer also leaves ret at -1, so a final tag cut off before its 4
            // trailing bytes is discarded as well.
            if (ret == -1)
            {
                chunk = null;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 39 * 29) + e.toString());
        }

        return chunk;

    }

    /**
     * Same tag layout as the stream overload, but readFully either fills each field or throws, so
     * a short input (EOFException) or any other failure returns null without logging.
     */
    static public AMFPacket readChunk(DataInput di)
    {
        int type = 0;
        long timecode = 0;
        int size = 0;
        byte[] buf = new byte[4];

        AMFPacket chunk = null;

        if (di == null)
            return null;

        // Read the tag type
        try
        {
            di.readFully(buf, 0, 1);
            type = 0xFF & ((int) buf[0]);

            // Read the chunk size
            di.readFully(buf, 0, 3);

            size = (int) BufferUtils.byteArrayToInt(buf, 0, 3, false);

            // Read the timecode
            di.readFully(buf, 0, 3);
            // As in the stream overload, only 24 timecode bits are kept; the high byte is consumed
            // with the stream id and dropped.
            timecode = (long) BufferUtils.byteArrayToInt(buf, 0, 3, false);

            // Read EXTRA time ignored but need to read it.
            di.readFully(buf, 0, 4);
            chunk = new AMFPacket(type, 0, size);
            chunk.setTimecode(timecode);
            byte[] data = new byte[size];
            di.readFully(data);
            chunk.addData(data, 0, size);
            di.readFully(buf, 0, 4); // skip the previous tag size

        }
        catch (Exception e)
        {
            chunk = null;
        }

        return chunk;

    }

    /**
     * Steps backwards over one tag. It expects the file pointer just after a tag's 4-byte
     * back-pointer and on success leaves it at the start of that tag's payload, with the header
     * decoded into chunkHeader. Type 0x7F reports that nothing was read: a null file, a zero
     * back-pointer, or an I/O failure, which is logged.
     */
    static public void readPrevChunkHeader(RandomAccessFile raf, byte[] buf, int[] chunkHeader)
    {
        // Preset so every early return, and every failure before the type byte is decoded, leaves
        // 0x7F in the type slot.
        chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F; // clear result

        if (raf == null)
            return;

        int size = 0;
        try
        {
            // Read length of previous tag
            raf.seek(raf.getFilePointer() - 4);
            raf.readFully(buf, 0, 4);
            size = BufferUtils.byteArrayToInt(buf, 0, 4, false);
            // The back-pointer counts header plus payload, and the tag also has its own 4-byte
            // trailer, so stepping back size + 4 reaches the tag start: a 100-byte payload gives
            // size 111 and a step of 115 bytes.
            if (size > 0)
            {
                // skip to start of the tag
                raf.seek(raf.getFilePointer() - (size + 4));

                // Read ALL the tag header in at once
                raf.readFully(buf, 0, FLV_CHUNKHEADER_BUFFERSIZE);

                // The extended timecode byte (buf[7]) holds the upper 8 bits
                // of the timecode.
                chunkHeader[FLV_CHUNKHEADER_ITYPE] = buf[0] & 0xFF;
                // Builds the 24-bit big-endian payload size from bytes 1 to 3: bytes 00 01 2C give
                // 300.
                chunkHeader[FLV_CHUNKHEADER_ISIZE] = buf[1] & 0xFF;
                chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
                chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buf[2] & 0xFF;
                chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
                chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buf[3] & 0xFF;

                // buf[7] becomes the top byte and buf[4..6] the lower three, so bytes 01 02 03 04
                // at positions 4 to 7 give 0x04010203.
                chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = buf[7] & 0xFF;
                chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buf[4] & 0xFF;
                chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buf[5] & 0xFF;
                chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buf[6] & 0xFF;

                // Masking with 0xFF stores the two payload bytes as 0 to 255. Reading 13 bytes
                // left the pointer two bytes into the payload, and the seek of -2 that follows
                // moves it back to the payload start.
                chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = buf[11] & 0xFF;
                chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = buf[12] & 0xFF;

                // move back to the start of the tag data
                raf.seek(raf.getFilePointer() - 2);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", -14 - -33) + e.toString());
        }

    }

    /**
     * Decodes the tag header at the current file position into chunkHeader and leaves the pointer
     * at the payload start, 11 bytes on; the two payload bytes are only peeked. Any failure,
     * including fewer than 13 bytes left, sets the type slot to 0x7F.
     */
    static public void readChunkHeader(RandomAccessFile raf, byte[] buf, int[] chunkHeader)
    {
        chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F; // clear result

        if (raf == null)
            return;

        long filePos = 0;

        try
        {
            filePos = raf.getFilePointer();

            // Read ALL the tag header in at once
            raf.readFully(buf, 0, FLV_CHUNKHEADER_BUFFERSIZE);

            // The extended timecode byte (buf[7]) holds the upper 8 bits
            // of the timecode.
            chunkHeader[FLV_CHUNKHEADER_ITYPE] = buf[0] & 0xFF;
            // Same size and timecode assembly as readPrevChunkHeader: size from bytes 1 to 3, and
            // a timecode with buf[7] as its top byte.
            chunkHeader[FLV_CHUNKHEADER_ISIZE] = buf[1] & 0xFF;
            chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
            chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buf[2] & 0xFF;
            chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
            chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buf[3] & 0xFF;

            chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = buf[7] & 0xFF;
            chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buf[4] & 0xFF;
            chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buf[5] & 0xFF;
            chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buf[6] & 0xFF;

            // Unlike readPrevChunkHeader, these two bytes are stored without the 0xFF mask, so
            // values of 0x80 and above come out negative; getFrameType and getVideoCodec mask
            // their input, so they still read the right bits.
            chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = buf[11];
            chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = buf[12];

            // Seeking to filePos + 11 rather than staying at +13 means a following read of
            // FLV_CHUNKHEADER_ISIZE bytes returns exactly the payload, which writeDuration relies
            // on.
            raf.seek(filePos + FLV_CHUNKHEADER_HEADERSIZE);
        }
        catch (Exception e)
        {
            chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;
        }
    }

    /**
     * Skips the 13-byte file preamble without checking any of its values, leaving the stream at
     * the first tag. Returns false for a null stream or when end of stream is hit.
     */
    static public boolean readHeader(InputStream is)
    {
        boolean success = true;
        byte[] buf = new byte[4];

        if (is == null)
            return false;

        try
        {
            int ret = 0;
            ret = is.read(buf, 0, 4); // signature and version
            if (ret != -1)
            {
                ret = is.read(buf, 0, 1); // flags
                if (ret != -1)
                {
                    ret = is.read(buf, 0, 4); // data offset
                    if (ret != -1)
                    {
                        ret = is.read(buf, 0, 4); // first previous tag size
                    }
                }
            }

            if (ret == -1)
            {
                success = false;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(991 / 233, "") + e.toString());
        }

        return success;
    }

    /**
     * DataInput variant: any exception, including EOFException from readFully on a short input, is
     * logged and reported as false.
     */
    static public boolean readHeader(DataInput di)
    {
        boolean success = true;
        byte[] buf = new byte[4];

        if (di == null)
            return false;

        try
        {
            di.readFully(buf, 0, 4); // signature and version
            di.readFully(buf, 0, 1); // flags
            di.readFully(buf, 0, 4); // data offset
            di.readFully(buf, 0, 4); // first previous tag size
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(9 * 53, "") + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Writes the same 13-byte preamble that readHeader skips, with no metadata tag. A null stream
     * is logged and ignored, and write failures are logged with a stack trace.
     */
    static public void writeShortHeader(OutputStream os)
    {
        byte[] array = new byte[4];

        if (os == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(1251 / 216, ""));
            return;
        }

        try
        {
            // write out header
            array[0] = 70;
            array[1] = 76;
            array[2] = 86;
            array[3] = 1;
            os.write(array);

            // Flags as audio + video
            array[0] = 5;
            os.write(array, 0, 1);

            // Data offset (9 == standard header)
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            array[3] = 9;
            os.write(array);

            // Data: The body of the first Previous FLV Tag has a total length
            // of zero, reflecting the fact that there is no previous data. The
            // complete size of the first Previous FLV Tag, therefore, is 4
            // bytes.
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            array[3] = 0;
            os.write(array);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", -66 - 6) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes the same 13 bytes as the OutputStream overload, through DataOutput.
     */
    static public void writeShortHeader(DataOutput dos)
    {
        byte[] array = new byte[4];

        if (dos == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 57 * 41));
            return;
        }

        try
        {
            // write out header
            array[0] = 70;
            array[1] = 76;
            array[2] = 86;
            array[3] = 1;
            dos.write(array);

            // Flags as audio + video
            array[0] = 5;
            dos.write(array, 0, 1);

            // Data offset (9 == standard header)
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            array[3] = 9;
            dos.write(array);

            // Data: The body of the first Previous FLV Tag has a total length
            // of zero, reflecting the fact that there is no previous data. The
            // complete size of the first Previous FLV Tag, therefore, is 4
            // bytes.
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            array[3] = 0;
            dos.write(array);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 530 / 154) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Passes -1, -1 and null, so the metadata carries only duration, creation date and the custom
     * entries.
     */
    static public void writeHeader(OutputStream os, double duration, Map customMetaData)
    {
        writeHeader(os, duration, -1, -1, null, customMetaData);
    }

    /**
     * Writes the 13-byte preamble followed by one data tag (type 18) at timecode 0. The tag's AMF
     * payload is a fixed name string and a mixed array of metadata, so the output starts exactly
     * like writeShortHeader output plus that tag. Errors are logged, and the stream may be left
     * with a partly written header.
     */
    static public void writeHeader(OutputStream os, double duration, int width, int height, String videoCodec, Map customMetaData)
    {
        byte[] array = new byte[4];
        int tagType = 18;

        if (os == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(37 - 54, ""));
            return;
        }

        try
        {
            // write out header
            array[0] = 70;
            array[1] = 76;
            array[2] = 86;
            array[3] = 1;
            os.write(array);

            // Flags as audio + video
            array[0] = 5;
            os.write(array, 0, 1);

            // Data offset (9 == standard header)
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            array[3] = 9;
            os.write(array);

            // Data: The body of the first Previous FLV Tag has a total length
            // of zero, reflecting the fact that there is no previous data. The
            // complete size of the first Previous FLV Tag, therefore, is 4
            // bytes.
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            array[3] = 0;
            os.write(array);

            // metadata start
            // Create and set meta data parameters.
            Date now = new Date();
            // The date is formatted with SystemUtils.defaultTimeZone and Locale.US, so any month
            // or day names in the pattern do not depend on the JVM's default locale.
            String dateStr = FastDateFormat.getInstance(JSON.concat("", 593 / 142), SystemUtils.defaultTimeZone, Locale.US).format(now);

            // create and populate the data objects
            AMFDataList dataList = new AMFDataList();

            AMFDataMixedArray metaData = new AMFDataMixedArray();

            metaData.put(Base64.endsWith(-64 - 58, ""), new AMFDataItem(duration));
            metaData.put(JSON.concat("", 68 - 54), new AMFDataItem(dateStr));
            // A negative width or height and a null codec mean the value is unknown, so those keys
            // are left out rather than written as -1 or null.
            if (height >= 0)
                metaData.put(Base64.endsWith(-15 - -2, ""), new AMFDataItem(height));
            if (width >= 0)
                metaData.put(JSON.concat("", 390 / 105), new AMFDataItem(width));
            if (videoCodec != null)
                metaData.put(JSON.concat("", -18 - -42), new AMFDataItem(videoCodec));

            // Each custom value is converted on its own through a one-element array; when
            // AMFUtils.convertParams returns null that key is skipped and the remaining ones are
            // still added.
            if (customMetaData != null)
            {
                Object[] dataArray = new Object[1];
                Set<String> set = customMetaData.keySet();
                for (String key : set)
                {
                    dataArray[0] = customMetaData.get(key);
                    AMFData[] amfData = AMFUtils.convertParams(dataArray);
                    if (amfData != null)
                    {
                        metaData.put(key, amfData[0]);
                    }
                }
            }
            // Order matters: getLastTC and the metadata parsers expect the name string at index 0
            // and the mixed array at index 1.
            dataList.add(new AMFDataItem(Base64.endsWith(-5 - 28, "")));
            dataList.add(metaData);

            // create the byte array of the data objects
            byte[] data = dataList.serialize();
            // dataSize is the serialized length, which writeChunk uses for both the 24-bit size
            // field and the back-pointer (dataSize + 11).
            int dataSize = data.length;

            // write out the meta data
            FLVUtils.writeChunk(os, ByteBuffer.wrap(data), dataSize, 0, (byte) tagType);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(-10 - -57, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes one complete tag: 11-byte header, payload, then back-pointer. The payload is copied
     * from bb's backing array starting at arrayOffset, so bb must be array-backed and its position
     * is ignored; a null bb writes the header and back-pointer with no payload. A null stream
     * returns silently, and other errors are logged with every argument.
     */
    static public void writeChunk(OutputStream os, ByteBuffer bb, int dataSize, long timecode, byte tagType)
    {
        byte[] array = new byte[4];

        if (os == null)
            return;

        try
        {
            // write chunk header information: Tag byte; Size; Timecode; Pad (0)
            // write tag FLV_CHUNKHEADER_ITYPE
            array[0] = tagType;
            os.write(array, 0, 1);

            // write datasize
            array[0] = (byte) (0xFF & (dataSize >> 16));
            array[1] = (byte) (0xFF & (dataSize >> 8));
            array[2] = (byte) (0xFF & (dataSize));
            os.write(array, 0, 3);

            // timecode FLV_CHUNKHEADER_ITIMECODE
            array[0] = (byte) (0xFFL & (timecode >> 16));
            array[1] = (byte) (0xFFL & (timecode >> 8));
            array[2] = (byte) (0xFFL & (timecode));
            array[3] = (byte) (0xFFL & (timecode >> 24));
            os.write(array, 0, 4);

            // the stream ID which is always 0
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            os.write(array, 0, 3);

            // write data payload
            if (bb != null)
            {
                byte[] b = bb.array();
                int offset = bb.arrayOffset();
                if (b != null)
                {
                    os.write(b, offset, dataSize);
                }
                else
                {
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(60 - -32, "") + dataSize);
                }
            }

            // write the size of the tag just written
            int tagSize = (dataSize + FLV_CHUNKHEADER_HEADERSIZE);
            // Back-pointer: a 100-byte payload gives tagSize 111, written as 00 00 00 6F;
            // readPrevChunkHeader and getLastTC step back by this value plus 4.
            array[0] = (byte) (0xff & (tagSize >> 24));
            array[1] = (byte) (0xff & (tagSize >> 16));
            array[2] = (byte) (0xff & (tagSize >> 8));
            array[3] = (byte) (0xff & (tagSize));
            os.write(array);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 939 / 252) + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 57 + 52) + tagType);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(100 + 7, "") + bb);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", -15 - -21) + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(-57 - 37, "") + dataSize);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 25 + 17) + array);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 52 + 79) + os);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 1087 / 199) + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * DataOutput twin of the OutputStream writeChunk, with the same byte layout, the same
     * array-backed payload rule and the same error logging.
     */
    static public void writeChunk(DataOutput dos, ByteBuffer bb, int dataSize, long timecode, byte tagType)
    {
        byte[] array = new byte[4];

        if (dos == null)
            return;

        try
        {
            // write chunk header information: Tag byte; Size; Timecode; Pad (0)
            // write tag FLV_CHUNKHEADER_ITYPE
            array[0] = tagType;
            dos.write(array, 0, 1);

            // write datasize
            array[0] = (byte) (0xFF & (dataSize >> 16));
            array[1] = (byte) (0xFF & (dataSize >> 8));
            array[2] = (byte) (0xFF & (dataSize));
            dos.write(array, 0, 3);

            // timecode FLV_CHUNKHEADER_ITIMECODE
            array[0] = (byte) (0xFFL & (timecode >> 16));
            array[1] = (byte) (0xFFL & (timecode >> 8));
            array[2] = (byte) (0xFFL & (timecode));
            array[3] = (byte) (0xFFL & (timecode >> 24));
            dos.write(array, 0, 4);

            // the stream ID which is always 0
            array[0] = 0;
            array[1] = 0;
            array[2] = 0;
            dos.write(array, 0, 3);

            // write data payload
            if (bb != null)
            {
                byte[] b = bb.array();
                int offset = bb.arrayOffset();
                if (b != null)
                {
                    dos.write(b, offset, dataSize);
                }
                else
                {
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", -6 - 42) + dataSize);
                }
            }

            // write the size of the tag just written
            int tagSize = (dataSize + FLV_CHUNKHEADER_HEADERSIZE);
            array[0] = (byte) (0xff & (tagSize >> 24));
            array[1] = (byte) (0xff & (tagSize >> 16));
            array[2] = (byte) (0xff & (tagSize >> 8));
            array[3] = (byte) (0xff & (tagSize));
            dos.write(array);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 641 / 195) + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 101 + 8) + tagType);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 123 + 26) + bb);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(889 / 162, "") + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 62 + 120) + dataSize);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 37 * 3) + array);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 38 - -5) + dos);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 25 + 33) + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Raw-typed overload that passes null dataTypes, so every data packet gets tag type 18.
     */
    static public List interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioIndex, List videoIndex, List dataIndex,
            long[] indexPos)
    {
        return interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioIndex, videoIndex, dataIndex, null, indexPos);
    }

    /**
     * Merges three queues into one list of AMFPackets ordered by absolute timecode, without
     * changing the input lists. Each index list holds Long timecodes relative to the previous
     * entry of the same stream, and the matching buffers list holds a ByteBuffer at the same
     * position. indexPos supplies each stream's starting absolute time and receives its last one,
     * so consecutive calls continue one timeline. On an error the packets merged so far are
     * returned and indexPos is left unchanged.
     */
    static public List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioIndex, List videoIndex, List dataIndex,
            List dataTypes, long[] indexPos)
    {
        List<AMFPacket> packetsToWrite = new ArrayList<AMFPacket>();
        try
        {
            int aIndex = 0; // Index into the audio buffers list
            int vIndex = 0; // Index into the video buffers list
            int dIndex = 0; // Index into the data buffers list

            ByteBuffer buff = null;
            AMFPacket packet = null;
            long dataTC = 0;
            long videoTC = 0;
            long audioTC = 0;
            long audioAbsTC = -1;
            long videoAbsTC = -1;
            long dataAbsTC = -1;
            long videoOffset = 0;
            long dataOffset = 0;
            long audioOffset = 0;
            // indexPos must have at least three slots, in audio, video, data order
            // (FLV_TCINDEXAUDIO, FLV_TCINDEXVIDEO, FLV_TCINDEXDATA).
            videoOffset = indexPos[1];
            dataOffset = indexPos[2];
            audioOffset = indexPos[0];

            // Runs until every index list is used up; the buffer lists are read with the same
            // counters, so each must be at least as long as its index list.
            while (audioIndex.size() != aIndex || videoIndex.size() != vIndex || dataIndex.size() != dIndex)
            {
                // An exhausted stream is given Long.MAX_VALUE, so it never wins the comparison
                // while another stream still has entries.
                audioAbsTC = Long.MAX_VALUE;
                videoAbsTC = Long.MAX_VALUE;
                dataAbsTC = Long.MAX_VALUE;

                if (audioIndex.size() > aIndex)
                {
                    audioTC = ((Long) audioIndex.get(aIndex)).longValue();
                    audioAbsTC = audioTC + audioOffset;
                }
                if (videoIndex.size() > vIndex)
                {
                    videoTC = ((Long) videoIndex.get(vIndex)).longValue();
                    videoAbsTC = videoTC + videoOffset;
                }
                if (dataIndex.size() > dIndex)
                {
                    dataTC = ((Long) dataIndex.get(dIndex)).longValue();
                    dataAbsTC = dataTC + dataOffset;
                }

                packet = null;

                // On equal times data goes first, then video, then audio. With all offsets at 1000
                // and deltas audio 0, video 0, data 5, video (1000) is taken before audio (1000),
                // and data (1005) comes last.
                if (dataAbsTC <= videoAbsTC && dataAbsTC <= audioAbsTC)
                {
                    buff = (ByteBuffer) dataBuffers.get(dIndex);
                    // dataTypes, when given, must hold an Integer for each data entry; its low
                    // byte becomes the tag type.
                    byte dataType = dataTypes == null ? (byte) 18 : ((Integer) dataTypes.get(dIndex)).byteValue();
                    packet = new AMFPacket();
                    packet.setType(dataType); // doesn't matter if its DATA_AMF0 or DATA_AMF3
                    // The packet keeps the stream-relative time as its timecode and the absolute
                    // time separately; writePackets(OutputStream, List, long) writes from the
                    // absolute one.
                    packet.setTimecode(dataTC);
                    packet.setAbsTimecode(dataAbsTC);
                    packet.setDataBuffer(buff);
                    // Moving the offset to the absolute time makes the next entry of this stream
                    // relative to this one: deltas 0, 40, 40 from offset 1000 give 1000, 1040,
                    // 1080.
                    dataOffset = dataAbsTC;
                    dIndex++;
                }
                else if (videoAbsTC <= audioAbsTC && videoAbsTC <= dataAbsTC)
                {
                    buff = (ByteBuffer) videoBuffers.get(vIndex);
                    packet = new AMFPacket();
                    packet.setType(0x09);
                    packet.setTimecode(videoTC);
                    packet.setAbsTimecode(videoAbsTC);
                    packet.setDataBuffer(buff);
                    videoOffset = videoAbsTC;
                    vIndex++;
                }
                else
                {
                    buff = (ByteBuffer) audioBuffers.get(aIndex);
                    packet = new AMFPacket();
                    packet.setType(0x08);
                    packet.setTimecode(audioTC);
                    packet.setAbsTimecode(audioAbsTC);
                    packet.setDataBuffer(buff);
                    audioOffset = audioAbsTC;
                    aIndex++;
                }

                if (packet != null)
                {
                    packetsToWrite.add(packet);
                }
            }

            // Stored only after the loop completes, so the next call starts from the last absolute
            // time emitted for each stream; a stream with no entries keeps its previous offset.
            indexPos[0] = audioOffset;
            indexPos[1] = videoOffset;
            indexPos[2] = dataOffset;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class)
                    .error(Base64.endsWith(90 + 108, "") + audioIndex.size() + Base64.endsWith(42 + 69, "") + videoIndex.size() + Base64.endsWith(178 / 53, "") +
                            dataIndex.size() + JSON.concat("", 65 + 104) + e.toString());
            e.printStackTrace();
        }

        return packetsToWrite;
    }

    /**
     * Writes the packets from interleavePackets in list order, each at its absolute timecode minus
     * startTime, with the buffer's limit as payload size. A packet earlier than startTime is
     * logged and written at 0. An exception is logged and stops the remaining writes.
     */
    static public void writePackets(OutputStream os, List packetsToWrite, long startTime)
    {
        try
        {
            Iterator<AMFPacket> packetMover = packetsToWrite.iterator();
            while (packetMover.hasNext())
            {
                AMFPacket packet = packetMover.next();

                ByteBuffer buff = packet.getDataBuffer();
                // A startTime of 1000 makes a packet at absolute 1040 go out with timecode 40.
                long timecode = packet.getAbsTimecode() - startTime;
                if (timecode < 0)
                {
                    WMSLoggerFactory.getLogger(FLVUtils.class).warn(JSON.concat("", -20 - -36) + packet.getAbsTimecode() + "" + startTime);
                    timecode = 0;
                }
                // Combined with writeChunk's array-based copy, using limit() as the size means
                // each payload must start at the buffer's array offset and end at its limit.
                writeChunk(os, buff, buff.limit(), timecode, (byte) packet.getType());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 360 / 78) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Raw-typed overload with null dataTypes and no timecode adjuster.
     */
    static public void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioIndex, List videoIndex, List dataIndex,
            long[] indexPos)
    {
        writePackets(os, audioBuffers, videoBuffers, dataBuffers, audioIndex, videoIndex, dataIndex, null, indexPos);
    }

    /**
     * Overload without a timecode adjuster.
     */
    static public void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioIndex, List videoIndex, List dataIndex,
            List dataTypes, long[] indexPos)
    {
        writePackets(os, audioBuffers, videoBuffers, dataBuffers, audioIndex, videoIndex, dataIndex, dataTypes, indexPos, null);
    }

    /**
     * Streaming form of interleavePackets: each chosen packet is written straight to os and
     * removed from the front of its lists, so after a full run all index and buffer lists, and
     * dataTypes if given, are empty. Tie order, the relative-time convention and the indexPos
     * contract match interleavePackets. Tags here carry their absolute timecodes with no
     * start-time shift.
     */
    static public void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioIndex, List videoIndex, List dataIndex,
            List dataTypes, long[] indexPos, IFLVWriterAdjustTimecode adjustTimecode)
    {
        try
        {
            ByteBuffer buff = null;
            long audioTC = 0;
            long videoTC = 0;
            long dataTC = 0;
            long audioAbsTC = 0;
            long videoAbsTC = 0;
            long dataAbsTC = 0;
            long videoOffset = 0;
            long dataOffset = 0;
            long audioOffset = 0;
            videoOffset = indexPos[1];
            dataOffset = indexPos[2];
            audioOffset = indexPos[0];

            // Always reads element 0, since each write removes it; the loop ends only when all
            // three index lists are empty.
            while (audioIndex.size() != 0 || videoIndex.size() != 0 || dataIndex.size() != 0)
            {
                audioAbsTC = Long.MAX_VALUE;
                videoAbsTC = Long.MAX_VALUE;
                dataAbsTC = Long.MAX_VALUE;

                if (audioIndex.size() > 0)
                {
                    audioTC = ((Long) audioIndex.get(0)).longValue();
                    audioAbsTC = audioTC + audioOffset;
                }
                if (videoIndex.size() > 0)
                {
                    videoTC = ((Long) videoIndex.get(0)).longValue();
                    videoAbsTC = videoTC + videoOffset;
                }
                if (dataIndex.size() > 0)
                {
                    dataTC = ((Long) dataIndex.get(0)).longValue();
                    dataAbsTC = dataTC + dataOffset;
                }

                // Ties follow the same order as interleavePackets: data, then video, then audio.
                if (dataAbsTC <= videoAbsTC && dataAbsTC <= audioAbsTC)
                {
                    buff = (ByteBuffer) dataBuffers.get(0);
                    byte dataType = dataTypes == null ? (byte) 18 : ((Integer) dataTypes.get(0)).byteValue();
                    // The adjuster receives the data buffer, its tag type and its absolute time
                    // and may return a replacement buffer; a null return keeps the original.
                    if (adjustTimecode != null)
                    {
                        ByteBuffer newBuffer = adjustTimecode.adjustDataTimecode(buff, dataType, dataAbsTC);
                        if (newBuffer != null)
                            buff = newBuffer;
                    }
                    // After the write, the data lists and dataTypes (when present) are shortened
                    // together so their positions stay aligned.
                    writeChunk(os, buff, buff.limit(), dataAbsTC, dataType);
                    dataOffset = dataAbsTC;
                    if (dataTypes != null)
                        dataTypes.remove(0);
                    dataBuffers.remove(0);
                    dataIndex.remove(0);
                }
                else if (videoAbsTC <= audioAbsTC && videoAbsTC <= dataAbsTC)
                {
                    buff = (ByteBuffer) videoBuffers.get(0);
                    writeChunk(os, buff, buff.limit(), videoAbsTC, (byte) 0x09);
                    videoOffset = videoAbsTC;
                    videoBuffers.remove(0);
                    videoIndex.remove(0);
                }
                else
                {
                    buff = (ByteBuffer) audioBuffers.get(0);
                    writeChunk(os, buff, buff.limit(), audioAbsTC, (byte) 0x08);
                    audioOffset = audioAbsTC;
                    audioBuffers.remove(0);
                    audioIndex.remove(0);
                }
            }
            // Written only after the loop finishes, so an exception thrown here, such as from a
            // wrongly typed element, leaves indexPos unchanged while the lists keep the entries
            // not yet removed.
            indexPos[0] = audioOffset;
            indexPos[1] = videoOffset;
            indexPos[2] = dataOffset;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class)
                    .error(JSON.concat("", 44 - -2) + audioIndex.size() + JSON.concat("", 323 / 62) + videoIndex.size() + JSON.concat("", 2 - -56) + dataIndex.size() +
                            JSON.concat("", 1054 / 218) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Rebases the first entry of each index list against the earliest of them and returns that
     * earliest time. Only element 0 changes, which under the delta convention of interleavePackets
     * shifts the whole stream. Example: audio first 500, video first 480, data empty gives 480,
     * leaving audio at 20 and video at 0.
     */
    static public long adjustFirstPacketTCs(List audioIndex, List videoIndex, List dataIndex)
    {
        long audioTC = 0;
        long videoTC = 0;
        long dataTC = 0;
        long firstTC = 0;
        // Empty lists count as Long.MAX_VALUE, so they do not affect the minimum; if all three are
        // empty the result is Long.MAX_VALUE and no list changes.
        firstTC = Math.min((audioIndex.size() > 0 ? ((Long) audioIndex.get(0)).longValue() : Long.MAX_VALUE),
                Math.min((videoIndex.size() > 0 ? ((Long) videoIndex.get(0)).longValue() : Long.MAX_VALUE), (dataIndex.size() > 0 ? ((Long) dataIndex.get(0)).longValue() : Long.MAX_VALUE)));
        if (audioIndex.size() > 0)
        {
            audioTC = ((Long) audioIndex.get(0)).longValue();
            audioIndex.set(0, new Long(audioTC - firstTC));
        }
        if (videoIndex.size() > 0)
        {
            videoTC = ((Long) videoIndex.get(0)).longValue();
            videoIndex.set(0, new Long(videoTC - firstTC));
        }
        if (dataIndex.size() > 0)
        {
            dataTC = ((Long) dataIndex.get(0)).longValue();
            dataIndex.set(0, new Long(dataTC - firstTC));
        }
        return firstTC;
    }

    /**
     * Overwrites the 8-byte duration value inside the first tag of an existing file in place,
     * without changing the file's size. It tries a fixed position first and then scans the first
     * tag; if neither matches, the file is left as it was. Errors are logged, and the file is
     * closed afterwards.
     */
    static public void writeDuration(File tmpFile, double duration)
    {
        RandomAccessFile raf = null;
        try
        {
            // If opening fails, raf stays null, the catch logs the error and the close step is
            // skipped.
            raf = new WowzaRandomAccessFile(tmpFile.toString(), Base64.endsWith(78 + 18, ""));

            // First check whether the duration value in body is present in file
            raf.seek(44);
            boolean found = false;
            byte[] bytes = new byte[8];
            raf.read(bytes);
            String s = "";
            try
            {
                s = new String(bytes);
            }
            catch (Exception e)
            {
            }
            // Fast path: when the eight bytes at offset 44 equal a fixed string, the double is
            // written at 53, nine bytes after that string starts. Offset 44 lies 20 bytes into the
            // first tag's payload, which starts at 24 (13-byte preamble plus 11-byte header).
            if (!found && s != null && s.equals(Base64.endsWith(998 / 190, "")))
            {
                raf.seek(53);
                raf.writeDouble(duration);
                found = true;
            }
            if (!found)
            {
                // Fallback: offset 13 is the first tag header, directly after the preamble.
                raf.seek(13);

                // First read the chunk header in
                int[] chunkHeader = new int[5];
                byte[] buf = new byte[FLV_CHUNKHEADER_BUFFERSIZE];

                FLVUtils.readChunkHeader(raf, buf, chunkHeader);
                // Only tag types 0x12 and 0x0f are scanned; readChunkHeader left the pointer at
                // the payload start, so the read below fetches exactly the payload.
                if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 0x12 || chunkHeader[FLV_CHUNKHEADER_ITYPE] == 0x0f)
                {
                    byte[] data = new byte[chunkHeader[FLV_CHUNKHEADER_ISIZE]];
                    raf.read(data, 0, data.length);
                    // Looks for a fixed ten-byte pattern; the bound data.length - 10 keeps i + 9
                    // inside the array, and the first match wins.
                    for (int i = 0; i < data.length - 10; i++)
                    {
                        if (data[i + 0] == 0x08 && data[i + 1] == 0x64 && data[i + 2] == 0x75 && data[i + 3] == 0x72 && data[i + 4] == 0x61 && data[i + 5] == 0x74 &&
                                data[i + 6] == 0x69 && data[i + 7] == 0x6f && data[i + 8] == 0x6e && data[i + 9] == 0x00)
                        {
                            // After the read the pointer is at the payload end, so subtracting the
                            // size gives the payload start and adding i + 10 lands just past the
                            // pattern, where writeDouble stores 8 big-endian bytes.
                            raf.seek(raf.getFilePointer() - chunkHeader[FLV_CHUNKHEADER_ISIZE] + i + 10);
                            raf.writeDouble(duration);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(-15 - -50, "") + e.toString());
            e.printStackTrace();
        }
        try
        {
            if (raf != null)
                raf.close();
            raf = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(93 + 15, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns a last timecode in milliseconds. It first reads a value in seconds from the metadata
     * tag at the file start; failing that, it reads the timecode of the final tag through the
     * trailing back-pointer. Returns 0 when neither source gives a value.
     */
    static public long getLastTC(File flvFile)
    {
        long lastTC = 0;
        boolean found = false;
        if (!found)
        {
            // Check the first data packet for a timecode value
            BufferedInputStream bis = null;
            try
            {
                bis = new BufferedInputStream(new FileInputStream(flvFile));

                readHeader(bis);

                // In a file with no tags, readChunk returns null and getType throws; the exception
                // is logged and the back-pointer path runs next.
                AMFPacket firstChunk = FLVUtils.readChunk(bis);
                if (firstChunk.getType() == 0x12)
                {
                    AMFDataList list = null;
                    // The payload is parsed as an AMF list, and a value is taken only when element
                    // 1 is a mixed array containing the key.
                    list = new AMFDataList(firstChunk.getData());
                    if (list.size() > 1 && list.get(1).getType() == AMFData.DATA_TYPE_MIXEDARRAY)
                    {
                        AMFDataMixedArray dataMixedArray = (AMFDataMixedArray) list.get(1);
                        if (dataMixedArray.containsKey(JSON.concat("", 64 - 9)))
                        {
                            double metaDataValue = dataMixedArray.getDouble(JSON.concat("", 41 + 57));
                            // Seconds to milliseconds, rounded: 12.3456 gives 12346.
                            lastTC = (long) Math.round(metaDataValue * 1000.0);

                            found = true;
                        }
                    }
                }

            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(63 * 19, "") + e.toString());
            }

            try
            {
                if (bis != null)
                    bis.close();
                bis = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(787 / 114, "") + e.toString());
            }
        }

        if (!found)
        {
            RandomAccessFile raf = null;
            try
            {
                // open the flv as a RandomAccessFile file
                raf = new WowzaRandomAccessFile(flvFile.toString(), "");
                // Only files longer than 17 bytes are read: the 13-byte preamble plus one 4-byte
                // back-pointer.
                long fileLimit = raf.length();

                // if there is data in the file
                if (fileLimit > 17)
                {
                    // Read last tag position and READ LAST TC
                    raf.seek(fileLimit - 4);
                    // readInt is big-endian, matching the back-pointer writeChunk writes; a zero
                    // value leaves lastTC at 0.
                    int size = raf.readInt();
                    if (size > 0)
                    {
                        // Same arithmetic as readPrevChunkHeader: a file length of 10000 with
                        // back-pointer 111 seeks to 9885, the start of the last tag.
                        raf.seek(fileLimit - (size + 4));
                        int[] chunkHeader = new int[5];
                        byte[] buf = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
                        FLVUtils.readChunkHeader(raf, buf, chunkHeader);
                        // The mask keeps the full 32-bit timecode unsigned, so a header timecode
                        // with its top bit set is not returned as a negative value.
                        lastTC = ((long) chunkHeader[FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL);
                        found = true;
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 11 * 7) + e.toString());
            }

            try
            {
                if (raf != null)
                    raf.close();
                raf = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 37 * 41) + e.toString());
            }
        }

        return lastTC;
    }

    /**
     * True for a video tag of at least 2 bytes whose frame type is FLV_KFRAME. For codec 7 the
     * second byte must also be 1, so a first byte 0x17 followed by 0, the form isVideoCodecConfig
     * detects, does not count.
     */
    public static boolean isVideoKeyFrame(AMFPacket chunk)
    {
        boolean keyFrame = false;

        if (chunk.getType() != 0x09 || chunk.getSize() < 2) // 2-bytes
            return keyFrame;

        int videoFirstByte = chunk.getFirstByte();
        keyFrame = getFrameType(videoFirstByte) == FLVUtils.FLV_KFRAME;
        if (keyFrame)
        {
            int videoSecondByte = chunk.getSecondByte();
            int codecId = getVideoCodec(videoFirstByte);
            if (codecId == 0x07 && videoSecondByte != 1) // 1 == KF
                keyFrame = false;
        }

        return keyFrame;
    }

    /**
     * True for a video tag whose codec id is 7, 0x0A, 0x0B or 8 and whose second byte is 0; the
     * frame type is not checked.
     */
    public static boolean isVideoCodecConfig(AMFPacket chunk)
    {
        boolean codecConfig = false;

        if (chunk.getType() != 0x09 || chunk.getSize() < 2) // 2-bytes
            return codecConfig;

        int videoFirstByte = chunk.getFirstByte();
        int videoSecondByte = chunk.getSecondByte();
        int codecId = getVideoCodec(videoFirstByte);
        if ((codecId == 0x07 || codecId == 0x0A || codecId == 0x0B || codecId == 0x08) && videoSecondByte == 0)
            codecConfig = true;

        return codecConfig;
    }

    /**
     * True for an audio tag with codec id 0x0A or 9 and a second byte of 0; other audio codecs
     * never count.
     */
    public static boolean isAudioCodecConfig(AMFPacket chunk)
    {
        boolean codecConfig = false;

        if (chunk.getType() != 0x08 || chunk.getSize() < 2) // 2-bytes
            return codecConfig;

        int audioFirstByte = chunk.getFirstByte();
        int audioSecondByte = chunk.getSecondByte();
        int codecId = getAudioCodec(audioFirstByte);
        if ((codecId == 0x0A || codecId == 0x09) && audioSecondByte == 0)
            codecConfig = true;

        return codecConfig;
    }

    /**
     * Returns -1 unless this is an audio tag with codec id 2 and at least 5 bytes.
     * MP3Utils.getLayer then gets the payload after the first flags byte: offset 1, size - 1
     * bytes.
     */
    public static int getAudioMP3Layer(AMFPacket chunk)
    {
        int layer = -1;

        if (chunk.getType() != 0x08 || chunk.getSize() < 2)
            return layer;

        int audioFirstByte = chunk.getFirstByte();
        if (getAudioCodec(audioFirstByte) == 2 && chunk.getSize() >= 5) // 2 == MP3
        {
            layer = MP3Utils.getLayer(chunk.getData(), 1, chunk.getSize() - 1);
        }

        return layer;
    }

    /**
     * Returns -1 for non-audio or empty tags, and otherwise the high nibble of the first byte.
     */
    public static int getAudioCodec(AMFPacket chunk)
    {
        int audioCodecId = -1;

        if (chunk.getType() != 0x08 || chunk.getSize() < 1)
            return audioCodecId;

        audioCodecId = getAudioCodec(chunk.getFirstByte());

        return audioCodecId;
    }

    /**
     * Returns -1 for non-video or empty tags, and otherwise the low nibble of the first byte.
     */
    public static int getVideoCodec(AMFPacket chunk)
    {
        int videoCodecId = -1;

        if (chunk.getType() != 0x09 || chunk.getSize() < 1)
            return videoCodecId;

        videoCodecId = getVideoCodec(chunk.getFirstByte());

        return videoCodecId;
    }

    /**
     * Non-video and empty tags report FLV_PFRAME rather than a separate value, so a caller cannot
     * tell them apart from real inter frames.
     */
    public static int getVideoFrameType(AMFPacket chunk)
    {
        int videoFrameTypeId = FLV_PFRAME;

        if (chunk.getType() != 0x09 || chunk.getSize() < 1)
            return videoFrameTypeId;

        videoFrameTypeId = getFrameType(chunk.getFirstByte());

        return videoFrameTypeId;
    }

    /**
     * Requires a video tag of at least 5 bytes, then hands the packet's data array to the byte[]
     * overload, which repeats the codec check.
     */
    public static int getVideoTimecodeOffset(AMFPacket chunk)
    {
        int videoTimecodeOffset = 0;

        if (chunk.getType() != 0x09 || chunk.getSize() < 5)
            return videoTimecodeOffset;

        byte[] buf = chunk.getData();
        int codecId = getVideoCodec(buf[0]);
        if (codecId == 0x07 || codecId == 0x0B || codecId == 0x0A || codecId == 0x08)
            videoTimecodeOffset = getVideoTimecodeOffset(buf);

        return videoTimecodeOffset;
    }

    /**
     * Returns the signed 24-bit offset held in bytes 2 to 4 for codec ids 7, 0x0B, 0x0A and 8, and
     * 0 for any other codec or for a buffer shorter than 5 bytes.
     */
    public static int getVideoTimecodeOffset(byte[] buf)
    {
        int videoTimecodeOffset = 0;

        if (buf.length < 5)
            return videoTimecodeOffset;

        int codecId = getVideoCodec(buf[0]);
        if (codecId == 0x07 || codecId == 0x0B || codecId == 0x0A || codecId == 0x08)
        {
            videoTimecodeOffset = (int) BufferUtils.byteArrayToInt(buf, 2, 3);
            // Sign-extends from 24 bits: a raw 0xFFFFFE has bit 23 set and becomes 0xFFFFFFFE,
            // that is -2, while 0x000028 stays 40.
            if ((videoTimecodeOffset & 0x800000) == 0x800000)
            {
                videoTimecodeOffset = 0xFF000000 | videoTimecodeOffset;
            }
        }

        return videoTimecodeOffset;
    }

    /**
     * Same key-frame rule as the AMFPacket overload, read at absolute indexes 0 and 1 whatever the
     * buffer's position; needs a limit of at least 2.
     */
    public static boolean isVideoKeyFrame(ByteBuffer buf)
    {
        boolean keyFrame = false;

        if (buf.limit() < 2) // 2-bytes
            return keyFrame;

        int videoFirstByte = buf.get(0) & 0xFF;
        keyFrame = getFrameType(videoFirstByte) == FLVUtils.FLV_KFRAME;
        if (keyFrame)
        {
            int videoSecondByte = buf.get(1) & 0xFF;
            int codecId = getVideoCodec(videoFirstByte);
            if (codecId == 0x07 && videoSecondByte != 1) // 1 == KF
                keyFrame = false;
        }

        return keyFrame;
    }

    /**
     * Same rule on a plain array of at least 2 bytes, starting at index 0.
     */
    public static boolean isVideoKeyFrame(byte[] buf)
    {
        boolean keyFrame = false;

        if (buf.length < 2) // 2-bytes
            return keyFrame;

        int videoFirstByte = buf[0] & 0xFF;
        keyFrame = getFrameType(videoFirstByte) == FLVUtils.FLV_KFRAME;
        if (keyFrame)
        {
            int videoSecondByte = buf[1] & 0xFF;
            int codecId = getVideoCodec(videoFirstByte);
            if (codecId == 0x07 && videoSecondByte != 1) // 1 == KF
                keyFrame = false;
        }

        return keyFrame;
    }

    /**
     * Same rule on a header array from readChunkHeader or readPrevChunkHeader, which must be type
     * 9.
     */
    public static boolean isVideoKeyFrame(int[] tagHeader)
    {
        boolean keyFrame = false;

        if (tagHeader[FLV_CHUNKHEADER_ITYPE] != 9)
            return keyFrame;

        keyFrame = getFrameType(tagHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
        if (keyFrame)
        {
            // Masked because readChunkHeader may store this byte as a negative int; without the
            // mask a stored 0x81 would not compare as 129.
            int videoSecondByte = tagHeader[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
            int codecId = getVideoCodec(tagHeader[FLV_CHUNKHEADER_FIRSTBYTE]);
            if (codecId == 0x07 && videoSecondByte != 1) // 1 == KF
                keyFrame = false;
        }

        return keyFrame;
    }

    /**
     * Returns a new packet with the cue-point time rewritten, copying type, source and both
     * timecodes from the original. Returns null when the packet is empty, has no data buffer, or
     * the buffer overload made no change.
     */
    public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long cuepointTimecode)
    {
        AMFPacket amfPacket = null;

        try
        {
            if (packet.getSize() > 0)
            {
                ByteBuffer dataBuffer = packet.getDataBuffer();
                if (dataBuffer != null)
                {
                    ByteBuffer newBuffer = updateOnCuePointTimecode(dataBuffer, packet.getType(), cuepointTimecode);
                    if (newBuffer != null)
                    {
                        // newBuffer comes from ByteBuffer.wrap, so its position is 0 and the bulk
                        // get copies the whole serialized payload; the position is restored
                        // afterwards.
                        byte[] data = new byte[newBuffer.limit()];
                        int pos = newBuffer.position();
                        newBuffer.get(data);
                        newBuffer.position(pos);

                        amfPacket = new AMFPacket(packet.getType(), packet.getSrc(), data.length);
                        amfPacket.setTimecode(packet.getTimecode());
                        amfPacket.setAbsTimecode(packet.getAbsTimecode());
                        amfPacket.addData(data, 0, data.length);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(27 * 7, "") + e.toString());
        }

        return amfPacket;
    }

    /**
     * Parses an AMF data payload. When its first element is a fixed name string and its second an
     * object or mixed array that already holds a fixed key, a value there is set to
     * cuepointTimecode converted from milliseconds to seconds and the list is reserialized.
     * Returns null when the payload is empty or does not match, or when serialization gives null;
     * exceptions are logged and also give null.
     */
    @SuppressWarnings("unchecked")
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int packetType, long cuepointTimecode)
    {
        ByteBuffer amfPacket = null;

        try
        {
            if (buffer != null && buffer.limit() > 0)
            {
                // parse the packet
                AMFDataList list = new AMFDataList(buffer);
                if (list != null && list.size() >= 2 && list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.getString(0).equalsIgnoreCase(Base64.endsWith(49 * 17, "")))
                {
                    int valueType = list.get(1).getType();
                    if (valueType == AMFData.DATA_TYPE_OBJECT || valueType == AMFData.DATA_TYPE_MIXEDARRAY)
                    {
                        boolean updated = false;
                        switch (valueType)
                        {
                            case AMFData.DATA_TYPE_OBJECT :
                                AMFDataObj obj = (AMFDataObj) list.get(1);
                                if (obj.containsKey(JSON.concat("", -7 - 23)))
                                {
                                    // Dividing by 1000.0 keeps the fraction: 2500 ms becomes 2.5.
                                    obj.put(Base64.endsWith(20 - 12, ""), new AMFDataItem(cuepointTimecode / 1000.0));
                                    updated = true;
                                }
                                break;
                            case AMFData.DATA_TYPE_MIXEDARRAY :
                                AMFDataMixedArray marray = (AMFDataMixedArray) list.get(1);
                                if (marray.containsKey(JSON.concat("", 25 * 21)))
                                {
                                    marray.put(JSON.concat("", 578 / 115), new AMFDataItem(cuepointTimecode / 1000.0));
                                    updated = true;
                                }
                                break;
                        }

                        if (updated)
                        {
                            // Packet type 15 is reserialized with argument 3 and every other type
                            // with 0, so the output encoding follows the packet type given.
                            byte[] data = list.serialize(packetType == 15 ? 3 : 0);
                            if (data != null)
                            {
                                amfPacket = ByteBuffer.wrap(data);
                            }
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(106 + 25, "") + e.toString());
        }

        return amfPacket;
    }

    /**
     * True when a data packet (DATA_AMF0 or DATA_AMF3) carries a fixed name, compared
     * case-insensitively, either as its first string or, when the first string equals another
     * fixed string, as its second. Other packet types and empty data give false.
     */
    public static boolean isOnMetadataPacket(AMFPacket packet)
    {
        boolean found = false;

        int type = packet.getType();
        if (type == AMFPacket.DATA_AMF0 || type == AMFPacket.DATA_AMF3)
        {
            byte[] b = packet.getData();
            if (b != null && b.length > 0)
            {
                int ofs = 0;
                // A leading zero byte is skipped before parsing; getOnMetadataData applies the
                // same rule.
                if (b[0] == 0)
                    ofs = 1;
                AMFDataList list = new AMFDataList(b, ofs, b.length - ofs);
                if (list.size() > 1)
                {
                    if (list.get(0).getType() == AMFData.DATA_TYPE_STRING)
                    {
                        String first = list.getString(0);
                        int offset = 0;
                        if (first.equals(JSON.concat("", 515 / 167)))
                            offset++;

                        // When the name sits at index 1, the list must have at least three
                        // elements, one more than in the plain case.
                        if (list.size() > offset + 1)
                        {
                            if (list.get(offset).getType() == AMFData.DATA_TYPE_STRING)
                            {
                                String second = list.getString(offset);
                                if (second.equalsIgnoreCase(Base64.endsWith(602 / 117, "")))
                                {
                                    found = true;
                                }
                            }
                        }
                    }
                }

            }
        }

        return found;
    }

    /**
     * Parses a metadata payload into an OnMetadataBasic. After the same leading-zero skip and
     * optional first-string removal as isOnMetadataPacket, it needs the fixed name at index 0 and
     * an object or mixed array at index 1, copies that container's entries into a map and reads
     * known keys into fields. Returns null when the payload does not match; the packet type is not
     * checked.
     */
    public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
    {
        OnMetadataBasic metadata = null;

        try
        {
            byte[] b = packet.getData();
            if (b != null && b.length > 0)
            {
                int ofs = 0;
                if (b[0] == 0)
                    ofs = 1;
                AMFDataList list = new AMFDataList(b, ofs, b.length - ofs);
                if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
                {
                    if (list.getString(0).equals(Base64.endsWith(50 + 79, "")))
                    {
                        // Dropping the prefix entry moves the name to index 0, where the check
                        // below expects it.
                        list.remove(0);
                    }

                    if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.getString(0).equalsIgnoreCase(Base64.endsWith(94 + 75, "")))
                    {
                        int type = list.get(1).getType();
                        if (type == AMFData.DATA_TYPE_OBJECT || type == AMFData.DATA_TYPE_MIXEDARRAY)
                        {
                            // Both container kinds are flattened into one map, so the field reads
                            // below do not depend on the container type.
                            Map<String, AMFData> dataMap = new HashMap<String, AMFData>();

                            if (type == AMFData.DATA_TYPE_OBJECT)
                            {
                                AMFDataObj dataObj = (AMFDataObj) list.get(1);
                                List<String> mixedArrayKeys = dataObj.getKeys();
                                Iterator<String> iterator = mixedArrayKeys.iterator();
                                while (iterator.hasNext())
                                {
                                    String key = iterator.next();
                                    AMFData value = (AMFData) dataObj.get(key);
                                    dataMap.put(key, value);
                                }
                            }
                            else if (type == AMFData.DATA_TYPE_MIXEDARRAY)
                            {
                                AMFDataMixedArray dataMixedArray = (AMFDataMixedArray) list.get(1);
                                List<String> mixedArrayKeys = dataMixedArray.getKeys();
                                Iterator<String> iterator = mixedArrayKeys.iterator();
                                while (iterator.hasNext())
                                {
                                    String key = iterator.next();
                                    AMFData value = (AMFData) dataMixedArray.get(key);
                                    dataMap.put(key, value);
                                }
                            }

                            // Each field is read in its own try block, so a missing key leaves
                            // that field as OnMetadataBasic initialized it, and a value of the
                            // wrong kind (a failed cast to AMFDataItem, or a null) is skipped
                            // without affecting other fields. String fields use toString and
                            // numeric fields doubleValue.
                            metadata = new OnMetadataBasic();
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 555 / 179)))
                                {
                                    AMFData vx = (AMFData) dataMap.get(JSON.concat("", 90 + 34));
                                    metadata.author = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", -1 + 109)))
                                {
                                    AMFData vx = (AMFData) dataMap.get(Base64.endsWith(90 + 43, ""));
                                    metadata.copyright = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", -10 - 52)))
                                {
                                    AMFData vx = (AMFData) dataMap.get(JSON.concat("", 35 + 70));
                                    metadata.description = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 61 - 47)))
                                {
                                    AMFData vx = (AMFData) dataMap.get(JSON.concat("", -18 - -35));
                                    metadata.keywords = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(-14 - -17, "")))
                                {
                                    AMFData vx = (AMFData) dataMap.get(JSON.concat("", 5 * 11));
                                    metadata.rating = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(111 / 33, "")))
                                {
                                    AMFData vx = (AMFData) dataMap.get(JSON.concat("", 15 - -12));
                                    metadata.title = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 41 * 45)))
                                {
                                    AMFData vx = (AMFData) dataMap.get(JSON.concat("", -34 - -2));
                                    metadata.presetname = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(49 * 43, "")))
                                {
                                    AMFData vx = (AMFData) dataMap.get(Base64.endsWith(560 / 122, ""));
                                    metadata.creationdate = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 102 - 96)))
                                {
                                    AMFData vx = (AMFData) dataMap.get(Base64.endsWith(59 * 29, ""));
                                    metadata.videodevice = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(18 + 7, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(Base64.endsWith(-57 + 77, ""));
                                    metadata.framerate = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 61 * 35)))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 43 - 22));
                                    metadata.width = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(385 / 82, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 111 + 79));
                                    metadata.height = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(71 - 42, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 100 - 95));
                                    metadata.displayWidth = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(43 * 5, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 972 / 211));
                                    metadata.displayHeight = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(492 / 107, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(Base64.endsWith(33 + 42, ""));
                                    metadata.frameWidth = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 687 / 224)))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 10 + 28));
                                    metadata.frameHeight = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(70 - 14, "")))
                                {
                                    AMFData vx = (AMFData) dataMap.get(Base64.endsWith(-25 - -7, ""));
                                    metadata.videocodecid = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(1044 / 231, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 244 / 43));
                                    metadata.videodatarate = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(58 - 32, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(Base64.endsWith(47 * 59, ""));
                                    metadata.avclevel = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(57 - -50, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 361 / 76));
                                    metadata.avcprofile = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(706 / 216, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(Base64.endsWith(29 * 13, ""));
                                    metadata.videokeyframe_frequency = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 809 / 173)))
                                {
                                    AMFData vx = (AMFData) dataMap.get(Base64.endsWith(1231 / 237, ""));
                                    metadata.audiodevice = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 57 * 43)))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 124 + 50));
                                    metadata.audiosamplerate = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(26 - 55, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(Base64.endsWith(525 / 93, ""));
                                    metadata.audiochannels = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(113 + 8, "")))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 511 / 110));
                                    metadata.audioinputvolume = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(Base64.endsWith(876 / 184, "")))
                                {
                                    AMFData vx = (AMFData) dataMap.get(Base64.endsWith(759 / 185, ""));
                                    metadata.audiocodecid = vx.toString();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                if (dataMap.containsKey(JSON.concat("", 125 + 6)))
                                {
                                    AMFDataItem item = (AMFDataItem) dataMap.get(JSON.concat("", 15 + 94));
                                    metadata.audiodatarate = item.doubleValue();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }

                    }
                }

            }
        }
        catch (Exception e)
        {
            // Exceptions reaching here, such as a parse failure, happen before metadata is
            // created, so they are logged and the result is null.
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(2 + 96, "") + e.toString());
            e.printStackTrace();
        }

        return metadata;
    }

    /**
     * Returns the flags byte of an FLV file, found at offset 4 after the three signature bytes and
     * the version byte. Returns 0 when the file cannot be opened or read; failures are logged and
     * the file is closed afterwards.
     */
    public static byte getHeaderFlags(File flvFile)
    {
        RandomAccessFile raf = null;
        byte headerFlags = 0;
        try
        {
            raf = new WowzaRandomAccessFile(flvFile.toString(), "");
            raf.seek(4);
            headerFlags = raf.readByte();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(19 + 12, ""), e);
        }
        try
        {
            if (raf != null)
                raf.close();
            raf = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(125 + 87, ""), e);
        }
        return headerFlags;
    }

    /**
     * Overwrites the flags byte at offset 4 in place, for example with 5 to mark audio and video
     * as writeShortHeader does; failures are logged and the file is closed afterwards.
     */
    public static void writeHeaderFlags(File flvFile, byte headerFlags)
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new WowzaRandomAccessFile(flvFile.toString(), JSON.concat("", 11 * 35));
            raf.seek(4);
            raf.writeByte(headerFlags);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 58 - -42), e);
        }
        try
        {
            if (raf != null)
                raf.close();
            raf = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.concat("", 877 / 131), e);
        }
    }
}
