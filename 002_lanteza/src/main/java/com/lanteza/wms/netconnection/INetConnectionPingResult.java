/*
 * Gets a ping's sequence, invoke id and whether the connection was validated.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long sequence, int invokeId, boolean validatedConnection);
}
