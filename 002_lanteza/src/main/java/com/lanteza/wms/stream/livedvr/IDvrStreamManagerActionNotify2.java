/*
 * Extends the stream-manager action callbacks with four hooks that receive the IDvrStreamManager
 * when it is created, initialized or destroyed, and when a stream name is set on it.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify {
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInitStreamName(IDvrStreamManager dvrStreamManager, String streamName);
}
