/*
 * Holds an ordered list of AMF values that can be parsed from bytes, edited by index, read back as
 * typed values, and written out again. Each constructor starts with an empty list and type code
 * 10, then parses the given buffer until no bytes remain, appending each decoded value. The typed
 * add and set overloads wrap strings, numbers, dates and booleans in AMFDataItem. The typed
 * getters cast the result of get(idx) and fall back to 0, false or null for a missing slot.
 * Serialization writes the items in list order through a shared context, whose object encoding is
 * reset to 0 after every item in both directions.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Backing store: insertion order is the order used by serialize and toString, and getValue
	 * returns this same list object.
	 */
	private List<AMFData> items;
	
	public AMFDataList()
	{
		// Type code 10 marks the value as a list; item type codes 3 and 11 are compared against
		// elsewhere in this class.
		type = 10;
		items = new ArrayList<AMFData>();
	}
	
	/**
	 * Parses the whole array, from index 0 to its length.
	 */
	public AMFDataList(byte[] buffer)
	{
		this();
		this.deserialize(ByteBuffer.wrap(buffer));
	}

	/**
	 * Only the window start..start+length-1 is parsed; for example, start 4 and length 10 reads
	 * indices 4 through 13. The debug dump on a parse failure still prints the entire backing
	 * array.
	 */
	public AMFDataList(byte[] buffer, int start, int length)
	{
		this();
		this.deserialize(ByteBuffer.wrap(buffer, start, length));
	}

	/**
	 * Reads from the buffer's current position up to its limit, and leaves the position advanced
	 * past what was consumed.
	 */
	public AMFDataList(ByteBuffer buffer)
	{
		this();
		this.deserialize(buffer);
	}

	/**
	 * The caller's context is used in place of a fresh one, so any state it holds is visible to
	 * this parse and survives it.
	 */
	public AMFDataList(ByteBuffer buffer, final AMFDataContextDeserialize context)
	{
		this();
		this.deserialize(buffer, context);
	}
	
	/**
	 * An index at or beyond size yields null instead of an exception. A negative index still
	 * reaches List.remove, and the IndexOutOfBoundsException it throws is not caught here.
	 */
	public AMFData remove(int idx)
	{
		try
		{
			if (idx < items.size())
				return items.remove(idx);
			return null;
		}
		catch(AMFDataListException e)
		{
			return null;
		}
	}
	
	public int size()
	{
		try
		{
			return items.size();
		}
		catch(AMFDataListException e)
		{
			return 0;
		}
	}
	
	/**
	 * Appends the value as given, with no wrapping.
	 */
	public void add(AMFData data)
	{
		try
		{
			items.add(data);
		}
		catch(AMFDataListException e)
		{
		}
	}
	
	/**
	 * The value is wrapped in a new AMFDataItem before being appended.
	 */
	public void add(String strVal)
	{
		try
		{
			items.add(new AMFDataItem(strVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(double dblVal)
	{
		try
		{
			items.add(new AMFDataItem(dblVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(int intVal)
	{
		try
		{
			items.add(new AMFDataItem(intVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(long dblVal)
	{
		try
		{
			items.add(new AMFDataItem(dblVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(Date dateVal)
	{
		try
		{
			items.add(new AMFDataItem(dateVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(boolean boolVal)
	{
		try
		{
			items.add(new AMFDataItem(boolVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	/**
	 * Inserts at idx and shifts later items right. Valid indices run from 0 to size. Outside that
	 * range List.add throws IndexOutOfBoundsException, which this catch does not handle.
	 */
	public void add(int idx, AMFData data)
	{
		try
		{
			items.add(idx, data);
		}
		catch(AMFDataListException e)
		{
		}
	}
	
	public void add(int idx, String strVal)
	{
		try
		{
			items.add(idx, new AMFDataItem(strVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(int idx, double dblVal)
	{
		try
		{
			items.add(idx, new AMFDataItem(dblVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(int idx, int intVal)
	{
		try
		{
			items.add(idx, new AMFDataItem(intVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(int idx, long dblVal)
	{
		try
		{
			items.add(idx, new AMFDataItem(dblVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(int idx, Date dateVal)
	{
		try
		{
			items.add(idx, new AMFDataItem(dateVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void add(int idx, boolean boolVal)
	{
		try
		{
			items.add(idx, new AMFDataItem(boolVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	/**
	 * Replaces the value in place. idx must name an existing slot, 0 to size-1.
	 */
	public void set(int idx, AMFData data)
	{
		try
		{
			items.set(idx, data);
		}
		catch(AMFDataListException e)
		{
		}
	}
	
	public void set(int idx, String strVal)
	{
		try
		{
			items.set(idx, new AMFDataItem(strVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void set(int idx, double dblVal)
	{
		try
		{
			items.set(idx, new AMFDataItem(dblVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void set(int idx, int intVal)
	{
		try
		{
			items.set(idx, new AMFDataItem(intVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void set(int idx, long dblVal)
	{
		try
		{
			items.set(idx, new AMFDataItem(dblVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void set(int idx, Date dateVal)
	{
		try
		{
			items.set(idx, new AMFDataItem(dateVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	public void set(int idx, boolean boolVal)
	{
		try
		{
			items.set(idx, new AMFDataItem(boolVal));
		}
		catch(AMFDataListException e)
		{
		}
	}

	/**
	 * Returns -1 both for an index past the end and for a null slot, and otherwise the item's own
	 * type code. Any other exception, such as one from a negative index, is logged and also gives
	 * -1.
	 */
	public int getType(int idx)
	{
		try
		{
			if (idx >= items.size())
				return -1;
			AMFData data = items.get(idx);
			if (data == null)
				return -1;
			return data.getType();
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataList.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64), 41 * 55), e);
		}
		return -1;
	}

	/**
	 * Past the end returns null without logging. A negative index throws inside the try, is
	 * logged, and returns null.
	 */
	public AMFData get(int idx)
	{
		try
		{
			if (idx >= items.size())
				return null;
			return items.get(idx);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataList.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : "", -14 - 3), e);
		}
		return null;
	}

	/**
	 * The cast assumes a scalar item. A list or object at idx raises ClassCastException, which is
	 * not caught here.
	 */
	public String getString(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		if (item != null)
		{
			return item.toString();
		}
		return null;
	}

	/**
	 * 0 is returned both for a missing slot and for a stored zero, so callers cannot tell them
	 * apart. ClassCastException is not covered by this catch.
	 */
	public int getInt(int idx)
	{
		try
		{
			AMFDataItem item = (AMFDataItem)get(idx);
			if (item != null)
				return item.intValue();
			return 0;
		}
		catch(AMFDataListException e)
		{
			return 0;
		}
	}

	public long getLong(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		if (item != null)
			return item.longValue();
		return 0;
	}

	public double getDouble(int idx)
	{
		try
		{
			AMFDataItem item = (AMFDataItem)get(idx);
			if (item != null)
				return item.doubleValue();
			return 0;
		}
		catch(AMFDataListException e)
		{
			return 0;
		}
	}

	public float getFloat(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		if (item != null)
			return item.floatValue();
		return 0;
	}

	public short getShort(int idx)
	{
		try
		{
			AMFDataItem item = (AMFDataItem)get(idx);
			if (item != null)
				return item.shortValue();
			return 0;
		}
		catch(AMFDataListException e)
		{
			return 0;
		}
	}

	public byte getByte(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		if (item != null)
			return item.byteValue();
		return 0;
	}

	public boolean getBoolean(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		if (item != null)
			return item.booleanValue();
		return false;
	}

	/**
	 * Only items of type 11 produce a Date. Any other item type returns null rather than being
	 * converted.
	 */
	public Date getDate(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		if (item != null)
			if (item.getType() == 11)
				return (Date)item.getValue();
		return null;
	}

	/**
	 * A slot holding a non-object value raises ClassCastException, which passes through this
	 * handler.
	 */
	public AMFDataObj getObject(int idx)
	{
		try
		{
			return (AMFDataObj)get(idx);
		}
		catch(AMFDataListException e)
		{
			return null;
		}
	}
	
	/**
	 * A fresh context is made for each call, so nothing from earlier parses carries into this one.
	 */
	@Override
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();
			this.deserialize(buffer, context);
		}
		catch(AMFDataListException e)
		{
		}
	}

	@Override
	public void deserialize(ByteBuffer buffer, final AMFDataContextDeserialize context)
	{
		try
		{
			while(buffer.hasRemaining())
			{
				// Values are decoded one at a time until the buffer is exhausted. A null result is
				// logged and skipped, so the list can hold fewer entries than the values read.
				AMFData data = deserializeInnerObject(buffer, context);
				if (data != null)
				{
					items.add(data);
				}
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataList.class);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 16), 95 - 4));
				}
				// Resetting to 0 after each value limits an AMF3 switch to the single value that
				// follows it, matching the 17 marker written by serialize.
				context.setObjectEncoding(0);				
			}
		}
		catch (RuntimeException exc) 
		{
			// Runtime failures log the buffer position and limit, plus a byte dump when debug is
			// enabled. The exception is then rethrown unchanged, and items already appended stay
			// in the list.
			WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataItem.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 107) : "", 61 * 29);
			int position = buffer.position();
			int limit = buffer.limit();
			int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(prefix+position+""+limit+CommandInterfaceRequestEncoder$1.replace(suffixSeed * 3 % suffixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 41), 11 * 41), exc);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLogger debugLogger = WMSLoggerFactory.getLogger(AMFDataItem.class);
				int dumpSeed = CommandInterfaceRequestEncoder$1.replace();
				String dumpPrefix = CommandInterfaceRequestEncoder$1.replace(dumpSeed * 4 % dumpSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""), 102 - 61);
				String dump = DebugUtils.formatBytes(buffer.array());
				int dumpSuffixSeed = CommandInterfaceRequestEncoder$1.replace();
				debugLogger.error(dumpPrefix+dump+CommandInterfaceRequestEncoder$1.replace(dumpSuffixSeed * 3 % dumpSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65), 555 / 118));
			}
			throw exc;
		} 
		catch (Exception exc) 
		{
			// Checked exceptions get the same logging but are wrapped in AMFParsingException, so
			// callers only ever see unchecked exceptions.
			WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataItem.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(87, ""), -41 - -8);
			int position = buffer.position();
			int limit = buffer.limit();
			int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(prefix+position+""+limit+CommandInterfaceRequestEncoder$1.replace(suffixSeed * 5 % suffixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 85) : "", 55 * 27), exc);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLogger debugLogger = WMSLoggerFactory.getLogger(AMFDataItem.class);
				int dumpSeed = CommandInterfaceRequestEncoder$1.replace();
				String dumpPrefix = CommandInterfaceRequestEncoder$1.replace(dumpSeed * 5 % dumpSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, ""), 43 - -27);
				String dump = DebugUtils.formatBytes(buffer.array());
				int dumpSuffixSeed = CommandInterfaceRequestEncoder$1.replace();
				debugLogger.error(dumpPrefix+dump+CommandInterfaceRequestEncoder$1.replace(dumpSuffixSeed * 4 % dumpSuffixSeed == 0 ? "\f\r" : CommandInterfaceRequestEncoder$1.replace("", 35), 748 / 111));
			}
			throw new AMFParsingException(exc);
		}

	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Uses encoding 0 and writes no type prefix.
			serialize(out, AMFData.createContextSerialize(0), null);
		}
		catch(AMFDataListException e)
		{
		}
	}
	
	@Override
	public void serialize(DataOutputStream out, int encoding)
	{
		try
		{
			serialize(out, AMFData.createContextSerialize(encoding), null);
		}
		catch(AMFDataListException e)
		{
		}
	}
	
	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			serialize(out, context, null);
		}
		catch(AMFDataListException e)
		{
		}
	}

	/**
	 * When typePrefix is not null, it is written once before any item. For each item, a 17 byte
	 * and a switch to the target encoding happen only when the current encoding is below the
	 * target and triggerAMF3Switch accepts the item. Example: with target 3 and items A and B,
	 * where only A triggers, the output is 17, A in AMF3, then B at encoding 0. With target 0 the
	 * test 0 < 0 fails, so no item ever switches.
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] typePrefix)
	{
		try
		{
			if (typePrefix != null)
				out.write(typePrefix);
			int encodingAMF3 = context.getTargetEncoding();
			for(AMFData item:items)
			{
				if (context.getObjectEncoding() < encodingAMF3)
					if (triggerAMF3Switch(item))
					{
						out.write(17);  // switch to AMF3
						context.setObjectEncoding(encodingAMF3); // set the amf3 flag to known state
					}

				item.serialize(out, context);

				context.setObjectEncoding(0); // set the amf3 flag to known state
			}
		}
		catch(Exception e)
		{
			// Write errors are logged and not rethrown, so the bytes written before the failure
			// remain in the stream.
			WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataList.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80), 73 + 118), e);
		}
	}
	
	@Override
	public byte[] serialize()
	{
		try
		{
			// Serializes with encoding 0.
			return serialize(AMFData.createContextSerialize(0));
		}
		catch(AMFDataListException e)
		{
			return null;
		}
	}
		
	@Override
	public byte[] serialize(int encoding)
	{
		try
		{
			return serialize(AMFData.createContextSerialize(encoding));
		}
		catch(AMFDataListException e)
		{
			return null;
		}
	}
	
	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		try
		{
			return serialize(context, null);
		}
		catch(AMFDataListException e)
		{
			return null;
		}
	}
	
	/**
	 * Collects the output in memory. Because the stream overload swallows write errors, this can
	 * return a partial array rather than null.
	 */
	public byte[] serialize(AMFDataContextSerialize context, byte[] typePrefix)
	{
		try
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outStream);

			serialize(out, context, typePrefix);
			
			return outStream.toByteArray();
		}
		catch(AMFDataListException e)
		{
			return null;
		}
	}
	
	@Override
	public Object getValue()
	{
		// Returns the live list, not a copy, so changes made through it change this object.
		return items;
	}
	
	@Override
	public String toString()
	{
		try
		{
			// Builds a header, then for each item its index, a marker text, the item's text and a
			// separator. The separator is added only when another item follows, so none trails the
			// last entry. Items of type 3 use a different marker text than all other items.
			StringBuilder sb = new StringBuilder();
			int headerSeed = CommandInterfaceRequestEncoder$1.replace();
			sb.append(CommandInterfaceRequestEncoder$1.replace(headerSeed * 4 % headerSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112), 63 * 31));
			int idx = 0;
			for(Iterator<AMFData> it = items.iterator(); it.hasNext();)
			{
				AMFData item = it.next();
				String separator = "";
				if (it.hasNext())
				{
					int seed = CommandInterfaceRequestEncoder$1.replace();
					separator = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(125, ""), 34 - -31);
				}

				if (item.getType() == 3)
				{
					StringBuilder entry = sb.append("").append(idx);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					entry.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 70) : "", 47 * 59)).append(item.toString()).append(separator);
				}
				else
				{
					StringBuilder entry = sb.append("").append(idx);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					entry.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11), 992 / 148)).append(item.toString()).append(separator);
				}
				idx++;
			}
			return sb.toString();
		}
		catch(AMFDataListException e)
		{
		}
		return null;
	}
	
}
