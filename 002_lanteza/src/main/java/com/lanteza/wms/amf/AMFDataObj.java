/*
 * Holds an AMF object as a map from key to value plus a separate list of keys in first-put order,
 * so serialize and toString emit members in that order. Deserialization reads either the AMF0 form
 * or the AMF3 form, chosen by the context. AMF0 is a run of length-prefixed keys ending with an
 * empty key and the object-end marker. AMF3 is a traits header giving the class name and sealed
 * keys, then optional dynamic name/value pairs. Each value is read through
 * AMFData.deserializeInnerObject. The object registers itself with the context before its members
 * are read, so its place in the context's object table comes before any nested object. The typed
 * getters return 0, false or null when a key is missing or holds a different kind of value.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// an AMF object: named members in the order they were put
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Values by key; put keeps this map and the order list in step, so each key appears exactly
	 * once in order.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	/**
	 * Stays null for an anonymous object; AMF3 reading sets it only from a non-empty trait name,
	 * and AMF0 writing emits the typed-object marker only when it is non-empty.
	 */
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte[] data)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(byte[] data, int offset, int length)
	{
		type = DATA_TYPE_OBJECT;
		// Wrapping with offset and length sets the position to offset and the limit to offset +
		// length, so reading stops at the end of the slice rather than the end of the array.
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataObj(ByteBuffer data)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(data);
	}

	public AMFDataObj(ByteBuffer data, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(data, context);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public List<String> getKeys()
	{
		// Returns a copy, so changing the returned list does not change the member order.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		// An out-of-range index gives null instead of throwing; get(int) passes that null on.
		return index >= 0 && index < order.size() ? order.get(index) : null;
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public AMFData remove(String key)
	{
		// Each key is in the list at most once, so removing its first occurrence removes it
		// completely; a missing key leaves both structures unchanged and returns null.
		order.remove(key);
		return members.remove(key);
	}

	public void put(String key, AMFData value)
	{
		// Putting an existing key replaces its value but keeps its original position: put a, put
		// b, put a again leaves the order as [a, b].
		if (!members.containsKey(key))
			order.add(key);
		// A null value is stored as an empty AMFDataItem, so serialize, which calls serialize on
		// every member, never meets a null.
		members.put(key, value == null ? new AMFDataItem() : value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, long value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, Date value)
	{
		put(key, new AMFDataItem(value));
	}

	private AMFDataItem getItem(String key)
	{
		AMFData data = members.get(key);
		// Objects and arrays also give null here, which the typed getters turn into their
		// defaults.
		return data instanceof AMFDataItem ? (AMFDataItem) data : null;
	}

	public String getString(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null || item.isNull() ? null : item.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		// A missing key and a stored zero both give 0; use containsKey to tell them apart.
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public boolean getBoolean(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? false : item.booleanValue();
	}

	public Date getDate(String key)
	{
		AMFDataItem item = getItem(key);
		// The value is returned only when the item already holds a Date; no conversion is
		// attempted.
		return item != null && item.getValue() instanceof Date ? (Date) item.getValue() : null;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataObj ? (AMFDataObj) data : null;
	}

	public AMFDataArray getArray(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataArray ? (AMFDataArray) data : null;
	}

	@Override
	public Object getValue()
	{
		// This is the live map, not a copy; a key added through it bypasses the order list, so
		// serialize and toString never emit it.
		return members;
	}

	// AMF0: an empty key followed by the object-end marker closes the object
	protected boolean isObjEnd(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// Peeks with an absolute get, which does not move the position, and consumes the byte only
		// when it is the end marker; the caller has already read the two-byte zero length.
		if (data.hasRemaining() && data.get(data.position()) == DATA_TYPE_OBJECT_END)
		{
			data.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		if (!context.isAMF0())
		{
			deserializeAMF3(data, context);
			return;
		}
		context.addObject(this);
		// Each entry needs at least 3 bytes: a two-byte key length plus an end marker or a value
		// type byte. A buffer that is cut short ends the object with the members read so far.
		while (data.remaining() >= 3)
		{
			// Masking turns the signed short into 0..65535.
			int len = data.getShort() & 0xffff;
			// A zero length not followed by the end marker is read as an empty key. For example,
			// 00 00 followed by another byte reads key "" and then a value.
			if (len == 0 && isObjEnd(data, context))
				break;
			String key = AMFData.readUTF8(data, len);
			put(key, AMFData.deserializeInnerObject(data, context));
		}
	}

	private void deserializeAMF3(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// When context.isIntData() is set, the header is taken from the context and cleared there,
		// instead of being read from the buffer.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);
		Object[] traits;
		// If bit 1 (value 2) is clear, the traits are a reference: header >> 2 indexes the
		// context's trait table. For example, header 0x05 refers to traits entry 1.
		if ((header & 2) == 0)
			traits = context.getTraits(header >> 2);
		else
		{
			// Bit 2 (value 4) marks an externalizable object, which this reader rejects.
			if ((header & 4) != 0)
				throw new AMFParsingException("externalizable AMF3 object");
			String name = AMF3Utils.deserializeString(data, context);
			// The sealed-member count is header >> 4, and bit 3 (value 8) is the dynamic flag. For
			// example, 0x2b gives dynamic = true and 2 sealed names.
			String[] sealed = new String[header >> 4];
			for (int i = 0; i < sealed.length; i++)
				sealed[i] = AMF3Utils.deserializeString(data, context);
			// The layout [class name, dynamic flag, sealed names] must match the casts below,
			// including for traits later fetched by reference.
			traits = new Object[] {name, Boolean.valueOf((header & 8) != 0), sealed};
			context.addTraits(traits);
		}
		context.addObject(this);
		String name = (String) traits[0];
		if (name.length() > 0)
			className = name;
		// Sealed values follow with no names, in the order the traits list them.
		for (String key : (String[]) traits[2])
			put(key, AMFData.deserializeInnerObject(data, context));
		if (((Boolean) traits[1]).booleanValue())
		{
			while (true)
			{
				// Dynamic members are name/value pairs that continue until an empty name.
				String key = AMF3Utils.deserializeString(data, context);
				if (key.length() == 0)
					break;
				put(key, AMFData.deserializeInnerObject(data, context));
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(0x0a);
				// If the object was already written in this context, only a reference is written:
				// the index shifted left with the low bit 0. For example, reference 3 is written
				// as 6.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// 0x0b means an inline object with inline traits, not externalizable, dynamic, and
				// 0 sealed members, so every member is written as a dynamic pair.
				AMF3Utils.serializeInt(out, 0x0b);
				context.writeString(out, className == null ? "" : className);
				for (String key : order)
				{
					// An empty name ends the dynamic list on reading, so writing one would cut the
					// object short.
					if (key.length() == 0)
						continue;
					context.writeString(out, key);
					members.get(key).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
				return;
			}
			if (className != null && className.length() > 0)
			{
				out.write(DATA_TYPE_TYPED_OBJECT);
				writeKey(out, className);
			}
			else
				out.write(DATA_TYPE_OBJECT);
			for (String key : order)
			{
				writeKey(out, key);
				members.get(key).serialize(out, context);
			}
			// A zero-length key followed by the object-end marker, which is exactly what
			// deserialize stops on.
			out.writeShort(0);
			out.write(DATA_TYPE_OBJECT_END);
		}
		catch (IOException e)
		{
			// Wraps the IOException in an unchecked exception, because serialize declares no
			// checked exceptions.
			throw new AMFParsingException(e);
		}
	}

	private static void writeKey(DataOutputStream out, String key) throws IOException
	{
		// The key length is the UTF-8 byte count, not the character count.
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("{");
		int p = 0;
		for (String key : order)
		{
			if (p++ > 0)
				out.append(", ");
			out.append(key).append(": ").append(members.get(key));
		}
		out.append("}");
		return out.toString();
	}
}
