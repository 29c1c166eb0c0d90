/*
 * Base for audio packetizers that only replaces the inherited baseType value at construction.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		super();
		baseType = JSON.concat("", 33 - 14);
	}
}
