/*
 * Turns caption text that arrives as stream data callbacks into CEA-708 caption data and adds it
 * to H.264 video packets as SEI messages. onCallback parses each callback into a CEATextBlock tied
 * to a DTVCC service number through its language and puts it in pendingBlocks. On each H.264
 * packet, onVideoH264Packet drains those blocks, turns them into window and text commands, and
 * packs the commands into service blocks inside caption channel packets held in packetQueue. It
 * then writes ccCount three-byte triplets from the head of that queue into one SEI payload,
 * padding any that are unused. A codec-info listener set up in the constructor adjusts ccCount and
 * screenColumns, and the SEI can also be parsed back into a CEAToTimedTextConverter.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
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
import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.CEASEIMessageUtils;
import com.lanteza.wms.timedtext.cea.CEATextBlock;
import com.lanteza.wms.timedtext.cea.CEAToTimedTextConverter;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

public class CEA708StreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
{
    private static final String MODULE_NAME = CEA708StreamHandler.class.getSimpleName();
    /**
     * Column count for a 4:3 display; screenColumns scales it by the display aspect ratio.
     */
    private static final int DEFAULT_COLUMNS = 32;
    /**
     * First byte of the triplet that starts a caption channel packet: marker bits, cc_valid and
     * cc_type 3, which is DTVCC packet start in CEA-708.
     */
    public static final byte CCP_HEADER = (byte) 0xFF;
    /**
     * First byte of every later triplet of the same packet, with cc_type 2 (DTVCC packet data).
     */
    public static final byte CCP_DATA = (byte) 0xFE;

    private final IMediaStream stream;
    private final CaptionType captionType;
    private final WindowStyle windowStyle;
    private WindowAttributes windowAttributes;
    private final PenStyle penStyle;
    private PenAttributes penAttributes;
    private PenColor penColor;
    private final WindowPosition windowPosition;
    /**
     * A service whose getCurrentTime plus this many milliseconds is earlier than now gets a
     * delete-all-windows block queued in removeStaleServices.
     */
    private final int staleMillis;
    private final boolean logBlocks;
    private final boolean ignoreTranscode;
    private final boolean stripExisting;
    private final boolean debug;
    private final boolean convertToTimedText;
    private final WMSLogger logger;
    /**
     * Service number to language; parseTextBlock picks the first entry whose value equals a
     * block's language.
     */
    private final Map<Integer, String> dtvccServices;
    /**
     * Written by onCallback and drained by onVideoH264Packet under the list's own lock.
     */
    private final List<CEATextBlock> pendingBlocks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Caption channel packets not yet fully written out; the head may be partly read and continue
     * into the next frame's SEI.
     */
    private final LinkedList<CaptionChannelPacket> packetQueue = new LinkedList<>();
    /**
     * Last window defined for each service number; its id alternates between 0 and 1.
     */
    private final Map<Integer, Window> windows = new HashMap<>();
    private final Map<Integer, Service> services = new HashMap<>();
    private final long startTime;
    private CEAToTimedTextConverter timedTextConverter;
    /**
     * Makes the transcode-skip message log only on the first callback it applies to.
     */
    private boolean transcodeLogPending = true;
    /**
     * Triplets per SEI payload; stays 20 until codec info arrives.
     */
    private int ccCount = 20;
    private int screenColumns = DEFAULT_COLUMNS;
    /**
     * Two-bit packet sequence number given to each new CaptionChannelPacket, wrapping 3 back to 0.
     */
    private int sequenceNumber = 0;

    // NAL unit length size from the video codec config; -1 until it has been read.
    private int nalLengthSize = -1;

    public CEA708StreamHandler(IMediaStream stream
        , CaptionType captionType, WindowStyle windowStyle, PenStyle penStyle, WindowPosition windowPosition
        , int staleMillis, boolean logBlocks, boolean ignoreTranscode
        , Map<Integer, String> dtvccServices, boolean stripExisting
        , WMSLogger logger, boolean debug, boolean convertToTimedText)
    {
        this.stream = stream;
        this.captionType = captionType;
        this.windowStyle = windowStyle;
        this.penStyle = penStyle;
        this.windowPosition = windowPosition;
        this.staleMillis = staleMillis;
        this.logBlocks = logBlocks;
        this.ignoreTranscode = ignoreTranscode;
        this.dtvccServices = dtvccServices;
        this.stripExisting = stripExisting;
        this.logger = logger;
        // Copies the style defaults into mutable fields so the setters can override them later.
        this.windowAttributes = windowStyle.getAttributes();
        this.penAttributes = penStyle.getPenAttributes();
        this.penColor = penStyle.getPenColor();
        this.debug = debug;
        this.convertToTimedText = convertToTimedText;

        // The converter exists only when convertToTimedText is set, which is also the only case in
        // which convertSeiMessage is called.
        if (this.convertToTimedText) {
            timedTextConverter = new CEAToTimedTextConverter();
            timedTextConverter.setStream(this.stream);
            timedTextConverter.setDebugVerboseParsing(true);
            timedTextConverter.setDtvccServices(dtvccServices);
        }

        // Passed to every CaptionChannelPacket created in queueServiceBlock.
        startTime = System.currentTimeMillis();
        stream.addClientListener(new MediaStreamActionNotifyBase() {
            @Override
            public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo videoCodecInfo) {

                float frameRate = (float) videoCodecInfo.getFrameRate();
                // A missing or zero frame rate falls back to 30 fps, so ccCount becomes 1200 / 30
                // / 2 = 20; 24 fps gives 25, and 15 fps gives 40, which is capped to 31.
                if (frameRate <= 0) {
                    frameRate = 30.0F;
                }

                // Caption triplets per frame, capped by the 5-bit cc_count field.
                ccCount = Math.min(Math.round((1200 / frameRate) / 2), 31);
                // Scales 32 columns by width over 4:3 width; 1920x1080 gives 32 * 1920 / 1440,
                // truncated to 42.
                screenColumns = (int) (DEFAULT_COLUMNS * (videoCodecInfo.getDisplayWidth()
                    / (videoCodecInfo.getDisplayHeight() * 1.3333334F)));
            }
        });

        // Registers this handler for two named data callbacks, handled in onCallback, and for SEI
        // notification on video packets, handled in onVideoH264Packet.
        int seed = LiveStreamRecorderBase$1.regionMatches();
        stream.registerCallback(LiveStreamRecorderBase$1.regionMatches(32 + 123,
            seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : ""), this);
        int seed1 = LiveStreamRecorderBase$1.regionMatches();
        stream.registerCallback(LiveStreamRecorderBase$1.regionMatches(1494 / 252,
            seed1 * 2 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, "")), this);
        stream.addVideoH264SEIListener(this);
    }

    public WindowAttributes getWindowAttributes() {
        return windowAttributes;
    }

    /**
     * Takes effect for windows defined after the call, since defineWindowCommands reads the field
     * each time.
     */
    public void setWindowAttributes(WindowAttributes windowAttributes) {
        this.windowAttributes = windowAttributes;
    }

    public PenAttributes getPenAttributes() {
        return penAttributes;
    }

    public void setPenAttributes(PenAttributes penAttributes) {
        this.penAttributes = penAttributes;
    }

    public PenColor getPenColor() {
        return penColor;
    }

    /**
     * Used by writeTextLines as the first command of every text service block.
     */
    public void setPenColor(PenColor penColor) {
        this.penColor = penColor;
    }

    @Override
    public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {

        // Callbacks on transcoded streams are dropped unless ignoreTranscode is set, with a single
        // log entry the first time.
        if (stream.isTranscodeResult() && !ignoreTranscode) {

            if (transcodeLogPending) {
                int seed = CommandInterfaceRequestEncoder$1.replace();
                logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0
                    ? ""
                    : LiveStreamRecorderBase$1.regionMatches(90, ""), 116 + 58), MODULE_NAME, stream.getContextStr()));
                transcodeLogPending = false;
            }

            return;
        }

        Optional<CEATextBlock> optionalBlock = parseTextBlock(params);

        if (optionalBlock.isEmpty()) {
            return;
        }

        optionalBlock.ifPresent(block -> {
            if (logBlocks) {
                // Newlines are removed so each logged block fits on one log line.
                String text = block.text.replaceAll("\n", "");
                int service = block.service;
                String language = block.language;

                int seed = CommandInterfaceRequestEncoder$1.replace();
                logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 81)
                    : "", 8 + 28), MODULE_NAME
                    , stream.getContextStr(), service, language, text));
            }

            // The block waits here until the next H.264 video packet.
            pendingBlocks.add(block);
        });
    }

    /**
     * Accepts two shapes: params[0] equal to one fixed name followed by an AMF string holding the
     * function name, or params[0] being the function name itself. In both cases the next item must
     * be an AMF object or ECMA array holding the text and language.
     */
    private final Optional<CEATextBlock> parseTextBlock(AMFDataList params) {

        // Both shapes need at least a name and a following item.
        if (params.size() < 2) {
            return Optional.empty();
        }

        int amfNameTextIndex = 0;

        String amfText = params.getString(0);
        int seed = LiveStreamRecorderBase$1.regionMatches();
        if (amfText.equals(LiveStreamRecorderBase$1.regionMatches(-45 - -40,
            seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(29, "") : ""))) {
            amfNameTextIndex++;

            // AMF string
            if (params.get(amfNameTextIndex).getType() != 2) {
                return Optional.empty();
            }

            amfText = params.getString(amfNameTextIndex);

            int nameSeed = LiveStreamRecorderBase$1.regionMatches();
            if (!amfText.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(88 + 82,
                nameSeed * 4 % nameSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 29) : ""))) {
                return Optional.empty();
            }
        }
        else {
            int nameSeed = LiveStreamRecorderBase$1.regionMatches();
            if (!amfText.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(1447 / 241,
                nameSeed * 3 % nameSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(48, "")))) {
                return Optional.empty();
            }
        }

        amfNameTextIndex++;
        // AMF object or ECMA array
        if (params.get(amfNameTextIndex).getType() != 3
            && params.get(amfNameTextIndex).getType() != 8) {
            return Optional.empty();
        }

        AMFDataObj amfParams = params.getObject(amfNameTextIndex);
        int textSeed = LiveStreamRecorderBase$1.regionMatches();
        String text = amfParams.getString(LiveStreamRecorderBase$1.regionMatches(83 + 70,
            textSeed * 3 % textSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28)));
        int languageSeed = LiveStreamRecorderBase$1.regionMatches();
        String language = amfParams.getString(LiveStreamRecorderBase$1.regionMatches(27 * 13,
            languageSeed * 4 % languageSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(63, "")));
        // A language with no entry gives -1; if several service numbers share a language, the
        // map's iteration order decides which one wins.
        int serviceNumber = dtvccServices.entrySet().stream()
            .filter(entry -> Objects.equals(entry.getValue(), language))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(-1);

        // Blocks with an unknown language or empty text are dropped.
        if (serviceNumber == -1 || StringUtils.isEmpty(text)) {
            return Optional.empty();
        }

        // Uses the column count current at parse time; later codec changes do not affect blocks
        // already built.
        CEATextBlock block = new CEATextBlock(text, language, serviceNumber, screenColumns);

        // Creates one Service per service number, using the language of the first block seen;
        // later blocks reuse it.
        services.computeIfAbsent(serviceNumber, (serviceNumber1) ->
            new Service(language, serviceNumber1
                , new ArrayList<>(), stream.getContextStr(), debug
            ));

        return Optional.of(block);
    }

    @Override
    public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages messages) {

        // 7: H.264
        if (FLVUtils.getVideoCodec(packet) != 7) {
            // Non-H.264 packets discard pending text so it cannot pile up while no SEI can carry
            // it.
            pendingBlocks.clear();
            return;
        }

        if (stripExisting) {
            CEASEIMessageUtils.removeCEACaptions(messages);
        }

        List<CEATextBlock> textBlocks;

        // Copying and clearing under the list lock keeps a block added by onCallback from being
        // lost between the two steps.
        synchronized (pendingBlocks) {
            textBlocks = new ArrayList<>(pendingBlocks);
            pendingBlocks.clear();
        }

        // Queues service blocks for the new text and for stale services into packetQueue.
        convertBlocks(textBlocks);

        // With nothing queued, the packet is left untouched.
        if (packetQueue.isEmpty()) {
            return;
        }

        int frameType = frameTypeOf(stream, packet);

        int printSeed = CommandInterfaceRequestEncoder$1.replace();
        System.out.println(CommandInterfaceRequestEncoder$1.replace(printSeed * 3 % printSeed == 0 ? ""
            : CommandInterfaceRequestEncoder$1.replace("", 69), 1026 / 233) + frameType);

        // In FLV, frame type 3 is a disposable inter frame; it gets no captions, and the queue
        // waits for the next frame.
        if (frameType == 3) {
            return;
        }

        if (debug) {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
                ? LiveStreamRecorderBase$1.regionMatches(103, "")
                : "", 421 / 131), MODULE_NAME
                , stream.getContextStr(), packetQueue));
        }

        int bytesWritten = 0;

        // Start code, three header bytes, ccCount triplets and one end byte; with ccCount 20 that
        // is the start code length plus 64.
        final byte[] bytes = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (ccCount * 3) + 1];
        int index = writeHeader(bytes);

        while (!packetQueue.isEmpty()) {
            CaptionChannelPacket ccp = packetQueue.getFirst();
            // Both remaining and ccCount count triplets; each triplet carries one two-byte read
            // from the packet.
            int remaining = ccp.getPacketSize() - ccp.getReadPosition();

            // With ccCount 20, 15 already written and 8 left in the packet, 5 are written and the
            // packet stays at the head with 3 left.
            if (remaining > ccCount - bytesWritten) {
                remaining = ccCount - bytesWritten;
            }

            // A zero means the frame's triplets are all used.
            if (remaining == 0) {
                break;
            }

            bytesWritten += remaining;
            index = copyPacketBytes(bytes, index, ccp, remaining);

            // Only fully read packets leave the queue, so a split packet resumes at its read
            // position in the next frame.
            if (ccp.isReadComplete()) {
                packetQueue.remove(ccp);
            }
        }

        // Padding keeps the triplet count equal to the ccCount written into the header.
        if (bytesWritten < ccCount) {
            index = writePadding(bytes, index, ccCount - bytesWritten);
        }

        // After exactly ccCount triplets, index is the array's last slot.
        writeEndByte(bytes, index);

        String hexBytes = DebugUtils.formatBytesInSingleRow(bytes, 0, bytes.length);

        if (debug) {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
                ? LiveStreamRecorderBase$1.regionMatches(18, "")
                : "", 26 + 45), MODULE_NAME
                , stream.getContextStr(), packetQueue, bytesWritten, index, hexBytes));
        }

        // SEI payload type 4 is registered user data, spanning the whole array.
        H264SEIMessage sei = new H264SEIMessage(4, bytes, 0, bytes.length, -1);

        // The same bytes are decoded back and given to the converter at this packet's timecode.
        if (convertToTimedText) {
            convertSeiMessage(sei, packet.getAbsTimecode());
        }

        // Marks the message list as changed so the added SEI is written into the packet.
        messages.setModified(true);

        messages.addMessage(sei);
    }

    /**
     * FLV frame type 2 (inter frame) is refined by inspecting the NAL units that follow the 5-byte
     * AVC video tag header; other types are returned as they are.
     */
    private final int frameTypeOf(IMediaStream stream, AMFPacket packet) {

        int frameType = FLVUtils.getVideoFrameType(packet);

        if (frameType == 2 && packet.getSize() > 5) {
            byte[] data = packet.getData();

            // The NAL length size is read once, from the first inter frame that needs it, and then
            // cached.
            if (nalLengthSize < 0) {
                nalLengthSize = readNalLengthSize(stream, packet.getAbsTimecode());
            }

            frameType = H264Utils.extractFrameType(
                data, 5, data.length - 5, nalLengthSize);
        }

        return frameType;
    }

    /**
     * Returns 4 unless a codec config packet longer than 5 bytes exists, in which case it returns
     * the length size decoded from its AVCC record after the tag header.
     */
    private final int readNalLengthSize(IMediaStream stream, long timecode) {

        int nalLengthSize = 4;

        AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(timecode);

        if (videoConfigPacket != null) {

            byte[] data = videoConfigPacket.getData();
            int size = videoConfigPacket.getSize();

            if (data != null && size > 5) {
                nalLengthSize = H264Utils.decodeAVCC(data, 5).getNALUnitLen();
            }
        }

        return nalLengthSize;
    }

    /**
     * Parses the cc_data just built back into CEACommands; any bounds failure returns quietly, and
     * exceptions are logged rather than thrown, so the SEI is still added.
     */
    private final void convertSeiMessage(H264SEIMessage message, long timecode) {

        try {
            byte[] bytes = message.getPayloadBuffer();
            int endIndex = bytes.length;
            int index = message.getPayloadOffset();
            index += 7; //Skip the 7 bytes ahead of the marker bits.

            // Needs the marker byte, the count byte and the reserved byte.
            if (index + 3 > endIndex) {
                return;
            }

            byte markerBits = bytes[index++];
            byte ccBits = bytes[index++];
            // writeHeader sets 0xC0 | ccCount, so bit 0x40 is set and the low five bits give the
            // triplet count.
            boolean emccEnabled = (ccBits & 0x40) > 0;
            int ccCount = (ccBits & 0x1F);

            int seed = LiveStreamRecorderBase$1.regionMatches();
            logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(199 / 51,
                seed * 3 % seed != 0
                ? LiveStreamRecorderBase$1.regionMatches(11, "")
                : ""), MODULE_NAME
                , stream.getContextStr(), markerBits, ccBits, emccEnabled, ccCount));

            if (!emccEnabled) {
                return;
            }

            index++; //Skip EMCC reserved byte.

            // Stops if the stated triplets run past the payload.
            if (index + ccCount * 3 > endIndex) {
                return;
            }

            List<CEACommand> commands = new ArrayList<>();

            // In each triplet, bit 2 of the first byte is the valid flag and its low two bits the
            // type, and the next two bytes join big-endian; FF 12 34 gives valid, type 3, data
            // 0x1234.
            for (int i = 0; i < ccCount; i++) {
                byte bits = bytes[index++];
                boolean cc_valid = (bits & 4) > 0;
                short cc_type = (short) (bits & 3);
                short first_cc_data = (short) ((bytes[index++] << 8) & 0xFF00);
                short second_cc_data = (short) (bytes[index++] & 0xFF);
                commands.add(new CEACommand(cc_type, (short) (first_cc_data | second_cc_data), cc_valid));
            }

            // Only reached with a count of zero.
            if (commands.isEmpty()) {
                return;
            }

            // Start and end times are both the packet timecode.
            TimedTextCEA textCEA = new TimedTextCEA(timecode, timecode, commands.toArray(new CEACommand[0]));
            timedTextConverter.processNext(textCEA);
        }
        catch (Exception e) {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            logger.warn(String.format(LiveStreamRecorderBase$1.regionMatches(726 / 105,
                seed * 3 % seed != 0
                ? LiveStreamRecorderBase$1.regionMatches(117, "")
                : ""), MODULE_NAME, e), e);
        }
    }

    /**
     * Writes the start code, then 3, then 0xC0 | ccCount, then 0xFF, and returns the index of the
     * first triplet.
     */
    private final int writeHeader(byte[] bytes) {

        int index = 0;
        System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, bytes, index, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
        index += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
        bytes[index++] = 3;

        byte startByte = 0x00;
        startByte |= (byte) 0xC0;
        // ccCount is at most 31, so it fits in the five low bits without touching 0xC0.
        startByte |= (byte) ccCount;

        bytes[index++] = startByte;
        bytes[index++] = (byte) 0xFF;

        return index;
    }

    private final void writeEndByte(byte[] bytes, int index) {
        bytes[index] = (byte) 0xFF;
    }

    /**
     * Writes writeSize triplets and returns the next free index; the header check comes before
     * read() because read() moves the position past 0.
     */
    private final int copyPacketBytes(byte[] bytes, int index, CaptionChannelPacket ccp, int writeSize) {

        for (int i = 0; i < writeSize; i++) {
            bytes[index++] = (ccp.getReadPosition() == 0) ? CCP_HEADER : CCP_DATA;
            short readBits = ccp.read();
            bytes[index++] = (byte) ((readBits >> 8) & 0xFF);
            bytes[index++] = (byte) (readBits & 0xFF);
        }

        return index;
    }

    private final int writePadding(byte[] bytes, int index, int writeSize) {

        for (int i = 0; i < writeSize; i++) {
            bytes[index++] = (byte) 0xFA; //Padding triplet with cc_valid cleared.
            bytes[index++] = (byte) 0x00; //First CC data byte
            bytes[index++] = (byte) 0x00; //Second CC data byte
        }

        return index;
    }

    /**
     * Pop-on is the only type that produces commands; stale services are checked on every video
     * packet, even when there are no blocks.
     */
    private final void convertBlocks(List<CEATextBlock> textBlocks) {

        if (captionType.equals(CaptionType.POP_ON)) {
            writePopOn(textBlocks);
        }
        else if (captionType.equals(CaptionType.ROLL_UP)) {
            writeRollUp(textBlocks);
        }
        else if (captionType.equals(CaptionType.PAINT_ON)) {
            writePaintOn(textBlocks);
        }

        removeStaleServices();
    }

    /**
     * Each stale service gets a delete-all-windows block; 2 is the buffer size for that single
     * command's bytes.
     */
    private final void removeStaleServices() {

        services.values().stream().filter(s -> (s.getCurrentTime() + staleMillis < System.currentTimeMillis()))
            .forEach(s -> {
                List<CEA708Command> commands = new ArrayList<>();
                DeleteWindowsCommand windowsCommand = new DeleteWindowsCommand((byte) 0xFF); //All windows.

                commands.add(windowsCommand);
                queueServiceBlock(commands, s, 2);
            });
    }

    /**
     * Runs in three phases: a hidden window is defined for each block, then text is sent in rounds
     * of one service block per block until no lines remain, and finally clear and toggle are sent
     * for any block that did not get them with its last text.
     */
    private final void writePopOn(List<CEATextBlock> blocks) {

        for(CEATextBlock block : blocks) {
            Service service = services.get(block.service);
            List<CEA708Command> commands = new ArrayList<>();
            // The service exists because parseTextBlock created it for this service number.
            int commandSize = defineWindowCommands(commands, service.getServiceNumber(), block.lines.size());

            queueServiceBlock(commands, service, commandSize);
        }

        while(hasPendingLines(blocks)) {
            for(CEATextBlock block : blocks) {
                Service service = services.get(block.service);
                List<CEA708Command> commands = new ArrayList<>();
                int commandSize = writeTextLines(commands, service.getServiceNumber(), block.lines);

                // Adds clear and toggle to the final text block only when 4 more bytes fit under
                // the 31-byte service block limit; otherwise the last loop sends them on their
                // own.
                if(block.lines.isEmpty() && ((commandSize + 4) <= 31)) {

                    commandSize += clearWindowCommands(commands, service.getServiceNumber());
                    block.completed = true;
                }

                queueServiceBlock(commands, service, commandSize);
            }
        }

        for(CEATextBlock block : blocks) {

            if(!block.completed) {
                Service service = services.get(block.service);
                List<CEA708Command> commands = new ArrayList<>();
                int commandSize = clearWindowCommands(commands, service.getServiceNumber());

                queueServiceBlock(commands, service, commandSize);
            }
        }
    }

    /**
     * Deletes every window but the current one, defines a hidden window with the other id and
     * sized to the block's lines, then adds window attributes, the default pen location and pen
     * attributes. Returns the total byte size that queueServiceBlock needs for its buffer.
     */
    private final int defineWindowCommands(List<CEA708Command> commands, int serviceNumber, int lineCount) {

        if (debug) {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(39 * 57,
                seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(28, "")
                : ""), MODULE_NAME
                , stream.getContextStr(), serviceNumber, lineCount));
        }

        int commandSize = 0;
        // With no window yet the id is taken as 0, so the first window defined is 1.
        int windowId = windows.containsKey(serviceNumber) ? windows.get(serviceNumber).getId() : 0;

        // Bit mask of windows to delete: current id 0 gives ~1 & 0xFF = 0xFE, which removes
        // windows 1 to 7 and keeps 0.
        DeleteWindowsCommand deleteWindowsCommand = new DeleteWindowsCommand((byte) (~(1 << windowId) & 0xFF));

        if (debug) {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(3 * 41,
                seed * 3 % seed == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(55, "")), MODULE_NAME
                , stream.getContextStr(), windowId, deleteWindowsCommand));
        }

        commandSize += deleteWindowsCommand.getCommandSize();
        commands.add(deleteWindowsCommand);

        // Alternate between two window ids.
        int nextWindowId = (windowId + 1) % 2;
        Window window = new Window.Builder(nextWindowId)
            .isVisible(false)
            .withPosition(windowPosition)
            .withSizes(lineCount - 1, screenColumns - 1)
            .withStyles(windowStyle.getId(), penStyle.getId())
            .build();

        if (debug) {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(49 * 23,
                seed * 2 % seed != 0
                ? CommandInterfaceRequestEncoder$1.replace("", 52)
                : ""), MODULE_NAME
                , stream.getContextStr(), nextWindowId, window));
        }

        commandSize += window.getCommandSize();
        commands.add(window);
        // The new window replaces the old one for this service; writeTextLines and
        // clearWindowCommands read it from here.
        windows.put(serviceNumber, window);

        commandSize += windowAttributes.getCommandSize();
        commands.add(windowAttributes);

        commandSize += PenLocation.DEFAULT.getCommandSize();
        commands.add(PenLocation.DEFAULT);

        commandSize += penAttributes.getCommandSize();
        commands.add(penAttributes);

        return commandSize;
    }

    /**
     * blockSize must equal the total bytes of the commands, since the buffer is allocated to
     * exactly that size and sent whole.
     */
    private final void queueServiceBlock(List<CEA708Command> commands, Service service, int blockSize) {

        ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        commands.forEach(c -> buffer.put(c.getCommandBytes()));

        ServiceBlock serviceBlock = new ServiceBlock(service, buffer.array());
        int totalSize = serviceBlock.getHeader().length + serviceBlock.getData().length;

        CaptionChannelPacket ccp;
        synchronized (packetQueue) {
            ccp = packetQueue.isEmpty() ? null : packetQueue.getLast();

            // A block is added to the last packet only if reading from it has not started and it
            // has room; otherwise a new packet is created, so bytes already sent are never
            // changed.
            if ((ccp == null) || ccp.getReadPosition() > 0 || (totalSize > ccp.getRemaining())) {
                ccp = new CaptionChannelPacket(sequenceNumber, 0, startTime, System.currentTimeMillis(), services, dtvccServices, stream.getContextStr(), debug);
                packetQueue.add(ccp);
                sequenceNumber = (sequenceNumber + 1) % 4;
            }
        }

        // The packet is filled after the lock is released.
        ccp.add(serviceBlock);
    }

    private final boolean hasPendingLines(List<CEATextBlock> blocks) {
        return blocks.stream().anyMatch(Predicate.not(b -> b.lines.isEmpty()));
    }

    /**
     * Consumes the lines in place, starting with the pen color and keeping the total at or under
     * 31 bytes. It moves the pen down a row when the remaining lines fit below it, and characters
     * that do not fit go back to the front of the list. Returns the byte count.
     */
    private final int writeTextLines(List<CEA708Command> commands, int serviceNumber, List<String> lines) {

        int commandSize = 0;
        commands.add(penColor);
        commandSize += penColor.getCommandSize();

        Window window = windows.get(serviceNumber);

        while (!lines.isEmpty()) {
            int row = window.getPenLocation().getRow();

            // Example: with a row count of 2 and the pen on row 0, the pen moves to row 1 only
            // when fewer than 3 lines remain.
            if (lines.size() < (window.getRowCount() + 1 - row)) {
                PenLocation location = new PenLocation.Builder().withRow(row + 1).build();
                window.setPenLocation(location);

                commands.add(location);
                commandSize += location.getCommandSize();
            }

            String line = lines.remove(0);
            char[] characters = line.toCharArray();

            for(int i = 0; i < characters.length; i++) {

                CharacterCommand command = new CharacterCommand(characters[i]);

                if((commandSize + command.getCommandSize()) <= 31) {
                    commands.add(command);
                    commandSize += command.getCommandSize();
                }
                else {
                    // The rest of the line returns to the front so the next round continues from
                    // this character.
                    lines.add(0, line.substring(i));
                    break;
                }
            }

            // Ends this block when the next line plus 3 bytes would reach 31, leaving it for the
            // next round.
            if(!lines.isEmpty() && commandSize + lines.get(0).length() + 3 >= 31) {
                break;
            }
        }

        return commandSize;
    }

    /**
     * Clears every window except the current id, using the same mask as defineWindowCommands, then
     * flips the visibility of all windows so the window defined hidden becomes visible. The
     * service must already have a window.
     */
    private final int clearWindowCommands(List<CEA708Command> commands, int serviceNumber) {

        int commandSize = 0;
        int windowId = windows.get(serviceNumber).getId();

        ClearWindowsCommand clearWindowsCommand = new ClearWindowsCommand((byte) (~(1 << windowId) & 0xFF));
        commandSize += clearWindowsCommand.getCommandSize();
        commands.add(clearWindowsCommand);

        ToggleWindowsCommand toggleWindowsCommand = new ToggleWindowsCommand((byte) 0xFF);
        commandSize += toggleWindowsCommand.getCommandSize();
        commands.add(toggleWindowsCommand);

        return commandSize;
    }

    private final void writeRollUp(List<CEATextBlock> blocks) {
    }

    private final void writePaintOn(List<CEATextBlock> blocks) {
    }
}
