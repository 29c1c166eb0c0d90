/*
 * Matches results coming back from a client with the module callbacks that requested them. add
 * stores an IModuleCallResult under the current result index, advances the index and returns the
 * number it used. handleResult reads that number from the second parameter of the incoming result,
 * removes the matching callback and calls its onResult. The map and the index are guarded by the
 * instance lock, but onResult runs outside it.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	/**
	 * Starting index used by the no-argument constructor.
	 */
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		this.resetResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int index)
	{
		this.resetResultIndex(index);
	}
	
	private final void resetResultIndex(int index)
	{
		this.resultIndex = index;
	}

	/**
	 * For example, starting at 5, two calls return 5 and 6 and leave the index at 7.
	 */
	public synchronized int add(IModuleCallResult moduleCallResult)
	{
		int index = resultIndex;
		results.put(new Integer(index), moduleCallResult);
		resultIndex++;
		return index;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList parameters)
	{
		IModuleCallResult moduleCallResult = null;
		synchronized (this)
		{
			// The index arrives as a Double in the second parameter and is truncated to int to
			// form the map key; a value of any other type throws ClassCastException.
			Integer invokeIndex = new Integer(((Double) parameters.get(1).getValue()).intValue());
			moduleCallResult = (IModuleCallResult) results.get(invokeIndex);
			if (moduleCallResult != null)
			{
				// Removing the entry makes each callback fire at most once. A second result with
				// the same index finds nothing and is logged as an error.
				results.remove(invokeIndex);
			}
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.endsWith(101 + 57, "")+invokeIndex);
		}
		// The callback runs after the lock is released, so other threads can add or match results
		// while it executes.
		if (moduleCallResult != null)
			moduleCallResult.onResult(client, function, parameters);
	}

	/**
	 * @return int
	 */
	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * @param resultIndex The resultIndex to set.
	 */
	public void setResultIndex(int resultIndex)
	{
		// Changes the next index that add hands out.
		this.resultIndex = resultIndex;
	}

}
