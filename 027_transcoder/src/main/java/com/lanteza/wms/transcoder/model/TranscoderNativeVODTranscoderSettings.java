package com.lanteza.wms.transcoder.model;

/** The video settings that a VOD transcode hands to the native transcoder session (codec -1 pass-through, -2 off). */
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	/**
	 * By default the GPU id is -1 and the fit mode is 5. Sizes and bitrate start at 0.
	 */
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 5;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}
