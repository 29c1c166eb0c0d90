/*
 * Declares one boolean check of a counter and holder against a byte array.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] data);
}
