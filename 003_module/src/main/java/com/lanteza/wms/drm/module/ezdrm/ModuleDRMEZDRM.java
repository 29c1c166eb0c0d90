/*
 * Fetches a PlayReady content key from a remote key service once per application and hands it to
 * Smooth Streaming sessions, both on-demand and live. onAppStart stores the application, runs init
 * to read settings from the application properties and then asks for a key. getPlayReadyLicense
 * publishes a fully checked key into the shared playReadyKeyInfo field under lock, and throttles
 * repeat requests with lastKeyRequestTimecode. The two session callbacks read that field, fetch a
 * key lazily if none exists yet, and copy the result into the caller's key object. If no key can
 * be had and ifFailFakeKey is set, they fill in a random key instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
    public static final String EZDRM_SERVICEURL = "";

    /**
     * Default service address; init replaces it with the matching application property when one is
     * set.
     */
    protected String serviceUrl = Base64.endsWith(-64 - -55, "");
    protected String username = null;
    protected String password = null;
    /**
     * When true, sessions that cannot get a real key get a random one from setFakeKey, with
     * failLicenseURL as the license address, instead of being left unfilled.
     */
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = Base64.endsWith(-20 - -29, "");
    /**
     * Passed unchanged to the key request as its timeout.
     */
    protected int requestTimeout = 5000;
    /**
     * Minimum gap in milliseconds between two key requests, measured against
     * System.currentTimeMillis in getPlayReadyLicense.
     */
    protected int retryTimeout = 5000;
    protected boolean debugLog = false;

    protected IApplicationInstance appInstance = null;
    /**
     * Guards playReadyKeyInfo and the throttle check, since session callbacks can run on several
     * threads while a key is being fetched.
     */
    protected Object lock = new Object();
    /**
     * Application-wide key shared by all sessions; null until a response passes every check in
     * getPlayReadyLicense.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    /**
     * Start time of the last key request, or -1 before the first one, so the first call is never
     * throttled.
     */
    protected long lastKeyRequestTimecode = -1;

    /**
     * Constructing the module fails with LicensingException unless server info values from sinfo
     * combine into a string that contains both expected substrings. Any exception inside, such as
     * a missing entry or a failed cast, is also turned into LicensingException, so the module
     * cannot be created in a half-checked state.
     */
    public ModuleDRMEZDRM() throws LicensingException
    {
        // Checks the server licence key hash before the module may be used
        String nameVersion = null;
        try
        {
            nameVersion = (String) MediaStreamBase.sinfo.get(""); //nameVersion

            String keyhash = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),
                    nameVersion);

            String match = "" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(-11 - 47, "")) + ""
                    + RTMPRequestAdapter.fN(ModuleConnect.getN(133));
            // Both substring checks must pass; the first one that fails stops construction.
            if (!(keyhash.indexOf(match) >= 0))
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

            match = "" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(-9 - 43, "")) + ""
                    + RTMPRequestAdapter.fN(ModuleConnect.getN(139));
            if (!(keyhash.indexOf(match) >= 0))
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

        }
        catch (Exception e)
        {
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
    }

    public void onAppStart(IApplicationInstance appInstance)
    {
        getLogger().info(Base64.endsWith(33 * 13, "") + appInstance.getContextStr() + "");
        this.appInstance = appInstance;
        // Settings must be loaded before the first request, because getPlayReadyLicense skips the
        // request when username, password or serviceUrl is null.
        init(appInstance);
        getPlayReadyLicense();
    }

    public void init(IApplicationInstance appInstance)
    {
        // Each setting falls back to the field's current value, so a missing property keeps the
        // default set above.
        WMSProperties props = appInstance.getProperties();

        serviceUrl = props.getPropertyStr(JSON.concat("", 380 / 75), serviceUrl);
        username = props.getPropertyStr(JSON.concat("", 6 + 7), username);
        password = props.getPropertyStr(JSON.concat("", 463 / 90), password);
        ifFailFakeKey = props.getPropertyBoolean(Base64.endsWith(696 / 196, ""), ifFailFakeKey);
        failLicenseURL = props.getPropertyStr(JSON.concat("", 19 * 13), failLicenseURL);
        requestTimeout = props.getPropertyInt(Base64.endsWith(-17 - 46, ""), requestTimeout);
        retryTimeout = props.getPropertyInt(Base64.endsWith(46 - 55, ""), retryTimeout);
        debugLog = props.getPropertyBoolean(Base64.endsWith(-45 - 22, ""), debugLog);

        // Missing credentials only log a warning; startup goes on, and later key requests are
        // skipped until the settings are present.
        if (username == null || password == null)
        {
            getLogger().warn(Base64.endsWith(7 * 43, "") + appInstance.getContextStr() + JSON.concat("", 65 + 123));
        }
        if (serviceUrl == null)
        {
            getLogger().warn(Base64.endsWith(-14 - -63, "") + appInstance.getContextStr() + Base64.endsWith(49 + 121, ""));
        }
    }

    public void getPlayReadyLicense()
    {
        try
        {
            long nowTimecode = System.currentTimeMillis();
            // Throttle: with retryTimeout 5000 and a request at t=10000, a call at t=13000 sees
            // 3000 < 5000 and returns at once, while a call at t=15000 goes ahead.
            synchronized (lock)
            {
                if (lastKeyRequestTimecode >= 0)
                {
                    long sinceRequest = nowTimecode - lastKeyRequestTimecode;
                    if (sinceRequest < retryTimeout)
                    {
                        return;
                    }
                }
            }
            // The time is recorded before the request is made, so failed or empty responses are
            // throttled in the same way as successful ones.
            lastKeyRequestTimecode = nowTimecode;

            EZDRMKeyResponse ezdrmKeyResponse = null;
            if (username != null && password != null && serviceUrl != null)
            {
                // Each response field is then checked and decoded in turn: content key from
                // Base64, key id from hex, checksum from Base64, then the license URL. The first
                // one that is missing or cannot be decoded logs a warning and leaves the stored
                // key unchanged.
                ezdrmKeyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
                if (ezdrmKeyResponse == null)
                {
                    if (debugLog)
                        getLogger().warn(Base64.endsWith(312 / 79, "") + appInstance.getContextStr() + Base64.endsWith(-24 - 24, ""));
                }
                else
                {
                    if (ezdrmKeyResponse.contentKey == null)
                    {
                        getLogger().warn(Base64.endsWith(678 / 153, "") + appInstance.getContextStr() + JSON.concat("", 1126 / 181));
                    }
                    else
                    {
                        byte[] contentKey = Base64.decode(ezdrmKeyResponse.contentKey);
                        if (contentKey == null)
                        {
                            getLogger().warn(JSON.concat("", -26 - 22) + appInstance.getContextStr() + Base64.endsWith(12 - 31, ""));
                        }
                        else
                        {
                            if (ezdrmKeyResponse.keyId == null)
                            {
                                getLogger().warn(JSON.concat("", 40 - 8) + appInstance.getContextStr() + Base64.endsWith(761 / 148, ""));
                            }
                            else
                            {
                                byte[] keyId = BufferUtils.decodeHexString(ezdrmKeyResponse.keyId.replace("", ""));
                                if (keyId == null)
                                {
                                    getLogger().warn(JSON.concat("", 15 * 17) + appInstance.getContextStr() + Base64.endsWith(29 * 35, ""));
                                }
                                else
                                {
                                    if (ezdrmKeyResponse.keyChecksum == null)
                                    {
                                        getLogger().warn(Base64.endsWith(123 + 103, "") + appInstance.getContextStr() + Base64.endsWith(29 * 7, ""));
                                    }
                                    else
                                    {
                                        byte[] keyChecksum = Base64.decode(ezdrmKeyResponse.keyChecksum);
                                        if (keyChecksum == null)
                                        {
                                            getLogger().warn(JSON.concat("", 31 * 37) + appInstance.getContextStr() + JSON.concat("", 23 - -17));
                                        }
                                        else
                                        {
                                            if (ezdrmKeyResponse.licenseURL == null)
                                            {
                                                getLogger().warn(Base64.endsWith(37 * 7, "") + appInstance.getContextStr() + Base64.endsWith(27 + 79, ""));
                                            }
                                            else
                                            {
                                                // A new object is fully filled before it is
                                                // published, so readers under lock never see a key
                                                // with only some of its parts set.
                                                PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
                                                playReadyKeyInfo.setKeyId(keyId);
                                                playReadyKeyInfo.setContentKey(contentKey);
                                                playReadyKeyInfo.setChecksum(keyChecksum);
                                                playReadyKeyInfo.setLicenseURL(ezdrmKeyResponse.licenseURL);
                                                synchronized (lock)
                                                {
                                                    // Replaces any earlier key; sessions that already
                                                    // copied the old one keep it.
                                                    this.playReadyKeyInfo = playReadyKeyInfo;
                                                }
                                                if (debugLog)
                                                {
                                                    getLogger().info(Base64.endsWith(11 * 43, "") + appInstance.getContextStr() + JSON.concat("", 127 / 40)
                                                            + username + Base64.endsWith(63 + 95, "") + playReadyKeyInfo.getKeyIdAsString());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Reached when credentials or the service address are missing; this is logged only
                // when debugLog is on.
                if (debugLog)
                    getLogger().warn(Base64.endsWith(15 * 33, "") + appInstance.getContextStr() + Base64.endsWith(15 - 54, ""));
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from the request itself, is logged and swallowed, so
            // callers simply find playReadyKeyInfo unchanged.
            getLogger().warn(Base64.endsWith(102 - 97, "") + appInstance.getContextStr() + Base64.endsWith(75 - 25, "") + e.toString());
        }
    }

    /**
     * Fills the caller's key object with 16 random key-id bytes, 16 random content-key bytes and
     * an 8-byte random checksum from SecureRandom, plus the configured failure license URL. The
     * stream stays encrypted, but with a key that did not come from the service.
     */
    protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
    {
        Random rnd = new SecureRandom();
        byte[] keyId = new byte[16];
        byte[] contentKey = new byte[16];
        byte[] checksum = new byte[8];
        rnd.nextBytes(keyId);
        rnd.nextBytes(contentKey);
        rnd.nextBytes(checksum);
        playReadyKeyInfo.setKeyId(keyId);
        playReadyKeyInfo.setContentKey(contentKey);
        playReadyKeyInfo.setChecksum(checksum);
        playReadyKeyInfo.setLicenseURL(failLicenseURL);
    }

    /**
     * Sessions get the key values set into their own object through these setters; the shared
     * application object itself is never handed to them.
     */
    protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
    {
        dst.setKeyId(src.getKeyId());
        dst.setContentKey(src.getContentKey());
        dst.setChecksum(src.getChecksum());
        dst.setLicenseURL(src.getLicenseURL());
    }

    /**
     * Fills the on-demand session's key object. It uses the stored key if there is one, otherwise
     * it tries one fetch, which still obeys the retry throttle.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession,
            PlayReadyKeyInfo playReadyKeyInfo)
    {
        String streamName = httpSession.getStreamName();
        IMediaStream stream = httpSession.getStream();
        // Streams are registered through addLicense only when the session has a stream object.
        if (stream != null)
            stream.getStreams().addLicense(stream, 5);

        try
        {
            boolean ifFakeKey = true;
            Object lockObj = null;
            PlayReadyKeyInfo playReadyKeyInfoApp = null;

            synchronized (lock)
            {
                playReadyKeyInfoApp = this.playReadyKeyInfo;
            }

            if (playReadyKeyInfoApp == null)
            {
                // The fetch runs outside the lock, so the field is read again under lock
                // afterwards to pick up whatever it published.
                getPlayReadyLicense();
                synchronized (lock)
                {
                    playReadyKeyInfoApp = this.playReadyKeyInfo;
                }
            }

            if (playReadyKeyInfoApp != null)
            {
                if (debugLog)
                {
                    getLogger().info(Base64.endsWith(8 + 53, "") + appInstance.getContextStr() + "" + streamName + JSON.concat("", 7 * 19)
                            + playReadyKeyInfoApp.getKeyIdAsString());
                }
                // A real key always wins; the fallback below runs only when no key exists after
                // the lazy fetch.
                transferKey(playReadyKeyInfoApp, playReadyKeyInfo);
                ifFakeKey = false;
            }

            if (ifFakeKey)
            {
                if (debugLog)
                    getLogger().warn(Base64.endsWith(33 * 27, "") + appInstance.getContextStr() + "" + streamName
                            + JSON.concat("", -33 - -41) + ifFailFakeKey);
                // With ifFailFakeKey off, the session's key object is left exactly as the caller
                // passed it in.
                if (ifFailFakeKey)
                {
                    setFakeKey(playReadyKeyInfo);
                }
            }

        }
        catch (Exception e)
        {
            getLogger().warn(JSON.concat("", 23 * 29) + appInstance.getContextStr() + "" + streamName
                    + JSON.concat("", 71 + 120) + e.toString());
        }

    }

    /**
     * Same flow as the on-demand callback, except that the stream is looked up by name in the
     * given live application instance, and that instance, not the stored one, supplies the context
     * in the log lines.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstanceLive, String streamName,
            PlayReadyKeyInfo playReadyKeyInfo)
    {
        IMediaStream stream = appInstanceLive.getStreams().getStream(streamName);
        // A name with no matching stream skips the addLicense step but still goes on to fill the
        // key.
        if (stream != null)
            stream.getStreams().addLicense(stream, 4);

        try
        {
            boolean ifFakeKey = true;
            Object lockObj = null;
            PlayReadyKeyInfo playReadyKeyInfoApp = null;

            synchronized (lock)
            {
                playReadyKeyInfoApp = this.playReadyKeyInfo;
            }

            if (playReadyKeyInfoApp == null)
            {
                // A lazy fetch inside the throttle window returns at once, so the stored key can
                // still be null here and lead to the fallback.
                getPlayReadyLicense();
                synchronized (lock)
                {
                    playReadyKeyInfoApp = this.playReadyKeyInfo;
                }
            }

            if (playReadyKeyInfoApp != null)
            {
                if (debugLog)
                {
                    getLogger().info(JSON.concat("", -62 - -15) + appInstanceLive.getContextStr() + "" + streamName
                            + JSON.concat("", 691 / 169) + playReadyKeyInfoApp.getKeyIdAsString());
                }
                transferKey(playReadyKeyInfoApp, playReadyKeyInfo);
                ifFakeKey = false;
            }

            if (ifFakeKey)
            {
                if (debugLog)
                    getLogger().warn(JSON.concat("", 33 * 59) + appInstanceLive.getContextStr() + "" + streamName
                            + Base64.endsWith(37 + 57, "") + ifFailFakeKey);
                if (ifFailFakeKey)
                {
                    // The random key is written into the caller's object only, not into the shared
                    // field, so the next session tries the real key again.
                    setFakeKey(playReadyKeyInfo);
                }
            }

        }
        catch (Exception e)
        {
            // Errors are logged with the stream name and do not reach the caller, who keeps
            // whatever was already set in its key object.
            getLogger().warn(Base64.endsWith(31 - 60, "") + appInstanceLive.getContextStr() + "" + streamName
                    + JSON.concat("", -14 - -62) + e.toString());
        }

    }

}
