/*
 * Maps numeric audio and video codec ids to display names by indexing two lookup tables, falling
 * back to a text form for ids outside them.
 */
package com.lanteza.util;

// names of the codec ids of IVHost (CODEC_AUDIO_*, CODEC_VIDEO_*)
public class MediaUtils
{
	/**
	 * The array index is the codec id: audio 10 gives "AAC", while the null slots 12 to 14 and any
	 * id of 16 or more give text such as "Unknown(12)".
	 */
	private static final String[] AUDIO = {"PCM-BE", "AC3", "MP3", "PCM-LE", "Nellymoser-16kHz-mono", "Nellymoser-8kHz-mono", "Nellymoser", "G711-alaw", "G711-mulaw", "Vorbis", "AAC", "Speex", null, null, null, "MP3-8kHz"};
	private static final String[] VIDEO = {null, null, "Spark", "Screen", "VP6", "VP6A", "Screen2", "H264", "VP8", "H263", "MPEG4", "MPEG2"};

	public static String audioCodecTypeToString(int codec)
	{
		return codec >= 0 && codec < AUDIO.length && AUDIO[codec] != null ? AUDIO[codec] : "Unknown(" + codec + ")";
	}

	public static String videoCodecTypeToString(int codec)
	{
		return codec >= 0 && codec < VIDEO.length && VIDEO[codec] != null ? VIDEO[codec] : "Unknown(" + codec + ")";
	}
}
