package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

/**
 * Common encryption of DASH samples: MPEGDashEncryptorAESCTR, made by MPEGDashEncryptorFactory
 */
public interface IMPEGDashEncryptor
{
	public void init(IEncryptionInfo encInfo);

	public byte[] startEncryption();

	/**
	 * Works only on the slice of dataBuffer that starts at offset and runs for length bytes.
	 */
	public byte[] encryptData(byte[] dataBuffer, int offset, int length);

	public int getBlockSize();
}
