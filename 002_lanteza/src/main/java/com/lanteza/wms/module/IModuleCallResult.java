/*
 * Receives the result of a call: the client, the request function and its AMF parameters.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IModuleCallResult
{
	public void onResult(IClient client, RequestFunction function, AMFDataList params);
}
