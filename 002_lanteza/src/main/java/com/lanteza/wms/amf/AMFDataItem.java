/*
 * Holds one scalar AMF value as a type code plus a boxed value. It decodes through
 * AMFData.deserializeInnerObject and writes AMF0 or AMF3 depending on the context's encoding.
 * Conversions such as doubleValue and booleanValue coerce whatever is stored, so reading never
 * fails on a type mismatch.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// a single AMF value: number, boolean, string, date, xml, null, undefined or bytes
public class AMFDataItem extends AMFData
{
	/**
	 * Holds a Double, Boolean, String, Date or byte[], or null for both null and undefined.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null argument gives a null item rather than a string item.
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		// Integers are kept as doubles, so longs beyond 2^53 lose precision.
		this((double) value);
	}

	public AMFDataItem(long value)
	{
		this((double) value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	public AMFDataItem(byte[] value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_BYTEARRAY;
			this.value = value;
		}
	}

	public AMFDataItem(ByteBuffer data, AMFDataContextDeserialize context)
	{
		deserialize(data, context);
	}

	@Override
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		AMFData item = AMFData.deserializeInnerObject(data, context);
		// Objects and arrays are refused, since only a scalar can be copied into this item.
		if (item instanceof AMFDataItem)
		{
			type = item.type;
			value = ((AMFDataItem) item).value;
		}
		else
			throw new AMFParsingException("not a single value: type " + item.getType());
	}

	public boolean isNull()
	{
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		// Booleans give 1 or 0, dates give their milliseconds and numeric text gives its value;
		// anything else, such as "abc" or null, gives 0.
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public long longValue()
	{
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof String)
		{
			// Text is parsed as a long first to keep all its digits; "1.5" fails that and goes
			// through doubleValue to 1.
			try
			{
				return Long.parseLong(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (long) doubleValue();
	}

	public int intValue()
	{
		// Narrowing drops the high bits: 4294967301 (2^32 + 5) gives 5.
		return (int) longValue();
	}

	public float floatValue()
	{
		return (float) doubleValue();
	}

	public short shortValue()
	{
		return (short) longValue();
	}

	public byte byteValue()
	{
		return (byte) longValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		// Only the text "true", in any case and trimmed, counts as true, so "1" is false; any
		// nonzero number, NaN included, is true.
		if (value instanceof String)
			return "true".equalsIgnoreCase(((String) value).trim());
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		return false;
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out, context);
			else
				serializeAMF3(out, context);
		}
		catch (java.io.IOException e)
		{
			throw new AMFParsingException(e);
		}
	}

	private void serializeAMF0(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.write(DATA_TYPE_NUMBER);
			out.writeDouble(doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.write(DATA_TYPE_BOOLEAN);
			out.write(booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		{
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			// The limit counts UTF-8 bytes, not characters; longer text goes out under marker 12
			// with a 32-bit length.
			if (bytes.length > 0xffff)
			{
				out.write(DATA_TYPE_LONG_STRING);
				out.writeInt(bytes.length);
			}
			else
			{
				out.write(DATA_TYPE_STRING);
				out.writeShort(bytes.length);
			}
			out.write(bytes);
			break;
		}
		case DATA_TYPE_XML:
		{
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			out.write(DATA_TYPE_XML);
			out.writeInt(bytes.length);
			out.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
			out.write(DATA_TYPE_DATE);
			out.writeDouble(((Date) value).getTime());
			// The time zone field is always written as 0.
			out.writeShort(0);
			break;
		case DATA_TYPE_BYTEARRAY:
			// AMF0 has no byte array, so this value alone is written as switch marker 17 plus its
			// AMF3 form; the context stays AMF0 for what follows.
			out.write(DATA_TYPE_AMF3_SWITCH);
			serializeAMF3(out, context);
			break;
		case DATA_TYPE_UNDEFINED:
			out.write(DATA_TYPE_UNDEFINED);
			break;
		default:
			// Null and any other type go out as null.
			out.write(DATA_TYPE_NULL);
			break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
		{
			double d = doubleValue();
			// The integer marker is used for whole numbers from -2^28 to 2^28-1, except negative
			// zero, which 1/d < 0 detects. For example, 5.0 goes out as 0x04 0x05, -1 as 0x04 then
			// ff ff ff ff, and 2^28 as a double.
			if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0fffffff && !(d == 0 && 1 / d < 0))
			{
				out.write(0x04);
				AMF3Utils.serializeInt(out, (int) d);
			}
			else
			{
				out.write(0x05);
				out.writeDouble(d);
			}
			break;
		}
		case DATA_TYPE_BOOLEAN:
			out.write(booleanValue() ? 0x03 : 0x02);
			break;
		case DATA_TYPE_STRING:
			out.write(0x06);
			context.writeString(out, (String) value);
			break;
		case DATA_TYPE_XML:
		{
			out.write(0x0b);
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			// XML is always written inline, never as a reference.
			AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
			out.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
		{
			out.write(0x08);
			// A date, like a byte array below, that was already written in this pass is matched by
			// identity and goes out as a reference header.
			int ref = context.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				// Header 1 marks an inline date, which has no length.
				AMF3Utils.serializeInt(out, 1);
				out.writeDouble(((Date) value).getTime());
			}
			break;
		}
		case DATA_TYPE_BYTEARRAY:
		{
			out.write(0x0c);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				byte[] bytes = (byte[]) value;
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
				out.write(bytes);
			}
			break;
		}
		case DATA_TYPE_UNDEFINED:
			out.write(0x00);
			break;
		default:
			out.write(0x01);
			break;
		}
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (value instanceof Double)
		{
			double d = ((Double) value).doubleValue();
			// Whole numbers below 1e15 print without a fraction, so 5.0 gives "5" while 1.5 stays
			// "1.5".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
			return value.toString();
		}
		if (value instanceof byte[])
			return com.lanteza.util.BufferUtils.encodeHexString((byte[]) value);
		return value.toString();
	}
}
