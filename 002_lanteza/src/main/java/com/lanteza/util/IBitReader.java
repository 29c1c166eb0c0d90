/*
 * The bit-reading calls other code needs: read, peek, skip, and count the remaining bits.
 */
package com.lanteza.util;

public interface IBitReader
{
	public int getInt(int bits);

	public int peekInt(int bits);

	public int remaining();

	public void skip(int bits);
}
