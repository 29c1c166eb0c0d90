/*
 * Holds the header values of a DVR record: a version, four long start values, a duration, a
 * bitrate and the encryption info holder. toString prints them in constructor order, with the
 * holder formatted through its own string form.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData {
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts;
	
	public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypt)
	{
		this.version = version;
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypt;
	}
	
	public String toString()
	{
		return String.format(JSON.concat("", 110 + 106), version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts); 
	}
}
