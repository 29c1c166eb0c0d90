/*
 * Writes a diagnostic snapshot of one request packet to a new text file under the virtual host's
 * home directory. The single static method builds a date-stamped base name and picks a file name
 * that is not taken yet. It then writes header lines about the host, and about the client, stream
 * and AMF object when present. Last comes a hex dump of the packet bytes, with the row holding the
 * current read position marked. Every exception raised along the way is caught and logged, so
 * callers never see it.
 */
package com.lanteza.wms.util;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Has no fields, so the static method can be called without an instance.
 */
public class RequestUtils
{

    public RequestUtils()
    {
    }

    /**
     * Dumps the first length bytes of buffer, with position an offset inside them. host must be
     * non-null because its home path and name are read. client, stream and amfObj may each be
     * null, and a null one just drops its lines from the dump.
     */
    public static void dumpRequestPacket(String name, byte[] buffer, int length, int position, IVHost host, Client client, IMediaStream stream, AMFObj amfObj,
            String description)
    {
        try
        {
            String homePath = host.getHomePath();
            Date date = new Date();
            int formatKey = 367 / 86;
            int seed = LiveStreamRecorderBaseStrings.regionMatches();
            // The formatter uses the system default time zone and locale, so the same instant can
            // give different file names on servers set up differently.
            FastDateFormat dateFormat = FastDateFormat.getInstance(LiveStreamRecorderBaseStrings.regionMatches(formatKey, seed * 3 % seed == 0 ? ""
                    : CommandInterfaceRequestEncoderStrings.replace("", 57)), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            seed = LiveStreamRecorderBaseStrings.regionMatches();
            String pathPart = LiveStreamRecorderBaseStrings.regionMatches(49 * 35, seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(72, "") : "");
            seed = LiveStreamRecorderBaseStrings.regionMatches();
            // The formatted current time is part of the base name, so dumps under one name at
            // different times land in separate files. Names that still clash are resolved by the
            // counter loop below.
            String basePath = homePath + pathPart + name + LiveStreamRecorderBaseStrings.regionMatches(101 + 59, seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(120, "") : "") + dateFormat.format(date);
            seed = LiveStreamRecorderBaseStrings.regionMatches();
            String dumpDirName = LiveStreamRecorderBaseStrings.regionMatches(122 - 83, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(100, ""));
            File dumpDir = new File(homePath + dumpDirName);
            // mkdir creates only the last path level, and its boolean result is not checked.
            if(!dumpDir.exists())
                dumpDir.mkdir();
            int count = 0;
            seed = LiveStreamRecorderBaseStrings.regionMatches();
            String extension = LiveStreamRecorderBaseStrings.regionMatches(20 + 82, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 122));
            File dumpFile;
            int suffixKey;
            String suffixText;
            String numberedPath;
            // append a counter until the file name is not taken yet
            for(dumpFile = new File(basePath + extension); dumpFile.exists(); dumpFile = new File(numberedPath + LiveStreamRecorderBaseStrings.regionMatches(suffixKey, suffixText))) {
                // count starts at 0, so the first retry appends 1, then 2, and so on. The loop
                // stops at the first name that does not exist: with the plain name and the one
                // numbered 1 both present, the dump goes to the one numbered 2.
                count++;
                numberedPath = basePath + "" + count + "";
                suffixKey = 607 / 107;
                seed = LiveStreamRecorderBaseStrings.regionMatches();
                suffixText = seed * 3 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(71, "");
            }

            PrintWriter writer = new PrintWriter(new FileOutputStream(dumpFile, false));
            seed = LiveStreamRecorderBaseStrings.regionMatches();
            writer.println(LiveStreamRecorderBaseStrings.regionMatches(43 - 61, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 98) : "") + host.getName());
            // Application and instance names are written only when the client has an app instance,
            // while the client id is written for any non-null client.
            if(client != null) {
                if(client.getAppInstance() != null) {
                    seed = LiveStreamRecorderBaseStrings.regionMatches();
                    writer.println(LiveStreamRecorderBaseStrings.regionMatches(-10 - 6, seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(114, "") : "") + client.getApplication().getName());
                    seed = LiveStreamRecorderBaseStrings.regionMatches();
                    writer.println(LiveStreamRecorderBaseStrings.regionMatches(-56 - -27, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(55, "")) + client.getAppInstance().getName());
                }
                seed = LiveStreamRecorderBaseStrings.regionMatches();
                writer.println(LiveStreamRecorderBaseStrings.regionMatches(61 * 63, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 61) : "") + client.getClientId());
            }
            if(stream != null) {
                seed = LiveStreamRecorderBaseStrings.regionMatches();
                writer.println(LiveStreamRecorderBaseStrings.regionMatches(-51 - -18, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(104, "") : "") + stream.getSrc());
                seed = LiveStreamRecorderBaseStrings.regionMatches();
                // Size, missing count and timecode are joined with empty strings, so the three
                // values appear next to each other on one line.
                writer.println(LiveStreamRecorderBaseStrings.regionMatches(-40 - 17, seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(13, "") : "") + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
                seed = LiveStreamRecorderBaseStrings.regionMatches();
                writer.println(LiveStreamRecorderBaseStrings.regionMatches(107 + 28, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(60, "") : "") + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
                seed = LiveStreamRecorderBaseStrings.regionMatches();
                writer.println(LiveStreamRecorderBaseStrings.regionMatches(30 + 51, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 110) : "") + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
            }
            if(amfObj != null) {
                int objKey = 1253 / 184;
                seed = LiveStreamRecorderBaseStrings.regionMatches();
                writer.println(LiveStreamRecorderBaseStrings.regionMatches(objKey, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(113, "") : "") + amfObj.toString());
            }
            int lengthKey = 422 / 120;
            seed = LiveStreamRecorderBaseStrings.regionMatches();
            writer.println(LiveStreamRecorderBaseStrings.regionMatches(lengthKey, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 54) : "") + length);
            seed = LiveStreamRecorderBaseStrings.regionMatches();
            writer.println(LiveStreamRecorderBaseStrings.regionMatches(10 + 120, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(26, "") : "") + position);
            int descriptionKey = 1678 / 253;
            seed = LiveStreamRecorderBaseStrings.regionMatches();
            writer.println(LiveStreamRecorderBaseStrings.regionMatches(descriptionKey, seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(9, "") : "") + description);
            writer.println("");
            // System.arraycopy throws if length exceeds buffer.length, and a negative length fails
            // when the array is created. Either exception goes to the catch block, so the hex dump
            // is not written.
            byte[] packet = new byte[length];
            System.arraycopy(buffer, 0, packet, 0, length);
            // position / 16 picks the marked row and position % 16 gives its hex column. For
            // example, position 37 marks row 2 with the prefix 5. A position beyond the last
            // dumped row marks no row.
            int markedRow = position / 16;
            String[] lines = DebugUtils.formatBytes(packet).split("\n");
            for(int row = 0; row < lines.length; row++) {
                String linePrefix;
                // the row holding the position is prefixed with its hex column
                if(row == markedRow)
                    linePrefix = "" + Integer.toHexString(position % 16) + "";
                else {
                    seed = LiveStreamRecorderBaseStrings.regionMatches();
                    linePrefix = LiveStreamRecorderBaseStrings.regionMatches(3 * 39, seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(100, "") : "");
                }
                writer.println(linePrefix + lines[row]);
            }

            // Closing flushes the buffered text to the file, and it happens only when every step
            // before it succeeded.
            writer.close();
        }
        catch(Exception exception)
        {
            // Errors from building the name, opening the file or copying the buffer end here. They
            // are logged under the RequestProcessData logger and not rethrown.
            WMSLogger logger = WMSLoggerFactory.getLogger(RequestProcessData.class);
            int seed = LiveStreamRecorderBaseStrings.regionMatches();
            logger.error(LiveStreamRecorderBaseStrings.regionMatches(117 - 42, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 15) : ""), exception);
        }
    }
}
