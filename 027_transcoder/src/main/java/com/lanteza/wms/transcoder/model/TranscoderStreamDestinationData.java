/*
 * Data track of a destination: it keeps only its owning destination, and its text form is one
 * fixed fragment whatever its state.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination d)
	{
		this.destination = d;
	}

	@Override
	public String toString()
	{
		return JSON.concat("", 40 + 6);
	}


}
