package com.lanteza.wms.transcoder.vod;

/** One chunk that a VOD session transcodes: its destination and the VOD encoder that it holds until fillChunkStop. */
public class TranscoderVODChunkContext
{
	private TranscoderVODDestination destination = null;
	private TranscoderVODEncoder encoder = null;

	/**
	 * Both are kept as given. This object never releases the encoder; whoever ends the chunk hands
	 * it back.
	 */
	public TranscoderVODChunkContext(TranscoderVODDestination destination, TranscoderVODEncoder encoder)
	{
		this.destination = destination;
		this.encoder = encoder;
	}

	public TranscoderVODDestination getDestination()
	{
		return destination;
	}

	public TranscoderVODEncoder getEncoder()
	{
		return encoder;
	}
}
