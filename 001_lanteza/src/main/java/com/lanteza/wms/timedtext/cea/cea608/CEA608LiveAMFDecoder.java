/*
 * Turns live AMF caption packets into CEA-608 commands and feeds them to the inherited parser. Any
 * captions or XDS data the parser then has ready go to notifyCaptionsAdded and notifyXDSAdded.
 * parseCaption is called once per packet with its timestamp, and flush forces out buffered text.
 * Both share lastCaptionDTS, which triggers an idle flush when no valid caption data has arrived
 * for idleTimeToFlushDecoder.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.CEADecoderBase;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Decodes CEA 608 commands received in live AMF data.
 * 
 */
public class CEA608LiveAMFDecoder extends CEADecoderBase
{

	private static final String EMPTY_STRING = "";

	private static final Class<?> decoderClass = CEA608LiveAMFDecoder.class;

	public CEA608LiveAMFDecoder(IMediaStream stream) {
		super(stream);
	}

	/**
	 * The parser is flushed before checking for pending output so that text it was still buffering
	 * gets delivered; the idle clock then restarts at flushTimestamp.
	 */
	public void flush(long flushTimestamp) {
		parser.flush();

		if (parser.hasPendingCaption())
			notifyCaptionsAdded(parser.getPendingCaptions());
		if (parser.hasPendingXDSData())
			notifyXDSAdded(parser.getPendingXDSData());

		this.lastCaptionDTS = flushTimestamp;
	}

	public void parseCaption(long dts, byte[] data) {
		boolean hasTimedCaption = true;
		try {
			if (log608AsRaw) {
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				int replace = CommandInterfaceRequestEncoder$1.replace();
				logger.info(String.format(
						CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0
								? "" : LiveStreamRecorderBase$1.regionMatches(66, ""), 137 / 43),
						stream.getContextStr(), dts, DebugUtils.formatBytesInSingleRow(data, 0, data.length)));
			}

			// When no valid triplet has arrived within idleTimeToFlushDecoder, the parser is
			// flushed first, and its output is delivered at the end of this call.
			if (lastCaptionDTS + idleTimeToFlushDecoder <= dts) {
				parser.flush();
				lastCaptionDTS = dts;
			}

			int i = 0;
			int len = data.length;

			// Skip the 4-byte header
			i = i + 4;

			// Get Closed Caption Data
			byte b1 = data[i++];
			boolean process_cc_data_flag = ((b1 & 0x40) > 0);
			boolean additional_data_flag = ((b1 & 0x20) > 0);
			// The low five bits give the triplet count, 0 to 31. With the flags byte at index 4, a
			// count of 2 needs at least 5 + 1 + 6 = 12 bytes. A packet under five bytes throws and
			// is caught below.
			int cc_count = (b1 & 0x1f);

			// Each command takes 3 bytes after the skipped byte
			if (process_cc_data_flag == false || i + 1 + cc_count * 3 > len)
				return;

			// Skip one byte before the commands
			i = i + 1;

			List<CEACommand> commands = new ArrayList<CEACommand>();

			// Parse Commands
			for (int j = 0; j < cc_count; ++j) {
				b1 = data[i++]; // cc header byte (cc_valid / cc_type)
				// Bit 2 marks the triplet valid and the low two bits give its type; invalid
				// triplets still use up their two data bytes.
				boolean cc_valid = ((b1 & 4) > 0);
				short cc_type = (short) (b1 & 3);

				if (!cc_valid) {
					i = i + 2;
					continue;
				}

				// Masking removes sign extension, so bytes 0x94 and 0x2C combine to 0x942C.
				short cc_data_1 = (short) (data[i++] << 8 & 0xFF00);
				short cc_data_2 = (short) (data[i++] & 0xFF);
				short cc_data = (short) (cc_data_1 | cc_data_2);

				commands.add(new CEACommand(cc_type, cc_data));

				// Only valid triplets move the idle clock.
				lastCaptionDTS = dts;
			}

			if (hasTimedCaption && !commands.isEmpty()) {
				CEACommand[] cea608Commands = commands.toArray(new CEACommand[commands.size()]);
				TimedTextCEA timedTextCEA = new TimedTextCEA(dts, dts, cea608Commands);

				if (log608AsSCC && timedTextCEA.hasParseableCommands()) {
					WMSLogger logger = WMSLoggerFactory.getLogger(decoderClass);
					int replace = CommandInterfaceRequestEncoder$1.replace();
					logger.info(String.format(
							CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
									? LiveStreamRecorderBase$1.regionMatches(71, "") : "", -34 - 16),
							stream.getContextStr(), timedTextCEA.getSCCRepresentation()));
				}

				parser.processNext(timedTextCEA);
			}

			if (parser.hasPendingCaption())
				notifyCaptionsAdded(parser.getPendingCaptions());

			if (parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int replace = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0
					? LiveStreamRecorderBase$1.regionMatches(69, "") : "", -49 - 60), e);
			e.printStackTrace();
		}
	}

}
