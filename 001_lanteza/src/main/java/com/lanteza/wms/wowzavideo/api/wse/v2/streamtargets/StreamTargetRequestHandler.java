/*
 * Makes stream target and bucket proxy token calls through the inherited httpRequestHandler and
 * blocks on each reply with join, except the delete call. createWvStreamTarget and
 * refreshWvStreamTarget send a POST or a GET, then pass status and body to handleApiResponse,
 * which accepts only 200 or 201 and maps one nested JSON node onto WowzaVideoStreamTarget. One
 * BucketProxyAuthToken is cached per handler. getBucketProxyAuthToken fetches it on first use,
 * refreshes it shortly before it expires, and rejects an expired trial token.
 * deleteBucketProxyAuthToken sends a delete and clears the cache.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoAuthException;
import com.lanteza.wms.wowzavideo.api.wse.v2.ApiRequestHandler;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("unused")
public class StreamTargetRequestHandler extends ApiRequestHandler {

	/**
	 * CLASS and CLASSNAME supply the logger and the prefix of every log line written here.
	 */
	public static final Class<StreamTargetRequestHandler> CLASS = StreamTargetRequestHandler.class;
	public static final String CLASSNAME = CLASS.getSimpleName();
	/**
	 * Cached token: null until the first successful fetch, and null again after
	 * deleteBucketProxyAuthToken or after a response that parseToken cannot map.
	 */
	private BucketProxyAuthToken bucketProxyAuthToken;

	public StreamTargetRequestHandler(IApplicationInstance appInstance, HttpRequestHandler httpRequestHandler, boolean debugLog) {
		super(resourcePath(), appInstance, httpRequestHandler, debugLog);
	}

	// Decoded before the super constructor call, so it lives in its own method
	private static String resourcePath() {
		int key = CommandInterfaceRequestEncoderStrings.replace();
		return CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(59, ""), 4);
	}

	public WowzaVideoStreamTarget createWvStreamTarget(String sourceUrl, String playbackType) throws IOException {
		// A null argument ends the call before any request is made. The NullPointerException from
		// requireNonNull becomes WowzaVideoAuthException with status 412 and the same message.
		try {
			int key = CommandInterfaceRequestEncoderStrings.replace();
			Objects.requireNonNull(sourceUrl, CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 84) : "", 4));
			key = CommandInterfaceRequestEncoderStrings.replace();
			Objects.requireNonNull(playbackType, CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(6, "") : "", 5));
		} catch (NullPointerException npe) {
			throw new WowzaVideoAuthException(412, npe.getMessage());
		}
		// Fetch the BaseUrl for Stream Targets API
		String targetRequestUri = getEndpointUrl();

		int key = CommandInterfaceRequestEncoderStrings.replace();
		String rootField = CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 24), 3);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String firstField = CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(11, ""), 3);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String secondField = CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(94, "") : "", 1653);
		// The body is a JSON object with one root field that wraps sourceUrl and playbackType
		// under two field names. Map.of rejects null values, and it would throw
		// IllegalArgumentException if the two decoded names were equal.
		var requestBody = Map.of(rootField, Map.of(firstField, sourceUrl, secondField, playbackType));

		String requestData = new ObjectMapper().writeValueAsString(requestBody);

		// join blocks the calling thread. If the future completes exceptionally, the failure
		// surfaces as a CompletionException, not an IOException.
		var httpResponse = httpRequestHandler.postWithRetry(URI.create(targetRequestUri), requestData, httpHeaders).join();
		if (debugLog) {
			key = CommandInterfaceRequestEncoderStrings.replace();
			String beforeUrl = CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(119, "") : "", 513);
			key = CommandInterfaceRequestEncoderStrings.replace();
			String beforeStatus = CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(98, ""), 5);
			key = CommandInterfaceRequestEncoderStrings.replace();
			String beforeBody = CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(124, "") : "", -6);
			// The full response body is logged only when debugLog is set.
			logger.info(CLASSNAME + beforeUrl + targetRequestUri + beforeStatus + httpResponse.statusCode() + beforeBody + httpResponse.body());
		}
		// Any status other than 200 or 201 becomes a WowzaVideoAuthException in handleApiResponse.
		return handleApiResponse(httpResponse.statusCode(), httpResponse.body());
	}

	/**
	 * Example: status 204 throws WowzaVideoAuthException(204, body) even though 204 is a success
	 * code. Malformed JSON is wrapped in a RuntimeException. If the wrapped field is missing,
	 * root.get returns null, convertValue maps null to null, and the caller receives null.
	 */
	final WowzaVideoStreamTarget handleApiResponse(int statusCode, String body) {
		if (statusCode != 200 && statusCode != 201) {
			throw new WowzaVideoAuthException(statusCode, body);
		} else {
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				JsonNode root = objectMapper.readTree(body);
				int key = LiveStreamRecorderBaseStrings.regionMatches();
				JsonNode responseData = root.get(LiveStreamRecorderBaseStrings.regionMatches(4, key * 3 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(103, "") : ""));
				return objectMapper.convertValue(responseData, WowzaVideoStreamTarget.class);
			} catch (JsonProcessingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Refresh the streamTarget playbackURLs
	 * 
	 * @param streamTargetId the wse stream target id.
	 * @return WowzaVideoStreamTarget the WowzaStreamTarget
	 */
	public WowzaVideoStreamTarget refreshWvStreamTarget(String streamTargetId) {

		try {
			int key = CommandInterfaceRequestEncoderStrings.replace();
			// A null id is rejected with status 412, the same way as in createWvStreamTarget.
			Objects.requireNonNull(streamTargetId, CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(99, ""), 175));
		} catch (NullPointerException npe) {
			throw new WowzaVideoAuthException(412, npe.getMessage());
		}

		// Fetch the BaseUrl for Stream Targets API
		String targetRequestUri = getEndpointUrl(streamTargetId);

		// A GET with no body; the reply goes through the same status and JSON handling as a
		// create.
		var httpResponse = httpRequestHandler.getWithRetry(URI.create(targetRequestUri), httpHeaders).join();

		if (debugLog) {
			int key = CommandInterfaceRequestEncoderStrings.replace();
			String beforeUrl = CommandInterfaceRequestEncoderStrings.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(69, ""), 3);
			key = CommandInterfaceRequestEncoderStrings.replace();
			String beforeStatus = CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 86) : "", 243);
			key = CommandInterfaceRequestEncoderStrings.replace();
			String beforeBody = CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 50), 22);
			logger.info(CLASSNAME + beforeUrl + targetRequestUri + beforeStatus + httpResponse.statusCode() + beforeBody + httpResponse.body());
		}

		return handleApiResponse(httpResponse.statusCode(), httpResponse.body());
	}

	/**
	 * The branches are checked in order. With no token cached, a new one is fetched. An expired
	 * trial token throws 410. Otherwise the token is refreshed when it expires within 30 seconds.
	 * Example with expiration 12:00:00: at 11:59:40, adding 30 seconds gives 12:00:10, so it
	 * refreshes. At 11:59:20 the sum is 11:59:50, so the cached token is reused. A trial token at
	 * 12:00:05 gets 410, but at 11:59:50 it still refreshes.
	 */
	public BucketProxyAuthToken getBucketProxyAuthToken(String uptimeId) {
		int key = CommandInterfaceRequestEncoderStrings.replace();
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of(CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(90, "") : "", 153)));

		try {
			if (bucketProxyAuthToken == null) {
				// No Token yet so go make one!
				fetchToken(uptimeId, null);
			} else if (bucketProxyAuthToken.isTrialToken() && bucketProxyAuthToken.willBeExpired(now))
			// If token will expire exit without stream target
			{
				key = CommandInterfaceRequestEncoderStrings.replace();
				String message = key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 59) : "";
				throw new WowzaVideoAuthException(410, CommandInterfaceRequestEncoderStrings.replace(message, 171));
			} else if (bucketProxyAuthToken.willBeExpired(now.plusSeconds(30))) {
				// Use current token to refresh it. 30 seconds before expire.
				fetchToken(uptimeId, bucketProxyAuthToken.getUptimeId());
			}
		} catch (IOException | InterruptedException e) {
			key = CommandInterfaceRequestEncoderStrings.replace();
			WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(15, "") : "", 3) + uptimeId + "", e);

		}
		// This can be null: after a swallowed failure on the first fetch, or when parseToken
		// returned null.
		return bucketProxyAuthToken;
	}

	/**
	 * Either an initial Bucket Proxy Token, or a refreshed Bucket Proxy Token
	 *
	 * @param refreshTokenId = id of the original token, triggers a refresh token method.
	 *
	 * 
	 */
	private final void fetchToken(String uptimeId, String refreshTokenId) throws IOException, InterruptedException {
		// Both the initial and the refresh request use the endpoint built from uptimeId and a
		// decoded segment. A null refreshTokenId sends a POST with no body; any other value sends
		// a GET with the id appended.
		int key = LiveStreamRecorderBaseStrings.regionMatches();
		String targetRequestUri = getEndpointUrl(uptimeId, LiveStreamRecorderBaseStrings.regionMatches(121, key * 3 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(120, "")));
			HttpResponse<String> httpResponse;
			if (refreshTokenId == null) {
				httpResponse = httpRequestHandler.postWithRetry(URI.create(targetRequestUri), null, httpHeaders).join();
			} else {
				httpResponse = httpRequestHandler.getWithRetry(URI.create(targetRequestUri + "" + refreshTokenId), httpHeaders).join();
			}
			int statusCode = httpResponse.statusCode();
			String responseBody = httpResponse.body();
			if (debugLog) {
				key = LiveStreamRecorderBaseStrings.regionMatches();
				String beforeUrl = LiveStreamRecorderBaseStrings.regionMatches(5, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 75));
				key = LiveStreamRecorderBaseStrings.regionMatches();
				String beforeStatus = LiveStreamRecorderBaseStrings.regionMatches(118, key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 59) : "");
				// The response body carries the bucket proxy token, so it is not logged
				logger.info(CLASSNAME + beforeUrl + targetRequestUri + (refreshTokenId != null ? "" + refreshTokenId : "") + beforeStatus + httpResponse.statusCode());
			}
			// A status other than 200 or 201 throws before the cache is touched, so the previous
			// token stays in place.
			if (statusCode != 200 && statusCode != 201) {
				throw new WowzaVideoAuthException(statusCode, responseBody);
			}
			// A successful reply replaces the cached token. A null result here makes the next
			// getBucketProxyAuthToken call fetch from scratch.
			bucketProxyAuthToken = parseToken(responseBody);
	}

	/**
	 * Uses the same read, select and map steps as handleApiResponse, but selects a different field
	 * and maps it to BucketProxyAuthToken.
	 */
	private final BucketProxyAuthToken parseToken(String jsonResponse) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode root = objectMapper.readTree(jsonResponse);
			int key = CommandInterfaceRequestEncoderStrings.replace();
			JsonNode responseData = root.get(CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 53) : "", 3));
			return objectMapper.convertValue(responseData, BucketProxyAuthToken.class);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Does nothing when no token is cached. The delete URL is built from streamTargetId, a decoded
	 * segment and the cached token's uptimeId, so it must be built before the cache is cleared.
	 */
	public void deleteBucketProxyAuthToken(String streamTargetId) {
		if (bucketProxyAuthToken != null) {
			int key = CommandInterfaceRequestEncoderStrings.replace();
			String targetRequestUri = getEndpointUrl(streamTargetId, CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 75), 57), bucketProxyAuthToken.getUptimeId());
			// The future is not joined. The method returns before the response arrives, and the
			// callback only logs it.
			httpRequestHandler.deleteWithRetry(URI.create(targetRequestUri), httpHeaders).thenAccept(response -> {
				if (debugLog) {
					int logKey = CommandInterfaceRequestEncoderStrings.replace();
					String beforeId = CommandInterfaceRequestEncoderStrings.replace(logKey * 2 % logKey != 0 ? LiveStreamRecorderBaseStrings.regionMatches(92, "") : "", 126);
					logKey = CommandInterfaceRequestEncoderStrings.replace();
					String beforeUrl = CommandInterfaceRequestEncoderStrings.replace(logKey * 5 % logKey != 0 ? LiveStreamRecorderBaseStrings.regionMatches(49, "") : "", -11);
					logKey = CommandInterfaceRequestEncoderStrings.replace();
					String beforeStatus = CommandInterfaceRequestEncoderStrings.replace(logKey * 2 % logKey == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(45, ""), 171);
					logKey = CommandInterfaceRequestEncoderStrings.replace();
					String beforeBody = CommandInterfaceRequestEncoderStrings.replace(logKey * 4 % logKey != 0 ? LiveStreamRecorderBaseStrings.regionMatches(24, "") : "", -37);
					logger.info(CLASSNAME + beforeId + streamTargetId + beforeUrl + targetRequestUri + beforeStatus + response.statusCode() + beforeBody + response.body());
				}
			});
			// The cache is cleared without waiting for the delete to finish. The next
			// getBucketProxyAuthToken call therefore fetches a new token even if the delete
			// failed.
			bucketProxyAuthToken = null;
		}
	}

}
