/*
 * Callback interface: onCronEvent receives a CrontabEvent that has come due.
 */
package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent event);
}
