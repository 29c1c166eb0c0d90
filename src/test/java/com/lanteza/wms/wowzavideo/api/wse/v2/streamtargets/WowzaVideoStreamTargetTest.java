/*
 * Reads a stream target from JSON that has only an id and a name and checks that its playback URL
 * getter still returns a value.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import static org.junit.Assert.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class WowzaVideoStreamTargetTest
{
	@Test
	public void playbackUrlOfTargetWithoutPlaybackUrlsIsTheDefault() throws Exception
	{
		WowzaVideoStreamTarget target = new ObjectMapper().readValue("{\"id\":\"t1\",\"name\":\"n\"}", WowzaVideoStreamTarget.class);
		assertNotNull(target.getPlaybackUrl());
	}
}
