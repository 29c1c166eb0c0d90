/*
 * Hands out integer ids for pending call-result callbacks and runs each callback once when a reply
 * carrying its id arrives. The counter starts at a default or a given value and rises by one on
 * each add, and entries are kept in a map keyed by id. handleResult takes the id from the reply,
 * removes the entry while holding the object lock and runs the callback after releasing it. An
 * unknown id is logged as an error together with the ids still pending.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
	
	public final static int RESULTINDEX_CLIENT2SERVER = 0x00000001;
	public final static int RESULTINDEX_SERVER2CLIENT = 0x0732FA88;

	/**
	 * Holds the next id to hand out.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	private Map pendingResults = new HashMap();

	// set default result index
	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}
	
	private final void initResultIndex(int startingIndex)
	{
		resultIndex = startingIndex;
	}

	/**
	 * If the counter starts at 1, the first call returns 1 and leaves 2 as the next id.
	 */
	public synchronized int add(INetConnectionCallResult result)
	{
		int id = resultIndex;
		pendingResults.put(new Integer(id), result);
		resultIndex++;
		
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.concat("", -8 - -40)+id);

		return id;
	}
	
	public void handleResult(INetConnection nc, RequestFunction request,
			AMFDataList dataList)
	{
		INetConnectionCallResult result = null;

		synchronized (this)
		{
			// Element 1 of the list must hold a Double. For example, 3.0 gives id 3, and any other
			// type throws ClassCastException.
			int cmdId = ((Double) dataList.get(1).getValue()).intValue();
			Integer id = new Integer(cmdId);
			result = (INetConnectionCallResult) pendingResults.get(id);
			if (result != null)
			{
				// Removing the entry means a second reply with the same id falls into the error
				// branch.
				pendingResults.remove(id);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.concat("", 41 + 125) + nc.getNetConnectionId() + Base64.endsWith(35 + 17, "") + cmdId);
			}
			else
			{
				String sPending = "";
				
				Iterator<Integer> i = pendingResults.keySet().iterator();
				while(i.hasNext())
				{
					if (sPending.length() > 0)
						sPending += "";
					
					Integer k = i.next();
					sPending += k+"";
				}
				
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.endsWith(3 - -3, "") + nc.getNetConnectionId() + JSON.concat("", 434 / 129) + cmdId+ JSON.concat("", 17 * 43)+sPending);
				
			}
		}

		// The callback runs outside the lock, so other threads can add or resolve ids while it
		// executes.
		if (result != null)
		{
			result.onResult(nc, request, dataList);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	
}
