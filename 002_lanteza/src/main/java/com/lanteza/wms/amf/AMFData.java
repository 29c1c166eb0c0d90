/*
 * Base of the AMF value tree and home of the decoder. deserializeInnerObject reads one AMF0 value
 * by its marker byte and hands AMF3 contexts and the switch marker to deserializeInnerObjectAMF3.
 * Those methods build AMFDataItem, AMFDataObj, AMFDataMixedArray, AMFDataArray or AMFDataByteArray
 * values. Containers are built by constructors that take the same context, so the reference tables
 * fill in document order. The serialize overloads without a context each create a fresh one and
 * collect the bytes.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXEDARRAY = 8;
	/**
	 * Two names for the same marker 8.
	 */
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3_SWITCH = 17;
	/**
	 * 34 is not an AMF0 marker; AMF0 writing emits switch marker 17 and the AMF3 form for such
	 * values.
	 */
	public static final int DATA_TYPE_BYTEARRAY = 34;

	/**
	 * Stays undefined unless a subclass constructor assigns another type.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public abstract void deserialize(ByteBuffer data, AMFDataContextDeserialize context);

	public void deserialize(ByteBuffer data)
	{
		deserialize(data, createContextDeserialize());
	}

	public void serialize(DataOutputStream out)
	{
		// Each overload without a context starts a new one, so the reference tables begin empty;
		// an encoding of 0 selects AMF0.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, createContextSerialize(objectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos), context);
		return bos.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// objects that AMF0 can't carry as such: a list written for an AMF3 target switches to AMF3 before them
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// Both the class and the byte-array type code are checked, so a plain AMFDataItem that
		// holds bytes also counts.
		return data instanceof AMFDataObj || data instanceof AMFDataList || data instanceof AMFDataArray || data instanceof AMFDataByteArray || data.getType() == DATA_TYPE_BYTEARRAY;
	}

	public static String readUTF8(ByteBuffer data, int len)
	{
		// The length is checked against the remaining bytes before allocating, so a corrupt length
		// fails with BufferUnderflowException instead of creating a huge array.
		if (len < 0 || len > data.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		data.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static AMFData deserializeInnerObject(ByteBuffer data, AMFDataContextDeserialize context)
	{
		if (!context.isAMF0())
			return deserializeInnerObjectAMF3(data, context);
		// The marker is read as unsigned, so bytes above 127 reach the default branch with their
		// real value.
		int marker = data.get() & 0xff;
		switch (marker)
		{
		case DATA_TYPE_NUMBER:
			return new AMFDataItem(data.getDouble());
		case DATA_TYPE_BOOLEAN:
			return new AMFDataItem(data.get() != 0);
		case DATA_TYPE_STRING:
			// AMF0 strings have an unsigned 16-bit length, while long strings and XML use a 32-bit
			// one.
			return new AMFDataItem(readUTF8(data, data.getShort() & 0xffff));
		case DATA_TYPE_LONG_STRING:
			return new AMFDataItem(readUTF8(data, data.getInt()));
		case DATA_TYPE_XML:
		{
			AMFDataItem item = new AMFDataItem(readUTF8(data, data.getInt()));
			item.type = DATA_TYPE_XML;
			return item;
		}
		case DATA_TYPE_OBJECT:
			return new AMFDataObj(data, context);
		case DATA_TYPE_TYPED_OBJECT:
		{
			// A typed object carries its class name before its properties.
			String className = readUTF8(data, data.getShort() & 0xffff);
			AMFDataObj obj = new AMFDataObj(data, context);
			obj.setClassName(className);
			return obj;
		}
		case DATA_TYPE_MIXEDARRAY:
			return new AMFDataMixedArray(data, context);
		case DATA_TYPE_ARRAY:
			return new AMFDataArray(data, context);
		case DATA_TYPE_DATE:
		{
			double millis = data.getDouble();
			// AMF0 dates end in a 16-bit time zone field that is read and dropped.
			data.getShort();
			return new AMFDataItem(new Date((long) millis));
		}
		case DATA_TYPE_NULL:
			return new AMFDataItem();
		case DATA_TYPE_UNDEFINED:
		// Unsupported values are turned into undefined.
		case DATA_TYPE_UNSUPPORTED:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			return item;
		}
		case DATA_TYPE_REFERENCE:
			// An unsigned 16-bit index into the objects this context has recorded.
			return context.getObject(data.getShort() & 0xffff);
		case DATA_TYPE_AMF3_SWITCH:
		{
			int encoding = context.getObjectEncoding();
			// Marker 17 switches only the next value to AMF3; the finally block restores the old
			// encoding even if parsing throws, so the following markers are read as AMF0 again.
			context.setObjectEncoding(3);
			try
			{
				return deserializeInnerObjectAMF3(data, context);
			}
			finally
			{
				context.setObjectEncoding(encoding);
			}
		}
		default:
			// position() - 1 points at the bad marker, because reading it advanced the buffer.
			throw new AMFParsingException("AMF0 marker " + marker + " at " + (data.position() - 1));
		}
	}

	static AMFData deserializeInnerObjectAMF3(ByteBuffer data, AMFDataContextDeserialize context)
	{
		int marker = data.get() & 0xff;
		switch (marker)
		{
		// AMF3 markers: 0 undefined, 1 null, 2 false, 3 true, 4 integer, 5 double, 6 string, 7 and
		// 0x0b XML, 8 date, 9 array, 0x0a object, 0x0c byte array.
		case 0x00:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			return item;
		}
		case 0x01:
			return new AMFDataItem();
		case 0x02:
			return new AMFDataItem(false);
		case 0x03:
			return new AMFDataItem(true);
		case 0x04:
		{
			int value = AMF3Utils.deserializeInt(data);
			// Bit 28 is the sign of the 29-bit integer: 0x1fffffff has its top three bits filled
			// and becomes -1.
			if ((value & 0x10000000) != 0)
				value |= 0xe0000000;
			return new AMFDataItem(value);
		}
		case 0x05:
			return new AMFDataItem(data.getDouble());
		case 0x06:
			return new AMFDataItem(AMF3Utils.deserializeString(data, context));
		case 0x07:
		case 0x0b:
		{
			// In these headers a low bit of 0 means the rest is an index into earlier objects.
			int header = AMF3Utils.deserializeInt(data);
			if ((header & 1) == 0)
				return context.getObject(header >> 1);
			AMFDataItem item = new AMFDataItem(readUTF8(data, header >> 1));
			item.type = DATA_TYPE_XML;
			// Inline values are recorded so that later references can point at them.
			context.addObject(item);
			return item;
		}
		case 0x08:
		{
			int header = AMF3Utils.deserializeInt(data);
			if ((header & 1) == 0)
				return context.getObject(header >> 1);
			AMFDataItem item = new AMFDataItem(new Date((long) data.getDouble()));
			context.addObject(item);
			return item;
		}
		case 0x09:
		{
			int header = AMF3Utils.deserializeInt(data);
			if ((header & 1) == 0)
				return context.getObject(header >> 1);
			// The header is already consumed, so it is left in the context for the next
			// constructor to take.
			context.setIntData(header);
			return new AMFDataMixedArray(data, context);
		}
		case 0x0a:
		{
			int header = AMF3Utils.deserializeInt(data);
			if ((header & 1) == 0)
				return context.getObject(header >> 1);
			context.setIntData(header);
			return new AMFDataObj(data, context);
		}
		case 0x0c:
		{
			int header = AMF3Utils.deserializeInt(data);
			if ((header & 1) == 0)
				return context.getObject(header >> 1);
			byte[] bytes = new byte[header >> 1];
			data.get(bytes);
			AMFDataByteArray item = new AMFDataByteArray(bytes);
			context.addObject(item);
			return item;
		}
		default:
			throw new AMFParsingException("AMF3 marker " + marker + " at " + (data.position() - 1));
		}
	}
}
