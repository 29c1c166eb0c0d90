/*
 * Encodes and decodes AMF3's 29-bit variable-length integers, and builds AMF3 strings on them,
 * where the low header bit separates inline text from a reference into the parse context's string
 * table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// AMF3 variable-length integers (U29) and strings with their reference table
public class AMF3Utils
{
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Values are cut to 29 bits, so -1 becomes 0x1fffffff and goes out as four 0xff bytes.
		value &= 0x1fffffff;
		// One to three bytes carry 7 bits each, with the high bit set to mean more follows: 300
		// gives 0x82 0x2c.
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			// A fourth byte holds a full 8 bits, which is why the upper groups shift by 22, 15 and
			// 8.
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	public static int deserializeInt(ByteBuffer data)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = data.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		// The result is unsigned; callers sign-extend it where they need to.
		return (value << 8) | (data.get() & 0xff);
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	public static void serializeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The header is the byte length times two plus one: "abc" gives 7.
		serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}

	public static String deserializeString(ByteBuffer data, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(data);
		if ((header & 1) == 0)
			return context.getString(header >> 1);
		int len = header >> 1;
		// The empty string is never added to the table, which matches the writer, since it never
		// gives the empty string a reference.
		if (len == 0)
			return "";
		String value = AMFData.readUTF8(data, len);
		// Strings are recorded in read order, so later references, counted from 0, resolve to this
		// one.
		context.addString(value);
		return value;
	}
}
