/*
 * Stores the payt type and string, a name, and hinf byte arrays keyed by box name, all set from
 * outside. A repeated box name replaces the earlier array.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private int paytType = 0;
	private String paytStr = null;
	private String name = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void addHinfData(String box, byte[] data)
	{
		hinfData.put(box, data);
	}
}
