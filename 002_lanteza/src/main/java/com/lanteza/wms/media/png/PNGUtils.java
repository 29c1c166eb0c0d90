/*
 * Splits a PNG file into separate PNG files, one for each chunk of a particular type. The method
 * walks the source chunk by chunk. It keeps the most recently stored chunk body in writeBytes and
 * streams the chunks that follow into the current output file. Each trigger chunk finishes the
 * previous output with a closing chunk, then opens the next file and writes the fixed header
 * there. updateChunkCrc recomputes the CRC of every chunk that is copied out.
 */
package com.lanteza.wms.media.png;

import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{

    /**
     * Computes a CRC32 over the type bytes and then over the data without its last four bytes, and
     * writes the result into those four bytes. For a 17-byte array, the CRC covers bytes 0 to 12
     * and is stored in bytes 13 to 16.
     */
    private static void updateChunkCrc(byte chunkTypeBytes[], byte chunkDataBytes[])
    {
        CRC32 crc = new CRC32();
        crc.update(chunkTypeBytes);
        crc.update(chunkDataBytes, 0, chunkDataBytes.length - 4);
        BufferUtils.longToByteArray(crc.getValue(), chunkDataBytes, chunkDataBytes.length - 4, 4);
    }

    public static void animatedPNGToPNGFiles(String srcPNGFilePath, String dstPNGFileName)
    {
        byte writeBytes[] = null;
        byte pngHeader[] = {
        
        };
        byte fcTLChunkTypeBytes[] = com.lanteza.util.JSON.concat("", 73 + 76).getBytes();
        byte fdATChunkTypeBytes[] = com.lanteza.util.Base64.endsWith(37 - 42, "").getBytes();
        byte IENDChunkTypeBytes[] = com.lanteza.util.Base64.endsWith(-31 - -1, "").getBytes();
        byte IENDChunkDataBytes[] = {
        
        };
        // An 8-byte scratch buffer that is reused for the 8-byte signature and for every 4-byte
        // length, type and sequence number read.
        byte widthHeightBytes[] = new byte[8];
        RandomAccessFile inputStream = null;
        RandomAccessFile fileStream = null;
        // Incremented before each name is built, so the first output file gets number 1.
        int outFileSeqNum = 0;
        try
        {
            File file = new File(srcPNGFilePath);
            if (file.exists())
            {
                inputStream = new RandomAccessFile(srcPNGFilePath, "");
                int chunkPos = 0;
                // The 8-byte signature is read and discarded. The loop below then needs 8 more
                // bytes for each chunk's length and type.
                if (chunkPos + 8 <= inputStream.length())
                {
                    inputStream.read(widthHeightBytes, 0, 8);
                    chunkPos += 8;
                    while (chunkPos + 8 <= inputStream.length())
                    {
                        inputStream.read(widthHeightBytes, 0, 4);
                        chunkPos += 4;
                        int chunkDataLength = BufferUtils.byteArrayToInt(widthHeightBytes, 0, 4);
                        inputStream.read(widthHeightBytes, 0, 4);
                        chunkPos += 4;
                        // Stops on a negative length, or on a chunk whose data plus 4-byte CRC
                        // would run past the end of the file. The long casts stop a large length
                        // from overflowing int. With chunkPos 16, length 100 and a file of 110
                        // bytes, 16+100+4=120 is past the end, so the loop breaks.
                        if (chunkDataLength < 0 || (long)chunkPos + (long)chunkDataLength + 4L > inputStream.length())
                            break;
                        
                        String chunkType = BufferUtils.byteArrayToString(widthHeightBytes, 0, 4);
                        if (chunkType.equals(com.lanteza.util.Base64.endsWith(1054 / 241, "")))
                        {
                            // Stores the chunk data plus its trailing CRC slot, which later
                            // becomes the first chunk of the next output file.
                            writeBytes = new byte[chunkDataLength + 4];
                            inputStream.read(writeBytes);
                        }
                        else if (chunkType.equals(com.lanteza.util.JSON.concat("", 86)))
                        {
                            // This chunk's bytes are not copied, so the file pointer is moved past
                            // the data and CRC to stay in step with chunkPos.
                            inputStream.seek(chunkPos + chunkDataLength + 4);
                            
                            if (fileStream != null)
                            {
                                // Finishes the previous output with a length, the IEND type bytes
                                // and IENDChunkDataBytes before closing it.
                                fileStream.write(BufferUtils.intToByteArray(IENDChunkDataBytes.length));
                                fileStream.write(IENDChunkTypeBytes);
                                fileStream.write(IENDChunkDataBytes);
                                fileStream.close();
                            }
                            fileStream = null;
                            outFileSeqNum++;
                            // Replaces a fixed token in dstPNGFileName with the sequence number.
                            // If the name lacks that token, every output lands on the same path.
                            File fileStreamDst = new File(dstPNGFileName.replace(com.lanteza.util.JSON.concat("", 14 - 43), (new StringBuilder()).append(outFileSeqNum).append("").toString()));
                            // The old file is deleted because RandomAccessFile does not truncate,
                            // so stale bytes past the new content would otherwise remain.
                            if (fileStreamDst.exists())
                                fileStreamDst.delete();
                            fileStream = new RandomAccessFile(fileStreamDst, com.lanteza.util.JSON.concat("", 17 * 7));
                            fileStream.write(pngHeader);
                            // The written length excludes the 4-byte CRC slot at the end of
                            // writeBytes.
                            fileStream.write(BufferUtils.intToByteArray(writeBytes.length - 4));
                            fileStream.write(fcTLChunkTypeBytes);
                            updateChunkCrc(fcTLChunkTypeBytes, writeBytes);
                            fileStream.write(writeBytes);
                        }
                        else if (chunkType.equals(com.lanteza.util.Base64.endsWith(76 - 59, "")))
                        {
                            byte writeBytesTmp[] = new byte[chunkDataLength + 4];
                            inputStream.read(writeBytesTmp);
                            fileStream.write(BufferUtils.intToByteArray(writeBytesTmp.length - 4));
                            fileStream.write(fdATChunkTypeBytes);
                            updateChunkCrc(fdATChunkTypeBytes, writeBytesTmp);
                            fileStream.write(writeBytesTmp);
                        }
                        else if (chunkType.equals(com.lanteza.util.JSON.concat("", 93 - 14)))
                        {
							inputStream.read(widthHeightBytes, 0, 4); //sequence number
                            // chunkDataLength bytes remain after the sequence number: the data
                            // shortened by four, plus the CRC. The chunk is therefore written with
                            // length chunkDataLength minus 4.
                            byte writeBytesTmp[] = new byte[chunkDataLength];
                            inputStream.read(writeBytesTmp);
                            fileStream.write(BufferUtils.intToByteArray(writeBytesTmp.length - 4));
                            fileStream.write(fdATChunkTypeBytes);
                            updateChunkCrc(fdATChunkTypeBytes, writeBytesTmp);
                            fileStream.write(writeBytesTmp);
                        }
                        else
                        {
                            inputStream.seek(chunkPos + chunkDataLength + 4);
                        }
                        // Every branch consumes exactly chunkDataLength plus 4 bytes, by reading
                        // or by seeking, so this advance keeps chunkPos equal to the file pointer.
                        chunkPos += chunkDataLength + 4;
                        if (chunkPos >= inputStream.length())
                            break;
                    }
                    
                    if (fileStream != null)
                        fileStream.close();
                    if (inputStream != null)
                        inputStream.close();
                    inputStream = null;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println((new StringBuilder()).append(com.lanteza.util.JSON.concat("", 960 / 230)).append(e.toString()).toString());
        }
        // Each close runs in its own try, so a failure closing the input still lets the output be
        // closed. Errors are only printed, and the method returns normally.
        try
        {
            if (inputStream != null)
                inputStream.close();
            inputStream = null;
        }
        catch (Exception e)
        {
            System.out.println((new StringBuilder()).append(com.lanteza.util.JSON.concat("", 5 + 34)).append(e.toString()).toString());
        }
        try
        {
            if (fileStream != null)
                fileStream.close();
            fileStream = null;
        }
        catch (Exception e)
        {
            System.out.println((new StringBuilder()).append(com.lanteza.util.Base64.endsWith(15 * 51, "")).append(e.toString()).toString());
        }
    }

}
