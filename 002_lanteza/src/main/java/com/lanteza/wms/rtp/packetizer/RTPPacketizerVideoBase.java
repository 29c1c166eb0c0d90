/*
 * Abstract base for video packetizers; its constructor only sets baseType.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{

	public RTPPacketizerVideoBase() 
	{
		super();
		this.baseType = Base64.endsWith(0x54+0x4C,"");
	}
	
}
