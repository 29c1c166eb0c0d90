/*
 * One callback receiving a stream, a RequestFunction and its AMF parameters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IMediaStreamCallback
{
	void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
