package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	// encrypts (or decrypts) the bytes in place
	public void encrypt(byte[] data, int offset, int len);
}
