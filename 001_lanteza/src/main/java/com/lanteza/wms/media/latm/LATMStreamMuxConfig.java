package com.lanteza.wms.media.latm;

// StreamMuxConfig() of a LATM (AudioMuxElement) stream; errorStr says why parsing stopped
public class LATMStreamMuxConfig
{
	public int audioMuxVersion = 0;
	public int audioMuxVersionA = 0;
	public int taraBufferFullness = 0;
	public boolean allStreamsSameTimeFraming = false;
	public int numSubFrames = 0;
	public int numPrograms = 0;
	public int frameLengthType = 0;
	public int latmBufferFullness = 0;
	public int frameLength = 0;
	/**
	 * Both fields start null. Check errorStr before relying on the other fields.
	 */
	public LATMAudioSpecificConfig audioSpecificConfig = null;
	public String errorStr = null;
}
