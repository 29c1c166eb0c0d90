package com.lanteza.wms.amf;

// an AMF3 ByteArray: writing one makes the message switch to AMF3
public class AMFDataByteArray extends AMFDataItem
{
	/**
	 * A null array gives a null-typed item, as in AMFDataItem.
	 */
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}
}
