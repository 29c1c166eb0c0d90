/*
 * State for one decode pass. It holds the current object encoding and the three AMF3 reference
 * tables (objects, strings and traits), which grow in read order and are looked up by index. It
 * also holds a one-shot integer that hands an already read header to the next constructor.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// what one parse has read: encoding, the reference tables and a header already read for the next object
public class AMFDataContextDeserialize
{
	/**
	 * 0 means AMF0; the switch marker sets 3 for a single value.
	 */
	private int objectEncoding = 0;
	private List<Object> objects = new ArrayList<Object>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();
	private boolean intDataSet = false;
	private int intData = 0;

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

	public void addObject(Object obj)
	{
		objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		// A bad index becomes an AMFParsingException rather than an IndexOutOfBoundsException.
		if (index < 0 || index >= objects.size())
			throw new AMFParsingException("reference " + index + " out of " + objects.size());
		// Entries are cast on lookup, so an entry that is not an AMFData fails here with
		// ClassCastException.
		return (AMFData) objects.get(index);
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= strings.size())
			throw new AMFParsingException("string reference " + index + " out of " + strings.size());
		return strings.get(index);
	}

	// traits: {className, Boolean dynamic, String[] sealed members}
	public void addTraits(Object[] trait)
	{
		traits.add(trait);
	}

	public Object[] getTraits(int index)
	{
		if (index < 0 || index >= traits.size())
			throw new AMFParsingException("traits reference " + index + " out of " + traits.size());
		return traits.get(index);
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * This lowers the flag but keeps the number, so a second call still returns it; check
	 * isIntData first.
	 */
	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}
}
