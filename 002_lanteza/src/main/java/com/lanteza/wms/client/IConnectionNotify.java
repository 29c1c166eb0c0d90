/*
 * Declares three callbacks, each given a ConnectionCounter and one ConnectionHolder: accept,
 * reject with an int error code, and disconnect with an HTTP flag. Each also gets a Date and a
 * long id.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date connectTime, long id);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int errorCode, Date connectTime, long id);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean httpDisconnect, Date connectTime, long id);
}
