package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// turns the payload of a data track sample into the AMF data that is sent for it
public interface IQTDataDataToAMF
{
	/**
	 * Only the size bytes from offset in data belong to the sample.
	 */
	public byte[] dataDataToAMF(long sample, QTAtomtrak trak, byte[] data, int offset, int size);
}
