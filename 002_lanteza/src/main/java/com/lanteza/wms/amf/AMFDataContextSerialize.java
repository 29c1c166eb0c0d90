/*
 * State for one encode pass: the current and target encodings, and the AMF3 tables that turn
 * repeated objects and strings into short references.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

// what one serialization pass has written: encoding and the AMF3 reference tables
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Objects are matched by identity, so two equal Dates are both written in full, while the same
	 * instance twice is written once and then referenced; strings are matched by equals.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	// the index of an object already written, else -1 (and the object is remembered)
	public int getObjectReference(Object obj)
	{
		// Looking up also registers: the first call for an object returns -1 and stores index 0,
		// and a second call returns 0, so call it once per write.
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty strings never enter the table and go out as the single byte 0x01.
		if (value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = strings.get(value);
		if (index != null)
		{
			// A reference header is the index shifted left with a low bit of 0, so index 2 is
			// written as 4.
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		strings.put(value, Integer.valueOf(strings.size()));
		AMF3Utils.serializeString(out, value);
	}
}
