package com.lanteza.wms.timedtext.cea;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Accepts H264 SEI messages and decodes closed-caption packets.
 */
public class CEALiveSEIMessageDecoder extends CEADecoderBase implements IMediaStreamH264SEINotify {
	private static final String EMPTY_TEXT = "";

	@SuppressWarnings("rawtypes")
	private static final Class loggerClass2 = CEALiveSEIMessageDecoder.class;

	private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();

	public CEALiveSEIMessageDecoder(IMediaStream stream) {
		super(stream);
		stream.addVideoH264SEIListener(this);
	}
	
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages sei) {
		// 7 is the H.264 video codec id
		if (FLVUtils.getVideoCodec(packet) != 7)
			return;

		try {
			long dts = packet.getAbsTimecode();
			long pts = dts;
			byte[] videoBuffer = packet.getData();
			if (videoBuffer.length >= 5) {
				// PTS is the DTS plus the 3-byte offset at position 2 of the packet data
				pts += BufferUtils.byteArrayToLong(videoBuffer, 2, 3);
			}

			if (sei.getMessageCount() > 0) {
				for (int i = 0; i < sei.getMessageCount(); ++i) {
					H264SEIMessage msg = sei.getMessage(i);
	
					if (CEASEIMessageUtils.isCEACaption(msg)) {
						lastCaptionDTS = dts;
						storePendingMessage(pts, msg);
					}
				}
			}

			if (removeExistingCEA) {
				CEASEIMessageUtils.removeCEACaptions(sei);
				sei.setModified(true);
			}

			// Flush the pending messages whose timestamp is not after the current DTS.
			flushPendingMessages(dts);

			// Flush the parser when no caption arrived within the idle time.
			long timeNow = packet.getAbsTimecode();
			if (lastCaptionDTS + idleTimeToFlushDecoder <= timeNow) {
				parser.flush();
			}

			if (parser.hasPendingCaption()) {
				notifyCaptionsAdded(parser.getPendingCaptions());
			}
			if (parser.hasPendingXDSData()) {
				notifyXDSAdded(parser.getPendingXDSData());
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass2);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(93, ""), 92 + 124) + e.toString(), e);
			e.printStackTrace();
		}
	}

	/** 
	 * This stores CEA pending captions into an ordered structure
	 * so we can flush them post-decode by comparing DTS to previous pending.
	 */
	private final void storePendingMessage(long dts, H264SEIMessage caption) {
		H264SEIMessages pendingMessagesList = pendingMessages.get(dts);
		if (pendingMessagesList == null) {
			pendingMessagesList = new H264SEIMessages();
			pendingMessages.put(dts, pendingMessagesList);
		}

		pendingMessagesList.addMessage(caption);
	}

	/**
	 * This takes the DTS of the current frame and parses every pending
	 * CEA caption stored with a timestamp not after it.
	 */
	private final void flushPendingMessages(long referenceFrameDTS) {
		try {
			if (pendingMessages.isEmpty()) {
				return;
			}
	
			final Set<Long> keySet = pendingMessages.keySet();

			// Gather together which pending SEIs can be flushed based on issued DTS.
			final ArrayList<Long> decodableDTSList = new ArrayList<Long>();
			for (final Long k : keySet) {
				// This one isn't decodable yet.
				if (k > referenceFrameDTS) {
					break;
				}
				decodableDTSList.add(k);
			}

			// Flush decodable DTS groups.
			for (final Long decodableDTS : decodableDTSList) {
				// This one isn't decodable yet.
				if (decodableDTS > referenceFrameDTS) {
					break;
				}

				final H264SEIMessages messageList = pendingMessages.remove(decodableDTS);
				if (messageList.isEmpty()) {
					continue;
				}

				// Parse the caption data of each message in this group.
				final int messageCount = messageList.getMessageCount();
				for (int i = 0; i < messageCount; ++i) {
					H264SEIMessage msg = messageList.getMessage(i);

					int seed = LiveStreamRecorderBase$1.regionMatches();
					System.out.printf(LiveStreamRecorderBase$1.regionMatches(17 + 66,
							seed * 2 % seed == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 91)),
						referenceFrameDTS, decodableDTS, BufferUtils.encodeHexString(msg.getPayloadBuffer()));
					
					parseCaptions(decodableDTS, msg);
				}
			}
		} catch (CEALiveSEIMessageDecoderException e) {
		}
	}
	
	private final void parseCaptions(long dts, H264SEIMessage message) {
		boolean isValidForParsing = true;
		try {
			byte[] data = message.getPayloadBuffer();
			int dataLen = data.length;
			int bufferOffset = message.getPayloadOffset();

			if (log608AsRaw) {
				// Dump raw 608 data
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass2);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
						? LiveStreamRecorderBase$1.regionMatches(4, "")
						: "", 55 + 14),
					stream.getContextStr(), DebugUtils.formatBytesInSingleRow(data, bufferOffset, dataLen)));
			}
			
			// Minimum is the header (7), user data type code (1), flags (1) and one skipped byte (1).
			if (bufferOffset + 10 > dataLen) {
				isValidForParsing = false;
			} else {
				// see if captions are enabled
				int userDataTypeCode = data[bufferOffset+7];
				bufferOffset += 8;

				int ltrCCDataPresent = data[bufferOffset];
				boolean processCaption = (ltrCCDataPresent & 0x40) > 0;
				boolean additionalDataPresent = (ltrCCDataPresent & 0x20) > 0;
				int ccCount = (ltrCCDataPresent & 0x1f);
				bufferOffset++;
				
				if (processCaption) {
					// skip one byte and make sure we have enough bytes
					if (++bufferOffset + ccCount * 3 > dataLen) {
						isValidForParsing = false;
					} else {
						ArrayList<CEACommand> commands = new ArrayList<CEACommand>();
						for (int n = 0; n < ccCount; ++n) {
							int ccInvalid = data[bufferOffset++];
							boolean validCC = (ccInvalid & 0x04) > 0;
							int ccdata_h = (ccInvalid & 0x03);

							// Store and move to next command.
							if (validCC || ccdata_h >= 2) {
								int cc_dataA = data[bufferOffset++];
								int code = (short)((cc_dataA << 8) & 0xFF00);
								int cc_dataB = data[bufferOffset++];
								code |= (short)(cc_dataB & 0xFF);

								commands.add(new CEACommand((short)ccdata_h, (short)code, validCC));
							} else {
								// skip the two data bytes of the ignored command
								bufferOffset += 2;
							}
						}

						// if we're going to process the data, then lets add 
						if (isValidForParsing) {
							if (!commands.isEmpty()) {
								// Collect commands together into a CEA caption.
								final TimedTextCEA caption = new TimedTextCEA(
									dts,
									dts,
									commands.toArray(new CEACommand[commands.size()]));
									
								// See if we want to log this.
								if (log608AsSCC && caption.hasParseableCommands()) {
									WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass2);
									int seed = CommandInterfaceRequestEncoder$1.replace();
									logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
											? CommandInterfaceRequestEncoder$1.replace("", 69)
											: "", 119 + 8),
										stream.getContextStr(), caption.getSCCRepresentation()));
								}
								
								// Process the CEA character commands.
								parser.processNext(caption);
							}
						} else if (maximumWarnMessages <= 0 || numLogMessages < maximumWarnMessages) {
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass2);
							int seed = CommandInterfaceRequestEncoder$1.replace();
							String format = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
									? CommandInterfaceRequestEncoder$1.replace("", 110)
									: "", 15 - -4);
							int seed2 = CommandInterfaceRequestEncoder$1.replace();
							logger.warn(String.format(format,
								CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 != 0
										? CommandInterfaceRequestEncoder$1.replace("", 6)
										: "", 149 / 40),
								stream.getContextStr(),
								DebugUtils.formatBytes(data, message.getPayloadOffset(), message.getPayloadLen(), false)));
							numLogMessages++;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass2);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0
					? "" : LiveStreamRecorderBase$1.regionMatches(10, ""),
					454 / 72) + e.toString(), e);
			e.printStackTrace();
		}
	}

	@Override
	public IMediaStream getStream() {
		return stream;
	}
}
