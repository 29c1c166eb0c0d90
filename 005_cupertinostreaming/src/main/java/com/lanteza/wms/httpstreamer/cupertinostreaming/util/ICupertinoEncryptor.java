/*
 * Common contract for stream encryptors: call init first, then use the chunk or sample methods
 * according to isChunkEncryptor and isSampleEncryptor, and call close when done.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfo encInfo,long contextId);
	
	public void close();

	public byte[] encryptChunk(byte[] encBuffer, int nOffset, int nLen, boolean lastChunk);

	public boolean isChunkEncryptor();
	
	public byte[] encryptVideoNALUnit(byte[] buffer, int nof, int len);
	
	public byte[] encryptAudioFrame(int type, byte[] buffer, int nof, int len, int flags);
	
	public boolean isSampleEncryptor();
}
