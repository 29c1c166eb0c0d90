/*
 * Holds a bucket proxy token that Jackson fills field by field from the JSON properties named in
 * the annotations, then exposes it through getters. willBeExpired reads the expiration text as a
 * local date-time in a fixed zone and compares it with a given moment, which is how
 * StreamTargetRequestHandler decides between reusing, refreshing or refusing a cached token.
 * getRequestUri joins the proxy URL, the root path taken from rootUrl, the stream target path, the
 * token string, the region and the bucket into one URI.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

@SuppressWarnings("unused")
public class BucketProxyAuthToken {

	@JsonProperty("bucket_proxy_url")
	private String bucketProxyUrl;

	@JsonProperty("region")
	private String region;

	@JsonProperty("bucket")
	private String bucket;

	@JsonProperty("wildcard_upload_url")
	private boolean wildcardUploadUrl;

	@JsonProperty("surrogate_key")
	private String surrogateKey;

	@JsonProperty("header_prefix")
	private String headerPrefix;

	@JsonProperty("expiration")
	private String expiration;

	/**
	 * The JSON property expiration_fixed fills trialToken. StreamTargetRequestHandler refuses to
	 * refresh a trial token that has already expired and answers with status 410.
	 */
	@JsonProperty("expiration_fixed")
	private boolean trialToken;

	@JsonProperty("uptime_id")
	private String uptimeId;

	@JsonProperty("root_url")
	private String rootUrl;

	@JsonProperty("bpts")
	private String bucketProxyTokenString;

	public BucketProxyAuthToken() {
	}

	public String getBucketProxyUrl() {
		return bucketProxyUrl;
	}

	public String getRegion() {
		return region;
	}

	public String getBucket() {
		return bucket;
	}

	public boolean isWildcardUploadUrl() {
		return wildcardUploadUrl;
	}

	public String getSurrogateKey() {
		return surrogateKey;
	}

	public String getHeaderPrefix() {
		return headerPrefix;
	}

	public String getExpiration() {
		return expiration;
	}

	public String getUptimeId() {
		return uptimeId;
	}

	public String getRootUrl() {
		return rootUrl;
	}

	public String getBucketProxyTokenString() {
		return bucketProxyTokenString;
	}

	public boolean isTrialToken() {
		return trialToken;
	}

	public boolean willBeExpired(ZonedDateTime timeStamp) {
		// expiration must be ISO local date-time text with no offset. Other text makes
		// LocalDateTime.parse throw DateTimeParseException, and a null value makes it throw
		// NullPointerException.
		LocalDateTime expirationTime = LocalDateTime.parse(expiration);
		int key = CommandInterfaceRequestEncoderStrings.replace();
		// isAfter compares instants, so the caller's zone may differ from the fixed zone. A
		// timestamp at exactly the expiration instant gives false, so the token counts as still
		// valid at that moment.
		return timeStamp.isAfter(ZonedDateTime.of(expirationTime, ZoneId.of(CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 94), 6))));
	}

	/**
	 * The parts are joined in a fixed order: proxy URL, root path, target path, token string, then
	 * region and bucket, each after its own prefix. rootUrl must be set, because getBucketRootPath
	 * dereferences it before anything is joined.
	 */
	public URI getRequestUri(String streamTargetPath, boolean removePrefix) {
		// A null streamTargetPath skips this prefix check and is still appended.
		if (streamTargetPath != null && !streamTargetPath.startsWith("")) {
			streamTargetPath = "" + streamTargetPath;
		}
		String uri = bucketProxyUrl + getBucketRootPath() + streamTargetPath;
		int key = CommandInterfaceRequestEncoderStrings.replace();
		String regionPrefix = CommandInterfaceRequestEncoderStrings.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 99), 3);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String bucketPrefix = CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 35) : "", 57);
		// The region and bucket values follow their decoded prefixes, so they are appended after
		// the token string.
		return URI.create(uri + "" + bucketProxyTokenString + regionPrefix + region + bucketPrefix + bucket);
	}

	/**
	 * Returns the last element that splitting rootUrl yields. getBucketRootPath takes the first
	 * element of the same split.
	 */
	public String getStreamName() {
		try {
			String[] pathElements = rootUrl.split("");
			return pathElements[pathElements.length - 1];
		} catch (BucketProxyTokenPathException ex) {
			return null;
		}
	}

	/**
	 * Supplies the path segment that getRequestUri places right after bucketProxyUrl.
	 */
	public String getBucketRootPath() {
		try {
			String[] pathElements = rootUrl.split("");
			return pathElements[0];
		} catch (BucketProxyTokenPathException ex) {
			return null;
		}
	}
}
