/*
 * Client for a remote live-stream REST API: it creates streams, partially updates them, starts and
 * stops them, and reads their state, details and address over HTTP. Each public operation builds
 * an endpoint URL with the inherited getEndpointUrl overloads and sends the request through the
 * shared httpRequestHandler with the inherited headers. It then blocks on the result, logs URL,
 * status and body when debugLog is set, and passes status and body to handleLiveStreamApiResponse.
 * That one method maps every reply to either a parsed WowzaVideoLiveStream or a typed exception,
 * so all operations share the same error mapping. JSON keys, messages, property names and log
 * fragments are all computed at runtime through the two string helper classes.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoApiException;
import com.lanteza.wms.wowzavideo.api.WowzaVideoNotFoundException;
import com.lanteza.wms.wowzavideo.api.WowzaVideoStateChangeException;
import com.lanteza.wms.wowzavideo.api.wse.v2.ApiRequestHandler;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Objects;

/**
 * Extends ApiRequestHandler, which supplies apiBasePath, httpRequestHandler, httpHeaders,
 * debugLog, logger and the getEndpointUrl overloads used below.
 */
public class LiveStreamsRequestHandler extends ApiRequestHandler
{
    /**
     * Set in the static block to ApiRequestHandler.class, the parent type rather than this class,
     * so CLASSNAME and every log prefix carry the parent's simple name.
     */
    public static final Class<ApiRequestHandler> CLASS;
    protected static final String PROPERTY_WV_LIVESTREAMS_API_PATH = "";
    public static final String CLASSNAME;

    /**
     * The parent is built with defaultApiPath() first, and only afterwards are the server
     * properties checked for an override of apiBasePath.
     */
    public LiveStreamsRequestHandler(IApplicationInstance appInstance, HttpRequestHandler httpRequestHandler, boolean enableLogging)
    {
        super(defaultApiPath(), appInstance, httpRequestHandler, enableLogging);
        WMSProperties properties = Server.getInstance().getProperties();
        int check = CommandInterfaceRequestEncoderStrings.replace();
        // Two property names are tried in order and the first non-null value wins; if neither is
        // set, the default from defaultApiPath() stays in place.
        String wmsProp = properties.getPropertyStr(CommandInterfaceRequestEncoderStrings.replace(check * 4 % check == 0
                ? ""
                : LiveStreamRecorderBaseStrings.regionMatches(17, "      "), 93 + 83));
        // The second name is looked up only when the first property is absent; a first property
        // set to any non-null value, even a blank one, suppresses the fallback.
        if (wmsProp == null) {
            check = CommandInterfaceRequestEncoderStrings.replace();
            wmsProp = properties.getPropertyStr(CommandInterfaceRequestEncoderStrings.replace(check * 3 % check == 0
                    ? ""
                    : CommandInterfaceRequestEncoderStrings.replace("", 124), 12 + 101));
        }

        // Overwrites the value the parent stored from defaultApiPath(); because this runs after
        // super(), the parent constructor itself only ever saw the default.
        if (wmsProp != null) {
            this.apiBasePath = wmsProp;
        }

    }

    // Base path passed to the parent handler; may be overridden by a server property.
    private static String defaultApiPath() {
        // Static because it is evaluated as an argument to super(...), before any instance state
        // exists.
        int check = CommandInterfaceRequestEncoderStrings.replace();
        return CommandInterfaceRequestEncoderStrings.replace(check * 3 % check != 0
                ? LiveStreamRecorderBaseStrings.regionMatches(8, "")
                : "", 13 * 45);
    }

    /**
     * Validates the inputs, then POSTs a JSON body holding the six caller values plus three fixed
     * key/value pairs nested under one root key, and returns the stream parsed from the reply. The
     * int dimensions are boxed for isValidAspectRatio, so its both-null branch never applies here
     * and both values must be positive multiples of 8.
     */
    public WowzaVideoLiveStream createLiveStream(String nickname, String description, String kind, String location, int aspectRatioWidth, int aspectRatioHeight) throws IOException {
        // The catch converts only the NullPointerException from the two requireNonNull checks into
        // a 412 WowzaVideoApiException carrying the requireNonNull message; the 412 thrown for a
        // bad aspect ratio is not an NPE and passes straight through.
        try {
            int check = CommandInterfaceRequestEncoderStrings.replace();
            Objects.requireNonNull(nickname, CommandInterfaceRequestEncoderStrings.replace(check * 5 % check != 0
                    ? CommandInterfaceRequestEncoderStrings.replace("", 35)
                    : "", 91 - 88));
            check = CommandInterfaceRequestEncoderStrings.replace();
            Objects.requireNonNull(description, CommandInterfaceRequestEncoderStrings.replace(check * 5 % check != 0
                    ? LiveStreamRecorderBaseStrings.regionMatches(33, "")
                    : "", 9 + 76));
            // Example: 1920x1080 passes because 1920 = 8*240 and 1080 = 8*135; 854x480 fails
            // because 854 % 8 = 6; 0x0 fails the positivity test.
            if (!this.isValidAspectRatio(aspectRatioWidth, aspectRatioHeight)) {
                check = CommandInterfaceRequestEncoderStrings.replace();
                String message = check * 2 % check == 0
                        ? ""
                        : CommandInterfaceRequestEncoderStrings.replace("", 11);
                throw new WowzaVideoApiException(412, CommandInterfaceRequestEncoderStrings.replace(message, 11 - -13));
            }
        } catch (NullPointerException e) {
            throw new WowzaVideoApiException(412, e.getMessage());
        }

        // Computed once so the same URL is used both for the request and for the debug log line.
        String endpointUrl = this.getEndpointUrl();
        int check = CommandInterfaceRequestEncoderStrings.replace();
        String thirdFixedValue = CommandInterfaceRequestEncoderStrings.replace(check * 5 % check == 0 ? ""
                : CommandInterfaceRequestEncoderStrings.replace("", 70), 28 + 10);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String firstFixedValue = CommandInterfaceRequestEncoderStrings.replace(check * 3 % check != 0
                ? LiveStreamRecorderBaseStrings.regionMatches(27, "") : "", -30 - 4);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String rootKey = CommandInterfaceRequestEncoderStrings.replace(check * 4 % check != 0
                ? CommandInterfaceRequestEncoderStrings.replace("", 70) : "", 41 * 21);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String nicknameKey = CommandInterfaceRequestEncoderStrings.replace(check * 4 % check != 0
                ? LiveStreamRecorderBaseStrings.regionMatches(114, "") : "", 3 * 57);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String descriptionKey = CommandInterfaceRequestEncoderStrings.replace(check * 2 % check == 0 ? ""
                : LiveStreamRecorderBaseStrings.regionMatches(105, ""), 49 - -14);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String kindKey = CommandInterfaceRequestEncoderStrings.replace(check * 4 % check == 0 ? ""
                : LiveStreamRecorderBaseStrings.regionMatches(111, ""), 101 + 46);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String aspectRatioHeightKey = CommandInterfaceRequestEncoderStrings.replace(check * 3 % check != 0
                ? LiveStreamRecorderBaseStrings.regionMatches(24, "") : "", 316 / 50);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String aspectRatioWidthKey = CommandInterfaceRequestEncoderStrings.replace(check * 3 % check == 0 ? ""
                : LiveStreamRecorderBaseStrings.regionMatches(71, ""), 25 + 99);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String locationKey = CommandInterfaceRequestEncoderStrings.replace(check * 4 % check == 0
                ? "" : LiveStreamRecorderBaseStrings.regionMatches(44, ""), 23 * 51);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String firstFixedKey = CommandInterfaceRequestEncoderStrings.replace(check * 5 % check != 0
                ? CommandInterfaceRequestEncoderStrings.replace("", 91) : "", 61 * 57);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String secondFixedKey = CommandInterfaceRequestEncoderStrings.replace(check * 5 % check == 0 ? ""
                : CommandInterfaceRequestEncoderStrings.replace("", 107), 40 - -18);
        check = CommandInterfaceRequestEncoderStrings.replace();
        String secondFixedValue = CommandInterfaceRequestEncoderStrings.replace(check * 5 % check == 0 ? ""
                : CommandInterfaceRequestEncoderStrings.replace("", 123), 31 * 61);
        check = CommandInterfaceRequestEncoderStrings.replace();
        // Map.of rejects null keys, null values and duplicate keys. A null kind or location
        // therefore throws NullPointerException here, outside the try above, and escapes as a
        // plain NPE rather than a 412. Two computed keys that compare equal would throw
        // IllegalArgumentException. The inner map holds nine pairs, one below the ten-pair limit
        // of Map.of.
        Map<String, Object> requestBody = Map.of(rootKey,
                Map.of(nicknameKey, nickname, descriptionKey, description, kindKey, kind,
                        aspectRatioHeightKey, aspectRatioHeight, aspectRatioWidthKey, aspectRatioWidth,
                        locationKey, location, firstFixedKey, firstFixedValue, secondFixedKey, secondFixedValue,
                        CommandInterfaceRequestEncoderStrings.replace(check * 3 % check != 0
                                ? LiveStreamRecorderBaseStrings.regionMatches(35, "") : "",
                                -16 - -42), thirdFixedValue));
        // Uses a fresh ObjectMapper with default settings and no NON_NULL inclusion, which Map.of
        // makes unnecessary because it already forbids null values. A JsonProcessingException
        // propagates as the declared IOException.
        String requestBodyJson = new ObjectMapper().writeValueAsString(requestBody);
        // join() makes the call synchronous, so the method returns only once the response is
        // available.
        HttpResponse<String> response = this.httpRequestHandler.postWithRetry(URI.create(endpointUrl), requestBodyJson, this.httpHeaders).join();
        // The log line is built from CLASSNAME, a prefix, the URL, a status prefix, the status
        // code, a separator and the raw body. The body is logged before it is parsed, so replies
        // that later throw are recorded too.
        if (this.debugLog) {
            check = CommandInterfaceRequestEncoderStrings.replace();
            String urlPrefix = CommandInterfaceRequestEncoderStrings.replace(check * 2 % check == 0
                    ? ""
                    : LiveStreamRecorderBaseStrings.regionMatches(7, ""), 1165 / 222);
            check = CommandInterfaceRequestEncoderStrings.replace();
            String statusPrefix = CommandInterfaceRequestEncoderStrings.replace(check * 2 % check != 0
                    ? CommandInterfaceRequestEncoderStrings.replace("", 11)
                    : "", 53 * 51);
            int statusCode = response.statusCode();
            check = CommandInterfaceRequestEncoderStrings.replace();
            this.logger.info(CLASSNAME + urlPrefix + endpointUrl + statusPrefix + statusCode
                    + CommandInterfaceRequestEncoderStrings.replace(check * 3 % check == 0 ? ""
                    : CommandInterfaceRequestEncoderStrings.replace("", 13), -49 - -11) + (String)response.body());
        }

        // Returns the parsed stream only for 200 or 201; any other status throws from the handler
        // instead of returning.
        return this.handleLiveStreamApiResponse(response.statusCode(), (String)response.body());
    }

    /**
     * Partial update: the dimensions are Integer, so either may be null, and null fields are left
     * out of the PATCH body.
     */
    public WowzaVideoLiveStream updateLiveStream(String liveStreamId, Integer aspectRatioWidth, Integer aspectRatioHeight) {
        try {
            int check = CommandInterfaceRequestEncoderStrings.replace();
            Objects.requireNonNull(liveStreamId, CommandInterfaceRequestEncoderStrings.replace(check * 2 % check == 0
                    ? ""
                    : CommandInterfaceRequestEncoderStrings.replace("", 40), 43 - 54));
            // Both null passes and leaves the dimensions out. Height null with width 1280 unboxes
            // the null height and throws NullPointerException, which the catch turns into a 412
            // carrying the NPE's message. Width null with height 720 does the same. Height 0
            // short-circuits to false and gets the 412 with the computed message.
            if (!this.isValidAspectRatio(aspectRatioWidth, aspectRatioHeight)) {
                check = CommandInterfaceRequestEncoderStrings.replace();
                String message = check * 3 % check == 0
                        ? ""
                        : LiveStreamRecorderBaseStrings.regionMatches(71, "");
                throw new WowzaVideoApiException(412, CommandInterfaceRequestEncoderStrings.replace(message, 47 * 59));
            }
        } catch (NullPointerException e) {
            throw new WowzaVideoApiException(412, e.getMessage());
        }

        // The id goes into the URL path through the inherited getEndpointUrl overload; a null id
        // has already been turned into a 412 above.
        String endpointUrl = this.getEndpointUrl(liveStreamId);
        // The id is set in the body as well as in the URL; the other fields are left unset, and
        // any that are null are dropped by NON_NULL below.
        WowzaVideoLiveStream updateLiveStreamRequest = new WowzaVideoLiveStream();
        updateLiveStreamRequest.setId(liveStreamId);
        updateLiveStreamRequest.setAspectRatioHeight(aspectRatioHeight);
        updateLiveStreamRequest.setAspectRatioWidth(aspectRatioWidth);
        int check = CommandInterfaceRequestEncoderStrings.replace();
        // Wraps the request object under a single computed root key, giving a body of the form
        // {key: {...stream fields}}.
        Map<String, WowzaVideoLiveStream> requestBody = Map.of(CommandInterfaceRequestEncoderStrings.replace(check * 2 % check == 0 ? ""
                : LiveStreamRecorderBaseStrings.regionMatches(125, ""), 63 * 23), updateLiveStreamRequest);

        try {
            // NON_NULL keeps null aspect ratios out of the JSON, so a call with both dimensions
            // null sends only the id plus any non-null defaults of WowzaVideoLiveStream.
            String requestBodyStr = (new ObjectMapper()).setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(requestBody);
            HttpResponse<String> response = this.httpRequestHandler.patchWithRetry(URI.create(endpointUrl), requestBodyStr, this.httpHeaders).join();
            if (this.debugLog) {
                check = CommandInterfaceRequestEncoderStrings.replace();
                String urlPrefix = CommandInterfaceRequestEncoderStrings.replace(check * 4 % check == 0
                        ? ""
                        : LiveStreamRecorderBaseStrings.regionMatches(60, ""), 55 - 5);
                check = CommandInterfaceRequestEncoderStrings.replace();
                String statusPrefix = CommandInterfaceRequestEncoderStrings.replace(check * 5 % check == 0 ? ""
                        : CommandInterfaceRequestEncoderStrings.replace("", 89), 3 - 37);
                int statusCode = response.statusCode();
                check = CommandInterfaceRequestEncoderStrings.replace();
                this.logger.info(CLASSNAME + urlPrefix + endpointUrl + statusPrefix + statusCode
                        + CommandInterfaceRequestEncoderStrings.replace(check * 5 % check == 0 ? ""
                        : CommandInterfaceRequestEncoderStrings.replace("", 39), 19 * 9)
                        + (String)response.body());
            }

            return this.handleLiveStreamApiResponse(response.statusCode(), (String)response.body());
        } catch (JsonProcessingException e) {
            check = CommandInterfaceRequestEncoderStrings.replace();
            String message = check * 4 % check == 0
                    ? ""
                    : CommandInterfaceRequestEncoderStrings.replace("", 82);
            throw new WowzaVideoApiException(500, CommandInterfaceRequestEncoderStrings.replace(message, 413 / 95));
        }
    }

    /**
     * Single status-to-result mapping shared by all operations; it is package-visible and final,
     * so subclasses cannot change it. 200 and 201 parse the body, 404 and 422 throw their own
     * exception types, and every other status, including other 2xx codes such as 204, throws
     * WowzaVideoApiException with the status and raw body.
     */
    final WowzaVideoLiveStream handleLiveStreamApiResponse(int statusCode, String responseBody) {
        WowzaVideoLiveStream liveStream = null;
        switch (statusCode) {
            case 200:
            case 201:
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // The reply is expected to wrap the stream in one named field, and that child
                    // node, not the root, is mapped to WowzaVideoLiveStream. If the field is
                    // missing, get returns null.
                    JsonNode rootNode = objectMapper.readTree(responseBody);
                    int check = LiveStreamRecorderBaseStrings.regionMatches();
                    JsonNode liveStreamNode = rootNode.get(LiveStreamRecorderBaseStrings.regionMatches(723 / 111,
                            check * 4 % check == 0 ? ""
                            : LiveStreamRecorderBaseStrings.regionMatches(34, "")));
                    liveStream = objectMapper.convertValue(liveStreamNode, WowzaVideoLiveStream.class);
                    // This break is reached only after a successful parse; the catch always
                    // throws, so control never falls through into the 404 case.
                    break;
                } catch (JsonProcessingException e) {
                    // A malformed body is rethrown unchecked, so callers see a RuntimeException
                    // rather than the JsonProcessingException their signatures declare.
                    throw new RuntimeException(e);
                }
            case 404:
                throw new WowzaVideoNotFoundException(statusCode, responseBody);
            case 422:
                throw new WowzaVideoStateChangeException(statusCode, responseBody);
            default:
                throw new WowzaVideoApiException(statusCode, responseBody);
        }

        return liveStream;
    }

    /**
     * Sends a PUT with no body to the stream's URL plus a computed sub-path and keeps only the
     * state field of the parsed reply.
     */
    public WowzaVideoLiveStreamState startLiveStream(String liveStreamId) throws JsonProcessingException {
        int check = CommandInterfaceRequestEncoderStrings.replace();
        String endpointUrl = this.getEndpointUrl(liveStreamId, CommandInterfaceRequestEncoderStrings.replace(check * 2 % check == 0 ? ""
                : LiveStreamRecorderBaseStrings.regionMatches(7, ""), 669 / 194));
        // The body argument is null; how a bodiless PUT goes out is left to httpRequestHandler.
        HttpResponse<String> response = this.httpRequestHandler.putWithRetry(URI.create(endpointUrl), null, this.httpHeaders).join();
        if (this.debugLog) {
            check = CommandInterfaceRequestEncoderStrings.replace();
            String urlPrefix = CommandInterfaceRequestEncoderStrings.replace(check * 2 % check == 0
                    ? ""
                    : CommandInterfaceRequestEncoderStrings.replace("", 67), 676 / 175);
            check = CommandInterfaceRequestEncoderStrings.replace();
            String statusPrefix = CommandInterfaceRequestEncoderStrings.replace(check * 5 % check == 0 ? ""
                    : LiveStreamRecorderBaseStrings.regionMatches(110, ""), 73 + 10);
            int statusCode = response.statusCode();
            check = CommandInterfaceRequestEncoderStrings.replace();
            this.logger.info(CLASSNAME + urlPrefix + endpointUrl + statusPrefix + statusCode
                    + CommandInterfaceRequestEncoderStrings.replace(check * 5 % check == 0 ? ""
                    : CommandInterfaceRequestEncoderStrings.replace("", 96), 54 - 47) + (String)response.body());
        }

        return this.handleLiveStreamApiResponse(response.statusCode(), (String)response.body()).getState();
    }

    /**
     * Same flow as startLiveStream with a different computed sub-path; the state in the reply is
     * returned as received, without comparing it to an expected value.
     */
    public WowzaVideoLiveStreamState stopLiveStream(String liveStreamId) throws JsonProcessingException {
        int check = LiveStreamRecorderBaseStrings.regionMatches();
        String endpointUrl = this.getEndpointUrl(liveStreamId, LiveStreamRecorderBaseStrings.regionMatches(-18 - -14,
                check * 2 % check == 0 ? ""
                : CommandInterfaceRequestEncoderStrings.replace("", 112)));
        // A 422 reply is mapped to WowzaVideoStateChangeException by the handler, so this method
        // throws rather than returning a state.
        HttpResponse<String> response = this.httpRequestHandler.putWithRetry(URI.create(endpointUrl), null, this.httpHeaders).join();
        if (this.debugLog) {
            check = LiveStreamRecorderBaseStrings.regionMatches();
            String urlPrefix = LiveStreamRecorderBaseStrings.regionMatches(119 + 86,
                    check * 3 % check == 0 ? ""
                    : LiveStreamRecorderBaseStrings.regionMatches(111, ""));
            check = LiveStreamRecorderBaseStrings.regionMatches();
            String statusPrefix = LiveStreamRecorderBaseStrings.regionMatches(123 + 75,
                    check * 3 % check == 0 ? ""
                    : LiveStreamRecorderBaseStrings.regionMatches(7, ""));
            int statusCode = response.statusCode();
            check = LiveStreamRecorderBaseStrings.regionMatches();
            this.logger.info(CLASSNAME + urlPrefix + endpointUrl + statusPrefix + statusCode
                    + LiveStreamRecorderBaseStrings.regionMatches(33 * 21,
                    check * 2 % check != 0
                    ? CommandInterfaceRequestEncoderStrings.replace("", 103) : "")
                    + (String)response.body());
        }

        return this.handleLiveStreamApiResponse(response.statusCode(), (String)response.body()).getState();
    }

    /**
     * Read-only GET to a state sub-path; the reply goes through the same wrapped-field parse as a
     * full stream, and only getState() is returned.
     */
    public WowzaVideoLiveStreamState getLiveStreamState(String liveStreamId) throws JsonProcessingException {
        int check = CommandInterfaceRequestEncoderStrings.replace();
        String endpointUrl = this.getEndpointUrl(liveStreamId, CommandInterfaceRequestEncoderStrings.replace(check * 2 % check != 0
                ? LiveStreamRecorderBaseStrings.regionMatches(14, "") : "", 13 * 17));
        HttpResponse<String> response = this.httpRequestHandler.getWithRetry(URI.create(endpointUrl), this.httpHeaders).join();
        if (this.debugLog) {
            check = CommandInterfaceRequestEncoderStrings.replace();
            String urlPrefix = CommandInterfaceRequestEncoderStrings.replace(check * 5 % check == 0
                    ? ""
                    : LiveStreamRecorderBaseStrings.regionMatches(108, ""), 27 + 23);
            check = CommandInterfaceRequestEncoderStrings.replace();
            String statusPrefix = CommandInterfaceRequestEncoderStrings.replace(check * 2 % check != 0
                    ? LiveStreamRecorderBaseStrings.regionMatches(118, "") : "", 102 - 61);
            int statusCode = response.statusCode();
            check = CommandInterfaceRequestEncoderStrings.replace();
            this.logger.info(CLASSNAME + urlPrefix + endpointUrl + statusPrefix + statusCode
                    + CommandInterfaceRequestEncoderStrings.replace(check * 3 % check != 0
                    ? LiveStreamRecorderBaseStrings.regionMatches(9, "") : "", 38 + 3) + (String)response.body());
        }

        return this.handleLiveStreamApiResponse(response.statusCode(), (String)response.body()).getState();
    }

    /**
     * GET on the stream's own URL with no sub-path, returning the whole parsed object; the other
     * getters add a sub-path and narrow the result.
     */
    public WowzaVideoLiveStream getLiveStreamInfo(String liveStreamId) throws JsonProcessingException {
        String endpointUrl = this.getEndpointUrl(liveStreamId);
        HttpResponse<String> response = this.httpRequestHandler.getWithRetry(URI.create(endpointUrl), this.httpHeaders).join();
        if (this.debugLog) {
            int check = LiveStreamRecorderBaseStrings.regionMatches();
            String urlPrefix = LiveStreamRecorderBaseStrings.regionMatches(520 / 132,
                    check * 5 % check != 0 ? LiveStreamRecorderBaseStrings.regionMatches(102, "")
                    : "");
            check = LiveStreamRecorderBaseStrings.regionMatches();
            String statusPrefix = LiveStreamRecorderBaseStrings.regionMatches(40 + 8,
                    check * 5 % check == 0 ? ""
                    : LiveStreamRecorderBaseStrings.regionMatches(104, ""));
            int statusCode = response.statusCode();
            check = LiveStreamRecorderBaseStrings.regionMatches();
            this.logger.info(CLASSNAME + urlPrefix + endpointUrl + statusPrefix + statusCode
                    + LiveStreamRecorderBaseStrings.regionMatches(67 - 50,
                    check * 4 % check != 0
                    ? LiveStreamRecorderBaseStrings.regionMatches(30, "") : "")
                    + (String)response.body());
        }

        return this.handleLiveStreamApiResponse(response.statusCode(), (String)response.body());
    }

    /**
     * Returns only getIpAddress() from the reply of a computed sub-path; an unknown id answered
     * with 404 throws WowzaVideoNotFoundException rather than returning null.
     */
    public String getLiveStreamAddress(String liveStreamId) throws JsonProcessingException {
        int check = LiveStreamRecorderBaseStrings.regionMatches();
        String endpointUrl = this.getEndpointUrl(liveStreamId, LiveStreamRecorderBaseStrings.regionMatches(11 + 123,
                check * 2 % check == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(41, "")));
        HttpResponse<String> response = this.httpRequestHandler.getWithRetry(URI.create(endpointUrl), this.httpHeaders).join();
        if (this.debugLog) {
            check = LiveStreamRecorderBaseStrings.regionMatches();
            String urlPrefix = LiveStreamRecorderBaseStrings.regionMatches(81 - 28,
                    check * 5 % check != 0
                    ? LiveStreamRecorderBaseStrings.regionMatches(121, "")
                    : "");
            check = LiveStreamRecorderBaseStrings.regionMatches();
            String statusPrefix = LiveStreamRecorderBaseStrings.regionMatches(29 * 63,
                    check * 3 % check == 0 ? ""
                    : CommandInterfaceRequestEncoderStrings.replace("", 60));
            int statusCode = response.statusCode();
            check = LiveStreamRecorderBaseStrings.regionMatches();
            this.logger.info(CLASSNAME + urlPrefix + endpointUrl + statusPrefix + statusCode
                    + LiveStreamRecorderBaseStrings.regionMatches(65 + 43,
                    check * 5 % check != 0
                    ? LiveStreamRecorderBaseStrings.regionMatches(61, "") : "")
                    + (String)response.body());
        }

        return this.handleLiveStreamApiResponse(response.statusCode(), (String)response.body()).getIpAddress();
    }

    /**
     * Accepts both dimensions null, or both positive and divisible by 8. Mixed null input is not
     * rejected as false: the null value gets unboxed and throws NullPointerException, which
     * updateLiveStream converts into a 412. Negative values fail the positivity test first, so
     * -8x8 is invalid even though -8 % 8 == 0.
     */
    private final boolean isValidAspectRatio(Integer aspectRatioWidth, Integer aspectRatioHeight) {
        return aspectRatioHeight == null && aspectRatioWidth == null || aspectRatioHeight.intValue() > 0 && aspectRatioWidth.intValue() > 0
                && (aspectRatioHeight.intValue() % 8 == 0 && aspectRatioWidth.intValue() % 8 == 0);
    }

    static {
        // Runs at class load, so CLASSNAME is set before any instance can write a log line.
        CLASS = ApiRequestHandler.class;
        CLASSNAME = CLASS.getSimpleName();
    }
}
