/*
 * Three lifecycle callbacks, create, init and destroy, each receiving the IDvrStreamManager
 * concerned.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify
{
	void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
