package com.lanteza.wms.media.latm;

// GASpecificConfig() of an MPEG-4 audio config carried in LATM
public class LATMGASpecificConfig
{
	/**
	 * Every field is an int that starts at 0.
	 */
	public int frameLengthFlag = 0;
	public int dependsOnCoreCoder = 0;
	public int coreCoderDelay = 0;
	public int extensionFlag = 0;
	public int layerNr = 0;
}
