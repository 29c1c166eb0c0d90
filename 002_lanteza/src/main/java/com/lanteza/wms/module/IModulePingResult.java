/*
 * Gets a client's ping start time, status code and success flag.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long pingStart, int status, boolean result);
}
