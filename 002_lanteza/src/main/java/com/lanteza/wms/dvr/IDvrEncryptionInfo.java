/*
 * Declares an encryption type, size, byte serialization and a public clone.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public Object clone() throws CloneNotSupportedException;
}
