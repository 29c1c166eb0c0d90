/*
 * Receives a stream target response through Jackson and ignores properties it does not declare.
 * getId returns the target's id, and getPlaybackUrl picks one URL out of the nested playback map
 * or falls back to a fixed decoded value.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class WowzaVideoStreamTarget {

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("region")
	private String region;

	/**
	 * Each key maps to a list of string maps, and only the first map of one list is read.
	 */
	@JsonProperty("playback_urls")
	private Map<String, List<Map<String, String>>> playbackUrls;

	public WowzaVideoStreamTarget() {
	}

	public String getId() {
		return id;
	}

	/**
	 * The fallback at the end applies only when the map is null or empty, or when the chosen key
	 * is missing. If a list is present, it must not be empty, because get(0) on an empty list
	 * throws IndexOutOfBoundsException.
	 */
	public String getPlaybackUrl() {
		if (playbackUrls != null && !playbackUrls.isEmpty()) {
			int key = LiveStreamRecorderBaseStrings.regionMatches();
			List<Map<String, String>> playbackUrlList = playbackUrls.get(LiveStreamRecorderBaseStrings.regionMatches(1911, key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 116) : ""));
			if (playbackUrlList != null) {
				Map<String, String> playbackUrl = playbackUrlList.get(0);
				key = LiveStreamRecorderBaseStrings.regionMatches();
				// This returns null, not the fallback, when the first entry lacks the decoded key.
				return playbackUrl.get(LiveStreamRecorderBaseStrings.regionMatches(59, key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 89) : ""));
			}
		}
		int key = LiveStreamRecorderBaseStrings.regionMatches();
		return LiveStreamRecorderBaseStrings.regionMatches(145, key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 24) : "");
	}
}
