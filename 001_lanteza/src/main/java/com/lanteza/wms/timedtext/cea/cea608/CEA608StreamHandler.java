package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea.CEASEIMessageUtils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/*
 * Listens for caption text delivered in data events on a stream, converts it to CEA608 caption commands
 * and inserts those commands into the SEI messages of H264 video packets.
 * Text can also be queued directly with addClosedCaptionText.
 */
public class CEA608StreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify {

	class CCTextBlock {
		public String text = null;
		
		public CCTextBlock(String text) {
			this.text = text;
		}
	}
	class CCCommandSet {
		public short ccCommands[] = null;
		public int cpos = 0;
		
		public boolean isEmpty() {
			return cpos >= ccCommands.length;
		}
	}
	
	private List<CCTextBlock> textBlocks = new ArrayList<CCTextBlock>();
	private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
	private int nalUnitLength = -1;
	private Object lock = new Object();
	private long lastEmptyTimeMillis = -1;
	
	private int maxDisplayTime = 10000;			// 0 means captions will never expire
	private int commandsPerFrame = 31;			// Max number of caption commands written into a single frame
	private int seiPayloadType = 4;				// H264 SEI payload type for captions
	private int channel = 0;					// Index into the channel control code tables
	private int maxLineLength = 32;				// Max number of characters visible on a line before starting a new line
	private int color = 0;						// Index into the row preamble color table
	private String characterSet;				// Special character set, set in the constructor
	private boolean transcodeLogPending = true;
	private boolean enableTranscoderResults = false;
	private boolean removeExistingCEA608;
	private boolean logOnTextDataEvents = false;
	private WMSLogger logger;

	public CEA608StreamHandler() {
		super();
		int charsetKey = CommandInterfaceRequestEncoder$1.replace();
		characterSet = CommandInterfaceRequestEncoder$1.replace(charsetKey * 2 % charsetKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 58) : "", 63 * 25);
	}

	@Override
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList paramList) {
		
		AMFDataList list = paramList;
		
		// Text from transcoder results is only used when enableTranscoderResults is set
		if(!stream.isTranscodeResult() || enableTranscoderResults) {

			CCTextBlock ctb = null;
	
			String strContent = extractText(list);
			if (strContent != null) {
				ctb = new CCTextBlock(strContent);
			}
	
			if (ctb != null) {
				if (logOnTextDataEvents) {
					String textData = ctb.text.replaceAll("\n", "");
					int prefixKey = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(19 + 3, prefixKey * 4 % prefixKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""));
					String contextStr = stream.getContextStr();
					int suffixKey = LiveStreamRecorderBase$1.regionMatches();
					logger.info(prefix + contextStr + LiveStreamRecorderBase$1.regionMatches(85 + 71, suffixKey * 2 % suffixKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, "")) + textData);
				}
				
				synchronized (this.lock) {
					this.textBlocks.add(ctb);
				}
			}
		} 
		else if (transcodeLogPending)
		{
			int prefixKey = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(39 * 17, prefixKey * 5 % prefixKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 100) : "");
			String contextStr = stream.getContextStr();
			int suffixKey = LiveStreamRecorderBase$1.regionMatches();
			logger.info(prefix + contextStr + LiveStreamRecorderBase$1.regionMatches(721 / 228, suffixKey * 2 % suffixKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 120)));
			transcodeLogPending = false;
		}
	}

	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket vPacket, H264SEIMessages seiMessages) {
		
		// The vhost's caption conversion context holds custom mappings of plain text to special characters
		CEACaptionConversionContext ctx = getConversionContext(stream);
		
		// 7 is the FLV codec id for H264
		if (FLVUtils.getVideoCodec(vPacket) != 7) {

			// Drop pending caption text when the video is not H264
			synchronized (this.lock) {
				this.textBlocks.clear();
			}
			return;
		}
		
		if (removeExistingCEA608)
		{
			CEASEIMessageUtils.removeCEACaptions(seiMessages);
		}

		List<CCTextBlock> temps = null;

		// Take the pending caption blocks; they are turned into command sets
		// that are then written into the SEI messages of the video packets
		synchronized (this.lock) {

			if (this.textBlocks.size() > 0) {
				temps = new ArrayList<CCTextBlock>();
				temps.addAll(this.textBlocks);
				this.textBlocks.clear();
			}
		}
		
		// Process any caption blocks we received and build a new commandSet
		if (temps != null) {
			for (CCTextBlock ctb : temps) {
				CCCommandSet set = buildCommandSet(ctb.text, ctx);
				if (set == null)
					break;
				synchronized (this.lock) {
					this.commandSets.add(set);
				}
			}
		}

		CCCommandSet set = null;
		synchronized (this.lock) {
			if (this.commandSets.size() > 0) {
				set = this.commandSets.get(0);
			}
		}

		long timecode = System.currentTimeMillis();

		if (set != null) {

			// Captions are not written into frames of type 3
			if (getFrameType(stream, vPacket) != 3) {
				
				lastEmptyTimeMillis = -1;

				int nChunkSize = (set.ccCommands.length - set.cpos);
				if (nChunkSize > commandsPerFrame)
					nChunkSize = commandsPerFrame;

				byte[] seiInfo = buildSeiPayload(set.ccCommands, set.cpos, nChunkSize);

				if (seiInfo != null) {
					set.cpos += nChunkSize;
					seiMessages.setModified(true);
					seiMessages.addMessage(new H264SEIMessage(seiPayloadType, seiInfo, 0, seiInfo.length));
				}
			}

			if (set.isEmpty()) {
				synchronized (this.lock) {
					this.commandSets.remove(set);
					if (this.commandSets.size() <= 0)
						this.lastEmptyTimeMillis = timecode;
				}
			}
		}

		if (maxDisplayTime > 0 && 
				lastEmptyTimeMillis >= 0 && 
				((timecode - lastEmptyTimeMillis) >= maxDisplayTime)) {

			lastEmptyTimeMillis = -1;

			short ccCommands[] = new short[2];
			ccCommands[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			ccCommands[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];

			byte[] seiInfo = buildSeiPayload(ccCommands, 0, ccCommands.length);
			if (seiInfo != null) {

				seiMessages.setModified(true);
				seiMessages.addMessage(new H264SEIMessage(seiPayloadType, seiInfo, 0, seiInfo.length));
			}
		}
	}
	
	// Helper to return the caption conversion context
	private final CEACaptionConversionContext getConversionContext(IMediaStream stream) { 
		
		if (stream == null) {
			return null;
		}
		
		IClient client = stream.getClient();
		
		if (client == null) {
			return null;
		}
		
		IVHost vhost = client.getVHost();
		if (vhost == null) {
			return null;
		}
		
		return vhost.getCEACaptionConversionContext();
	}

	
	// Public method to queue plain caption text supplied directly by the application.
	public void addClosedCaptionText(String textData) {

		CCTextBlock ctb = new CCTextBlock(textData);
		int prefixKey = CommandInterfaceRequestEncoder$1.replace();
		logger.info(CommandInterfaceRequestEncoder$1.replace(prefixKey * 3 % prefixKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(62, ""), 644 / 110) + ctb.text);

		synchronized (this.lock) {
			this.textBlocks.add(ctb);
		}
	}

	// Packages up any control codes and CC data with the SEI payload identification.
	private final byte[] buildSeiPayload(short ccCommands[], int offset, int length) {
		
		int pos = 0;
		byte[] info = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length
				+ 1 + 1 + 1 // header bytes
				+ length * 3 + 1];

		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, info, pos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		pos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

		info[pos++] = (byte) 0x03;
		info[pos++] = (byte) (0xc0 | length);		// flags with the command count in the low bits
		info[pos++] = (byte) 0xff;
		
		// for each closed caption append pkt_start, odd_parity_byte1, odd_parity_byte_2
		for (int i = 0; i < length; i++) {
		
			info[pos++] = (byte) 0xfc;				// Always 0xfc
			info[pos++] = ClosedCaptionCEA608Utils.calcParity((byte) ((ccCommands[offset + i] >> 8) & 0xff));
			info[pos++] = ClosedCaptionCEA608Utils.calcParity((byte) (ccCommands[offset + i] & 0xff));
		}

		info[pos++] = (byte) 0xff;					// marker bits
		return info;
	}

	// Returns the H264 frame type, also known as slice type, for a media packet.
	private final int getFrameType(IMediaStream stream, AMFPacket vPacket) {
		
		int frameType = FLVUtils.getVideoFrameType(vPacket);
		
		// Only packets of FLV frame type 2 are inspected further
		if (frameType != 2) {

			return frameType;
		}
		else if (vPacket.getSize() <= 5) {

			return frameType;
		}

		byte[] data = vPacket.getData();
		int pos = 5;

		// The NAL unit length is read once from the codec config.
		if (nalUnitLength < 0) {	
			nalUnitLength = getNalUnitLength(stream, vPacket.getAbsTimecode());
		}

		return H264Utils.extractFrameType(data, pos, data.length - pos, nalUnitLength);
	}

	// Returns encoded length of the NAL unit.
	private final int getNalUnitLength(IMediaStream stream, long timecode) {
		try {
			int nLength = 4;

			AMFPacket codecInfoPacket = stream.getVideoCodecConfigPacket(timecode);
			if (codecInfoPacket != null) {

				byte[] data = codecInfoPacket.getData();
				int len = codecInfoPacket.getSize();

				if (data != null && len > 5) {
					H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(data, 5);
					if (codecInfo != null) {
						nLength = codecInfo.getNALUnitLen();
					}
				}
			}

			return nLength;
		} catch (CEA608StreamHandler$Exception ex) {
			// Should not get here
		}

		return 0;
	}

	// Returns the caption text carried in the data event arguments.
	private final String extractText(AMFDataList list) {

		String text = null;

		if (list.size() < 2) {
			return text;
		}

		int listIndex = 1;
		String eventName = list.getString(0);
		int eventKey = LiveStreamRecorderBase$1.regionMatches();

		if (eventName.equals(LiveStreamRecorderBase$1.regionMatches(8 + 17, eventKey * 4 % eventKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 52) : ""))) {

			// 2 is the AMF string type
			if (list.get(1).getType() == 2) {

				String textType = list.getString(1).toLowerCase();
				int typeKey = LiveStreamRecorderBase$1.regionMatches();
				if (!textType.equals(LiveStreamRecorderBase$1.regionMatches(62 + 98, typeKey * 2 % typeKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : ""))) {
					return text;
				}

				listIndex++;
			}
			else {
				return text;
			}
		}

		// 3 is the AMF object type, 8 the AMF mixed array type
		if (list.getType(listIndex) == 3 || list.getType(listIndex) == 8)
		{
			AMFDataObj dataObj = list.getObject(listIndex);
			int fieldKey = LiveStreamRecorderBase$1.regionMatches();
			text = dataObj.getString(LiveStreamRecorderBase$1.regionMatches(30 - 19, fieldKey * 5 % fieldKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, "")));
		}

		return text;
	}
	
	// Splits the provided text into lines.
	private final List<String> splitPlainLines(String inText) {

		List<String> lines = null;

		try {
			lines = new ArrayList<String>();
			
			for (String textLine : TimedTextConversionUtils.breakOnHtmlBreaks(inText)) {
				
				String strippedLine = TimedTextConversionUtils.removeHtml(textLine);
				List<String> wrappedLines = wrapText(strippedLine, maxLineLength);
				
				lines.addAll(wrappedLines);
			}
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
			lines = null;
		}

		return lines;
	}

	// Wraps the provided text
	private final List<String> wrapText(String text, int maxLineLength) {

		List<String> wrappedLines = new ArrayList<String>();

		String textValue = text.trim();

		while (true) {

			String textLine;

			if (textValue.length() <= maxLineLength) {
				textLine = textValue;
				textValue = "";
			}
			else {

				int lastIndex = -1;
				for (int i = maxLineLength; i >= 0; i--) {
					
					if (Character.isWhitespace(textValue.charAt(i))) {
					
						lastIndex = i;
						break;
					}
				}

				if (lastIndex >= 0) {

					textLine = textValue.substring(0, lastIndex);
					textValue = textValue.substring(lastIndex + 1);
				}
				else {

					textLine = textValue.substring(0, maxLineLength);
					textValue = textValue.substring(maxLineLength);
				}
			}

			wrappedLines.add(textLine.trim());
			textValue = textValue.trim();
			if (textValue.length() <= 0)
				break;
		}

		return wrappedLines;
	}

	private final byte[] encodeCharacter(CEACaptionConversionContext ctx, String text, int position) {

		byte[] encoded = null;
		
		try {

			encoded = ClosedCaptionCEA608Utils.charUTF8ToCAE608(ctx, text, position, characterSet, channel);
		}
		catch (CEA608StreamHandler$Exception ex) {
			// Should never get here
		}

		return encoded;
	}

	// Returns the character count for all of the encoded strings.
	private final int countCommandBytes(CEACaptionConversionContext ctx, List<String> lines) {
		
		int nCount = 0;

		for (String text : lines) {
			
			int nSubCount = 0;
			
			for (int pos = 0; pos < text.length(); pos++) {
				
				byte ccChars[] = encodeCharacter(ctx, text, pos);
				
				for (int i = 0; i < ccChars.length; i++) {
					
					int b = (ccChars[i] & 0xff);
					
					if (b < 0x20 && (nSubCount % 2) > 0)								// Check for control codes 
						nSubCount++;
					
					nSubCount++;
				}
			}

			if ((nSubCount % 2) > 0) {
				nSubCount++;
			}

			nCount += nSubCount;
		}

		return nCount;
	}

	// Builds commands to erase, add and display captions
	private final CCCommandSet buildCommandSet(String text, CEACaptionConversionContext ctx) {

		CCCommandSet commandSet = new CCCommandSet();

		List<String> lines = splitPlainLines(text);
		
		int nByteCount = countCommandBytes(ctx, lines);

		commandSet.ccCommands = new short[3 + (lines.size() * 2) + (nByteCount / 2) + 2];

		int pos = 0;

		// Start with the ENM and RCL control codes and the first row preamble.
		commandSet.ccCommands[pos++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
		commandSet.ccCommands[pos++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
		commandSet.ccCommands[pos++] = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]);

		int nStartPos = 0;
		int nMaxLines = 15;

		// Align to bottom
		nStartPos = nMaxLines - lines.size();
		if (nStartPos < 0)
			nStartPos = 0;

		// Add each line of text that we want to display.
		for (int i = 0; i < Math.min(lines.size(), nMaxLines); i++) {

			int nSubCount = 0;

			commandSet.ccCommands[pos++] = (short) (0xffff & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][nStartPos + i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][nStartPos + i]));
			commandSet.ccCommands[pos++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel];

			String line = lines.get(i);
			
			for (int k = 0; k < line.length(); k++) {
			
				byte ccChars[] = encodeCharacter(ctx, line, k);

				for (int j = 0; j < ccChars.length; j++) {
				
					int b = (ccChars[j] & 0xff);
					if (b < 0x20 && (nSubCount % 2) > 0) {
						// Control codes start a new command, so pad the current one
						commandSet.ccCommands[pos] |= 0x80;
						nSubCount++;
						pos++;
					}

					if ((nSubCount % 2) > 0) {
			
						commandSet.ccCommands[pos] |= ccChars[j];
						nSubCount++;
						pos++;
					}
					else {

						commandSet.ccCommands[pos] = (short) ccChars[j];
						nSubCount++;
						commandSet.ccCommands[pos] <<= 8;
					}
				}
			}

			if ((nSubCount % 2) > 0) {

				commandSet.ccCommands[pos] |= 0x80;			// pad so we don't end up with 00
				pos++;
			}
		}

		// Finish with the EDM and EOC control codes
		commandSet.ccCommands[pos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
		commandSet.ccCommands[pos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
		
		return commandSet;
	}

	/**
	 * Returns the maximum display time for CEA608 captions in milliseconds.
	 *
	 * @return The maximum time that a caption stays on the screen after its commands were sent before it is cleared; 0 disables this.
	 */
	public int getMaxDisplayTime() {
		return maxDisplayTime;
	}

	/**
	 * Sets the maximum display time for CEA608 captions in milliseconds.
	 *
	 * @param maxDisplayTime
	 *            The maximum time for CEA608 captions to be displayed.
	 */
	public void setMaxDisplayTime(int maxDisplayTime) {
		try {
			this.maxDisplayTime = maxDisplayTime;	
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
		}
	}

	/**
	 * Returns the value of commandsPerFrame.
	 */
	public int getCommandsPerFrame() {
		return commandsPerFrame;
	}

	/**
	 * Sets the maximum number of CEA608 commands that can be associated with a frame.
	 *
	 * @param commandsPerFrame
	 *            The maximum number of CEA608 commands that can be associated with a frame
	 */
	public void setCommandsPerFrame(int commandsPerFrame) {
		try {
			this.commandsPerFrame = commandsPerFrame;
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
		}
	}


	/**
	 * Returns the closed caption channel.
	 */
	public int getChannel() {
		return channel;
	}

	/**
	 * Sets the closed caption channel.
	 *
	 * @param channel
	 *            Index into the channel control code tables
	 */
	public void setChannel(int channel) {
		try {
			this.channel = channel;
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
		}
	}

	/**
	 * Returns the code indicating the color of the text.
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the code indicating the color of the text.
	 *
	 * @param color
	 *            Index into the row preamble color table.
	 */
	public void setColor(int color) {
		try {
			this.color = color;
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
		}
	}
		
	// The character set to use for displaying alternate and additional characters for CEA608
	public String getCharacterSet(){
		return characterSet;
	}
	
	public void setCharacterSet(String charset) {
		try {
			this.characterSet = charset;
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
		}
	}
	
	public void setEnableTranscoderResults(boolean enable) {
		try {
			this.enableTranscoderResults = enable;
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
		}
	}

	public void setRemoveExistingCEA608(boolean remove) {
		try {
			this.removeExistingCEA608 = remove;
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
		}
	}
	
	public void setLogOnTextDataEvents(boolean shouldLog) {
		try {
		this.logOnTextDataEvents = shouldLog;
		}
		catch(CEA608StreamHandler$Exception ex) {
			// Should never get here
		}
	}
	
	public void setLogger(WMSLogger logger) {
			try {
			this.logger = logger;
			}
			catch(CEA608StreamHandler$Exception ex) {
				// Should never get here
			}
	}
}
