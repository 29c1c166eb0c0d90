package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	// reference: keep the caller's array instead of copying it (the caller must not change it afterwards)
	public void write(byte[] b, int off, int len, boolean reference);
}
