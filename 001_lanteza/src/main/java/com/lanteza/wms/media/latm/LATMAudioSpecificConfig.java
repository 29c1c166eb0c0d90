/*
 * Holds an audio configuration as public fields, zero or null as created. The sampling frequency
 * is stored beside its index, and gaConfig and alsConfig hold the nested configurations.
 */
package com.lanteza.wms.media.latm;

import com.lanteza.wms.media.als.ALSFrame;

// AudioSpecificConfig() of a LATM StreamMuxConfig
public class LATMAudioSpecificConfig
{
	public int audioObjectType = 0;
	public int samplingFrequencyIndex = 0;
	public int samplingFrequency = 0;
	public int channelConfiguration = 0;
	public int channelCount = 0;
	public int sbrPresentFlag = 0;
	public int extensionAudioObjectType = 0;
	public int extensionSamplingFrequencyIndex = 0;
	public int extensionSamplingFrequency = 0;
	public LATMGASpecificConfig gaConfig = null;
	public ALSFrame alsConfig = null;
}
