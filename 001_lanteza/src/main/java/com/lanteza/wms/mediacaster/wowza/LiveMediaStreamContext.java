/*
 * Copies live-stream options from a settings source into ten typed holder fields that start out
 * empty. There are two sources: a `WMSProperties` map, read by `loadSettings(WMSProperties)` and
 * `loadAppSettings`, and a `JSON` object, read by `loadSettings(JSON)`. Each option group sits in
 * its own try/catch, which swallows any exception. So one bad entry leaves its own group unchanged
 * but does not stop the groups after it. Both `loadSettings` overloads call the superclass first,
 * so base-class settings are in place before this class adds its own. Key names are built at run
 * time by helper calls instead of being written out as literals.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

// Setting keys are kept encoded and decoded at runtime; a setting that fails to load is left unset.
public class LiveMediaStreamContext extends MediaCasterStreamContext {
    private static final String reservedSettingKey01 = "";
    private static final String reservedSettingKey02 = "";
    private static final String reservedSettingKey03 = "";
    private static final String reservedSettingKey04 = "";
    private static final String reservedSettingKey05 = "";
    private static final String reservedSettingKey06 = "";
    private static final String reservedSettingKey07 = "";
    private static final String reservedSettingKey08 = "";
    private static final String reservedSettingKey09 = "";
    private static final String reservedSettingKey10 = "";
    private static final String reservedSettingKey11 = "";
    private static final String reservedSettingKey12 = "";
    private static final String reservedSettingKey13 = "";
    private static final String reservedSettingKey14 = "";
    private static final String reservedSettingKey15 = "";
    /**
     * Each holder starts as a fresh `Unitialized`, and only a load method that finds a matching
     * key calls `set` on it. A field whose key is absent keeps the state it had before the load
     * call, so loading twice only overwrites the options present in the second source.
     */
    public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<>();
    public Unitialized<String> setStreamType = new Unitialized<>();
    public Unitialized<Boolean> callFCSubscribe = new Unitialized<>();
    public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<>();
    public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<>();
    public Unitialized<Boolean> callMakeCall = new Unitialized<>();
    public Unitialized<Boolean> streamForceResetOnReconnect = new Unitialized<>();
    public Unitialized<Boolean> callReceiveAudio = new Unitialized<>();
    public Unitialized<Boolean> callReceiveVideo = new Unitialized<>();
    public Unitialized<Integer> setStreamBufferTime = new Unitialized<>();

    public LiveMediaStreamContext() {
    }

    @Override
    public void loadSettings(WMSProperties settings) {
        // A null map returns before `super.loadSettings`, so neither the base-class settings nor
        // this class's settings change.
        if (settings == null) {
            return;
        }
        // The base class loads first, so anything it reads is available before the subclass
        // options below.
        super.loadSettings(settings);
        // This group tries two keys in turn for the same field. If both are present, the second
        // read overwrites the first. If the first lookup throws, the second is skipped because
        // both share one try block.
        try {
            // Any zero seed makes `seed * 4 % seed` throw `ArithmeticException`; the catch below
            // absorbs it and the field stays as it was. For a nonzero seed without overflow the
            // remainder is 0. For example, seed 7 gives 28 % 7 = 0, so the `!= 0` test is false
            // and the literal branch is passed on.
            int seed = CommandInterfaceRequestEncoder$1.replace();
            // The integer argument is evaluated with truncating integer division: 1442 / 215 is 6,
            // because 215 × 6 = 1290 and 215 × 7 = 1505.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(105, "") : "", 1442 / 215))) {
                Unitialized<String> setting = this.secureTokenOriginSharedSecret;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                // The key used to read the value is built separately from the key tested by
                // `containsKey`. The integer here is -4 - -29 = 25, against 6 in the test above.
                setting.set(settings.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(valueSeed * 2 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(80, ""), -4 - -29)));
            }
            int nextSeed = CommandInterfaceRequestEncoder$1.replace();
            // 600 / 193 truncates to 3, since 193 × 3 = 579. `containsKey` must succeed before the
            // value is read, so an absent key never calls `set`.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(nextSeed * 5 % nextSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "", 600 / 193))) {
                Unitialized<String> setting = this.secureTokenOriginSharedSecret;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                // If this key is present it replaces whatever the first key in this group stored,
                // because both write `secureTokenOriginSharedSecret`. The index here is 47 × 19 =
                // 893.
                setting.set(settings.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(valueSeed * 5 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110, ""), 47 * 19)));
            }
        } catch (Exception exception) {
        }
        // Stream type is read as a string through `getPropertyStr`. Like the group above, it has
        // two candidate keys, and the later one wins when both exist.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            // 25 × 39 = 975 for the test, then 25 × 9 = 225 for the read.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 41) : "", 25 * 39))) {
                Unitialized<String> setting = this.setStreamType;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set(settings.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(valueSeed * 5 % valueSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : "", 25 * 9)));
            }
            int nextSeed = CommandInterfaceRequestEncoder$1.replace();
            // This test is written as `== 0 ? "" : …`, the reverse of the line above, but for a
            // nonzero seed without overflow both forms give the literal operand. 23 - -54 = 77.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(nextSeed * 2 % nextSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64), 23 - -54))) {
                Unitialized<String> setting = this.setStreamType;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                // The read uses -24 - 15 = -39, a different index from the 77 used in the test.
                setting.set(settings.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(valueSeed * 3 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, ""), -24 - 15)));
            }
        } catch (Exception exception) {
        }
        // From here on most values come from the untyped `settings.get` plus a cast. A value of a
        // different runtime type throws `ClassCastException`, which the catch swallows, so the
        // field is not set.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            // 7 × 25 = 175 for the test and 126 + 101 = 227 for the read.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, ""), 7 * 25))) {
                Unitialized<Boolean> setting = this.callFCSubscribe;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                // A missing value that still passes `containsKey` yields a null cast, which then
                // goes to `setting.set`.
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 3 % valueSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 60) : "", 126 + 101)));
            }
            int nextSeed = CommandInterfaceRequestEncoder$1.replace();
            // 430 / 64 = 6 (64 × 6 = 384) and 573 / 84 = 6 (84 × 6 = 504) for the second key pair
            // of this field.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(nextSeed * 5 % nextSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""), 430 / 64))) {
                Unitialized<Boolean> setting = this.callFCSubscribe;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 2 % valueSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 104), 573 / 84)));
            }
        } catch (Exception exception) {
        }
        // `removeDefaultAppInstance` also has two candidate keys. A failed cast on the first key
        // hides the second, because both share this try.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            // 39 × 27 = 1053 for the test. The read below uses 617 / 190 = 3 (190 × 3 = 570).
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 56), 39 * 27))) {
                Unitialized<Boolean> setting = this.removeDefaultAppInstance;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 2 % valueSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18), 617 / 190)));
            }
            int nextSeed = CommandInterfaceRequestEncoder$1.replace();
            // 811 / 202 = 4 (202 × 4 = 808); the read uses 224 / 67 = 3 (67 × 3 = 201).
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(nextSeed * 5 % nextSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115), 811 / 202))) {
                Unitialized<Boolean> setting = this.removeDefaultAppInstance;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 4 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(66, ""), 224 / 67)));
            }
        } catch (Exception exception) {
        }
        // `resetOnStreamNotFound` follows the same two-key pattern. Negative indices come from
        // subtraction: -21 - 39 = -60 here and -14 - 61 = -75 for the read.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, ""), -21 - 39))) {
                Unitialized<Boolean> setting = this.resetOnStreamNotFound;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 2 % valueSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(76, "") : "", -14 - 61)));
            }
            int nextSeed = CommandInterfaceRequestEncoder$1.replace();
            // 17 × 23 = 391 for the test and 39 × 11 = 429 for the read.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(nextSeed * 2 % nextSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 40), 17 * 23))) {
                Unitialized<Boolean> setting = this.resetOnStreamNotFound;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 2 % valueSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 8), 39 * 11)));
            }
        } catch (Exception exception) {
        }
        // The groups from here to the end of this method each read a single key, so each field has
        // only one source name in properties form.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            // 61 × 53 = 3233 for the test and 5 × 41 = 205 for the read.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 103) : "", 61 * 53))) {
                Unitialized<Boolean> setting = this.callMakeCall;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 3 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""), 5 * 41)));
            }
        } catch (Exception exception) {
        }
        // 83 + 63 = 146 for the test and 49 × 21 = 1029 for the read; both go through the same
        // seed check as above.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""), 83 + 63))) {
                Unitialized<Boolean> setting = this.streamForceResetOnReconnect;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 3 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, ""), 49 * 21)));
            }
        } catch (Exception exception) {
        }
        // 2 - -31 = 33 for the test and 27 × 39 = 1053 for the read. The read index matches the
        // test index in the `removeDefaultAppInstance` group, but the string arguments passed with
        // it may differ.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, ""), 2 - -31))) {
                Unitialized<Boolean> setting = this.callReceiveAudio;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 3 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, ""), 27 * 39)));
            }
        } catch (Exception exception) {
        }
        // -23 - 50 = -73 for the test and 15 + 60 = 75 for the read.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 61) : "", -23 - 50))) {
                Unitialized<Boolean> setting = this.callReceiveVideo;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Boolean)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 2 % valueSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : "", 15 + 60)));
            }
        } catch (Exception exception) {
        }
        // Buffer time is the only `Integer` option. A value stored as another numeric type, such
        // as `Long` or a string, fails the cast and leaves the field unchanged.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            // 27 × 55 = 1485 for the test and 37 × 29 = 1073 for the read.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(61, ""), 27 * 55))) {
                Unitialized<Integer> setting = this.setStreamBufferTime;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set((Integer)settings.get(CommandInterfaceRequestEncoder$1.replace(valueSeed * 5 % valueSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(82, "") : "", 37 * 29)));
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Reads only `secureTokenOriginSharedSecret`, with its own two candidate keys, and does not
     * call the superclass. Calling it after `loadSettings` lets an application-level value replace
     * the one loaded there, when one of its keys is present.
     */
    public void loadAppSettings(WMSProperties settings) {
        if (settings == null) {
            return;
        }
        // Both lookups share one try, so an exception from the first skips the second. When both
        // keys exist, the second value is the one kept.
        try {
            int seed = CommandInterfaceRequestEncoder$1.replace();
            // 19 + 93 = 112 for the test and 9 - 32 = -23 for the read.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 108), 19 + 93))) {
                Unitialized<String> setting = this.secureTokenOriginSharedSecret;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set(settings.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(valueSeed * 5 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, ""), 9 - 32)));
            }
            int nextSeed = CommandInterfaceRequestEncoder$1.replace();
            // 456 / 120 truncates to 3 (120 × 3 = 360); the read uses 110 - 84 = 26.
            if (settings.containsKey(CommandInterfaceRequestEncoder$1.replace(nextSeed * 2 % nextSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 114) : "", 456 / 120))) {
                Unitialized<String> setting = this.secureTokenOriginSharedSecret;
                int valueSeed = CommandInterfaceRequestEncoder$1.replace();
                setting.set(settings.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(valueSeed * 5 % valueSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 70) : "", 110 - 84)));
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void loadSettings(JSON json) {
        // As in the properties overload, a null object skips the superclass load as well.
        if (json == null) {
            return;
        }
        // Superclass JSON settings load first; the same ten fields are then filled from typed
        // `JSON` getters instead of casts.
        super.loadSettings(json);
        // The JSON path passes the integer first and the string second to `regionMatches`, the
        // reverse of the `replace(String, int)` order used above. The seed comes from
        // `regionMatches()` instead of `replace()`, and a zero seed again throws inside the try.
        try {
            // 1115 / 174 = 6 (174 × 7 = 1218 is too large). The read uses `valueIndex` 389 / 72 =
            // 5.
            int keyIndex = 1115 / 174;
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(keyIndex, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76)))) {
                Unitialized<String> setting = this.secureTokenOriginSharedSecret;
                int valueIndex = 389 / 72;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getString(LiveStreamRecorderBase$1.regionMatches(valueIndex, valueSeed * 2 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, ""))));
            }
            int nextSeed = LiveStreamRecorderBase$1.regionMatches();
            // Second candidate key for the shared secret: 127 + 99 = 226 for the test and 19 + 22
            // = 41 for the read. A value found here replaces one set just above.
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(127 + 99, nextSeed * 4 % nextSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34)))) {
                Unitialized<String> setting = this.secureTokenOriginSharedSecret;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getString(LiveStreamRecorderBase$1.regionMatches(19 - -22, valueSeed * 5 % valueSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : "")));
            }
        } catch (Exception exception) {
        }
        // `setStreamType` is read through `getString`. 289 / 48 = 6 for the test and 302 / 47 = 6
        // for the read, though the paired string arguments differ.
        try {
            int keyIndex = 289 / 48;
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(keyIndex, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80)))) {
                Unitialized<String> setting = this.setStreamType;
                int valueIndex = 302 / 47;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getString(LiveStreamRecorderBase$1.regionMatches(valueIndex, valueSeed * 3 % valueSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76))));
            }
            int nextSeed = LiveStreamRecorderBase$1.regionMatches();
            // 57 - 20 = 37 for the test and 21 × 19 = 399 for the read.
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(57 - 20, nextSeed * 4 % nextSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(51, "") : ""))) {
                Unitialized<String> setting = this.setStreamType;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getString(LiveStreamRecorderBase$1.regionMatches(21 * 19, valueSeed * 3 % valueSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80))));
            }
        } catch (Exception exception) {
        }
        // Boolean options use `getBoolean`; any exception it throws for a value that is present
        // but not usable ends this group without setting the field. 1460 / 244 = 5, since 244 × 6
        // = 1464.
        try {
            int keyIndex = 1460 / 244;
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(keyIndex, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(34, "") : ""))) {
                Unitialized<Boolean> setting = this.callFCSubscribe;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(18 + 1, valueSeed * 3 % valueSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "")));
            }
            int nextSeed = LiveStreamRecorderBase$1.regionMatches();
            // -54 - 21 = -75 for the test and 8 + 8 = 16 for the read.
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(-54 - 21, nextSeed * 5 % nextSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75)))) {
                Unitialized<Boolean> setting = this.callFCSubscribe;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(8 + 8, valueSeed * 2 % valueSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45))));
            }
        } catch (Exception exception) {
        }
        // 24 + 70 = 94 for the test and -17 - -25 = 8 for the read.
        try {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(24 + 70, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(70, "")))) {
                Unitialized<Boolean> setting = this.removeDefaultAppInstance;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(-17 - -25, valueSeed * 4 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, ""))));
            }
            int nextSeed = LiveStreamRecorderBase$1.regionMatches();
            // 2 + 26 = 28 for the test. The read uses `valueIndex` 1435 / 216 = 6, since 216 × 7 =
            // 1512.
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(2 - -26, nextSeed * 4 % nextSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 107) : ""))) {
                Unitialized<Boolean> setting = this.removeDefaultAppInstance;
                int valueIndex = 1435 / 216;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(valueIndex, valueSeed * 4 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, ""))));
            }
        } catch (Exception exception) {
        }
        // 68 + 6 = 74 and 35 × 29 = 1015 for the first key; 13 × 45 = 585 and 43 + 10 = 53 for the
        // second.
        try {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(68 + 6, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73)))) {
                Unitialized<Boolean> setting = this.resetOnStreamNotFound;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(35 * 29, valueSeed * 4 % valueSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76))));
            }
            int nextSeed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(13 * 45, nextSeed * 5 % nextSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 45) : ""))) {
                Unitialized<Boolean> setting = this.resetOnStreamNotFound;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(43 - -10, valueSeed * 2 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, ""))));
            }
        } catch (Exception exception) {
        }
        // 9 × 53 = 477 for the test. The read uses `valueIndex` 965 / 207 = 4, since 207 × 5 =
        // 1035.
        try {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(9 * 53, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(2, "") : ""))) {
                Unitialized<Boolean> setting = this.callMakeCall;
                int valueIndex = 965 / 207;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(valueIndex, valueSeed * 5 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117, ""))));
            }
        } catch (Exception exception) {
        }
        // 50 + 114 = 164 for the test and 11 + 14 = 25 for the read.
        try {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(50 + 114, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 117) : ""))) {
                Unitialized<Boolean> setting = this.streamForceResetOnReconnect;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(11 - -14, valueSeed * 4 % valueSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 26) : "")));
            }
        } catch (Exception exception) {
        }
        // 47 + 63 = 110 for the test and 107 + 121 = 228 for the read.
        try {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(47 - -63, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19)))) {
                Unitialized<Boolean> setting = this.callReceiveAudio;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(107 + 121, valueSeed * 5 % valueSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 58))));
            }
        } catch (Exception exception) {
        }
        // 45 × 51 = 2295 for the test and -51 + 60 = 9 for the read.
        try {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(45 * 51, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87)))) {
                Unitialized<Boolean> setting = this.callReceiveVideo;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getBoolean(LiveStreamRecorderBase$1.regionMatches(-51 - -60, valueSeed * 3 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(54, ""))));
            }
        } catch (Exception exception) {
        }
        // Buffer time comes from `getInt`, so the JSON path has no cast. The test index is -12 -
        // -7 = -5, and `valueIndex` is 127 / 33 = 3 because 33 × 4 = 132.
        try {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            if (json.containsKey(LiveStreamRecorderBase$1.regionMatches(-12 - -7, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(30, "")))) {
                Unitialized<Integer> setting = this.setStreamBufferTime;
                int valueIndex = 127 / 33;
                int valueSeed = LiveStreamRecorderBase$1.regionMatches();
                setting.set(json.getInt(LiveStreamRecorderBase$1.regionMatches(valueIndex, valueSeed * 2 % valueSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(25, ""))));
            }
        } catch (Exception exception) {
        }
    }
}
