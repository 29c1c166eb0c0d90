package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionID;

	public NetConnectionID(int startID)
	{
		this.netConnectionID = startID;
	}

	public int incNetConnectionID()
	{
		return netConnectionID++;
	}
}
