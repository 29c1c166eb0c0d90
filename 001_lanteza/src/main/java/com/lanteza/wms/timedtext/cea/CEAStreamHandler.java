/*
 * Turns caption text that arrives as stream data events into CEA-608 and CEA-708 caption data,
 * which it adds to H.264 video frames as SEI messages. onCallback parses each event into text
 * blocks keyed 608 or 708 and parks them in pendingBlocks. On each video packet, onVideoH264Packet
 * takes those blocks and turns them into 608 command sets or 708 service blocks packed into
 * caption channel packets. It then drains these queues, a bounded number of cc pairs per frame,
 * into one SEI message, which can also be fed to a timed text converter. A codec info listener
 * resizes the per-frame pair budget and the 708 window width.
 */
package com.lanteza.wms.timedtext.cea;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.stream.MediaStreamActionNotifyBase;
import com.lanteza.wms.timedtext.cea.cea608.CCCommandSet608;
import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea.cea708.CEA708Command;
import com.lanteza.wms.timedtext.cea.cea708.CaptionChannelPacket;
import com.lanteza.wms.timedtext.cea.cea708.CaptionType;
import com.lanteza.wms.timedtext.cea.cea708.CharacterCommand;
import com.lanteza.wms.timedtext.cea.cea708.ClearWindowsCommand;
import com.lanteza.wms.timedtext.cea.cea708.DeleteWindowsCommand;
import com.lanteza.wms.timedtext.cea.cea708.PenAttributes;
import com.lanteza.wms.timedtext.cea.cea708.PenColor;
import com.lanteza.wms.timedtext.cea.cea708.PenLocation;
import com.lanteza.wms.timedtext.cea.cea708.PenStyle;
import com.lanteza.wms.timedtext.cea.cea708.Service;
import com.lanteza.wms.timedtext.cea.cea708.ServiceBlock;
import com.lanteza.wms.timedtext.cea.cea708.ToggleWindowsCommand;
import com.lanteza.wms.timedtext.cea.cea708.Window;
import com.lanteza.wms.timedtext.cea.cea708.WindowAttributes;
import com.lanteza.wms.timedtext.cea.cea708.WindowPosition;
import com.lanteza.wms.timedtext.cea.cea708.WindowStyle;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CEAStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
{
	private static final String className = CEAStreamHandler.class.getSimpleName();

	private static final int defaultColumns = 32;

	// Caption Channel Packet (CCP) Header
	public static final byte CCP_HEADER = (byte) 0xFF;
	/**
	 * 0xFF marks the first pair of each caption channel packet and 0xFE every following pair (see
	 * writeChannelPacket); 0xFF also closes each SEI payload in writeEndMarker.
	 */
	public static final byte CCP_DATA = (byte) 0xFE;
	
	private final IMediaStream stream;
	private final boolean enable708;
	private final boolean enable608;
	private final CaptionType captionType;
	private final WindowStyle windowStyle;
	private final PenStyle penStyle;
	private final WindowPosition windowPosition;
	private final int timeout;
	private final boolean verbose;
	private final boolean ignoreTranscode;
	private final boolean stripExistingCaptions;
	private final boolean debug;
	private final boolean converterEnabled;
	private final int channelIndex;
	private final int colorIndex;
	private final String charset;
	private final String captionName;
	private final WMSLogger logger;
	private final Map<Integer, String> serviceNames;
	/**
	 * Filled by onCallback and emptied by onVideoH264Packet, which may run on different threads,
	 * hence the synchronized map; keys are 608 or 708.
	 */
	private final Map<Integer, List<CEATextBlock>> pendingBlocks = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Queue of 708 packets drained front first, a limited number of pairs per frame; a packet
	 * accepts new service blocks only while nothing of it has been read yet.
	 */
	private final LinkedList<CaptionChannelPacket> channelPackets = new LinkedList<>();
	/**
	 * Queue of 608 command sets; only the first set is drained, and its cpos field tracks how many
	 * pairs have already been sent.
	 */
	private final LinkedList<CCCommandSet608> commandSets608 = new LinkedList<>();
	/**
	 * The window currently defined for each 708 channel; addWindowCommands replaces it and toggles
	 * its id between 0 and 1.
	 */
	private final Map<Integer, Window> windows = new HashMap<>();
	/**
	 * 708 services keyed by channel number, added the first time parseCaptions sees a configured
	 * service name, and scanned for timeouts in flushIdle608.
	 */
	private final Map<Integer, Service> services = new HashMap<>();
	private final long startTime;
	
	private WindowAttributes windowAttributes;
	private PenAttributes penAttributes;
	private PenColor penColor;
	private CEAToTimedTextConverter timedTextConverter;
	private boolean transcodeLogPending = true;
	/**
	 * Pairs per SEI message; stays at 20 until codec info arrives and recomputes it.
	 */
	private int maxCommands = 20;
	private int windowColumns = defaultColumns;
	/**
	 * Sequence number given to each new caption channel packet, cycling 0, 1, 2, 3, 0.
	 */
	private int packetSequence = 0;
	/**
	 * Size of the NAL length prefix, -1 until getNalUnitLength first resolves it; after that it is
	 * cached for the life of the handler.
	 */
	private int nalUnitLength = -1;
	/**
	 * Time the 608 queue last became empty, or -1 while 608 data is being sent or none has been
	 * sent yet; flushIdle608 measures the timeout from it.
	 */
	private long idleSince = -1;

	public CEAStreamHandler(IMediaStream stream, boolean enable708, CaptionType captionType, WindowStyle windowStyle, PenStyle penStyle,
							WindowPosition windowPosition, Map<Integer, String> serviceNames, boolean enable608, int channelIndex,
							int colorIndex, String charset, String captionName, int maxCCCount, int timeout, boolean stripExistingCaptions,
							boolean ignoreTranscode, WMSLogger logger, boolean verbose, boolean debug, boolean converterEnabled)
	{
		this.stream = stream;
		this.enable708 = enable708;
		this.enable608 = enable608;
		this.captionType = captionType;
		this.windowStyle = windowStyle;
		this.penStyle = penStyle;
		this.windowPosition = windowPosition;
		this.captionName = captionName;
		this.timeout = timeout;
		this.verbose = verbose;
		this.ignoreTranscode = ignoreTranscode;
		this.serviceNames = serviceNames;
		this.stripExistingCaptions = stripExistingCaptions;
		this.logger = logger;
		this.windowAttributes = windowStyle.getAttributes();
		this.penAttributes = penStyle.getPenAttributes();
		this.penColor = penStyle.getPenColor();
		this.debug = debug;
		this.converterEnabled = converterEnabled;
		this.channelIndex = channelIndex;
		this.colorIndex = colorIndex;
		this.charset = charset;
		// The converter only receives SEI data produced here (see parseSeiMessage); it is left
		// null when disabled, and every use checks converterEnabled.
		if (converterEnabled) {
			this.timedTextConverter = new CEAToTimedTextConverter();
			this.timedTextConverter.setStream(stream);
			this.timedTextConverter.setDebugVerboseParsing(true);
			this.timedTextConverter.setDtvccServices(serviceNames);
		}
		
		this.startTime = System.currentTimeMillis();
		
		// recalculate the number of cc pairs per frame and the window width from the video codec info
		stream.addClientListener(new MediaStreamActionNotifyBase()
		{
			@Override
			public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfo)
			{
				if (enable708) {
					// A missing or zero frame rate falls back to 30 so the division below stays
					// finite.
					float frameRate = (float)codecInfo.getFrameRate();
					if(frameRate<=0)
						frameRate = 30.0f;
					
					// spread the cc pairs over the frames, limited by the configured maximum
					maxCommands = Math.min(Math.round(((150*8)/frameRate)/2.0f), maxCCCount);
					
					// The window width scales with the display's width relative to a 4:3 picture.
					// For example, 1920x1080 gives am = 1920 / (1080 × 4/3) ≈ 1.333, so the window
					// has 42 columns instead of 32.
					float aspectRatio = 4.0f/3.0f;
					float am = (float)codecInfo.getDisplayWidth() / ((float)codecInfo.getDisplayHeight() * aspectRatio);
					windowColumns = (int) (defaultColumns * am);
				} else {
					// Without 708, the configured count is used unchanged, with no frame rate
					// adjustment.
					maxCommands = maxCCCount;
				}
			}			
		});
		
		// Registers this handler for two named stream callbacks, which arrive in onCallback, and
		// then as an H.264 SEI listener, which calls onVideoH264Packet for each video packet.
		int key = LiveStreamRecorderBase$1.regionMatches();
		stream.registerCallback(LiveStreamRecorderBase$1.regionMatches(528 / 126,
				key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : ""), this);
		int key2 = LiveStreamRecorderBase$1.regionMatches();
		stream.registerCallback(LiveStreamRecorderBase$1.regionMatches(1 - -42,
				key2 * 2 % key2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, "")), this);
		stream.addVideoH264SEIListener(this);
	}
	
	/**
	 * The window attributes are added to every window definition in addWindowCommands, so a new
	 * value takes effect with the next 708 caption.
	 */
	public WindowAttributes getWindowAttributes()
	{
		return windowAttributes;
	}
	
	public void setWindowAttributes(WindowAttributes attributes)
	{
		windowAttributes = attributes;
	}
	
	public PenAttributes getPenAttributes()
	{
		return penAttributes;
	}

	/**
	 * Pen attributes go out in each window setup; the pen color starts each block of text written
	 * by addRollUpLines.
	 */
	public void setPenAttributes(PenAttributes attributes)
	{
		penAttributes = attributes;
	}
	
	public PenColor getPenColor()
	{
		return penColor;
	}

	public void setPenColor(PenColor color)
	{
		penColor = color;
	}
	
	@Override
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList callbackParams)
	{
		// Transcoder output streams are skipped unless ignoreTranscode is set; the notice is
		// logged only once per handler, through transcodeLogPending.
		if (stream.isTranscodeResult() && !ignoreTranscode) {
			if (transcodeLogPending) {
				int key = CommandInterfaceRequestEncoder$1.replace();
				logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(27, "") : "", 53 * 31), className, stream.getContextStr()));
				transcodeLogPending = false;
			}
			return;
		}
		
		// loop over the CEA captions from the callback
		final Map<Integer, CEATextBlock> textBlocks = parseCaptions(callbackParams);
		// An event with no usable caption, or one for a disabled or unknown service, ends here
		// without touching pendingBlocks.
		if (textBlocks.isEmpty()) {
			return;
		}

		textBlocks.forEach((type, text) -> {
			if (verbose) {
				String cleanedText = text.text.replaceAll("\n", "");
				String service;
				// Only 708 blocks carry a service label in the log line; 608 blocks log an empty
				// one.
				if (type == 708) {
					int serviceKey = CommandInterfaceRequestEncoder$1.replace();
					service = CommandInterfaceRequestEncoder$1.replace(serviceKey * 5 % serviceKey != 0
							? LiveStreamRecorderBase$1.regionMatches(57, "") : "", 122 - 86) + text.service;
				} else {
					service = "";
				}
				String lang = text.language;
				int key = CommandInterfaceRequestEncoder$1.replace();
				logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 66) : "", 1419 / 214), className,
						stream.getContextStr(), type, service, lang, cleanedText));
			}
			
			// Several events between two video frames collect in the same list per type and are
			// all sent with the next frame.
			pendingBlocks.computeIfAbsent(type, ArrayList::new).add(text);
		});
	}
	
	/**
	 * Returns up to two blocks from one event: one keyed 708 when the service name matches a
	 * configured DTVCC service, and one keyed 608 when it equals captionName. An empty map means
	 * the event is not a caption or has no text.
	 */
	private final Map<Integer, CEATextBlock> parseCaptions(AMFDataList params) 
	{
		// a method name or the caption object must follow the first param
		if (params.size() < 2) {
			return Collections.emptyMap();
		}
		// prepare the correct indexing, depending on whether the method's name is included
		int index = 1;
		// The first param is either a wrapper name, followed by a type-2 param holding the caption
		// name with the object at index 2, or the caption name itself with the object at index 1.
		String method = params.getString(0);
		int nameKey = LiveStreamRecorderBase$1.regionMatches();
		if(method.equals(LiveStreamRecorderBase$1.regionMatches(1024 / 182,
				nameKey * 5 % nameKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 83) : ""))){
			if(params.get(index).getType() != 2){
				return Collections.emptyMap();
			}else{
				method = params.getString(1);
				int typeKey = LiveStreamRecorderBase$1.regionMatches();
				if(!method.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(333 / 72,
						typeKey * 2 % typeKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 108) : ""))){
					return Collections.emptyMap();
				}else{
					index = 2;
				}
			}
		}else{
			// method name is not included
			int typeKey = LiveStreamRecorderBase$1.regionMatches();
			if(!method.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(35 - 45,
					typeKey * 2 % typeKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117, "")))){
				return Collections.emptyMap();
			}
		}
		// The caption payload must be an AMF object of type 3 or 8; any other type rejects the
		// event.
		if((params.get(index).getType() != 3) && (params.get(index).getType() != 8)){
			return Collections.emptyMap();
		}
		if (!enable608 && !enable708) {
			return Collections.emptyMap();
		}

		final Map<Integer, CEATextBlock> textBlocks = new HashMap<>();
		AMFDataObj ev = params.getObject(index);
		int textKey = LiveStreamRecorderBase$1.regionMatches();
		String caption = ev.getString(LiveStreamRecorderBase$1.regionMatches(37 - -8,
				textKey * 2 % textKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 84)));
		
		// check for the DTVCC service name in the configured map
		int serviceKey = LiveStreamRecorderBase$1.regionMatches();
		final String service = ev.getString(LiveStreamRecorderBase$1.regionMatches(82 + 98,
				serviceKey * 2 % serviceKey != 0 ? LiveStreamRecorderBase$1.regionMatches(108, "") : ""));
		// Reverse lookup of the channel number by service name, ignoring case. For example, with
		// serviceNames {1: "eng"} and service "ENG", the channel is 1; with no match it is -1, and
		// no 708 block is built.
		int channel = serviceNames.entrySet()
		        .stream()
		        .filter(entry -> {
		        	return entry.getValue().equalsIgnoreCase(service);
		        })
		        .map(Map.Entry::getKey)
		        .findFirst()
		        .orElse(-1);
		
		if (enable708 && channel != -1 && !StringUtils.isEmpty(caption)) {
			CEATextBlock textBlock708 = new CEATextBlock(caption, service, channel, windowColumns);
			// register the service the first time it is seen
			services.computeIfAbsent(channel, number -> new Service(service, number, new ArrayList<>(), stream.getContextStr(), debug));
			textBlocks.put(708, textBlock708);
		}
		if (enable608 && captionName.equalsIgnoreCase(service) && !StringUtils.isEmpty(caption)) {
			// 608 blocks always wrap at the default 32 columns and carry no channel, because 608
			// output goes to the configured channelIndex.
			CEATextBlock textBlock608 = new CEATextBlock(caption, service, -1, defaultColumns);
			textBlocks.put(608, textBlock608);
		}
		
		return textBlocks;
	}
	
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		// May be null when the stream has no client or vhost; it is passed through to the 608
		// character encoding.
		CEACaptionConversionContext captionContext = getCaptionContext(stream);
		
		// only H.264 video carries the captions
		if (FLVUtils.getVideoCodec(videoPacket) != 7) {
			// Any non-H.264 packet discards pending text, because it could not be carried anyway.
			pendingBlocks.clear();
			return;
		}

		if (stripExistingCaptions) {
			CEASEIMessageUtils.removeCEACaptions(seiMessages);
		}
		
		Map<Integer, List<CEATextBlock>> snapshot;
		// The copy and the clear happen under one lock, so a block added by onCallback meanwhile
		// lands either in this snapshot or in the next frame's, and is never lost between them.
		synchronized (pendingBlocks) {
			snapshot = new HashMap<>(pendingBlocks);
			pendingBlocks.clear();
		}
		dispatchBlocks(captionContext, snapshot);
		
		// Nothing queued means the packet passes through with no SEI added, apart from any
		// existing captions stripped above.
		if (channelPackets.isEmpty() && commandSets608.isEmpty()) {
			return;
		}

		// skip disposable inter frames
		int frameType = getFrameType(stream, videoPacket); 
		// Disposable inter frames may be dropped downstream, so queued data waits for the next
		// frame that is kept; the blocks built above stay in the queues.
		if (frameType == 3) {
			return;
		}

		int ccCount = currentCcCount();
		// start code + 3 header bytes + 3 bytes per cc pair + end marker
		byte seiData[] = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (ccCount * 3) + 1];
		
		int p = writeHeader(seiData, ccCount);

		boolean has608 = false;
		int cc608Count = 0;
		if (!commandSets608.isEmpty()) {
			has608 = true;
			idleSince = -1;
			
			// Only the head set is drained; while 708 is on it gets at most 2 pairs per frame, and
			// the rest of the budget goes to 708.
			CCCommandSet608 cmds = commandSets608.get(0);
			
			cc608Count = cmds.ccCommands.length - cmds.cpos;
			int cc608Max = enable708 ? 2 : maxCommands;
			if (cc608Count > cc608Max)
				cc608Count = cc608Max;
			
			p = writeCea608Pairs(seiData, p, cmds.ccCommands, cmds.cpos, cc608Count);
			
			cmds.cpos += cc608Count;
			// When the set is used up it leaves the queue; if the queue is now empty, the idle
			// clock starts for the 608 timeout clear.
			if (cmds.isEmpty()) {
				synchronized (commandSets608) {
					commandSets608.remove(cmds);
					if (commandSets608.isEmpty()) {
						idleSince = System.currentTimeMillis();
					}
				}
			}
		}
		
		int count = 0;
		if (!channelPackets.isEmpty()) {
			if (debug) {
				int key = CommandInterfaceRequestEncoder$1.replace();
				logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(59, "") : "", 47 - 34),
						className, stream.getContextStr(), channelPackets));
			}
			
			// the number of cc pairs left for the 708 data
			int maxCCServiceCount = has608 ? (maxCommands - cc608Count) : maxCommands;
			
			while (!channelPackets.isEmpty()) {
				CaptionChannelPacket cc708Packet = channelPackets.getFirst();
				
				// get how many data shorts are ready to be written
				int write = cc708Packet.getPacketSize() - cc708Packet.getReadPosition();
				// A packet larger than the room left is split; its read position keeps the rest
				// for the next frame, and the loop stops when write reaches zero.
				if (write > (maxCCServiceCount - count)) {
					write = maxCCServiceCount - count;
				}
				
				// no more room for service blocks
				if (write == 0)
					break;

				// pack the service blocks
				count += write;
				p = writeChannelPacket(seiData, p, cc708Packet, write);
				
				// remove the packet when done
				if (cc708Packet.isReadComplete()) {
					channelPackets.remove(cc708Packet);
				}
			}
			
			// if we weren't able to fill in the required number of pairs, pad with
			// filler commands
			if (count < maxCCServiceCount) {
				p = writeFiller(seiData, p, maxCCServiceCount - count);
			}
		}
		
		writeEndMarker(seiData, p);
		String dataStr = DebugUtils.formatBytesInSingleRow(seiData, 0, seiData.length);
		if (debug) {
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
					? LiveStreamRecorderBase$1.regionMatches(85, "") : "", 392 / 71),
					className, stream.getContextStr(), cc608Count, count, p, dataStr));
		}

		// The SEI message is built with payload type 4, passed to the converter when it is
		// enabled, and added to the packet's messages, marked as modified.
		H264SEIMessage seiMessage = new H264SEIMessage(4, seiData, 0, seiData.length, -1);
		
		if (converterEnabled) {
			parseSeiMessage(seiMessage, videoPacket.getAbsTimecode());
		}
				
		seiMessages.setModified(true);
		seiMessages.addMessage(seiMessage);		
	}
	
	/**
	 * Writes each 16-bit command as a 0xFC byte followed by its high and low bytes with parity
	 * applied; it returns the offset after the last pair.
	 */
	private final int writeCea608Pairs(byte[] data, int offset, short ccs[], int start, int pairs) {
		for (int i=0; i<pairs; i++) {
			data[offset++] = (byte) 0xFC;
			data[offset++] = ClosedCaptionCEA608Utils.calcParity((byte) ((ccs[start+i] >> 8) & 0xFF));
			data[offset++] = ClosedCaptionCEA608Utils.calcParity((byte) (ccs[start+i] & 0xFF));
		}
		return offset;			
	}
	
	/**
	 * With any 708 packet queued the full budget is used, and filler makes up the difference. With
	 * only 608 queued, the count shrinks to what the head set still needs, capped at 2 when 708 is
	 * on. For example, 1 pair left gives a one-pair SEI with no filler. Callers must ensure at
	 * least one queue is non-empty.
	 */
	private final int currentCcCount()
	{
		int ccCount = maxCommands;
		if(channelPackets.isEmpty()) {
			CCCommandSet608 cmds = commandSets608.get(0);
			if (cmds != null) {
				int count = cmds.ccCommands.length - cmds.cpos;
				ccCount = Math.min(count, enable708 ? 2 : maxCommands);
			}
		}
		return ccCount;
	}
	
	private final CEACaptionConversionContext getCaptionContext(IMediaStream stream)
	{
		if (stream == null) return null;
		
		IClient client = stream.getClient();
		if (client == null) return null;
		
		IVHost vhost = client.getVHost();
		if (vhost == null) return null;
		
		CEACaptionConversionContext captionContext = vhost.getCEACaptionConversionContext();
		return captionContext;
	}
	
	/**
	 * FLV frame type 2 marks an inter frame, and only that case is refined by looking into the NAL
	 * units. Their data starts after the 5-byte AVC tag header.
	 */
	private final int getFrameType(IMediaStream stream, AMFPacket videoPacket) {
		int frameType = FLVUtils.getVideoFrameType(videoPacket);
		if (frameType == 2) {
			if (videoPacket.getSize() > 5) {
				byte[] data = videoPacket.getData();
				if (nalUnitLength < 0) {
					nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());					
				}
				frameType = H264Utils.extractFrameType(data, 5, data.length-5, nalUnitLength);
			}
		}
		return frameType;
	}
	
	/**
	 * Reads the NAL length size from the AVC decoder configuration after its 5-byte tag header,
	 * and falls back to 4 when there is no config packet or it is too short.
	 */
	private final int getNalUnitLength(IMediaStream stream, long absTimecode) {
		int nalUnitLength = 4;
		AMFPacket configPacket = stream.getVideoCodecConfigPacket(absTimecode);
		if (configPacket != null) {
			byte[] data = configPacket.getData();
			int dataSize = configPacket.getSize();
			if (data != null && dataSize > 5) {
				nalUnitLength = H264Utils.decodeAVCC(data, 5).getNALUnitLen();
			}
		}
		return nalUnitLength;
	}
	
	// feeds the generated caption data back into the timed text converter
	private final void parseSeiMessage(H264SEIMessage seiMessage, long absTimeCode) {
		try {
			byte d[] = seiMessage.getPayloadBuffer();
			int dataSize = d.length;
			int offset = seiMessage.getPayloadOffset();
					
			// NOTE: the required data is at offset 7, so it has to be at least 10 (offset + 3) bytes long to continue
			if ((offset + 10) > dataSize) {
				return;
			}

			// skip optional payload data and grab payload settings
			offset += 7;
			byte ccHeader = d[offset++];
			byte ccFlags = d[offset++];
			// The flags byte matches writeHeader: bit 0x40 is the data flag and the low 5 bits are
			// the pair count, so 0xC0 | 20 reads back as 20 pairs.
			boolean ccDataFlag = (ccFlags & 0x40) > 0;
			int ccCount = ccFlags & 0x1F;

			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(590 / 161,
					key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(124, "") : ""), className,
					stream.getContextStr(), ccHeader, ccFlags, ccDataFlag, ccCount));

			// verify the data flag is set and we still have room for the data
			if (!ccDataFlag || (++offset + (ccCount * 3) > dataSize)) {
				return;
			}

			// grab the CEA command components one by one
			CEACommand cea608Commands[];
			
			List<CEACommand> cea608CommandList = new ArrayList<>();
			for (int i=0; i<ccCount; i++) {
				int ccFlagTypeMarker = d[offset++];
				// Each triplet is a marker byte, whose bit 0x4 is the valid flag and whose low two
				// bits are the type, followed by two data bytes combined into one short.
				boolean ccValid = (ccFlagTypeMarker & 0x4) > 0;
				short ccType = (short) (ccFlagTypeMarker & 0x3);
				short ccData1 = (short) ((d[offset++] << 8) & 0xFF00);
				short ccData2 = (short) (d[offset++] & 0xFF);
				cea608CommandList.add(new CEACommand(ccType, (short) (ccData1 | ccData2), ccValid));
			}
			if (!cea608CommandList.isEmpty()) {
				cea608Commands = cea608CommandList.toArray(new CEACommand[0]);
				
				TimedTextCEA timedText = new TimedTextCEA(absTimeCode, absTimeCode, cea608Commands);				
				timedTextConverter.processNext(timedText);
			}
		} catch (Exception e) {
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.warn(String.format(LiveStreamRecorderBase$1.regionMatches(37 * 27,
					key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : ""), className, e), e);
		}
	}
	
	/**
	 * Writes the start code, a 0x3 byte, the flags with the pair count and one 0xFF byte, then
	 * returns the offset where the first pair goes. ccCount must stay within 31 to fit the 5-bit
	 * field.
	 */
	private final int writeHeader(byte[] data, int ccCount)
	{
		int offset = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, data, offset, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offset += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;			
		data[offset++] = 0x3;
		// FLAGS + CC_COUNT
		data[offset++] = (byte) (0xC0 | ccCount);
		// CCHEADER
		data[offset++] = CCP_HEADER;
		return offset;
	}
	
	private final void writeEndMarker(byte[] data, int offset)
	{
		data[offset] = CCP_HEADER;
	}
	
	private final int writeChannelPacket(byte[] data, int offset, CaptionChannelPacket ccPacket708, int pairs) {
		for (int pc=0; pc<pairs; pc++) {
			// The first pair taken from a packet, at read position 0, is tagged 0xFF so a decoder
			// can find the packet start; the rest are tagged 0xFE.
			data[offset++] = ccPacket708.getReadPosition() == 0 ? CCP_HEADER : CCP_DATA;
			short word708 = ccPacket708.read();
			data[offset++] = (byte) ((word708 >> 8) & 0xFF);
			data[offset++] = (byte) (word708 & 0xFF);
		}
		return offset;
	}
	
	/**
	 * Each filler pair is 0xFA followed by two zero bytes.
	 */
	private final int writeFiller(byte[] data, int offset, int filler) {
		for (int fc=0; fc<filler; fc++) {
			data[offset++] = (byte) 0xFA;
			data[offset++] = 0;
			data[offset++] = 0;
		}
		return offset;
	}

	/**
	 * Called on every video packet, even when the snapshot is empty, so flushIdle608 can act on
	 * timeouts while no new text arrives.
	 */
	private final void dispatchBlocks(CEACaptionConversionContext captionContext, Map<Integer, List<CEATextBlock>> textBlocks)
	{
		if (textBlocks.containsKey(708)) {
			// Only the pop-on style builds any 708 data; roll-up and paint-on text is dropped.
			if (captionType.equals(CaptionType.POP_ON)) {
				build708Blocks(textBlocks.get(708));
			} else if (captionType.equals(CaptionType.ROLL_UP)) {
				buildRollUp(textBlocks.get(708));
			} else if (captionType.equals(CaptionType.PAINT_ON)) {
				buildPaintOn(textBlocks.get(708));
			}
		}
		
		if (textBlocks.containsKey(608)) {
			convertCea608Blocks(captionContext, textBlocks.get(608));
		}

		flushIdle608();
	}
	
	private final void convertCea608Blocks(CEACaptionConversionContext captionContext, List<CEATextBlock> textBlocks)
	{
		for (CEATextBlock textBlock : textBlocks) {
			build608Commands(captionContext, textBlock.lines);
		}
	}
	
	/**
	 * Builds one 608 pop-on caption: setup codes, then per line a row preamble and a backspace
	 * followed by the text packed two bytes per short, and finally the erase and end-of-caption
	 * codes. The result is queued for onVideoH264Packet.
	 */
	private final void build608Commands(CEACaptionConversionContext captionContext, List<String> textLines) {
		CCCommandSet608 cmds = new CCCommandSet608();
		
		// figure out how many bytes will be written to the buffer (single width)
		int msgLength = count608Bytes(captionContext, textLines, charset, channelIndex);				
		
		// allocate the required space for the control codes and the actual text
		cmds.ccCommands = new short[3 + ((textLines.size() * 2)) + (msgLength / 2) + 2];
		

		// SETUP PACKET
		int p = 0;
		// ENM
		cmds.ccCommands[p++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channelIndex];
		// RESUME CAPTION LOADING
		cmds.ccCommands[p++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channelIndex];
		// FIRST ROW PREAMBLE WITH THE COLOR SETTING
		cmds.ccCommands[p++] = (short) ((ClosedCaptionCEA608Utils.COL0_HIBYTE[channelIndex][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[colorIndex][0]));

		short controlByte;

		// the start row so that the lines end on the last of the 15 rows
		int rowOffset = 15 - textLines.size();
		// sanity check to ensure we never start before the first row of a caption
		if (rowOffset < 0) 
			rowOffset = 0;
		
		// pen style and all characters, alternating control code and text
		for (int i = 0; i < Math.min(textLines.size(), 15) ; i++)
		{
			// set row position and pen parameters
			controlByte = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channelIndex][i+rowOffset] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[colorIndex][i+rowOffset] );
			cmds.ccCommands[p++] = (short) (controlByte & 0xFFFF);
			
			cmds.ccCommands[p++] = (short) ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channelIndex];
			
			// add the text from a single line and transcode if necessary, etc.
			String line = textLines.get(i);
			
			// toggle controls whether the byte is stored in the high or low byte of the short
			boolean toggle = false;
			// Bytes are packed high byte first. For example, "AB" becomes 0x4142, and a lone "A"
			// is padded to 0x4180 after the loop.
			for (int j=0; j<line.length(); j++) {
				for (byte bch : encodeChar(captionContext, line, j, charset, channelIndex)) {
					int ch = (bch & 0xff);

					// a control byte starts a new pair, so pad the unfinished one
					if (ch < 0x20 && toggle) {
						// A control byte may not follow text in the low byte, so the half-filled
						// pair is padded with 0x80 and the control byte starts a new pair.
						cmds.ccCommands[p] |= 0x80;						
						toggle = !toggle;
						p++;
					}
					
					if (!toggle) {
						cmds.ccCommands[p] = (short) bch;
						toggle = !toggle;
						cmds.ccCommands[p] <<= 8;								
					} else {
						cmds.ccCommands[p] |= bch;
						toggle = !toggle;
						p++;
					}
				}
			}
			// pad the unfinished pair at the end of the line
			if (toggle) {
				cmds.ccCommands[p] |= 0x80;
				p++;
			}
		}
		
		// ERASE DISPLAYED MEMORY
		cmds.ccCommands[p++] = (short) ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channelIndex]; 
		// THE END OF CAPTION
		cmds.ccCommands[p++] = (short) ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channelIndex]; 
		
		synchronized (commandSets608) {
			commandSets608.add(cmds);
		}
	}
	
	private final byte[] encodeChar(CEACaptionConversionContext captionContext, String text, int index, String encoding, int channel) {
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(captionContext, text, index, encoding, channel);
	}
	
	/**
	 * Counts the bytes each line takes after the same padding as build608Commands: a control byte
	 * after an odd count adds a pad byte, and an odd total gets a final pad. The sum is always
	 * even.
	 */
	private final int count608Bytes(CEACaptionConversionContext captionContext, List<String> textLines, String encoding, int channel) {
		int msgLength = 0;
		// loop over each line and count how many bytes each line will consume
		for (String line : textLines) {
			int charWidthLength = 0;
			for(int c = 0; c < line.length(); c++) {
				for (byte bch : encodeChar(captionContext, line, c, encoding, channel)) {
					int ch = bch & 0xFF;
					if (ch < 0x20 && charWidthLength%2>0) {
						charWidthLength++;					
					}
					charWidthLength++;				
				}
			}
			
			// an unfinished pair is padded with 0x80
			if (charWidthLength%2>0)
				charWidthLength++;
			
			msgLength += charWidthLength;
		}
		return msgLength;
	}

	/**
	 * Runs on every video packet. For 708, each service idle past the timeout gets a
	 * delete-all-windows block. For 608, once the queue has been empty for the timeout, an ENM
	 * plus EDM set is queued to clear the screen.
	 */
	private final void flushIdle608() {
		// delete the windows of services that timed out
		if(enable708) {
			services.values()
					.stream()
					.filter(s -> (s.getCurrentTime() + timeout) < System.currentTimeMillis())
					.forEach(s -> {
						List<CEA708Command> commands = new ArrayList<>();
						commands.add(new DeleteWindowsCommand((byte) 0xFF));
						queueServiceBlock(commands, s, 2);
					});
		}
		// clear the 608 display once nothing was sent for the timeout
		if (enable608 && timeout > 0 && idleSince >= 0 && ((System.currentTimeMillis() - idleSince) >= timeout)) {
			CCCommandSet608 cmds = new CCCommandSet608();
			cmds.ccCommands = new short[2];
			cmds.ccCommands[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channelIndex];
			cmds.ccCommands[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channelIndex];
			synchronized (commandSets608) {
				commandSets608.add(cmds);
			}
		}
	}

	/**
	 * Works in three phases: a window setup block per text block, then rounds in which each text
	 * block gets one service block of text, and finally clear commands for any block not yet
	 * closed. This keeps the blocks of different services interleaved.
	 */
	private final void build708Blocks(List<CEATextBlock> textBlocks) {
		// calculate sizes of window and pen commands
		for (CEATextBlock txt : textBlocks) {
			Service service = services.get(txt.service);
			List<CEA708Command> commands = new ArrayList<>();
			int count = txt.lines.size();
			int size = addWindowCommands(commands, service.getServiceNumber(), count);
			queueServiceBlock(commands, service, size);
		}
	
		// print the lines cascaded down
		while (hasPendingLines(textBlocks)) {
			// Every text block gets a service block in each round, even one whose lines are
			// already used up; then it carries only the pen color and, if there is room, its clear
			// commands.
			for (CEATextBlock txt : textBlocks) {
				Service service = services.get(txt.service);
				List<CEA708Command> commands = new ArrayList<>();
				int size = addRollUpLines(commands, service.getServiceNumber(), txt.lines);
				// The clear commands go in the same service block only when the text is finished
				// and 4 more bytes still fit under the 31-byte payload limit; otherwise the last
				// phase sends them separately.
				if (txt.lines.isEmpty() && (size + 4) <= 31) {
					size += addClearCommands(commands, service.getServiceNumber());
					txt.completed = true;
				}
				queueServiceBlock(commands, service, size);
			}
		}

		// force closed all open services that are still open
		for (CEATextBlock txt : textBlocks) {
			if (!txt.completed) {
				Service service = services.get(txt.service);
				List<CEA708Command> commands = new ArrayList<>();
				int size = addClearCommands(commands, service.getServiceNumber());
				queueServiceBlock(commands, service, size);
			}
		}
	}
	
	/**
	 * Replaces the channel's window: it deletes every window but the current one, defines a hidden
	 * new window of lines rows by windowColumns columns, and sets the window attributes, the
	 * default pen location and the pen attributes. It returns the total byte size, which
	 * queueServiceBlock needs to size its buffer.
	 */
	private final int addWindowCommands(List<CEA708Command> commands, int channel, int lines) {
		int size = 0;
		if(debug) {
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(338 / 61,
					key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 126)), className,
					stream.getContextStr(), channel, lines));
		}
		// DSW
		int loc = 0;
		if (windows.containsKey(channel)) {
			loc = windows.get(channel).getId();
		}
		// The mask keeps only the current window. For example, loc 1 gives 0xFF & ~0x02 = 0xFD,
		// and a channel with no window yet keeps window 0.
		DeleteWindowsCommand dsw = new DeleteWindowsCommand((byte) (0xFF & ~(1 << loc)));
		if(debug) {
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(27 + 70,
					key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61)),
					className, stream.getContextStr(), loc, dsw));
		}
		size += dsw.getCommandSize();
		commands.add(dsw);
		
		// DF
		// toggle between 0 and 1
		int windowId = (loc + 1) % 2;
		Window defWindow = (new Window.Builder(windowId)
		  						.isVisible(false)
		  						.withPosition(windowPosition)
		  						.withSizes(lines - 1, windowColumns - 1)
		  						.withStyles(windowStyle.getId(), penStyle.getId())
		  						.build());
		if(debug) {
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(-9 - -45,
					key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 36)), className,
					stream.getContextStr(), windowId, defWindow));
		}
		size += defWindow.getCommandSize();
		commands.add(defWindow);
		// Stored before any text is written, because addRollUpLines and addClearCommands look the
		// window up by channel.
		windows.put(channel, defWindow);
		
		// SWA - the following commands are intended to change the window settings
		size += windowAttributes.getCommandSize();
		commands.add(windowAttributes);
		// CPL
		size += PenLocation.DEFAULT.getCommandSize();
		commands.add(PenLocation.DEFAULT);
		// SPA
		size += penAttributes.getCommandSize();
		commands.add(penAttributes);
		
		return size;
	}

	private final void buildRollUp(List<CEATextBlock> textBlocks) {
		// roll-up captions are not generated
	}

	private final void buildPaintOn(List<CEATextBlock> textBlocks) {
		// paint-on captions are not generated
	}

	/**
	 * Serializes the commands into a buffer of exactly payloadSize bytes, so the sizes summed by
	 * the callers must match the commands' bytes. It then appends the service block to the last
	 * queued packet, or to a new one when that packet has started being read or lacks room.
	 */
	private final void queueServiceBlock(List<CEA708Command> serviceCommands, Service service, int payloadSize) {
		ByteBuffer payloadBuffer = ByteBuffer.allocate(payloadSize);
		serviceCommands.forEach(p -> payloadBuffer.put(p.getCommandBytes()));
		byte[] payload = payloadBuffer.array();
	
		ServiceBlock serviceBlock = new ServiceBlock(service, payload);
		
		int packetSize = serviceBlock.getHeader().length + serviceBlock.getData().length;
		
		CaptionChannelPacket packet;
		synchronized (channelPackets) {
			packet = channelPackets.isEmpty() ? null : channelPackets.getLast();
			if (packet == null || packet.getReadPosition() > 0 || packetSize > packet.getRemaining()) {
				// Each new packet takes the next sequence number. For example, after 3 comes 0.
				packet = new CaptionChannelPacket(packetSequence, 0, startTime, System.currentTimeMillis(), services, serviceNames, stream.getContextStr(), debug);
				channelPackets.add(packet);
				packetSequence = (packetSequence + 1) % 4;
			}
		}
		
		packet.add(serviceBlock);
	}

	private final boolean hasPendingLines(List<CEATextBlock> textBlocks) {
		return textBlocks.stream().anyMatch(Predicate.not(s -> s.lines.isEmpty()));	
	}
	
	/**
	 * Writes lines into one service block of at most 31 bytes, starting with the pen color. A line
	 * that does not fit is cut, and its tail goes back to the front of the list. Lines are removed
	 * from the block's own list, which is how hasPendingLines eventually becomes false.
	 */
	private final int addRollUpLines(List<CEA708Command> commands, int channel, List<String> lines) {
		int size = 0;
		commands.add(penColor);
		size += penColor.getCommandSize();
		
		Window window = windows.get(channel);
		
		while (!lines.isEmpty()) {
			int row = window.getPenLocation().getRow();
			int rows = row + 1;
			// The pen moves one row down only while the lines still pending are fewer than the
			// rows left below the current row.
			if (lines.size() < ((window.getRowCount() + 1) - row)) {
				PenLocation penLocation = new PenLocation.Builder()
						.withRow(rows)
						.build();
				window.setPenLocation(penLocation);				
				commands.add(penLocation);
				size += penLocation.getCommandSize();
			}
			String str = lines.remove(0);
			for (int i=0; i<str.toCharArray().length; i++) {
				CharacterCommand chr = new CharacterCommand(str.toCharArray()[i]);
				if (size + chr.getCommandSize() <= 31) {
					commands.add(chr);
					size += chr.getCommandSize();				
				} else {
					// some characters of the lines still are required add to the list
					lines.add(0, str.substring(i));
					break;
				}
			}
			
			// see if we are done with this packet by checking to see if the next command
			// would cause an overflow
			if (!lines.isEmpty() && size + lines.get(0).length() + 3 >= 31) {
				break;
			}
		}
		return size;
	}
	
	/**
	 * Clears all windows except the channel's current one, then toggles every window with mask
	 * 0xFF, and returns the byte size of both commands.
	 */
	private final int addClearCommands(List<CEA708Command> commands, int channel) {
		int size = 0;
		
		// mask of all windows except the channel's current one
		byte cwIds = (byte) (0xFF & ~(1 << (windows.get(channel).getId())));

		ClearWindowsCommand cw = new ClearWindowsCommand(cwIds);
		size += cw.getCommandSize();
		commands.add(cw);
		
		ToggleWindowsCommand tw = new ToggleWindowsCommand((byte) 0xFF);
		size += tw.getCommandSize();
		commands.add(tw);
		
		return size;
	}
}
