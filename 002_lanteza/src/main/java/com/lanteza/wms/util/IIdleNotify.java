/*
 * Callback for a client polled by an idle worker, given a time value.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long time);
}
