/*
 * Holds the RTP and RTSP options of one media-caster stream as public Unitialized holders, and
 * fills them from either a WMSProperties set or a JSON object. The constructor builds three
 * immutable maps, one per value type, from computed setting keys to those holders. Each
 * loadSettings overload walks these maps instead of naming fields one by one: it runs the
 * superclass loader, then applies the string, integer and boolean entries in that order, and
 * finally passes the same source to the owned RTPDePacketizerMPEGTSContext. A holder whose key is
 * absent from the source keeps whatever value it held before, so repeated loads layer over earlier
 * ones.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Every public holder below is listed in at least one of the three key maps, so a new option only
 * becomes loadable once its holder is added to the map for its type.
 */
public class RTPStreamContext extends MediaCasterStreamContext {
    /**
     * Created once per context and never replaced; each loadSettings call forwards its source here
     * last, after this class's own holders have been filled.
     */
    private final RTPDePacketizerMPEGTSContext depacketizer;
    /**
     * Each public holder is created in the constructor and captured by reference in a key map.
     * Code that assigns a new Unitialized to one of these non-final fields detaches it from its
     * map, and later loadSettings calls then fill the old holder instead.
     */
    public Unitialized<String> rtspBindIpAddress;
    public Unitialized<String> rtspConnectionIpAddress;
    public Unitialized<String> rtspConnectionAddressType;
    public Unitialized<String> rtspOriginIpAddress;
    public Unitialized<String> rtspOriginAddressType;
    /**
     * Integer holders are converted differently per source: through the supertype's getInt for
     * properties and through JSON.getInt for JSON.
     */
    public Unitialized<Integer> streamReadyTimeout;
    public Unitialized<String> rtpMetadataProviderPath;
    public Unitialized<Boolean> isForceMPEGTSOut;
    public Unitialized<Boolean> isForceRTSPInterleaved;
    public Unitialized<Integer> udpManagedDeliveryDelay;
    public Unitialized<Integer> udpManagedDeliveryCount;
    public Unitialized<String> rtspSessionName;
    public Unitialized<String> rtspSessionDescription;
    public Unitialized<Boolean> sendSDESEvents;
    public Unitialized<Boolean> enableRTSPVOD;
    public Unitialized<Boolean> rtspAlwaysUseSDPPorts;
    public Unitialized<Boolean> rtpIgnoreProfileLevelId;
    public Unitialized<Boolean> rtpIgnoreSPropParameterSets;
    public Unitialized<Boolean> resyncAudioVideoOnSR;
    public Unitialized<Boolean> resyncAudioVideoOnSRLog;
    /**
     * Loaded from its own key, separate from the two boolean resync holders above it.
     */
    public Unitialized<String> resyncAudioVideoOnSRLogStreamSuffix;
    public Unitialized<Boolean> blockUDPOut;
    public Unitialized<Integer> rtspMaximumPendingWriteBytes;
    public Unitialized<Integer> rtspSessionTimeout;
    public Unitialized<Boolean> refuseIncomingUDPConnections;
    public Unitialized<Boolean> refuseOutgoingUDPConnections;
    public Unitialized<String> igmpV3IPV4SourceAddress;
    public Unitialized<String> multicastInterfaceAddress;
    // Setting keys mapped to the fields they fill, grouped by value type
    private final Map<String, Unitialized<Integer>> integerSettings;
    /**
     * Holds 16 keys for 12 holders, because four boolean holders are each reachable from two
     * different keys.
     */
    private final Map<String, Unitialized<Boolean>> booleanSettings;
    /**
     * Holds 11 keys for 11 holders, one key per string holder.
     */
    private final Map<String, Unitialized<String>> stringSettings;

    /**
     * Creates every holder before building the maps, because Map.ofEntries rejects null values
     * with a NullPointerException and each entry must capture the holder object that the loaders
     * later fill.
     */
    public RTPStreamContext() {
        this.depacketizer = new RTPDePacketizerMPEGTSContext();
        this.rtspBindIpAddress = new Unitialized<String>();
        this.rtspConnectionIpAddress = new Unitialized<String>();
        this.rtspConnectionAddressType = new Unitialized<String>();
        this.rtspOriginIpAddress = new Unitialized<String>();
        this.rtspOriginAddressType = new Unitialized<String>();
        this.streamReadyTimeout = new Unitialized<Integer>();
        this.rtpMetadataProviderPath = new Unitialized<String>();
        this.isForceMPEGTSOut = new Unitialized<Boolean>();
        this.isForceRTSPInterleaved = new Unitialized<Boolean>();
        this.udpManagedDeliveryDelay = new Unitialized<Integer>();
        this.udpManagedDeliveryCount = new Unitialized<Integer>();
        this.rtspSessionName = new Unitialized<String>();
        this.rtspSessionDescription = new Unitialized<String>();
        this.sendSDESEvents = new Unitialized<Boolean>();
        this.enableRTSPVOD = new Unitialized<Boolean>();
        this.rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
        this.rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
        this.rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
        this.resyncAudioVideoOnSR = new Unitialized<Boolean>();
        this.resyncAudioVideoOnSRLog = new Unitialized<Boolean>();
        this.resyncAudioVideoOnSRLogStreamSuffix = new Unitialized<String>();
        this.blockUDPOut = new Unitialized<Boolean>();
        this.rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
        this.rtspSessionTimeout = new Unitialized<Integer>();
        this.refuseIncomingUDPConnections = new Unitialized<Boolean>();
        this.refuseOutgoingUDPConnections = new Unitialized<Boolean>();
        this.igmpV3IPV4SourceAddress = new Unitialized<String>();
        this.multicastInterfaceAddress = new Unitialized<String>();

        // Reused across all key computations. Each key comes from a fresh
        // CommandInterfaceRequestEncoderStrings.replace() value, which selects the first argument
        // passed to the two-argument replace call that yields the key string.
        int seed;
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String intKey0 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(102, ""), -52 - 48);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String intKey1 = CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(1, ""), 41 - -9);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String intKey2 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 46), 42 - -52);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String intKey3 = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 102), 59 * 43);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String intKey4 = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(10, ""), 114 + 24);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String intKey5 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(15, ""), 38 + 87);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String intKey6 = CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 7) : "", -13 - 11);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String intKey7 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 85) : "", 52 - -2);
        // Map.ofEntries throws IllegalArgumentException if any two computed keys are equal, so
        // construction depends on all eight integer keys being distinct. Here streamReadyTimeout,
        // udpManagedDeliveryDelay and udpManagedDeliveryCount each have two keys, so 8 keys cover
        // 5 holders.
        this.integerSettings = Map.ofEntries(
                new AbstractMap.SimpleEntry<String, Unitialized<Integer>>(intKey0, this.streamReadyTimeout),
                new AbstractMap.SimpleEntry<String, Unitialized<Integer>>(intKey1, this.streamReadyTimeout),
                new AbstractMap.SimpleEntry<String, Unitialized<Integer>>(intKey2, this.udpManagedDeliveryDelay),
                new AbstractMap.SimpleEntry<String, Unitialized<Integer>>(intKey3, this.udpManagedDeliveryDelay),
                new AbstractMap.SimpleEntry<String, Unitialized<Integer>>(intKey4, this.udpManagedDeliveryCount),
                new AbstractMap.SimpleEntry<String, Unitialized<Integer>>(intKey5, this.udpManagedDeliveryCount),
                new AbstractMap.SimpleEntry<String, Unitialized<Integer>>(intKey6, this.rtspMaximumPendingWriteBytes),
                new AbstractMap.SimpleEntry<String, Unitialized<Integer>>(intKey7, this.rtspSessionTimeout)
        );

        // The boolean keys are computed the same way as the integer keys and must also be distinct
        // from each other for the map below to build.
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey0 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 114), 31 * 3);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey1 = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 78) : "", 13 * 9);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey2 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 99) : "", 773 / 136);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey3 = CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 33), 10 - 13);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey4 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 95) : "", 9 * 35);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey5 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 85), 59 * 21);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey6 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(3, "") : "", 59 * 47);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey7 = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 101) : "", -3 - -18);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey8 = CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 109), -87 + 99);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey9 = CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 62) : "", 1164 / 196);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey10 = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(53, "") : "", 11 + 84);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey11 = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 117), 577 / 105);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey12 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 101), 61 - -14);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey13 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(2, "") : "", 37 * 41);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey14 = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 47) : "", 256 / 82);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String boolKey15 = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 69), 35 * 31);
        // isForceMPEGTSOut, isForceRTSPInterleaved, sendSDESEvents and enableRTSPVOD each appear
        // under two keys. If a source carries both keys for one holder, the value applied last
        // wins, and Map.ofEntries does not fix its iteration order. For example, with 5000 under
        // one key and 10000 under the other, either may end up stored.
        this.booleanSettings = Map.ofEntries(
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey0, this.isForceMPEGTSOut),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey1, this.isForceMPEGTSOut),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey2, this.isForceRTSPInterleaved),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey3, this.isForceRTSPInterleaved),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey4, this.sendSDESEvents),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey5, this.sendSDESEvents),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey6, this.enableRTSPVOD),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey7, this.enableRTSPVOD),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey8, this.rtspAlwaysUseSDPPorts),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey9, this.rtpIgnoreProfileLevelId),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey10, this.rtpIgnoreSPropParameterSets),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey11, this.resyncAudioVideoOnSR),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey12, this.resyncAudioVideoOnSRLog),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey13, this.blockUDPOut),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey14, this.refuseIncomingUDPConnections),
                new AbstractMap.SimpleEntry<String, Unitialized<Boolean>>(boolKey15, this.refuseOutgoingUDPConnections)
        );

        // String keys follow the same scheme, and their map has a single key for each holder.
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey0 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(36, ""), 41 * 27);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey1 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 23), 687 / 177);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey2 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(57, ""), 61 + 19);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey3 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 19), -51 - -33);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey4 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 14), 20 - -17);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey5 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 12), 20 + 64);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey6 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 123), 59 * 51);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey7 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(87, "") : "", -59 - 13);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey8 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 43) : "", 3 - 54);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey9 = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 97), 11 * 35);
        seed = CommandInterfaceRequestEncoderStrings.replace();
        String strKey10 = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 9), -56 - -29);
        // The resulting map is immutable, so the key set is fixed for the lifetime of this
        // context.
        this.stringSettings = Map.ofEntries(
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey0, this.rtspBindIpAddress),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey1, this.rtspConnectionIpAddress),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey2, this.rtspConnectionAddressType),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey3, this.rtspOriginIpAddress),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey4, this.rtspOriginAddressType),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey5, this.rtpMetadataProviderPath),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey6, this.rtspSessionName),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey7, this.rtspSessionDescription),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey8, this.resyncAudioVideoOnSRLogStreamSuffix),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey9, this.igmpV3IPV4SourceAddress),
                new AbstractMap.SimpleEntry<String, Unitialized<String>>(strKey10, this.multicastInterfaceAddress)
        );
    }

    /**
     * Returns the same instance on every call, so settings applied to it by loadSettings are
     * visible to the caller, and changes made by the caller are kept here.
     */
    public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext() {
        return this.depacketizer;
    }

    /**
     * Properties overload. Strings are copied as-is, integers go through getInt with failures
     * logged, and booleans are cast directly.
     */
    @Override
    public void loadSettings(WMSProperties configSettings) {
        // A null source returns before the superclass and the depacketizer are loaded, so nothing
        // changes at all.
        if (configSettings == null) {
            return;
        }
        // Runs first, so supertype settings are in place before this class's holders are filled.
        super.loadSettings(configSettings);

        // Only keys present in the source are applied; an absent key leaves its holder untouched
        // rather than resetting it.
        for (Map.Entry<String, Unitialized<String>> entry : this.stringSettings.entrySet()) {
            if (configSettings.containsKey(entry.getKey())) {
                // No conversion or error handling happens here. Whatever getPropertyStr returns
                // for the key is stored.
                entry.getValue().set(configSettings.getPropertyStr(entry.getKey()));
            }
        }

        // Raw property values are handed to getInt, so a value that getInt cannot convert lands in
        // the catch below and does not abort the rest of the load.
        for (Map.Entry<String, Unitialized<Integer>> entry : this.integerSettings.entrySet()) {
            if (configSettings.containsKey(entry.getKey())) {
                try {
                    // The holder is set only after getInt returns, so on failure it keeps its
                    // earlier value.
                    entry.getValue().set(getInt(configSettings.get(entry.getKey())));
                } catch (Exception e) {
                    // The logger is fetched only on the failure path, and a warning is issued for
                    // each bad key.
                    WMSLogger logger = WMSLoggerFactory.getLogger(null);
                    // The warning text is assembled as a computed prefix, the key, a computed
                    // separator and the raw property value, in that order.
                    int seed = CommandInterfaceRequestEncoderStrings.replace();
                    String prefix = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(68, ""), 115 + 119);
                    String key = entry.getKey();
                    int seed1 = CommandInterfaceRequestEncoderStrings.replace();
                    // The raw value is read again with get, not getPropertyStr, so the log shows
                    // the original object that getInt refused.
                    logger.warn(prefix + key + CommandInterfaceRequestEncoderStrings.replace(seed1 * 2 % seed1 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 71) : "", 23 + 99) + configSettings.get(entry.getKey()));
                }
            }
        }

        // Booleans are read last of the three types in this overload.
        for (Map.Entry<String, Unitialized<Boolean>> entry : this.booleanSettings.entrySet()) {
            if (configSettings.containsKey(entry.getKey())) {
                // This cast has no surrounding try. A present value that is not a Boolean throws
                // ClassCastException out of loadSettings, which skips the remaining entries and
                // the depacketizer load. A null value is stored as null.
                entry.getValue().set((Boolean) configSettings.get(entry.getKey()));
            }
        }

        // Forwarded last, so the depacketizer sees the same properties after this context's own
        // holders have been filled.
        this.depacketizer.loadSettings(configSettings);
    }

    /**
     * JSON overload. It mirrors the properties one, but uses the typed JSON getters and wraps
     * every type, strings included, in its own try so that one bad entry only logs a warning.
     */
    @Override
    public void loadSettings(JSON jsonObj) {
        // As in the properties overload, a null object leaves this context, its supertype state
        // and the depacketizer unchanged.
        if (jsonObj == null) {
            return;
        }
        // Supertype settings are loaded before the string, integer and boolean passes below.
        super.loadSettings(jsonObj);

        // String entries come first; an entry whose key is missing from the JSON object is skipped
        // without a warning.
        for (Map.Entry<String, Unitialized<String>> entry : this.stringSettings.entrySet()) {
            if (jsonObj.containsKey(entry.getKey())) {
                // Any exception from getString is caught here, so the loop moves on to the next
                // key and the holder keeps its prior value.
                try {
                    entry.getValue().set(jsonObj.getString(entry.getKey()));
                } catch (Exception e) {
                    // The message pieces come from LiveStreamRecorderBaseStrings here, not from
                    // CommandInterfaceRequestEncoderStrings as in the properties overload.
                    WMSLogger logger = WMSLoggerFactory.getLogger(null);
                    int seed = LiveStreamRecorderBaseStrings.regionMatches();
                    String prefix = LiveStreamRecorderBaseStrings.regionMatches(49 - -42, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(106, "") : "");
                    String key = entry.getKey();
                    int seed1 = LiveStreamRecorderBaseStrings.regionMatches();
                    // The logged value is read back through getString, so the message shows the
                    // entry in its string form.
                    logger.warn(prefix + key + LiveStreamRecorderBaseStrings.regionMatches(-32 - -29, seed1 * 4 % seed1 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(84, "") : "") + jsonObj.getString(entry.getKey()));
                }
            }
        }

        // Integers rely on JSON.getInt for conversion, not on the supertype's getInt used by the
        // properties path.
        for (Map.Entry<String, Unitialized<Integer>> entry : this.integerSettings.entrySet()) {
            if (jsonObj.containsKey(entry.getKey())) {
                try {
                    // If getInt throws, set is never reached, so the previous integer survives a
                    // malformed entry.
                    entry.getValue().set(jsonObj.getInt(entry.getKey()));
                } catch (Exception e) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(null);
                    int seed = LiveStreamRecorderBaseStrings.regionMatches();
                    String prefix = LiveStreamRecorderBaseStrings.regionMatches(-3 - -38, seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(101, "") : "");
                    String key = entry.getKey();
                    int seed1 = LiveStreamRecorderBaseStrings.regionMatches();
                    // Unlike the failed integer read, the warning fetches the value through
                    // getString, so a non-numeric text entry can still appear in the log.
                    logger.warn(prefix + key + LiveStreamRecorderBaseStrings.regionMatches(105 - 41, seed1 * 5 % seed1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(76, "")) + jsonObj.getString(entry.getKey()));
                }
            }
        }

        // Booleans come last here as well. Unlike the properties overload, a wrong-typed value is
        // caught and logged here instead of ending the load.
        for (Map.Entry<String, Unitialized<Boolean>> entry : this.booleanSettings.entrySet()) {
            if (jsonObj.containsKey(entry.getKey())) {
                try {
                    // getBoolean does the type check, so a failure leaves the holder at its
                    // earlier value and the loop continues.
                    entry.getValue().set(jsonObj.getBoolean(entry.getKey()));
                } catch (Exception e) {
                    WMSLogger logger = WMSLoggerFactory.getLogger(null);
                    int seed = LiveStreamRecorderBaseStrings.regionMatches();
                    String prefix = LiveStreamRecorderBaseStrings.regionMatches(31 * 3, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(126, ""));
                    String key = entry.getKey();
                    int seed1 = LiveStreamRecorderBaseStrings.regionMatches();
                    // The warning has the same prefix, key, separator and value shape as the other
                    // failure paths.
                    logger.warn(prefix + key + LiveStreamRecorderBaseStrings.regionMatches(-59 - -61, seed1 * 3 % seed1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(23, "")) + jsonObj.getString(entry.getKey()));
                }
            }
        }

        // Reached whenever the object is non-null, because every per-entry failure above is
        // caught. The depacketizer therefore loads from the same JSON object after this context.
        this.depacketizer.loadSettings(jsonObj);
    }
}
