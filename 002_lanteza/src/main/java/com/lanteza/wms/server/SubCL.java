/*
 * Runs a license check against remote hosts and reports system information to them, keeping
 * undelivered reports in an encrypted local file. cs checks the caller's key bytes, collects
 * version, address and serial values into fields, then runChecks passes each host to checkHost,
 * which calls handshake, keyExchange, validateLicense and sendReport in that order on one SubSes
 * so that nonce, realm and encryption key carry from step to step. After a successful cs, pg
 * starts a daemon CheckThread at most once per checkInterval, guarded by checkPending under the
 * instance lock. Several paths call System.exit when derived key bytes differ or a license date
 * falls outside its range.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------
    private static final int CSIC_SUCCESS = 0;
    /**
     * Result codes shared by the check steps, with CSIC_SUCCESS as 0. Every step starts from this
     * value, 1, so an exception caught inside a step, such as a missing status value making equals
     * throw, reports 1 instead of a more specific code.
     */
    private static final int CSIC_HANDSHAKE_IO_ERROR = 1;
    /**
     * Returned by handshake when the authorization, nonce or realm value is missing or authorize
     * rejects it; cs treats it as an ordinary failure and reports it through logErrorBlockC.
     */
    private static final int CSIC_MA_INVALID_LICENESE = 2;
    /**
     * Returned by validateLicense when the validation value is missing or does not match;
     * runChecks stops trying further hosts on it and cs reports it through logErrorBlockB.
     */
    private static final int CSIC_MA_IO_ERROR = 3;
    /**
     * Returned when httpRequest throws, for example on a connect timeout or on an HTTP error
     * status that makes getInputStream fail.
     */
    private static final int CSIC_UNKNOWN_IO_ERROR = 4;
    /**
     * Returned when the status value parsed from the response headers differs from the expected
     * one.
     */
    private static final int CSIC_BAD_HTTP_STATUS = 5;
    /**
     * Returned by keyExchange when the response carries no key value or the session derives no
     * encryption key from it.
     */
    private static final int CSIC_KEY_EXCHANGE_ERROR = 6;
    /**
     * Returned by validateLicense when the optional second response value is present but differs
     * from the expected response; runChecks stops on it, and a CheckThread that gets it ends the
     * process.
     */
    private static final int CSIC_MA_DELAY_LICENESE = 7;

    /**
     * Default interval between background checks: 1000 * 60 * 60 = 3,600,000 ms, one hour.
     */
    private static final int CHECK_INTERVAL = 1000 * 60 * 60;
    /**
     * Connect timeout in milliseconds for each HTTP request, 8000 by default; gct and sct read and
     * write it, and httpRequest applies it only to connecting, not to reading the response.
     */
    private int connectTimeout = 1000 * 8;

    /**
     * Filled by collectSystemInfo on each cs and copied into every new SubSes, so runChecks must
     * not run before collectSystemInfo has set them.
     */
    private String wowzaProVersion = null;
    private String macAddress = null;
    private String serialNumber = null;
    /**
     * Taken from the server by collectSystemInfo and written, with sessionGUID, into each system
     * info report.
     */
    private String serverGUID = null;

    private String sessionGUID = null;

    /**
     * Stays -1 until cs completes with success; pg does nothing while it is -1, so background
     * checks begin only after one successful cs.
     */
    private long lastCheckTime = -1;
    /**
     * True while a CheckThread is running; pg sets it and the thread clears it, both under the
     * instance lock, so at most one background check runs at a time.
     */
    private boolean checkPending = false;
    /**
     * Counts system info reports built by this instance; buildSystemInfo writes the current value
     * into the report and then increments it.
     */
    private int sessionCount = 0;
    /**
     * Milliseconds between background checks; cs may replace the default with a value read from
     * the license.
     */
    private int checkInterval = CHECK_INTERVAL;

    /**
     * HTTP proxy built by the constructor when the server properties name a proxy host; null means
     * direct connections.
     */
    private Proxy proxy = null;
    /**
     * Proxy credentials; httpRequest sends a proxy authorization header only when a proxy is set
     * and both values are non-null.
     */
    private String proxyUser = null;
    private String proxyPassword = null;

    /**
     * Reference to the running background thread, set by pg and cleared by the thread when its
     * check returns.
     */
    private CheckThread checkThread = null;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public SubCL()
    {
        // Proxy settings come from the server properties. Any exception, including a missing
        // server instance or a malformed value, is swallowed and leaves whatever was set so far,
        // by default direct connections and no credentials.
        try
        {
            IServer server = Server.getInstance();
            if (server != null)
            {
                // Without a proxy host no proxy is created, but the credentials below are still
                // read; httpRequest ignores them while proxy is null.
                String proxyHost = server.getProperties().getPropertyStr(Base64.valueOf("", -73 + 83), null);
                if (proxyHost != null)
                {
                    // http proxy
                    int proxyPort = server.getProperties().getPropertyInt(FileChunk.lastIndexOf(375 / 77, ""), 8080);
                    // The port defaults to 8080 when the property is absent; InetSocketAddress
                    // tries to resolve the host name here, at construction time, not per request.
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                }

                // The current null values serve as defaults, so an absent property keeps the field
                // null.
                proxyUser = server.getProperties().getPropertyStr(FileChunk.lastIndexOf(68 + 52, ""), proxyUser);
                proxyPassword = server.getProperties().getPropertyStr(Base64.valueOf("", 61 - -57), proxyPassword);
            }
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Returns the connect timeout that httpRequest applies to each new connection.
     */
    public int gct()
    {
        return connectTimeout;
    }

    /**
     * Takes effect for later requests only. Zero means an infinite connect timeout to
     * HttpURLConnection, and a negative value makes setConnectTimeout throw, which the calling
     * step reports as CSIC_UNKNOWN_IO_ERROR.
     */
    public void sct(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }

    // -----------------------------------------------------------------------
    // Code
    // -----------------------------------------------------------------------

    private final String formatParams(Map<String, String> formParams)
    {
        // Joins each key and value with a separator and puts another separator between pairs. The
        // order follows the map's iteration order, which for the HashMap every caller passes is
        // not the insertion order. Values are appended as they are, without escaping, and an empty
        // map gives an empty string.
        Iterator<String> iter = formParams.keySet().iterator();
        StringBuffer sb = new StringBuffer();
        while (iter.hasNext())
        {
            String key = iter.next();
            String val = formParams.get(key);
            // The pair separator is added only from the second pair on, so none leads the result.
            if (sb.length() > 0)
                sb.append(FileChunk.lastIndexOf(58 - 31, ""));
            sb.append(key + FileChunk.lastIndexOf(-49 - 20, "") + val + "");
        }

        return sb.toString();
    }

    /**
     * Performs one HTTP exchange and returns the whole response body; the check steps use only the
     * headers, which are copied into respHeaders after the body is read. Any failure, including an
     * error status that makes getInputStream throw, propagates to the caller, which maps it to
     * CSIC_UNKNOWN_IO_ERROR. A null method keeps HttpURLConnection's default, and a null
     * bytesToWrite sends no body.
     */
    private final byte[] httpRequest(String urls, String method, byte[] bytesToWrite, Map<String, String> reqHeaders, Map<String, List<String>> respHeaders) throws Exception
    {
        DataInputStream urlDataIn = null;
        OutputStream out = null;
        ByteArrayOutputStream bout = null;
        URL url = new URL(urls);

        HttpURLConnection urlCon = null;
        if (proxy != null)
        {
            urlCon = (HttpURLConnection) url.openConnection(proxy);
            // The user name and password are joined and Base64 encoded into a proxy authorization
            // header; without a proxy they are never sent.
            if (proxyUser != null & proxyPassword != null)
            {
                urlCon.setRequestProperty(FileChunk.lastIndexOf(-66 - 50, ""), FileChunk.lastIndexOf(64 + 85, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
            }
        }
        else
        {
            urlCon = (HttpURLConnection) url.openConnection();
        }
        // Only the connect phase is bounded; reading the response has no timeout set here, so a
        // host that accepts but never answers blocks the calling thread.
        urlCon.setConnectTimeout(gct());
        if (method != null)
            urlCon.setRequestMethod(method);
        urlCon.setDoInput(true);
        // Output is enabled even when there is no body; the body is written only when bytesToWrite
        // is non-null.
        urlCon.setDoOutput(true);
        urlCon.setUseCaches(false);
        urlCon.setRequestProperty(Base64.valueOf("", 187 / 60), "");

        // The length header is set from the body size so the receiver can read exactly
        // bytesToWrite.length bytes.
        if (bytesToWrite != null)
            urlCon.setRequestProperty(Base64.valueOf("", 55 * 15), bytesToWrite.length + "");

        // Caller headers are applied after the fixed ones, so a caller key equal to a fixed header
        // replaces its value.
        if (reqHeaders != null)
        {
            for (String key : reqHeaders.keySet())
            {
                String val = reqHeaders.get(key);
                urlCon.setRequestProperty(key, val);
            }
        }

        // Every header must be set before getOutputStream connects; setting a request property
        // after the connection is made throws IllegalStateException.
        if (bytesToWrite != null)
        {
            out = urlCon.getOutputStream();
            out.write(bytesToWrite);
            out.flush();
        }

        // getInputStream completes the request; for status codes of 400 and above it throws, which
        // ends this method before any response header is copied.
        urlDataIn = new DataInputStream(urlCon.getInputStream());

        bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        // Reads in chunks of at most 64 KB until end of stream, pausing one millisecond after each
        // chunk. A 204,800-byte body needs at least four reads, three of 65,536 bytes and one of
        // 8,192, since read may return fewer bytes than asked.
        int size = 1024 * 64;
        byte[] buf = new byte[size];
        int i;
        while ((i = urlDataIn.read(buf, 0, size)) != -1)
        {
            dout.write(buf, 0, i);
            Thread.sleep(1);
        }

        // Headers are copied only after a full read, so respHeaders stays empty whenever the
        // method throws.
        if (respHeaders != null)
            respHeaders.putAll(urlCon.getHeaderFields());

        urlDataIn.close();
        urlDataIn = null;

        return bout.toByteArray();
    }

    /**
     * First step of checkHost: sends the client nonce and fixed parameters in a header of a
     * bodyless request and checks the reply. On success it stores the server nonce and realm in
     * the session, which keyExchange needs next. The result is CSIC_SUCCESS, CSIC_BAD_HTTP_STATUS,
     * CSIC_MA_INVALID_LICENESE, CSIC_UNKNOWN_IO_ERROR, or CSIC_HANDSHAKE_IO_ERROR when an
     * exception is caught.
     */
    private final int handshake(String host, SubSes session)
    {
        int ret = CSIC_HANDSHAKE_IO_ERROR;

        try
        {
            Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
            Map<String, String> reqHeaders = new HashMap<String, String>();

            Map<String, String> formParams = new HashMap<String, String>();

            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
            // The client nonce comes from session.generateNonce; the same session object is passed
            // on to every later step of checkHost.
            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), session.generateNonce());
            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

            // The parameters travel as one formatted header value and the session's cookie values
            // as a second header, so the request needs no body.
            reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), formatParams(formParams));
            reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

            try
            {
                httpRequest(host, null, null, reqHeaders, respHeaders);
            }
            catch (Exception e)
            {
                return CSIC_UNKNOWN_IO_ERROR;
            }

            // processHeaders turns the raw header lists into one value per key; the status,
            // authorization, nonce and realm values are all read from this map.
            Map respValues = session.processHeaders(respHeaders);

            String s = (String) respValues.get(FileChunk.lastIndexOf(5 * 27, ""));
            // If the status value is missing, s is null and equals throws; the outer catch then
            // leaves ret at CSIC_HANDSHAKE_IO_ERROR.
            if (!s.equals(FileChunk.lastIndexOf(94 - 83, "")))
            {
                ret = CSIC_BAD_HTTP_STATUS;
            }
            else
            {
                ret = CSIC_SUCCESS;

                s = (String) respValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
                if (s == null)
                {
                    ret = CSIC_MA_INVALID_LICENESE;
                }
                else
                {
                    // authorize checks the server's value within the session; only an accepted
                    // value lets the nonce and realm be read.
                    boolean valid = session.authorize(s, RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
                    if (!valid)
                    {
                        ret = CSIC_MA_INVALID_LICENESE;
                    }
                    else
                    {
                        // req ok, keep going
                        s = (String) respValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
                        // The nonce is stored before the null check, so a missing nonce leaves
                        // null in the session as well as the failure code, and keyExchange would
                        // then omit the authorization response.
                        session.setServerNonce(s);
                        if (s == null)
                        {
                            ret = CSIC_MA_INVALID_LICENESE;
                        }
                        else
                        {
                            // req ok, keep going
                            s = (String) respValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
                            // As with the nonce, the realm is stored even when null; keyExchange
                            // adds the authorization response only when both are non-null.
                            session.setServerRealm(s);
                            if (s == null)
                            {
                                ret = CSIC_MA_INVALID_LICENESE;
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * Second step: sends the session's key value, plus an authorization response when handshake
     * left both nonce and realm, and derives the session encryption key from the server's reply.
     * Success requires the reply to carry a key value and getEncKey to be non-null afterwards;
     * otherwise the result is CSIC_KEY_EXCHANGE_ERROR, or the status and I/O codes as in
     * handshake.
     */
    private final int keyExchange(String host, SubSes session)
    {
        int ret = CSIC_HANDSHAKE_IO_ERROR;

        try
        {
            Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
            Map<String, String> reqHeaders = new HashMap<String, String>();

            Map<String, String> formParams = new HashMap<String, String>();

            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

            // If either the nonce or the realm is null the authorization response is left out, and
            // the request still goes out with the fixed parameters and the key value.
            String serverNonce = session.getServerNonce();
            if (serverNonce != null)
            {
                String serverRealm = session.getServerRealm();
                if (serverRealm != null)
                {
                    String authResponse = session.getAuhtorizeResponse(serverNonce, serverRealm);
                    formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), authResponse);
                }
            }
            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), session.getDHKey());

            reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), formatParams(formParams));
            reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

            try
            {
                httpRequest(host, null, null, reqHeaders, respHeaders);
            }
            catch (Exception e)
            {
                return CSIC_UNKNOWN_IO_ERROR;
            }

            Map respValues = session.processHeaders(respHeaders);

            String s = (String) respValues.get(Base64.valueOf("", 14 - 12));
            if (!s.equals(Base64.valueOf("", 628 / 178)))
            {
                ret = CSIC_BAD_HTTP_STATUS;
            }
            else
            {
                s = (String) respValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
                if (s == null)
                {
                    ret = CSIC_KEY_EXCHANGE_ERROR;
                }
                else
                {
                    // calculateEncryptionKey keeps its result in the session, so the check below
                    // reads it back instead of using a return value; the encodeToStr calls in
                    // validateLicense and sendReport run on this same session afterwards.
                    session.calculateEncryptionKey(s);
                    if (session.getEncKey() == null)
                    {
                        ret = CSIC_KEY_EXCHANGE_ERROR;
                    }
                    else
                    {
                        ret = CSIC_SUCCESS;
                    }
                }
            }

        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * Third step: sends the serial number, encoded by the session after keyExchange, and compares
     * the server's validation value with the response the session computes for that serial. A
     * missing or different value yields CSIC_MA_IO_ERROR, and a present but different second value
     * yields CSIC_MA_DELAY_LICENESE; both stop runChecks from trying other hosts.
     */
    private final int validateLicense(String host, SubSes session)
    {
        int ret = CSIC_HANDSHAKE_IO_ERROR;

        try
        {
            Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
            Map<String, String> reqHeaders = new HashMap<String, String>();
            Map<String, String> formParams = new HashMap<String, String>();

            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

            // getBytes uses the platform default charset, so for non-ASCII characters the encoded
            // serial depends on that charset.
            byte[] sn = session.getSerialNumber().getBytes();

            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), session.encodeToStr(sn, 0, sn.length));
            // A default value for this parameter is set first; the block below overwrites it only
            // when the license text contains a marker.
            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

            // Any failure while reading or decoding the license leaves the default parameter value
            // in place without changing the result.
            try
            {
                String xk = (String) MediaStreamBase.sinfo.get("");
                BigInteger xv = (BigInteger) MediaStreamBase.sinfo.get("");

                String lic = RTMPRequestAdapter.fS(xv.toByteArray(), xk);
                if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
                {
                    formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
                }
            }
            catch (Exception e)
            {
            }

            reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), formatParams(formParams));
            reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

            try
            {
                httpRequest(host, null, null, reqHeaders, respHeaders);
            }
            catch (Exception e)
            {
                return CSIC_UNKNOWN_IO_ERROR;
            }

            Map respValues = session.processHeaders(respHeaders);

            String s = (String) respValues.get(FileChunk.lastIndexOf(35 * 5, ""));
            if (!s.equals(Base64.valueOf("", 751 / 146)))
            {
                ret = CSIC_BAD_HTTP_STATUS;
            }
            else
            {
                ret = CSIC_SUCCESS;

                String validateResponse = (String) respValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
                if (validateResponse == null)
                {
                    ret = CSIC_MA_IO_ERROR;
                }
                else
                {
                    // The expected response is computed locally from the serial number and a fixed
                    // value; only an exact, case-sensitive match passes.
                    String expectedResponse = session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
                    if (validateResponse.equals(expectedResponse) == false)
                    {
                        ret = CSIC_MA_IO_ERROR;
                    }
                    else
                    {
                        // The second value is optional: when absent the result stays CSIC_SUCCESS,
                        // and when present it is compared with the same expected response as the
                        // first.
                        String r = (String) respValues.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));

                        if (r != null)
                        {
                            expectedResponse = session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
                            if (r.equals(expectedResponse) == false)
                            {
                                ret = CSIC_MA_DELAY_LICENESE;
                            }
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
        }

        return ret;

    }

    /**
     * Builds the report text as one line per item, each a looked-up label, a value and a newline,
     * covering version, MAC list, serial, report counter, server and session identifiers, several
     * system properties, the processor count, a list from the shared info map and, when available,
     * the license usage summary. It never returns null; an exception stops the build, skips the
     * counter increment and returns the lines appended so far.
     */
    private final StringBuffer buildSystemInfo(SubSes session)
    {
        StringBuffer tmp = new StringBuffer();
        try
        {
            String id = RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n";
            tmp.append(id);

            String s = RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + session.getWowzaProVersion() + "\n";
            tmp.append(s);

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + session.getMacAddress() + "\n";
            tmp.append(s);

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + session.getSerialNumber() + "\n";
            tmp.append(s);

            // sessionCount is written before it is incremented at the end, so the first report of
            // an instance carries 0, the second 1, and so on.
            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + sessionCount + "\n";
            tmp.append(s);

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGUID + "\n";
            tmp.append(s);

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGUID + "\n";
            tmp.append(s);

            // Each system property gets a preset default, then the property itself;
            // System.getProperty returns null for an absent property, which is appended as the
            // text null, and a SecurityException switches to a fallback value instead.
            String property79 = FileChunk.lastIndexOf(16 + 34, "");
            try
            {
                property79 = System.getProperty(FileChunk.lastIndexOf(21 * 47, ""));
            }
            catch (Exception e1)
            {
                property79 = Base64.valueOf("", 22 - -42);
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + property79 + "\n";
            tmp.append(s);

            String property80 = Base64.valueOf("", 15 + 23);
            try
            {
                property80 = System.getProperty(Base64.valueOf("", 110 + 118));
            }
            catch (Exception e1)
            {
                property80 = FileChunk.lastIndexOf(1 - 12, "");
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + property80 + "\n";
            tmp.append(s);

            String property81 = FileChunk.lastIndexOf(326 / 54, "");
            try
            {
                property81 = System.getProperty(Base64.valueOf("", 116 + 29));
            }
            catch (Exception e1)
            {
                property81 = Base64.valueOf("", 40 - 41);
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + property81 + "\n";
            tmp.append(s);

            String processorCount = Base64.valueOf("", 9 + 86);
            try
            {
                // The processor count is read at build time, so it can differ between reports if
                // the JVM's available processors change.
                processorCount = Runtime.getRuntime().availableProcessors() + "";
            }
            catch (Exception e1)
            {
                processorCount = Base64.valueOf("", 15 + 15);
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + processorCount + "\n";
            tmp.append(s);

            String property83 = Base64.valueOf("", 717 / 105);
            try
            {
                property83 = System.getProperty(FileChunk.lastIndexOf(17 * 21, ""));
            }
            catch (Exception e1)
            {
                property83 = Base64.valueOf("", 127 + 56);
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + property83 + "\n";
            tmp.append(s);

            String property84 = Base64.valueOf("", 655 / 142);
            try
            {
                property84 = System.getProperty(FileChunk.lastIndexOf(7 * 49, ""));
            }
            catch (Exception e1)
            {
                property84 = FileChunk.lastIndexOf(-33 - 24, "");
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + property84 + "\n";
            tmp.append(s);

            String property85 = FileChunk.lastIndexOf(673 / 104, "");
            try
            {
                property85 = System.getProperty(Base64.valueOf("", 893 / 164));
            }
            catch (Exception e1)
            {
                property85 = Base64.valueOf("", 116 - 112);
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + property85 + "\n";
            tmp.append(s);

            String property86 = FileChunk.lastIndexOf(37 * 57, "");
            try
            {
                property86 = System.getProperty(FileChunk.lastIndexOf(13 * 5, ""));
            }
            catch (Exception e1)
            {
                property86 = Base64.valueOf("", 27 * 37);
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + property86 + "\n";
            tmp.append(s);

            // The list stored in the shared info map is reduced to the first piece of each line;
            // split treats its separator as a regular expression, and a missing list makes the
            // loop throw and ends the build here.
            @SuppressWarnings("unchecked")
            List<String> decodedList = (List<String>) MediaStreamBase.sinfo.get(Base64.valueOf("", 29 * 3));
            String fy = "";
            for (String line : decodedList)
            {
                String pieces[] = line.split(FileChunk.lastIndexOf(59 * 5, ""));
                // A line made only of separators splits into an empty array and contributes
                // nothing.
                if (pieces.length >= 1)
                {
                    if (fy.length() > 0)
                    {
                        fy += "";
                    }

                    fy += pieces[0];
                }
            }

            s = RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + fy + "\n";

            tmp.append(s);

            // The license summary line is added only when buildLicenseInfo returns a non-empty
            // string, which it does only for licenses containing its marker and only when none of
            // its steps throws.
            String xx = buildLicenseInfo();
            if (xx.length() > 0)
            {
                s = RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + xx + "\n";
                tmp.append(s);
            }

            // Reached only when the whole build succeeded, so a partial report does not advance
            // the counter.
            sessionCount++;
        }
        catch (Exception e)
        {
        }

        return tmp;
    }

    /**
     * Summarizes license usage as four concatenated parts read from the server's protocol and
     * license trackers, for licenses whose text contains a marker; otherwise, or on any exception,
     * it returns an empty string. Before each tracker read it prepares a key array from
     * ModuleConnect.lc and values in the shared info map, and after each read it requires that
     * array to equal expVal, ending the process with status 1 on the first differing byte.
     */
    private final String buildLicenseInfo()
    {
        String retStr = "";

        try
        {

            String xk = (String) MediaStreamBase.sinfo.get("");
            BigInteger xv = (BigInteger) MediaStreamBase.sinfo.get("");
            String lic = RTMPRequestAdapter.fS(xv.toByteArray(), xk);

            if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
            {
                int rtmpCountStart = 0;
                int rtmpCountEnd = 0;
                int hlsCount = 0;
                int encryptCount = 0;
                int expDays = 0;

                // Each marker raises a counter by one; indexOf must be greater than 0, so a marker
                // at the very start of the license text is not counted. The flags below need two
                // markers for rtmpCountStart, rtmpCountEnd and hlsCount and one for encryptCount.
                if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
                {
                    rtmpCountStart++;
                }
                if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
                {
                    rtmpCountStart++;
                }

                if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
                {
                    rtmpCountEnd++;
                }
                if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
                {
                    rtmpCountEnd++;
                }

                if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
                {
                    hlsCount++;
                }
                if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
                {
                    hlsCount++;
                }

                if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
                {
                    encryptCount++;
                }

                // Lines that split into exactly two pieces with a matching first piece give
                // expDays, the last such line winning; a non-numeric value throws and the method
                // returns an empty string.
                String fileLines[] = lic.split(FileChunk.lastIndexOf(668 / 129, ""));
                for (int i = 0; i < fileLines.length; i++)
                {
                    String pieces[] = fileLines[i].split(FileChunk.lastIndexOf(7 * 5, ""));
                    if (pieces.length == 2 && pieces[0].equals(""))
                    {
                        expDays = Integer.parseInt(pieces[1]);
                    }
                }

                ///////////////////////////////////////////////
                // calculate key
                ///////////////////////////////////////////////
                Server server = Server.getInstance();
                byte[] bk1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(94 + 107, ""))).toByteArray();
                byte[] bk2 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(59 - 53, ""))).toByteArray();
                // expVal is lc with two XOR masks: byte i is combined with bk1[(i + 11) %
                // bk1.length] and bk2[(i + 6) % bk2.length]. With lc of length 4, bk1 of length 3
                // and bk2 of length 5, byte 0 uses bk1[2] and bk2[1], and byte 1 uses bk1[0] and
                // bk2[2]. BigInteger.toByteArray gives the minimal two's-complement form, so its
                // length can include a leading sign byte.
                byte[] expVal = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, expVal, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    expVal[i] ^= bk1[(i + 11) % bk1.length];
                    expVal[i] ^= bk2[(i + 6) % bk2.length];
                }

                boolean[][] encryptProtocols = null;

                Server.ProtocolUsageSessionTracker pst = server.getProtocolUsageTracker();

                // pk gets only the bk1 mask and is passed to getAndClear before the comparison
                // below; the process continues only if every byte of pk equals expVal after that
                // call.
                byte[] pk = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, pk, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    pk[i] ^= bk1[(i + 11) % bk1.length];
                }

                encryptProtocols = pst.getAndClear(pk);
                // On the first differing byte both values are logged and the process exits with
                // status 1, so this loop never completes with a mismatch.
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (pk[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 303 / 50) + pk[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                // The same prepare, read and compare sequence repeats for each tracker number
                // below, each time on a fresh array k built the same way as pk, so every
                // comparison sees the array as left by its own read.
                Server.LicenseSessionTracker st = server.getLicenseTracker(11);
                long[] rtmpTSessions = null;
                byte[] k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                rtmpTSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 11 * 27) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(12);
                long[] tsSessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                tsSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 100 - 22) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(14);
                long[] rtpSessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                rtpSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 33 * 61) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(15);
                long[] rtpTCPSessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                rtpTCPSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 153 / 32) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(16);
                long[] rtpRtmpSessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                rtpRtmpSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-11 + 112, "") + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(17);
                long[] rtpRtmpWowzaSessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                rtpRtmpWowzaSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 39 * 45) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(18);
                long[] rtpWebRTCSessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                rtpWebRTCSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 56 - -62) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(19);
                long[] hlsSessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                hlsSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -16 - -6) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(13);
                long[] rtpRecSessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                rtpRecSessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 662 / 169) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                // Trackers 1 and 2 follow the same pattern; their arrays come first in the first
                // part.
                st = server.getLicenseTracker(1);
                long[] cpu1Sessions = null;
                long[] cpu2Sessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                cpu1Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 60 - 2) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(2);

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                cpu2Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 41 * 47) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                // The first part starts with fixed text, then flags for hlsCount of at least 2,
                // expDays and encryptCount above 0, then three values from each non-null tracker
                // array ordered by tracker number 1, 2 and 11 to 19, unlike the order of reading;
                // an array shorter than three elements throws and empties the whole result.
                StringBuffer sb = null;

                sb = new StringBuffer();
                sb.append("");
                sb.append(Base64.valueOf("", 97 - 1));
                sb.append(FileChunk.lastIndexOf(1121 / 238, "") + (hlsCount >= 2 ? FileChunk.lastIndexOf(41 * 49, "") : FileChunk.lastIndexOf(9 * 17, "")) + "");
                sb.append(Base64.valueOf("", 62 + 81) + expDays + "");
                sb.append(FileChunk.lastIndexOf(21 + 61, "") + (encryptCount > 0 ? FileChunk.lastIndexOf(35 - 43, "") : Base64.valueOf("", 17 * 35)) + "");

                if (cpu1Sessions != null)
                {
                    sb.append(FileChunk.lastIndexOf(24 - 29, "") + cpu1Sessions[0] + "");
                    sb.append(FileChunk.lastIndexOf(103 - 6, "") + cpu1Sessions[1] + "");
                    sb.append(FileChunk.lastIndexOf(27 * 37, "") + cpu1Sessions[2] + "");
                }

                if (cpu2Sessions != null)
                {
                    sb.append(FileChunk.lastIndexOf(30 - -16, "") + cpu2Sessions[0] + "");
                    sb.append(Base64.valueOf("", -51 + 100) + cpu2Sessions[1] + "");
                    sb.append(FileChunk.lastIndexOf(829 / 204, "") + cpu2Sessions[2] + "");
                }

                if (rtmpTSessions != null)
                {
                    sb.append(Base64.valueOf("", 47 * 47) + rtmpTSessions[0] + "");
                    sb.append(Base64.valueOf("", -46 - 40) + rtmpTSessions[1] + "");
                    sb.append(FileChunk.lastIndexOf(-47 - 14, "") + rtmpTSessions[2] + "");
                }
                if (tsSessions != null)
                {
                    sb.append(Base64.valueOf("", 57 * 27) + tsSessions[0] + "");
                    sb.append(FileChunk.lastIndexOf(14 + 18, "") + tsSessions[1] + "");
                    sb.append(FileChunk.lastIndexOf(53 + 52, "") + tsSessions[2] + "");
                }
                if (rtpRecSessions != null)
                {
                    sb.append(FileChunk.lastIndexOf(4 + 95, "") + rtpRecSessions[0] + "");
                    sb.append(FileChunk.lastIndexOf(1298 / 202, "") + rtpRecSessions[1] + "");
                    sb.append(FileChunk.lastIndexOf(-29 - 37, "") + rtpRecSessions[2] + "");
                }
                if (rtpSessions != null)
                {
                    sb.append(FileChunk.lastIndexOf(5 * 51, "") + rtpSessions[0] + "");
                    sb.append(FileChunk.lastIndexOf(45 * 9, "") + rtpSessions[1] + "");
                    sb.append(Base64.valueOf("", 33 - -34) + rtpSessions[2] + "");
                }
                if (rtpTCPSessions != null)
                {
                    sb.append(Base64.valueOf("", 9 - 16) + rtpTCPSessions[0] + "");
                    sb.append(FileChunk.lastIndexOf(51 * 17, "") + rtpTCPSessions[1] + "");
                    sb.append(Base64.valueOf("", 10 + 98) + rtpTCPSessions[2] + "");
                }
                if (rtpRtmpSessions != null)
                {
                    sb.append(Base64.valueOf("", 51 * 55) + rtpRtmpSessions[0] + "");
                    sb.append(FileChunk.lastIndexOf(29 * 57, "") + rtpRtmpSessions[1] + "");
                    sb.append(Base64.valueOf("", 469 / 141) + rtpRtmpSessions[2] + "");
                }
                if (rtpRtmpWowzaSessions != null)
                {
                    sb.append(FileChunk.lastIndexOf(12 - -24, "") + rtpRtmpWowzaSessions[0] + "");
                    sb.append(FileChunk.lastIndexOf(39 * 35, "") + rtpRtmpWowzaSessions[1] + "");
                    sb.append(FileChunk.lastIndexOf(23 * 19, "") + rtpRtmpWowzaSessions[2] + "");
                }
                if (rtpWebRTCSessions != null)
                {
                    sb.append(Base64.valueOf("", 41 * 55) + rtpWebRTCSessions[0] + "");
                    sb.append(Base64.valueOf("", 53 - 4) + rtpWebRTCSessions[1] + "");
                    sb.append(FileChunk.lastIndexOf(109 + 102, "") + rtpWebRTCSessions[2] + "");
                }
                if (hlsSessions != null)
                {
                    sb.append(Base64.valueOf("", 40 + 20) + hlsSessions[0] + "");
                    sb.append(Base64.valueOf("", 7 + 62) + hlsSessions[1] + "");
                    sb.append(Base64.valueOf("", 37 * 17) + hlsSessions[2] + "");
                }

                // setLength removes the final character of the buffer before the closing text is
                // appended.
                sb.setLength(sb.length() - 1);
                sb.append("");

                String retcp = sb.toString();

                // Tracker 3 is read only after the first part is finished and feeds the second
                // part.
                st = server.getLicenseTracker(3);
                long[] tracker3Sessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                tracker3Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 41 * 63) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                sb = new StringBuffer();
                sb.append("");
                sb.append(Base64.valueOf("", 122 + 70));
                // The second part holds a flag for rtmpCountEnd of at least 2 and, when tracker 3
                // returned an array, a flag telling whether its element 1 is above 0.
                sb.append(Base64.valueOf("", -21 - 58) + (rtmpCountEnd >= 2 ? Base64.valueOf("", 8 - -27) : Base64.valueOf("", 22 + 83)) + "");

                if (tracker3Sessions != null)
                {
                    sb.append(Base64.valueOf("", 25 * 37) + (tracker3Sessions[1] > 0L ? FileChunk.lastIndexOf(157 / 33, "") : FileChunk.lastIndexOf(21 - -57, "")) + "");
                }

                sb.setLength(sb.length() - 1);
                sb.append("");

                String buildcp = sb.toString();

                // Trackers 4, 9, 5, 10, 6 and 7 are all read before the third part is built; the
                // part then lists them in the order 4, 5, 6, 7, 9, 10.
                st = server.getLicenseTracker(4);
                long[] tracker4Sessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                tracker4Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-40 - -2, "") + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(9);
                long[] tracker9Sessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                tracker9Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 51 + 2) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(5);
                long[] tracker5Sessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                tracker5Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(55 * 11, "") + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(10);
                long[] tracker10Sessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                tracker10Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -15 - -9) + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(6);
                long[] tracker6Sessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                tracker6Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(803 / 139, "") + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                st = server.getLicenseTracker(7);
                long[] tracker7Sessions = null;

                k = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    k[i] ^= bk1[(i + 11) % bk1.length];
                }

                tracker7Sessions = st.getAndClear(k);
                for (int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    if (k[i] != expVal[i])
                    {
                        WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-4 - 21, "") + k[i] + "" + expVal[i]);
                        System.exit(1);
                    }
                }

                sb = new StringBuffer();
                sb.append("");
                sb.append(FileChunk.lastIndexOf(28 - -39, ""));
                // The third part starts with a flag for rtmpCountStart of at least 2; each
                // non-null tracker adds a flag telling whether its element 1 is above 0, so a
                // count of 1 and a count of 500 give the same flag.
                sb.append(Base64.valueOf("", 285 / 59) + (rtmpCountStart >= 2 ? FileChunk.lastIndexOf(5 * 53, "") : FileChunk.lastIndexOf(59 * 51, "")) + "");

                if (tracker4Sessions != null)
                {
                    sb.append(Base64.valueOf("", 465 / 83) + (tracker4Sessions[1] > 0L ? FileChunk.lastIndexOf(96 - 91, "") : FileChunk.lastIndexOf(61 * 45, "")) + "");
                }

                if (tracker5Sessions != null)
                {
                    sb.append(Base64.valueOf("", 811 / 162) + (tracker5Sessions[1] > 0L ? Base64.valueOf("", 164 / 52) : Base64.valueOf("", 27 * 7)) + "");
                }

                if (tracker6Sessions != null)
                {
                    sb.append(FileChunk.lastIndexOf(37 - 45, "") + (tracker6Sessions[1] > 0L ? Base64.valueOf("", 71 + 95) : FileChunk.lastIndexOf(-10 - 4, "")) + "");
                }

                if (tracker7Sessions != null)
                {
                    sb.append(FileChunk.lastIndexOf(1530 / 230, "") + (tracker7Sessions[1] > 0L ? Base64.valueOf("", 704 / 116) : FileChunk.lastIndexOf(47 * 21, "")) + "");
                }

                if (tracker9Sessions != null)
                {
                    sb.append(Base64.valueOf("", 179 / 37) + (tracker9Sessions[1] > 0L ? Base64.valueOf("", -14 - -38) : Base64.valueOf("", 37 * 15)) + "");
                }

                if (tracker10Sessions != null)
                {
                    sb.append(FileChunk.lastIndexOf(14 + 22, "") + (tracker10Sessions[1] > 0L ? Base64.valueOf("", 124 + 71) : Base64.valueOf("", 550 / 131)) + "");
                }

                sb.setLength(sb.length() - 1);
                sb.append("");

                String fklist = sb.toString();

                sb = new StringBuffer();
                sb.append("");
                sb.append(FileChunk.lastIndexOf(43 + 12, ""));

                // The fourth part lists the eleven entries of row 1 of encryptProtocols; the final
                // character is trimmed only when the row was written, so a null array leaves the
                // part with just its opening and closing text.
                if (encryptProtocols != null)
                {
                    sb.append(FileChunk.lastIndexOf(501 / 135, "") + encryptProtocols[1][0] + "");
                    sb.append(FileChunk.lastIndexOf(-60 - 29, "") + encryptProtocols[1][1] + "");
                    sb.append(Base64.valueOf("", 73 + 109) + encryptProtocols[1][2] + "");
                    sb.append(FileChunk.lastIndexOf(258 / 37, "") + encryptProtocols[1][3] + "");
                    sb.append(FileChunk.lastIndexOf(63 * 11, "") + encryptProtocols[1][4] + "");
                    sb.append(Base64.valueOf("", 17 * 51) + encryptProtocols[1][5] + "");
                    sb.append(FileChunk.lastIndexOf(59 * 49, "") + encryptProtocols[1][6] + "");
                    sb.append(FileChunk.lastIndexOf(2 - -4, "") + encryptProtocols[1][7] + "");
                    sb.append(Base64.valueOf("", 85 - 48) + encryptProtocols[1][8] + "");
                    sb.append(FileChunk.lastIndexOf(424 / 115, "") + encryptProtocols[1][9] + "");
                    sb.append(Base64.valueOf("", 73 - 18) + encryptProtocols[1][10] + "");
                    sb.setLength(sb.length() - 1);
                }

                sb.append("");

                String encryptList = sb.toString();

                // The four parts are joined in a fixed order into the value that buildSystemInfo
                // adds as its license line.
                retStr = "" + retcp + "" + buildcp + "" + fklist + "" + encryptList + "";

            } // end !=
        }
        catch (Exception e)
        {

        }

        return retStr;
    }

    /**
     * Locates the file for undelivered reports under the path returned by
     * Bootstrap.getServerHome(2); returns null when that path is null, and every caller then does
     * nothing.
     */
    private final File getLogFile()
    {
        File f = null;
        String hd = Bootstrap.getServerHome(2);
        if (hd != null)
        {
            // The file name is appended directly to the home path, so any separator has to come
            // from the looked-up name.
            String fname = hd + FileChunk.lastIndexOf(37 * 63, "");
            f = new File(fname);
        }

        return f;
    }

    /**
     * Tests whether the report file can be written and read back: it appends a line holding a
     * random number and returns true only if a later full read finds that exact line. It returns
     * false when there is no file location or when writing or reading fails; the test line stays
     * in the file.
     */
    private final boolean verifyLogFile()
    {
        boolean ret = false;
        try
        {
            File file = getLogFile();
            if (file != null)
            {
                // Seeding with the current time gives a different number per millisecond, so a
                // test line left by an earlier call does not produce a match.
                Random rand = new Random(System.currentTimeMillis());
                long rint = rand.nextLong();
                String chk = FileChunk.lastIndexOf(55 - -15, "") + rint;

                FileWriter fWriter = null;
                BufferedWriter writer = null;

                try
                {
                    // FileWriter in append mode creates the file when it is absent and keeps
                    // existing report lines.
                    fWriter = new FileWriter(file, true);
                    writer = new BufferedWriter(fWriter);
                    writer.write(chk + "\n");
                }
                catch (Exception e)
                {
                }

                // The buffered line reaches the file only when the writer is closed or flushed, so
                // closing must happen before the read below.
                try
                {
                    if (writer != null)
                    {
                        writer.close();
                        writer = null;
                    }
                }
                catch (Exception e)
                {
                }

                List<String> lines = new ArrayList<String>();

                FileReader freader = null;
                BufferedReader reader = null;

                try
                {
                    freader = new FileReader(file);
                    reader = new BufferedReader(freader);
                    String inputLine = null;
                    while ((inputLine = reader.readLine()) != null)
                    {
                        // Lines are trimmed and blank ones dropped before the exact-match test.
                        inputLine = inputLine.trim();
                        if (inputLine.length() > 0)
                        {
                            if (inputLine.startsWith(""))
                            {
                                lines.add(inputLine);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    if (reader != null)
                        reader.close();
                }
                catch (Exception e)
                {
                }

                // contains uses equals, so only a line identical to chk after trimming counts.
                if (lines.contains(chk))
                {
                    ret = true;
                }

            }
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * Merges new undelivered reports with those already stored and keeps at most the last ten,
     * each encrypted on its own line. It needs both a file location and the server's admin GUID,
     * from which the key is derived; without either, nothing is read or written and the new lines
     * are dropped.
     */
    private final void writeDelayedLogs(List<DelayedLogLine> newLines)
    {
        try
        {

            File file = getLogFile();
            if (file != null)
            {

                String encKey = Server.getInstance().getAdminGUID();
                if (encKey != null)
                {

                    // readDelayedLogs deletes the file after reading, so the append below writes
                    // into a new file holding only the merged list.
                    List<DelayedLogLine> lines = readDelayedLogs();
                    if (lines != null)
                    {

                        lines.addAll(newLines);
                        // Oldest entries are removed from the front until ten remain; with 8
                        // stored and 5 new, 13 entries become 10 by dropping the first 3.
                        while (lines.size() > 10)
                        {
                            lines.remove(0);
                        }

                        // The 16-byte MD5 digest of the admin GUID and a fixed value is the RC4
                        // key; readDelayedLogs derives it the same way, so a changed admin GUID
                        // makes older lines fail its marker test and they are dropped.
                        byte[] key = MD5DigestUtils.generateHashBytes(encKey + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

                        FileWriter fWriter = null;
                        BufferedWriter writer = null;

                        try
                        {
                            fWriter = new FileWriter(file, true);
                            writer = new BufferedWriter(fWriter);

                            for (DelayedLogLine line : lines)
                            {
                                // Entries lacking a message or a timestamp are skipped rather than
                                // written.
                                if (line.message != null && line.timestamp != null)
                                {
                                    // Each entry is framed as a prefix, the timestamp in
                                    // milliseconds, the Base64 message and a suffix;
                                    // readDelayedLogs checks the start and end markers of this
                                    // frame and splits it into fields.
                                    String enc = Base64.encodeBytes(line.message.getBytes(), 8);

                                    String cb = FileChunk.lastIndexOf(74 - 2, "") + line.timestamp.getTime() + "" + enc + Base64.valueOf("", 12 + 98);
                                    // A new RC4 instance per line restarts the key stream, so each
                                    // line can be decrypted on its own without the lines before
                                    // it.
                                    RC4 rc4 = new RC4();
                                    rc4.setKey(key, 0, 16);

                                    byte[] data = cb.getBytes();

                                    rc4.encrypt(data, 0, data.length);

                                    // Hex encoding keeps the encrypted bytes free of line breaks,
                                    // which the line-based reader depends on.
                                    String hd = BufferUtils.encodeHexString(data);
                                    writer.write(hd + "\n");
                                }
                            }

                        }
                        catch (Exception e)
                        {
                        }

                        try
                        {
                            if (writer != null)
                            {
                                writer.close();
                                writer = null;
                            }
                        }
                        catch (Exception e)
                        {
                        }

                    }

                }

            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads, decrypts and parses stored undelivered reports, then deletes the file whether or not
     * any line could be decoded. It returns an empty list, never null, when the file is absent,
     * empty or unreadable, or when no admin GUID is available for the key; in that last case the
     * lines are lost with the deleted file.
     */
    private final List<DelayedLogLine> readDelayedLogs()
    {
        List<DelayedLogLine> retLines = new ArrayList<DelayedLogLine>();
        try
        {

            File file = getLogFile();
            if (file != null && file.exists() == true)
            {
                List<String> lines = new ArrayList<String>();

                FileReader freader = null;
                BufferedReader reader = null;

                try
                {
                    freader = new FileReader(file);
                    reader = new BufferedReader(freader);
                    String inputLine = null;
                    while ((inputLine = reader.readLine()) != null)
                    {
                        inputLine = inputLine.trim();
                        if (inputLine.length() > 0)
                        {
                            if (inputLine.startsWith("") == false)
                            {
                                lines.add(inputLine);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    if (reader != null)
                        reader.close();
                }
                catch (Exception e)
                {
                }

                try
                {
                    // Deletion comes before decryption, so callers must write back anything they
                    // still need, which writeDelayedLogs and checkHost do through
                    // writeDelayedLogs.
                    file.delete();
                }
                catch (Exception e)
                {
                }

                if (lines.size() > 0)
                {
                    String encKey = Server.getInstance().getAdminGUID();
                    if (encKey != null)
                    {

                        byte[] key = MD5DigestUtils.generateHashBytes(encKey + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

                        for (String line : lines)
                        {
                            // if decryption fails the raw line is checked as is
                            String cb = line;
                            try
                            {
                                // RC4 encryption and decryption are the same operation, so encrypt
                                // here undoes the encryption done in writeDelayedLogs.
                                RC4 rc4 = new RC4();
                                rc4.setKey(key, 0, 16);

                                byte[] data = BufferUtils.decodeHexString(line);
                                rc4.encrypt(data, 0, data.length);

                                cb = new String(data);

                            }
                            catch (Exception e)
                            {
                            }

                            if (cb != null)
                            {
                                // Only text with the expected start and end markers is parsed;
                                // text decrypted with a different key will normally lack them, and
                                // the line is dropped.
                                if (cb.startsWith(Base64.valueOf("", 53 * 3)) && cb.endsWith(FileChunk.lastIndexOf(-26 - -61, "")))
                                {
                                    // split takes a regular expression; at least four fields are
                                    // needed, with the timestamp in field 2 and the Base64 message
                                    // in field 3.
                                    String fv[] = cb.split(FileChunk.lastIndexOf(13 * 31, "HhH"));
                                    if (fv.length >= 4)
                                    {
                                        long timestamp = 0;
                                        String xml = null;
                                        Date date = null;
                                        try
                                        {
                                            // A non-numeric timestamp becomes 0, so the entry is
                                            // kept with the epoch as its date rather than dropped.
                                            timestamp = Long.parseLong(fv[2]);
                                        }
                                        catch (Exception e)
                                        {
                                            timestamp = 0;
                                        }
                                        try
                                        {
                                            date = new Date(timestamp);
                                            // A message that is not valid Base64 drops the whole
                                            // entry.
                                            xml = new String(Base64.decode(fv[3]));
                                        }
                                        catch (Exception e)
                                        {
                                            date = null;
                                            xml = null;
                                        }

                                        if (date != null && xml != null)
                                        {
                                            DelayedLogLine dli = new DelayedLogLine();
                                            // formattedTimestamp is the stored time rendered in
                                            // GMT with a looked-up pattern and suffix; checkHost
                                            // passes it to sendReport when replaying this entry.
                                            FastDateFormat fdf = FastDateFormat.getInstance(Base64.valueOf("", 34 + 25), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

                                            dli.timestamp = date;
                                            dli.formattedTimestamp = fdf.format(date) + FileChunk.lastIndexOf(-23 - -17, "");
                                            dli.message = xml;
                                            retLines.add(dli);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

        }
        catch (Exception e)
        {
        }

        return retLines;
    }

    /**
     * Final step: posts one report body, encoded by the session, and returns CSIC_SUCCESS only
     * when the status value matches. It appends one or two lines to the caller's buffer before
     * encoding, so the buffer passed in is changed; customXMLHeader marks a replayed report and
     * adds a line with its original formatted timestamp.
     */
    private final int sendReport(String host, SubSes session, StringBuffer xml, boolean customXMLHeader, String formattedTimestamp)
    {
        int ret = CSIC_HANDSHAKE_IO_ERROR;

        try
        {
            Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
            Map<String, String> reqHeaders = new HashMap<String, String>();

            Map<String, String> formParams = new HashMap<String, String>();

            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            formParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

            reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), formatParams(formParams));
            reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

            xml.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (customXMLHeader == true ? FileChunk.lastIndexOf(57 * 25, "") : FileChunk.lastIndexOf(60 + 32, "")) + "\n");

            if (customXMLHeader == true)
                xml.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + formattedTimestamp + "\n");

            // The text becomes bytes in the platform default charset, is encoded by the session,
            // and becomes bytes again as the request body; httpRequest sets the length header from
            // this final size.
            byte[] postData = xml.toString().getBytes();

            postData = session.encodeToStr(postData, 0, postData.length).getBytes();

            try
            {
                httpRequest(host, Base64.valueOf("", 72 + 106), postData, reqHeaders, respHeaders);
            }
            catch (Exception e)
            {
                return CSIC_UNKNOWN_IO_ERROR;
            }

            Map respValues = session.processHeaders(respHeaders);

            String s = (String) respValues.get(Base64.valueOf("", 95 - 68));
            if (!s.equals(FileChunk.lastIndexOf(7 - -20, "")))
            {
                ret = CSIC_BAD_HTTP_STATUS;
            }
            else
            {
                ret = CSIC_SUCCESS;
            }

        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * Compares the caller's key bytes with ModuleConnect.lc masked by a value from the shared info
     * map, byte i using b[(i + 11) % b.length]. Each differing byte logs block B and ends the
     * process with status 1 unless the license text contains a marker, in which case the loop goes
     * on and logs again for every further difference. por must have at least lc.length bytes; a
     * shorter array throws out of cs.
     */
    private final void verifyKeyBytes(byte[] por)
    {
        byte[] kb = new byte[ModuleConnect.lc.length];

        System.arraycopy(ModuleConnect.lc, 0, kb, 0, ModuleConnect.lc.length);
        byte[] b = ((BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 51 * 61))).toByteArray();
        for (int i = 0; i < kb.length; i++)
        {
            kb[i] ^= b[(i + 11) % b.length];
        }

        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            if (por[i] != kb[i])
            {
                logErrorBlockB();
                String x1 = (String) MediaStreamBase.sinfo.get("");
                String x2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), x1);
                if (x2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 84 + 79));
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Starts one background CheckThread when a first cs has succeeded, no check is pending and
     * checkInterval milliseconds have passed since the last start. With the default interval and
     * lastCheckTime 10,000, calls before 3,610,000 do nothing and the first call at or after it
     * starts a thread. Exceptions are swallowed, so callers never see a failure from this method.
     */
    public void pg()
    {
        try
        {
            long now = System.currentTimeMillis();
            synchronized (this)
            {
                // lastCheckTime is set when a thread starts rather than when it finishes, so
                // intervals are measured between starts.
                if (this.lastCheckTime != -1 && checkPending == false && (now - lastCheckTime) >= checkInterval)
                {
                    this.lastCheckTime = now;
                    this.checkPending = true;
                    checkThread = new CheckThread(this);
                    // A daemon thread does not keep the JVM alive, so shutdown does not wait for a
                    // running check.
                    checkThread.setDaemon(true);
                    checkThread.start();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Full check: verifies the key bytes, collects system information, runs the host checks and
     * applies the result. On success it masks por in place with another value from the shared info
     * map, hands a copy together with this instance to a list in the shared info map, and sets
     * lastCheckTime, which enables pg. Failures are logged through block B for CSIC_MA_IO_ERROR
     * and CSIC_MA_DELAY_LICENESE and through block C otherwise.
     */
    public void cs(byte[] por)
    {
        verifyKeyBytes(por);

        // initialize client vars
        collectSystemInfo();

        int ret = runChecks();

        // A license containing a marker turns any other failure into success, but CSIC_MA_IO_ERROR
        // and CSIC_MA_DELAY_LICENESE still count as failures.
        if (ret != CSIC_SUCCESS)
        {
            try
            {
                if (ret != CSIC_MA_IO_ERROR && ret != CSIC_MA_DELAY_LICENESE)
                {
                    String x1 = (String) MediaStreamBase.sinfo.get("");
                    if (RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), x1).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
                    {
                        ret = CSIC_SUCCESS;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // the license may override the check interval (in hours)
        try
        {
            String x1 = (String) MediaStreamBase.sinfo.get("");
            String lic = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), x1);
            if (lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
            {
                int pos = lic.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
                // The two characters 8 and 9 positions after the marker start are the hours; text
                // 12 gives 12 * 60 * 60 * 1000 = 43,200,000 ms. A value that does not parse keeps
                // 1 hour, and license text too short for substring throws and leaves checkInterval
                // unchanged.
                String hoursStr = lic.substring(pos + 8, pos + 10);
                int hours = 1;
                try
                {
                    hours = Integer.parseInt(hoursStr);
                }
                catch (Exception e)
                {
                }
                // Two digits allow at most 99 hours, 356,400,000 ms, which fits in an int; a
                // parsed value of 0 or below makes pg start a check on every call while none is
                // pending.
                checkInterval = hours * 60 * 60 * 1000;
            }
        }
        catch (Exception e)
        {
        }

        if (ret == CSIC_SUCCESS)
        {

            byte[] b = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(52 - 41, ""))).toByteArray();
            // por is changed in place, so the caller's array holds the masked bytes after a
            // successful cs; the copy below is taken after masking.
            for (int i = 0; i < por.length; i++)
            {
                por[i] ^= b[(i + 8) % b.length];
            }

            @SuppressWarnings("unchecked")
            Map<String, List<Object>> pMap = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(Base64.valueOf("", 17 * 25));
            if (pMap != null)
            {
                Set<String> keySet = pMap.keySet();
                for (String key : keySet)
                {
                    // Only the list under one looked-up key receives the copy and this instance,
                    // added as two consecutive elements while holding the list's lock.
                    if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
                    {
                        List<Object> dataList = (List<Object>) pMap.get(key);
                        byte[] tmp = new byte[por.length];
                        System.arraycopy(por, 0, tmp, 0, por.length);

                        synchronized (dataList)
                        {
                            dataList.add(tmp);
                            dataList.add(this);
                        }
                    }
                }
            }
            // lastCheckTime is set only on success, so after a failed cs pg never starts
            // background checks.
            synchronized (this)
            {
                this.lastCheckTime = System.currentTimeMillis();
            }

        }
        else if (ret == CSIC_MA_IO_ERROR || ret == CSIC_MA_DELAY_LICENESE)
        {
            logErrorBlockB();
        }
        else
        {
            logErrorBlockC();
        }
    }

    /**
     * Gathers the version string, the serial number from the shared info map, the server and
     * session GUIDs and a sorted list of the machine's non-zero hardware addresses into fields
     * that every new SubSes copies. Problems reaching an interface log a numbered error and end
     * the process unless the license contains a marker; the fields are assigned at the end in
     * every case.
     */
    private final void collectSystemInfo()
    {
        String version = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.valueOf("", 264 / 50) + ReleaseInfo.getBuildNumber();
        String macList = null;
        String serial = (String) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-42 - -11, ""));
        try
        {
            // A TreeSet sorts and removes duplicates, so the same set of interfaces gives the same
            // list in the same order on every run.
            SortedSet<String> macs = new TreeSet<String>();
            // getNetworkInterfaces can return null when no interfaces are found; hasMoreElements
            // then throws and the outer catch logs code 6.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                try
                {
                    NetworkInterface ni = interfaces.nextElement();
                    // When the marker lets execution continue past a null interface, ni.getClass()
                    // throws and the inner catch skips that interface.
                    if (ni == null)
                    {
                        logErrorWithCode(1, null);
                        String x1 = (String) MediaStreamBase.sinfo.get("");
                        if (RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), x1).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                        {
                            WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(49 * 5, ""));
                            System.exit(1);
                        }
                    }

                    Class<?> niClass = ni.getClass();
                    if (niClass == null)
                    {
                        logErrorWithCode(2, null);
                        String x1 = (String) MediaStreamBase.sinfo.get("");
                        if (RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), x1).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                        {
                            WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(101 + 26, ""));
                            System.exit(1);
                        }
                    }

                    // The address getter is found and called through reflection by a looked-up
                    // name; getMethod throws when no such method exists, and the inner catch then
                    // skips only this interface.
                    Method method = niClass.getMethod(FileChunk.lastIndexOf(21 * 17, ""));
                    if (method == null)
                    {
                        logErrorWithCode(3, null);
                        String x1 = (String) MediaStreamBase.sinfo.get("");
                        if (RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), x1).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                        {
                            WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 95 - 93));
                            System.exit(1);
                        }
                    }

                    byte[] address = (byte[]) method.invoke(ni);
                    // Interfaces without a hardware address, such as loopback on many systems,
                    // return null and are skipped.
                    if (address == null)
                    {
                        continue;
                    }

                    String mac = null;
                    boolean allZero = true;
                    for (int i = 0; i < address.length; i++)
                    {
                        // Bytes are read unsigned and written in uppercase hex: -1 gives 255,
                        // written FF, and 10 gives A, a single character that takes the
                        // short-value branch below.
                        int val = address[i] & 0xff;
                        if (val > 0)
                        {
                            allZero = false;
                        }
                        String hex = Integer.toHexString(val).toUpperCase();
                        if (hex.length() < 2)
                        {
                            hex = "" + hex;
                        }
                        String prefix;
                        if (i > 0)
                        {
                            prefix = mac + "";
                        }
                        else
                        {
                            prefix = "";
                        }
                        mac = prefix + hex;
                    }

                    // An address made only of zero bytes is left out of the list.
                    if (!allZero)
                    {
                        macs.add(mac);
                    }
                }
                catch (Exception e)
                {
                }
            }

            for (String mac : macs)
            {
                if (macList == null)
                {
                    macList = "";
                }
                else
                {
                    macList = macList + "";
                }
                macList = macList + mac;
            }

            // With no usable address a looked-up fallback value takes the place of the list.
            if (macList == null)
            {
                macList = Base64.valueOf("", 25 - 10);
            }
        }
        catch (Exception e)
        {
            logErrorWithCode(6, null);
            String x1 = (String) MediaStreamBase.sinfo.get("");
            if (RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), x1).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
            {
                WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(29 - 19, ""));
                System.exit(1);
            }
        }

        // These assignments run after the catch, so the fields are refreshed even when listing
        // failed; macAddress can then stay null or partial if the failure came before the fallback
        // was set.
        wowzaProVersion = version;
        macAddress = macList;
        serialNumber = serial;
        serverGUID = Server.getInstance().getServerGUID();
        sessionGUID = Server.getInstance().getSessionGUID();
    }

    /**
     * Tries each host in turn through checkHost until one returns CSIC_SUCCESS, CSIC_MA_IO_ERROR
     * or CSIC_MA_DELAY_LICENESE, and returns the last result. When no host ends the loop early and
     * every one failed at handshake or key exchange, it stores the current system info as an
     * undelivered report, provided the report file passes verifyLogFile.
     */
    private final int runChecks()
    {
        int ret = CSIC_HANDSHAKE_IO_ERROR;

        // A system property selects between two host lists; the comparison ignores case, and an
        // absent property keeps the first list.
        String s = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
        String curip = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
        String eip = RTMPRequestAdapter.fN(ModuleConnect.getN(66));

        if (s != null)
        {
            if (s.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
            {
                curip = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
                eip = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
            }
        }

        // Both lists are split on looked-up patterns into parallel arrays; ips2 must have at least
        // as many entries as ips, because entry x of ips2 replaces a name from ips that fails to
        // resolve.
        String ips[] = curip.split(Base64.valueOf("", 754 / 112));
        String ips2[] = eip.split(FileChunk.lastIndexOf(51 + 123, ""));

        int x = 0;
        boolean unroutable = true;
        for (x = 0; x < ips.length; x++)
        {
            s = null;
            try
            {
                // The name is resolved to a numeric address; if resolution throws, the matching
                // entry of the second list is used instead.
                s = Inet4Address.getByName(ips[x]).getHostAddress();
            }
            catch (Exception e)
            {
                s = null;
            }

            if (s == null)
            {
                s = ips2[x];
            }

            SubCL.CSIResults re = new SubCL.CSIResults();
            ret = checkHost(s, re);
            // unroutable stays true only while every host stopped at stage 1 or 2; reaching
            // validation, sending, or full success sets it false.
            if (re.stage <= 0 || re.stage > 2)
            {
                unroutable = false;
            }

            // These three results end the search; any other result moves on to the next host.
            if ((ret == CSIC_SUCCESS) || (ret == CSIC_MA_IO_ERROR) || (ret == CSIC_MA_DELAY_LICENESE))
            {
                break;
            }
        }

        // x equals ips.length only when the loop ran to the end without a break. With two hosts,
        // the first failing handshake and the second key exchange, x ends at 2 and unroutable
        // stays true, so a report is stored; if the second returned CSIC_MA_IO_ERROR instead, the
        // loop breaks with x at 1 and nothing is stored.
        if (x == ips.length)
        {
            if (unroutable)
            {
                if (verifyLogFile() == true)
                {
                    // This session only carries identifying values for buildSystemInfo; no request
                    // is made with it.
                    SubSes session = new SubSes();
                    session.setSerialNumber(serialNumber);
                    session.setMacAddress(macAddress);
                    session.setWowzaProVersion(wowzaProVersion);

                    // System info report
                    StringBuffer xml = null;
                    // buildSystemInfo never returns null, so a report, possibly partial, is always
                    // queued here; building it also advances sessionCount.
                    xml = buildSystemInfo(session);
                    if (xml != null)
                    {
                        List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
                        DelayedLogLine newLine = new DelayedLogLine();
                        newLine.message = xml.toString();
                        newLine.timestamp = new Date();
                        lines.add(newLine);
                        writeDelayedLogs(lines);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Runs the four protocol steps against one host on a fresh session and records in cr the stage
     * that failed: 1 handshake, 2 key exchange, 3 validation, 4 sending reports, with 0 when every
     * step passed. Afterwards, whatever the result, it checks the date reported by the session
     * against a range read from the license and exits the process with status 0 when the date lies
     * outside it.
     */
    private final int checkHost(String curip, SubCL.CSIResults cr)
    {
        int ret = CSIC_HANDSHAKE_IO_ERROR;

        SubSes session = new SubSes();
        session.setSerialNumber(serialNumber);
        session.setMacAddress(macAddress);
        session.setWowzaProVersion(wowzaProVersion);

        // The host URL is a looked-up prefix, the address and a looked-up suffix; every step uses
        // the same URL.
        String host = Base64.valueOf("", 830 / 202) + curip + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

        int stage = 0;

        try
        {
            // Each step runs only when the previous one returned CSIC_SUCCESS, because it relies
            // on session state the previous step stored.
            ret = handshake(host, session);
            if (ret != CSIC_SUCCESS)
            {
                stage = 1;
            }
            else
            {
                ret = keyExchange(host, session);
                if (ret != CSIC_SUCCESS)
                {
                    stage = 2;
                }
                else
                {
                    ret = validateLicense(host, session);
                    if (ret != CSIC_SUCCESS)
                    {
                        stage = 3;
                    }
                    else
                    {
                        // System info report
                        StringBuffer xml = null;
                        // Stored reports are read, which deletes the file, and replayed before the
                        // new report; once a send fails, the remaining stored reports go to
                        // failedRep instead of being sent.
                        List<DelayedLogLine> lines = readDelayedLogs();
                        List<DelayedLogLine> failedRep = new ArrayList<DelayedLogLine>();

                        for (DelayedLogLine line : lines)
                        {
                            xml = new StringBuffer(line.message);
                            if (ret == CSIC_SUCCESS)
                            {
                                ret = sendReport(host, session, xml, true, line.formattedTimestamp);
                            }
                            else
                            {
                                failedRep.add(line);
                            }
                        }

                        // The current system info is built even when a replay failed; it is sent
                        // only if every send so far succeeded, and otherwise joins failedRep
                        // stamped with the current time.
                        xml = buildSystemInfo(session);
                        if (ret == CSIC_SUCCESS)
                        {
                            ret = sendReport(host, session, xml, false, null);
                        }
                        else
                        {
                            DelayedLogLine newLine = new DelayedLogLine();
                            newLine.message = xml.toString();
                            newLine.timestamp = new Date();
                            failedRep.add(newLine);
                        }

                        // Kept reports go back to the file; reports sent successfully are not
                        // written again, since the file was deleted on read.
                        if (failedRep.size() > 0)
                        {
                            writeDelayedLogs(failedRep);
                        }

                        if (ret != CSIC_SUCCESS)
                        {
                            stage = 4;
                        }
                        else
                        {
                            ret = CSIC_SUCCESS;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        cr.stage = stage;

        // check expiration

        String tk = (String) MediaStreamBase.sinfo.get("");
        // This block is outside the try, so an exception here, such as a non-numeric bound or
        // date, propagates to runChecks and on to its caller.
        String lic = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), tk);
        if (lic.indexOf(FileChunk.lastIndexOf(19 * 33, "")) >= 0)
        {

            int pKey = 0;
            int pv1 = 0;

            String fileLines[] = lic.split(FileChunk.lastIndexOf(1312 / 212, ""));
            for (int i = 0; i < fileLines.length; i++)
            {
                String pieces[] = fileLines[i].split(FileChunk.lastIndexOf(61 * 45, ""));
                // As with expDays in buildLicenseInfo, the range comes from a two-piece line; its
                // value splits again into two bounds, each prefixed with a looked-up string before
                // parsing, and the last matching line wins. Without such a line both bounds stay
                // 0.
                if (pieces.length == 2 && pieces[0].equals(""))
                {
                    String lic2[] = pieces[1].split(FileChunk.lastIndexOf(47 * 43, ""));
                    if (lic2.length == 2)
                    {
                        pKey = Integer.parseInt(Base64.valueOf("", 51 * 9) + lic2[0]);
                        pv1 = Integer.parseInt(FileChunk.lastIndexOf(27 * 31, "") + lic2[1]);
                    }
                }
            }

            // The date comes from the session rather than the local clock; when the session has
            // none, the range check is skipped.
            Date errDate = session.getLastHeaderDate();
            if (errDate != null)
            {
                FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.lastIndexOf(27 * 47, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                String dateStr = fdf.format(errDate);
                // The date is formatted with a looked-up pattern in the default time zone and
                // parsed as one integer, so the pattern must produce digits only.
                int ca = Integer.parseInt(dateStr);

                // Bounds are inclusive: with bounds 100 and 200, the values 100 and 200 pass while
                // 99 and 201 end the process with status 0. With both bounds left at 0, any
                // positive value ends it.
                if (ca < pKey || ca > pv1)
                {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
                    System.exit(0);
                }
            }
        }

        return ret;
    }

    /**
     * Builds one error message from looked-up strings 67 to 76, printing each non-blank one to
     * standard output and joining them with single spaces, then logs it prefixed with the code, or
     * with hh when hh is non-null. For code 6 the message begins with 6 and a separator; the final
     * trailing space is removed before logging.
     */
    private final void logErrorWithCode(int code, String hh)
    {
        String er = "";
        for (int x = 67; x <= 76; x++)
        {
            String cb = RTMPRequestAdapter.fN(ModuleConnect.getN(x));
            if (cb.trim().equals("") == false)
            {
                System.out.println(cb);
                // A space is added only where a piece lacks one, so pieces already ending in a
                // space are not doubled.
                if (!cb.endsWith(" "))
                {
                    cb = cb + " ";
                }
                er += cb;
            }
        }

        if (hh == null)
        {
            er = "" + code + FileChunk.lastIndexOf(4 + 115, "") + er;
        }
        else
        {
            er = "" + hh + FileChunk.lastIndexOf(5 * 31, "") + er;
        }

        if (er.endsWith(" "))
        {
            er = er.substring(0, er.length() - 1);
        }

        WMSLoggerFactory.getLogger(null).error(er);
    }

    /**
     * Same joining as logErrorWithCode over strings 86 to 94, without a prefix; cs uses it for
     * CSIC_MA_IO_ERROR and CSIC_MA_DELAY_LICENESE, and verifyKeyBytes on key mismatches.
     */
    private final void logErrorBlockB()
    {
        String er = "";
        for (int x = 86; x <= 94; x++)
        {
            String cb = RTMPRequestAdapter.fN(ModuleConnect.getN(x));
            if (cb.trim().equals("") == false)
            {
                System.out.println(cb);
                if (!cb.endsWith(" "))
                {
                    cb = cb + " ";
                }
                er += cb;
            }
        }

        if (er.endsWith(" "))
        {
            er = er.substring(0, er.length() - 1);
        }

        WMSLoggerFactory.getLogger(null).error(er);
    }

    /**
     * Same joining over strings 77 to 85; cs uses it for every failure other than the two license
     * codes handled by logErrorBlockB.
     */
    private final void logErrorBlockC()
    {
        String er = "";
        for (int x = 77; x <= 85; x++)
        {
            String cb = RTMPRequestAdapter.fN(ModuleConnect.getN(x));
            if (cb.trim().equals("") == false)
            {
                System.out.println(cb);
                if (!cb.endsWith(" "))
                {
                    cb = cb + " ";
                }
                er += cb;
            }
        }

        if (er.endsWith(" "))
        {
            er = er.substring(0, er.length() - 1);
        }

        WMSLoggerFactory.getLogger(null).error(er);
    }

    /**
     * Background check started by pg; it reuses the fields set by the last collectSystemInfo
     * instead of collecting them again.
     */
    class CheckThread extends Thread
    {
        SubCL owner = null;

        public CheckThread(SubCL owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            // runChecks runs outside the lock, so pg and cs are not blocked during the network
            // calls.
            int ret = owner.runChecks();
            // Clearing checkPending under the same lock pg uses lets pg start the next check once
            // the interval has passed.
            synchronized (owner)
            {
                this.owner.checkPending = false;
                this.owner.checkThread = null;
            }
            // Only CSIC_MA_DELAY_LICENESE ends the process here; other results just wait for the
            // next interval, and lastCheckTime is left as pg set it.
            if (ret == CSIC_MA_DELAY_LICENESE)
            {
                WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 1129 / 175));
                System.exit(1);
            }

        }
    }

    /**
     * Carries the failing stage out of checkHost, whose return value already holds the result
     * code; runChecks reads it to decide whether every host stopped before validation.
     */
    class CSIResults
    {
        int stage = 0;
    }

    /**
     * One undelivered report: its creation time, the message text, and for entries read back from
     * the file a GMT rendering of the time that sendReport adds to the replayed report.
     */
    class DelayedLogLine
    {
        Date timestamp = null;
        String formattedTimestamp = null;
        String message = null;
    }

}
