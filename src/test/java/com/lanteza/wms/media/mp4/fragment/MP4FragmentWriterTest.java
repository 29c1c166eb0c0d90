package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

public class MP4FragmentWriterTest
{
	// the init file's protection box comes from the header track (the second one); a clear header track writes none,
	// the encrypted track only grows its sample description
	@Test
	public void initFileWithClearHeaderTrackIsSizedWithoutProtectionBox()
	{
		MP4FragmentWriterMedia audio = new MP4FragmentWriterMedia();
		MP4FragmentWriterMedia video = new MP4FragmentWriterMedia();
		int clearSize = MP4FragmentWriter.getDashInitFileSize(audio, video) - MP4FragmentWriter.getSTSDSize(audio);

		audio.encInfo = new MPEGDashEncInfo();
		assertEquals(clearSize + MP4FragmentWriter.getSTSDSize(audio), MP4FragmentWriter.getDashInitFileSize(audio, video));
	}
}
