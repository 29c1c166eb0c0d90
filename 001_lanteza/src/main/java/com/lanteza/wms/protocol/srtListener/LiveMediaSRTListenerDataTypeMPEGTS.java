/*
 * Turns buffers passed to onData into a published live stream by presenting them as RTP over an
 * in-memory UDP transport. connect() calls createRtpStream, which decodes a generated stream
 * description into an RTPStream, registers an RTPSession with the virtual host, attaches an
 * SRTLocalTransport and publishes the stream. onData() then hands each buffer to every transport,
 * where the handler bound first receives it as if it were a datagram. disconnect() unpublishes the
 * streams, shuts down the sessions and unbinds the transports. init() must run before connect(),
 * because connect and createRtpStream read the receiver and application instance that init stores.
 */
package com.lanteza.wms.protocol.srtListener;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportBase;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.RTPUtils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;

public class LiveMediaSRTListenerDataTypeMPEGTS implements ILiveMediaSRTListenerDataType {

    /**
     * Used both as the RTP in-port number given to every track and as the slot index that onData
     * passes to SRTLocalTransport.doWrite, so data reaches the handler in slot 1, the first one
     * bound.
     */
    public static final int RTP_BASE_PORT = 1;
    /**
     * Assigned as the RTCP in-port number of every track by mapRTPTrackPortNumbers; onData never
     * writes to this slot.
     */
    public static final int RTCP_BASE_PORT = 2;

    /**
     * Gates onData: buffers are dropped until connect() succeeds. disconnect() does not reset it,
     * but it clears transportMap, so later data finds no transport.
     */
    private boolean connected = false;
    /**
     * One-shot guard for connect(); it is cleared by disconnect() and by the failure path in
     * createRtpStream, which allows a later retry.
     */
    private boolean connectStarted = false;
    private IApplicationInstance appInstance = null;
    private LiveMediaSRTListenerReceiver receiver = null;

    private static final Class ownerClass = LiveMediaSRTListenerDataTypeMPEGTS.class;
    private static final String emptyString = "";

    /**
     * Sessions created by createRtpStream, keyed by session id; disconnect() and the failure path
     * in createRtpStream shut down every entry.
     */
    private Map<String, RTPSession> sessionMap = new HashMap<>();
    protected String contextStr;
    private String connectionAddress;
    private int connectionPort;
    /**
     * Keyed by stream name; each entry receives every onData buffer and is unbound in
     * disconnect().
     */
    private Map<String, SRTLocalTransport> transportMap;
    /**
     * Replaced by the list passed to init(); connect() reads the connection address and port from
     * each map.
     */
    private List<LinkedHashMap> paramMaps;
    /**
     * disconnect() sends unpublish notifications and removes the packetizer for each entry, then
     * clears the list.
     */
    private List<IMediaStream> streamList;


    public LiveMediaSRTListenerDataTypeMPEGTS() {
        // string constants are decoded at runtime
        int check = LiveStreamRecorderBase$1.regionMatches();
        // Gives contextStr a starting value, which init() replaces with the result of
        // initContextString().
        contextStr = LiveStreamRecorderBase$1.regionMatches(4,
                check * 2 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117, ""));
        transportMap = new HashMap<>();
        streamList = new ArrayList<IMediaStream>();
        paramMaps = new ArrayList<LinkedHashMap>();
    }

    @Override
    public void init(IApplicationInstance appInstance,
                     LiveMediaSRTListenerReceiver receiver, List<LinkedHashMap> listParams) {
        try {
            paramMaps = listParams;
            this.appInstance = appInstance;
            this.receiver = receiver;
            // Must follow the two assignments above, because initContextString reads appInstance
            // and receiver.
            contextStr = initContextString();
        } catch (Exception e) {

        }


    }
    /**
     * Connect required MediaStream to in-app Session
     */
    @Override
    public boolean connect() {
        try {
            // Only the first call after construction or after disconnect() builds a stream; a
            // repeated call returns false without side effects.
            if (connectStarted == false) {
                connectStarted = true;
                // The media caster id is used as the stream name, so it also becomes the
                // transportMap key.
                RTPStream rtpStream = createRtpStream(receiver.getMediaCasterId().toString());
                if(rtpStream!=null)
                {
                    receiver.setStream(rtpStream.getStream());

                    // Each map overwrites connectionAddress and connectionPort, so the last map in
                    // paramMaps supplies the values recorded on the stream.
                    for (LinkedHashMap params : paramMaps) {
                        int check = LiveStreamRecorderBase$1.regionMatches();
                        connectionAddress = params.get(LiveStreamRecorderBase$1.regionMatches(70,
                                check * 2 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34))).toString();
                        int check1 = LiveStreamRecorderBase$1.regionMatches();
                        connectionPort = (Integer) params.get(LiveStreamRecorderBase$1.regionMatches(81,
                                check1 * 5 % check1 != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : ""));

                    }
                    // Set only after the stream exists, so onData starts forwarding only to a
                    // transport that is already attached.
                    connected = true;
                    rtpStream.setSRT(true);
                    rtpStream.setSRTConnectionIpAddress(connectionAddress + "" + connectionPort);
                    return true;
                }
            }
            // Reached on a repeated call and when createRtpStream returns null; any exception also
            // yields false.
            return false;
        } catch(Exception e) {
           return false;
        }
    }

    /**
     * Creates RTPStream and SRTLocalTransport for constructing an in-app session.
     *
     * @param streamName Name of stream from receiver
     */
    private final RTPStream createRtpStream(String streamName) {
        // Joins the application name, instance name and stream name; this combined name goes only
        // to decodeStreamInfo, while the stream itself is named plain streamName below.
        String tmpStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
        RTPSessions vhostRTPSessions = rtpContext.getSessions();

        // The id is taken from the virtual host's session table before anything is built, so the
        // RTPSession created below and its registration share it.
        String sessionId = vhostRTPSessions.getNextSessionId();

        MediaStreamMap streams = appInstance.getStreams();
        receiver.getMediaCasterDef().getStreamType();


       WMSLogger logger = null;

        try {
            RTPStreamContext streamContext = new RTPStreamContext();
            // Builds the stream and its tracks from the text made by generateStreamInfo; the track
            // names iterated later come from this decoding.
            RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, streamContext, rtpContext, tmpStreamName, generateStreamInfo(streamName));
            // Track ports must be set before the transport is attached and the tracks are set up,
            // so that onData's slot index lines up with the first bind.
            mapRTPTrackPortNumbers(rtpStream);

            SRTLocalTransport udpTransport = new SRTLocalTransport();
            transportMap.put(streamName, udpTransport);
            rtpStream.setUDPTransport(udpTransport);
            // Stored in sessionMap before any later step can throw, so the catch block below can
            // tear it down.
            RTPSession rtpSession = new RTPSession(sessionId);
            sessionMap.put(sessionId, rtpSession);

            vhostRTPSessions.addSession(rtpSession);
            rtpStream.setSRT(true);
            rtpStream.setMode(2);
            rtpSession.addRTSPStream(rtpStream);
            rtpSession.setAppInstance(appInstance);
            rtpStream.setAppName(appInstance.getApplication().getName());
            rtpStream.setAppInstanceName(appInstance.getName());
            int check = CommandInterfaceRequestEncoder$1.replace();
            String extension = CommandInterfaceRequestEncoder$1.replace(
                    check * 3 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "", 4);
            rtpStream.setStreamName(streamName);
            rtpStream.setStreamNameLogging(streamName);
            rtpStream.setStreamExt(extension);
            int check1 = CommandInterfaceRequestEncoder$1.replace();
            rtpStream.setStreamType(CommandInterfaceRequestEncoder$1.replace(
                    check1 * 2 % check1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 42), 1073));
            rtpStream.setCheckSSRC(false);
            rtpStream.setCheckIpAddr(true);
            RTPRequestStatus status = new RTPRequestStatus();
            // Announce must precede streamExists/createStream; if no stream exists afterwards, one
            // is created and given the caster item's packetizer and repeater.
            rtpStream.announce(status);

            if (!rtpStream.streamExists()) {
                if (rtpStream.createStream(status)) {
                    rtpStream.getStream().initLiveStreamRepeating(receiver.getMediaCasterStreamItem().getLiveStreamPacketizer(), receiver.getMediaCasterStreamItem().getLiveStreamRepeater());
                }
            }
            logger = WMSLoggerFactory.getLogger(null);

            IMediaStream stream = rtpStream.getStream();
            int check2 = CommandInterfaceRequestEncoder$1.replace();
            String logText = CommandInterfaceRequestEncoder$1.replace(
                    check2 * 5 % check2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24), 3249);
            int check3 = CommandInterfaceRequestEncoder$1.replace();
            logger.info(null, stream, logText, CommandInterfaceRequestEncoder$1.replace(
                    check3 * 2 % check3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""), 4), 200, null);
            // If creation failed the method returns null, leaving the session registered;
            // connect() then reports false.
            if (!rtpStream.streamExists()) {
                return null;
            }

            // Setting up and playing each non-null track is done before publishing, so the
            // transport handlers are in place when data arrives.
            for (String v : rtpStream.getTrackNames()) {
                RTPTrack rtpTrack = rtpStream.getTrack(v);
                if (rtpTrack == null)
                    continue;

                rtpTrack.setup(status, null);
                rtpTrack.play(status, false);
            }

            // The order matters: the session is announced to listeners, play/publish is notified,
            // and only then does the stream publish, start publishing and record.
            vhostRTPSessions.notifySessionCreate(appInstance, rtpSession);
            streams.notifyPlayPublish(rtpStream.getStream());
            rtpStream.getStream().publish();
            rtpStream.getStream().startPublishing();
            rtpStream.record(status);
            rtpStream.getMetadataPacket();
            return rtpStream;
        } catch (Exception e) {
            // Rolls back every session in sessionMap: shutdown, removal from the virtual host and
            // a destroy notification. connectStarted is reset only when there was a session to
            // roll back.
            if (!sessionMap.isEmpty()) {
                for (Map.Entry<String, RTPSession> entry : sessionMap.entrySet()) {
                    entry.getValue().shutdown();
                    vhostRTPSessions.removeSession(entry.getKey());
                    vhostRTPSessions.notifySessionDestroy(appInstance, entry.getValue());
                }
                connectStarted = false;
            }
        }
        return null;

    }

    /**
     * For each of three required keys, an absent or blank value is skipped and a non-blank value
     * that fails the pattern returns false at once. Example: first key valid, second absent, third
     * valid gives true. If every key is absent or blank, the result is false.
     */
    private final Boolean validateParams(LinkedHashMap<String, String> srtParams) {
        String[] srtRequiredFields = new String[3];
        int check = CommandInterfaceRequestEncoder$1.replace();
        srtRequiredFields[0] = CommandInterfaceRequestEncoder$1.replace(
                check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "", 6);
        int check1 = CommandInterfaceRequestEncoder$1.replace();
        srtRequiredFields[1] = CommandInterfaceRequestEncoder$1.replace(
                check1 * 3 % check1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 153);
        int check2 = CommandInterfaceRequestEncoder$1.replace();
        srtRequiredFields[2] = CommandInterfaceRequestEncoder$1.replace(
                check2 * 3 % check2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : "", 4);
        int check3 = CommandInterfaceRequestEncoder$1.replace();
        Pattern valuePattern = Pattern.compile(CommandInterfaceRequestEncoder$1.replace(
                check3 * 4 % check3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 33), 14));
        Boolean fieldFound = false;
        for (String key : srtRequiredFields) {
            if (!srtParams.containsKey(key))
                continue;
            String val = srtParams.get(key).toString().trim();
            if (val.isEmpty())
                continue;
            if (!valuePattern.matcher(val).matches()) {
                return false;
            }
            fieldFound = true;
        }

        return fieldFound;
    }

    /**
     * Blank input gives -1. If the text starts with either of two prefixes, the first two
     * characters are dropped and the rest is read as hexadecimal, so a remainder of 1F yields 31.
     * Otherwise the whole text is parsed as decimal. Invalid digits throw NumberFormatException.
     */
    private final int parsePort(String str) {
        if (str.trim().isEmpty())
            return -1;
        int check = LiveStreamRecorderBase$1.regionMatches();
        if (!str.startsWith(LiveStreamRecorderBase$1.regionMatches(78,
                check * 4 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(72, "") : ""))) {
            int check1 = LiveStreamRecorderBase$1.regionMatches();
            if (!str.startsWith(LiveStreamRecorderBase$1.regionMatches(5,
                    check1 * 5 % check1 != 0 ? LiveStreamRecorderBase$1.regionMatches(60, "") : "")))
                return Integer.parseInt(str);
        }

        // Reached only when one of the prefixes matched.
        return Integer.parseInt(str.substring(2), 16);
    }

    /**
     * Combines the application instance's context string with the media caster id; either part is
     * left out when null.
     */
    protected String initContextString() {
        try {
            StringBuilder contextSb = new StringBuilder();

            if (appInstance != null && appInstance.getContextStr() != null)
                contextSb.append(appInstance.getContextStr());

            String streamAddr = receiver.getMediaCasterId() != null ? receiver.getMediaCasterId().toString() : null;
            if (streamAddr != null)
                contextSb.append("").append(streamAddr);

            return contextSb.toString();
        } catch (Exception e) {
            // Any exception, such as receiver not yet set, gives a fixed fallback text instead of
            // propagating.
            int check = CommandInterfaceRequestEncoder$1.replace();
            return CommandInterfaceRequestEncoder$1.replace(
                    check * 5 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 92), 39);
        }
    }

    /**
     * Disconnects current stream and shutdown RTP Session.
     */
    @Override
    public void disconnect() {
        // Dereferences appInstance and receiver without checks, so disconnect() requires a prior
        // init().
        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
        IMediaStream stream = receiver.getStream();

        WMSLogger logger = null;

        // Streams and sessions are torn down only when the receiver still holds a stream and a
        // session was created; transports are unbound in either case.
        if (stream != null && !sessionMap.isEmpty()) {
            try {
                MediaStreamMap streams = appInstance.getStreams();
                // Notifies both by stream object and by name, then drops the live packetizer for
                // that name, so players detach and packetizer state is released.
                streams.notifyPlayUnpublish(stream);
                streams.notifyPlayUnpublish(stream.getName());
                streams.removeLiveStreamPacketizer(stream.getName());
                for (IMediaStream iStream : streamList) {
                    streams.notifyPlayUnpublish(iStream);
                    streams.notifyPlayUnpublish(iStream.getName());
                    streams.removeLiveStreamPacketizer(iStream.getName());
                }
                streamList.clear();
                // Each session is shut down through the RTP context, then the map is cleared so a
                // repeated disconnect skips this block.
                for (Map.Entry<String, RTPSession> entry : sessionMap.entrySet()) {
                    rtpContext.shutdownRTPSession(entry.getValue());
                }
                sessionMap.clear();
                logger = WMSLoggerFactory.getLogger(ownerClass);
                int check = LiveStreamRecorderBase$1.regionMatches();
                String messageStart = LiveStreamRecorderBase$1.regionMatches(40,
                        check * 5 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, ""));
                int check1 = LiveStreamRecorderBase$1.regionMatches();
                String messageMiddle = LiveStreamRecorderBase$1.regionMatches(-49,
                        check1 * 4 % check1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, ""));
                int check2 = LiveStreamRecorderBase$1.regionMatches();
                logger.info(messageStart + contextStr + messageMiddle + stream + LiveStreamRecorderBase$1.regionMatches(3,
                        check2 * 3 % check2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87))
                        + stream.getSrc());
            } catch (Exception e) {
                // A failure during teardown is logged with the context string, and execution still
                // continues to the transport cleanup below.
                logger = WMSLoggerFactory.getLogger(ownerClass);
                int check = LiveStreamRecorderBase$1.regionMatches();
                String format = LiveStreamRecorderBase$1.regionMatches(201,
                        check * 2 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "");
                int check1 = LiveStreamRecorderBase$1.regionMatches();
                String formatArg = LiveStreamRecorderBase$1.regionMatches(26,
                        check1 * 2 % check1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(42, ""));
                logger.info(String.format(format,
                        formatArg,
                        contextStr,
                        e.toString()), e);
            }
        }

        // Runs even when the block above was skipped, so transports bound in a failed connect are
        // still released.
        if (!transportMap.isEmpty()) {
            for (Map.Entry<String, SRTLocalTransport> transport : transportMap.entrySet()) {
                transport.getValue().unbindAll();
            }
            transportMap.clear();
        }
        // Together with receiver.setStream(null), this returns the object to the state where
        // connect() may run again.
        connectStarted = false;
        receiver.setStream(null);
    }

    /**
     * Handles data arrays
     */
    @Override
    public void onData(byte[] bufferArray, int size, int wholeSize) {
        // Buffers arriving before connect() has succeeded are discarded.
        if (connected) {
            if (!transportMap.isEmpty()) {
                for (Map.Entry<String, SRTLocalTransport> transport : transportMap.entrySet()) {
                    // size is passed as the offset and wholeSize as the length of the wrapped
                    // buffer, and slot RTP_BASE_PORT is always the target.
                    transport.getValue().doWrite(RTP_BASE_PORT, bufferArray, size, wholeSize);
                }
            }
        }
    }

    /**
     * Generator method for stream information required to create streams.
     */
    public String generateStreamInfo(String streamName) {
        // Builds a text stream description: fixed pieces joined in a fixed order, with a session
        // id inserted twice.
        String streamInfo = "";
        // Seeded from the current time, so two calls in the same millisecond produce the same id.
        Random r = new Random(System.currentTimeMillis());
        int sessionId = r.nextInt();
        // Flips a negative draw to positive; for example -42 becomes 42.
        if (sessionId < 0)
            sessionId *= -1;
        int check = CommandInterfaceRequestEncoder$1.replace();
        streamInfo += CommandInterfaceRequestEncoder$1.replace(
                check * 4 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""), 369);
        int check1 = CommandInterfaceRequestEncoder$1.replace();
        String originPart = CommandInterfaceRequestEncoder$1.replace(
                check1 * 5 % check1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 203);
        int check2 = CommandInterfaceRequestEncoder$1.replace();
        // The same number appears twice, separated by a space, after the origin piece.
        streamInfo += originPart + sessionId + " " + sessionId + CommandInterfaceRequestEncoder$1.replace(
                check2 * 5 % check2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 34) : "", -19);
        int check3 = CommandInterfaceRequestEncoder$1.replace();
        streamInfo += CommandInterfaceRequestEncoder$1.replace(
                check3 * 3 % check3 != 0 ? LiveStreamRecorderBase$1.regionMatches(28, "") : "", 441);
        int check4 = CommandInterfaceRequestEncoder$1.replace();
        streamInfo += CommandInterfaceRequestEncoder$1.replace(
                check4 * 3 % check4 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, ""), 132);
        int check5 = CommandInterfaceRequestEncoder$1.replace();
        streamInfo += CommandInterfaceRequestEncoder$1.replace(
                check5 * 2 % check5 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50), 385);
        int check6 = CommandInterfaceRequestEncoder$1.replace();
        streamInfo += CommandInterfaceRequestEncoder$1.replace(
                check6 * 3 % check6 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 41), 14);
        int check7 = CommandInterfaceRequestEncoder$1.replace();
        streamInfo += CommandInterfaceRequestEncoder$1.replace(
                check7 * 4 % check7 != 0 ? LiveStreamRecorderBase$1.regionMatches(121, "") : "", 70);
        int check8 = CommandInterfaceRequestEncoder$1.replace();
        streamInfo += CommandInterfaceRequestEncoder$1.replace(
                check8 * 2 % check8 != 0 ? LiveStreamRecorderBase$1.regionMatches(125, "") : "", 201);
        int check9 = CommandInterfaceRequestEncoder$1.replace();
        streamInfo += CommandInterfaceRequestEncoder$1.replace(
                check9 * 4 % check9 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 41) : "", 5);
        return streamInfo;
    }

    /**
     * Stands in for a UDP transport: bind records each handler in a numbered slot instead of
     * opening a socket, and doWrite delivers buffers straight to the handler in a given slot.
     */
    public static class SRTLocalTransport extends UDPTransportBase implements IUDPTransport {
        /**
         * Guards portInfos, handleIndexMap and nextHandleIndex; handler callbacks are made outside
         * it.
         */
        private final Object lock = new Object();

        /**
         * Slot 0 is never filled because numbering starts at 1, so slots 1 to 4 hold bindings in
         * bind order.
         */
        private final PortInfo[] portInfos = new PortInfo[5];
        /**
         * Maps each bound address to its slot so that unbind can locate and clear it.
         */
        private final Map<InetSocketAddress, Integer> handleIndexMap = new HashMap<InetSocketAddress, Integer>();
        private int nextHandleIndex = 1;

        @Override
        public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String inIPAddress, int inPort, String outIPAddress, int outPort, int direction) {
            PortInfo portInfo = new PortInfo();
            // A null in-address yields a wildcard address on the given port; the returned address
            // is also the key for unbind.
            InetSocketAddress socketAddress = (inIPAddress == null) ? new InetSocketAddress(inPort) : new InetSocketAddress(inIPAddress, inPort);

            portInfo.datagramConfig = datagramConfig;
            portInfo.handler = handler;
            portInfo.inIPAddress = inIPAddress;
            portInfo.inPort = inPort;
            portInfo.outIPAddress = outIPAddress;
            portInfo.outPort = outPort;
            portInfo.direction = direction;

            portInfo.socketAddress = socketAddress;

            portInfo.portSession = new PortSession(portInfo);
            synchronized (lock) {
                try {
                    handleIndexMap.put(socketAddress, nextHandleIndex);
                    // A bind past slot 4 throws here and is logged as a warning; nextHandleIndex
                    // is then not advanced, though the address mapping has already been added.
                    portInfos[nextHandleIndex] = portInfo;
                    nextHandleIndex++;
                } catch (Exception e) {
                    int check = LiveStreamRecorderBase$1.regionMatches();
                    WMSLoggerFactory.getLogger(LiveMediaSRTListenerDataTypeMPEGTS.ownerClass).warn(LiveStreamRecorderBase$1.regionMatches(179,
                            check * 3 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 114) : ""), e);
                }
            }
            // sessionOpened is called after the lock is released, so the handler may call back
            // into this transport without contention.
            if (portInfo.handler != null)
                portInfo.handler.sessionOpened(portInfo.portSession);
            return socketAddress;
        }

        @Override
        public void unbindAll() {
            // The keys are copied under the lock and unbound outside it, because unbind both takes
            // the lock and removes from the map.
            List<InetSocketAddress> list;
            synchronized (lock) {
                list = new ArrayList<InetSocketAddress>(handleIndexMap.keySet());
            }
            for (InetSocketAddress socketAddress : list) {
                unbind(socketAddress);
            }
        }

        @Override
        public void unbind(InetSocketAddress socketAddress) {
            if (socketAddress == null)
                return;

            PortInfo portInfo = null;
            synchronized (lock) {
                try {
                    // Removing the mapping first makes a second unbind of the same address a
                    // no-op.
                    Integer handleIndex = handleIndexMap.remove(socketAddress);
                    if (handleIndex != null) {
                        int index = handleIndex.intValue();
                        if (index > 0) {
                            portInfo = portInfos[index];
                            if (portInfo != null)
                                portInfos[index] = null;
                        }
                    }
                } catch (Exception e) {
                    int check = CommandInterfaceRequestEncoder$1.replace();
                    WMSLoggerFactory.getLogger(LiveMediaSRTListenerDataTypeMPEGTS.ownerClass).warn(CommandInterfaceRequestEncoder$1.replace(
                            check * 2 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 78) : "", 5), e);
                }
            }
            // sessionClosed is sent only for a slot that was actually cleared, and outside the
            // lock.
            if (portInfo != null && portInfo.handler != null)
                portInfo.handler.sessionClosed(portInfo.portSession);
        }

        /**
         * rtpPort is a slot index, not a socket port; an index past the array end or an empty slot
         * drops the buffer.
         */
        final void doWrite(int rtpPort, byte[] buffer, int offset, int length) {
            PortInfo portInfo = null;
            synchronized (lock) {
                if (rtpPort < portInfos.length && portInfos[rtpPort] != null)
                    portInfo = portInfos[rtpPort];
            }
            // The handler sees the buffer as a message from the slot's bound address; the bytes
            // are wrapped, not copied.
            if (portInfo != null)
                portInfo.handler.handleMessage(portInfo.socketAddress, ByteBuffer.wrap(buffer, offset, length));
        }

        /**
         * Holds everything given to bind for one slot, plus the session passed to the handler's
         * open and close callbacks.
         */
        static class PortInfo {
            RTPUDPDatagramConfig datagramConfig = null;
            IUDPMessageHandler handler = null;
            String inIPAddress = null;
            int inPort = 0;
            String outIPAddress = null;
            int outPort = 0;
            int direction = 0;
            InetSocketAddress socketAddress = null;
            IUDPTransportSession portSession = null;
        }

        /**
         * Session handed to handlers; it only links back to its PortInfo.
         */
        static class PortSession implements IUDPTransportSession {
            PortInfo portInfo = null;

            public PortSession(PortInfo portInfo) {
                this.portInfo = portInfo;
            }

            @Override
            public void write(byte[] buffer, int offset, int length, SocketAddress socketAddress) {
            }
        }
    }

    /**
     * Gives every non-null track RTP in-port 1 and RTCP in-port 2, matching the slot that onData
     * writes to.
     */
    public void mapRTPTrackPortNumbers(RTPStream rtpStream) {
        for (String v : rtpStream.getTrackNames()) {
            RTPTrack rtpTrack = rtpStream.getTrack(v);
            if (rtpTrack == null)
                continue;

            rtpTrack.setRTPInPortNum(RTP_BASE_PORT);
            rtpTrack.setRTCPInPortNum(RTCP_BASE_PORT);
        }
    }
}
