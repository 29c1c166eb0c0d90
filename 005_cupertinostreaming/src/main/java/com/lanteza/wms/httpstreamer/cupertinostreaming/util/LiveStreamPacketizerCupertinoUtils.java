/*
 * Gathers stateless helpers used around HLS chunks. They map chunk file names to indexes and
 * stream modes, and map stream modes to file extensions. They format durations and build CODECS
 * and resolution strings, delegating the CODECS strings to MPEGDashUtils. They read a stream's key
 * file, replace a chunk's blocks with their encrypted form, and parse and rebuild user playlist
 * tags. No helper keeps state between calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the HLS packetizers and indexes: chunk names, durations, CODECS strings, key files and chunk encryption
 */
public class LiveStreamPacketizerCupertinoUtils
{
	// chunk names end in _<index>.<extension>
	public static long chunkFilenameToIndex(String chunkFilename)
	{
		// For example, "media_12.ts" puts i1 at '_' and i2 at '.', which parses "12" to 12. A name
		// with no '_', with the '.' before the '_', or with non-numeric digits between them
		// returns -1.
		long chunkIndex = -1;
		int i1 = chunkFilename.lastIndexOf('_');
		int i2 = chunkFilename.lastIndexOf('.');
		if (i1 >= 0 && i2 > i1)
		{
			try
			{
				chunkIndex = Long.parseLong(chunkFilename.substring(i1 + 1, i2));
			}
			catch (Exception e)
			{
			}
		}
		return chunkIndex;
	}

	public static String streamModeToFileExtension(int streamMode)
	{
		// Any mode other than MP3, AAC or AC3, including unknown values, gets the TS extension.
		switch (streamMode)
		{
		case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
			return LiveStreamPacketizerCupertino.STREAMMODE_MP3_FILEEXTENSION;
		case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
			return LiveStreamPacketizerCupertino.STREAMMODE_AAC_FILEEXTENSION;
		case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
			return LiveStreamPacketizerCupertino.STREAMMODE_AC3_FILEEXTENSION;
		}
		return LiveStreamPacketizerCupertino.STREAMMODE_TS_FILEEXTENSION;
	}

	public static int chunkFilenameToStreamMode(String chunkFilename)
	{
		// Modes are tried in this order. A name matching no extension is treated as TS.
		int[] streamModes = {LiveStreamPacketizerCupertino.STREAMMODE_TS, LiveStreamPacketizerCupertino.STREAMMODE_AAC, LiveStreamPacketizerCupertino.STREAMMODE_MP3, LiveStreamPacketizerCupertino.STREAMMODE_AC3};
		for (int streamMode : streamModes)
		{
			if (chunkFilename.endsWith(streamModeToFileExtension(streamMode)))
				return streamMode;
		}
		return LiveStreamPacketizerCupertino.STREAMMODE_TS;
	}

	// duration of a chunk in seconds with three decimals
	public static String millisToSecondsDuration(long millis)
	{
		// Locale.US keeps '.' as the decimal separator, so 6006 ms gives "6.006".
		return String.format(java.util.Locale.US, "%.3f", millis / 1000.0);
	}

	public static long millisToSecondsCeilDuration(long millis)
	{
		// Rounds up to whole seconds. 6000 gives 6, 6001 gives 7, and 0 gives 0.
		return (millis + 999) / 1000;
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		return MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio);
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int codecStringFormatId)
	{
		return MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int codecStringFormatId)
	{
		return MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int codecStringFormatId, boolean isH264)
	{
		return MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId, isH264);
	}

	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		// Returns null when there is no video info or either dimension is not positive. A 1280 by
		// 720 video gives "1280x720".
		if (codecInfoVideo == null || codecInfoVideo.getVideoWidth() <= 0 || codecInfoVideo.getVideoHeight() <= 0)
			return null;
		return codecInfoVideo.getVideoWidth() + "x" + codecInfoVideo.getVideoHeight();
	}

	// runs the blocks of a chunk through a whole-chunk encryptor (AES-128)
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		List<LiveStreamingCupertinoBlock> encBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
		// An empty block list makes no encryptor calls and leaves the chunk with an empty list.
		int blockCount = blocks.size();
		for (int i = 0; i < blockCount; i++)
		{
			LiveStreamingCupertinoBlock block = blocks.get(i);
			// The last argument is true only for the final block, so the encryptor knows when the
			// chunk ends.
			byte[] encBytes = encryptor.encryptChunk(block.buffer, block.offset, block.len, i == blockCount - 1);
			// A block whose encryption returns null or nothing is left out. setBlockList then
			// recomputes the chunk size from the blocks that remain.
			if (encBytes != null && encBytes.length > 0)
				encBlocks.add(new LiveStreamingCupertinoBlock(encBytes, 0, encBytes.length));
		}
		chunk.setBlockList(encBlocks);
	}

	// the key file <streamKeyPath>/<streamName>.key holds the key (32 hex digits) and the key URL
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		File encFile = new File(appInstance.getStreamKeyPath() + "/" + streamName + ".key");
		// Returns null when there is no key file, when either entry is missing, or when the key is
		// not exactly 32 characters long. Otherwise the hex text is decoded into the key bytes.
		if (!encFile.exists())
			return null;
		Map<String, String> keys = HTTPStreamerUtils.parseEncryptionKeyFile(encFile);
		String encKey = keys.get(CupertinoEncInfo.KEYPARAMPREFIX + "key");
		String encUrl = keys.get(CupertinoEncInfo.KEYPARAMPREFIX + "url");
		if (encKey == null || encUrl == null || encKey.length() != 32)
			return null;
		return new CupertinoEncInfo(encKey, BufferUtils.decodeHexString(encKey), encUrl);
	}

	// user tags for a playlist: TAG1:name=value,name=value;TAG2
	public static Map<String, Map<String, String>> createUserManifestHeaderMapFromString(String userManifestParams)
	{
		Map<String, Map<String, String>> tagMap = new LinkedHashMap<String, Map<String, String>>();
		// For example, "TAG1:a=1,b=2;TAG2" gives TAG1 mapped to {a=1, b=2} and TAG2 mapped to an
		// empty map. Parameters with no '=', or with '=' first, are dropped. A repeated tag name
		// replaces the earlier entry. LinkedHashMap keeps the order of input.
		for (String tagStr : userManifestParams.split(";"))
		{
			tagStr = tagStr.trim();
			if (tagStr.length() <= 0)
				continue;
			int i = tagStr.indexOf(':');
			Map<String, String> params = new LinkedHashMap<String, String>();
			tagMap.put(i < 0 ? tagStr : tagStr.substring(0, i), params);
			if (i < 0)
				continue;
			for (String paramStr : tagStr.substring(i + 1).split(","))
			{
				int j = paramStr.indexOf('=');
				if (j > 0)
					params.put(paramStr.substring(0, j).trim(), paramStr.substring(j + 1).trim());
			}
		}
		return tagMap;
	}

	public static String createUserManifestParameterString(Map<String, String> params)
	{
		// Joins entries as name=value separated by commas, in the map's iteration order. An empty
		// map gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
