package com.lanteza.wms.request;

// the RC4 stream cipher that RTMPE uses for each direction
public class RC4 implements IRTMPEncrypt
{
	private final int[] s = new int[256];
	private int i = 0;
	private int j = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int k = 0; k < 256; k++)
			s[k] = k;
		int jj = 0;
		for (int k = 0; k < 256; k++)
		{
			jj = (jj + s[k] + (key[offset + k % len] & 0xff)) & 0xff;
			int t = s[k];
			s[k] = s[jj];
			s[jj] = t;
		}
		i = 0;
		j = 0;
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		for (int k = offset; k < offset + len; k++)
		{
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			data[k] ^= s[(s[i] + s[j]) & 0xff];
		}
	}
}
