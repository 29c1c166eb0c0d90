/*
 * Holds an ordered sequence of AMF values and converts it to and from bytes. The constructors
 * either leave the list empty or fill it by decoding a buffer. The add, set and remove methods
 * edit the list, and the typed getters read elements back through AMFDataItem conversions.
 * Decoding reads values back to back until the buffer ends. Encoding writes each element in turn
 * and may insert a switch marker before an element, based on the shared serialization context.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class AMFDataList extends AMFData {

	/**
	 * Raw list: each element is cast to AMFData when it is read, so only AMFData instances should
	 * be stored in it.
	 */
	private List items = new ArrayList();

	public AMFDataList() {

		type = 10;
	}

	public AMFDataList(byte[] data) {

		type = 10;
		// Decoding errors are logged inside deserialize and not thrown, so a bad buffer gives a
		// shorter list rather than an exception.
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int offset, int length) {

		type = 10;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataList(ByteBuffer data) {

		type = 10;
		deserialize(data);
	}

	/**
	 * @category Constructor
	 */
	public AMFDataList(ByteBuffer data, AMFDataContextDeserialize context) {

		type = 10;
		deserialize(data, context);
	}

	/**
	 * @category List
	 */
	public AMFData remove(int i) {

		// Only indices at or past the end are screened, and they return null instead of throwing.
		if ( i < items.size() ) {
			return (AMFData) items.remove(i);
		}
		return null;
	}

	/**
	 * @category Items 
	 */
	public int size() {

		return items.size();
	}

	/**
	 * @category Items 
	 */
	public void add(AMFData obj) {

		items.add(obj);
	}

	/**
	 * @category Items 
	 */
	public void add(String value) {

		items.add(new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(double value) {

		items.add(new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(int value) {

		items.add(new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(long value) {

		items.add(new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(Date value) {

		items.add(new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(boolean value) {

		items.add(new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(int index, AMFData obj) {

		// An index equal to size() appends, and the elements after the index shift right by one.
		items.add(index, obj);
	}

	/**
	 * @category Items 
	 */
	public void add(int index, String value) {

		items.add(index, new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(int index, double value) {

		items.add(index, new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(int index, int value) {

		items.add(index, new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(int index, long value) {

		items.add(index, new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(int index, Date value) {

		items.add(index, new AMFDataItem(value));
	}

	/**
	 * @category Items 
	 */
	public void add(int index, boolean value) {

		items.add(index, new AMFDataItem(value));
	}

	public void set(int index, AMFData obj) {

		// Replaces the element in place; unlike get, set does not catch an out-of-range index.
		items.set(index, obj);
	}

	public void set(int index, String value) {

		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value) {

		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, int value) {

		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, long value) {

		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, Date value) {

		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value) {

		items.set(index, new AMFDataItem(value));
	}

	public int getType(int index) {

		try {
			// Returns -1 for a past-the-end index, for a stored null, or for any exception during
			// the lookup, so callers can probe a slot without checking the size first.
			if ( index >= items.size() ) {
				return -1;
			}
			AMFData obj = (AMFData) items.get(index);
			if ( obj == null ) {
				return -1;
			}
			return obj.getType();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.concat("", 28 - -51) + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * @category Data access
	 */
	public AMFData get(int index) {

		try {
			// A null result means a missing slot, a stored null, or a logged failure such as a
			// negative index.
			if ( index >= items.size() ) {
				return null;
			}
			return (AMFData) items.get(index);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.concat("", 8 + 88) + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @category Data access
	 */
	public String getString(int index) {

		String value = null;
		// Each typed getter casts the element to AMFDataItem and converts through it; a missing
		// slot gives the type's default, which is null here.
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			value = obj.toString();
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public int getInt(int index) {

		// A missing slot and a stored 0 both return 0, so callers cannot tell them apart.
		int value = 0;
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			value = obj.intValue();
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public long getLong(int index) {

		long value = 0;
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			value = obj.longValue();
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public double getDouble(int index) {

		double value = 0;
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			value = obj.doubleValue();
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public float getFloat(int index) {

		float value = 0;
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			value = obj.floatValue();
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public short getShort(int index) {

		short value = 0;
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			value = obj.shortValue();
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public byte getByte(int index) {

		byte value = 0;
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			value = obj.byteValue();
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public boolean getBoolean(int index) {

		boolean value = false;
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			value = obj.booleanValue();
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public Date getDate(int index) {

		Date value = null;
		AMFDataItem obj = (AMFDataItem) get(index);
		if ( obj != null ) {
			// Only an item of type 11 is returned as a Date; an item of any other type gives null
			// and is not converted.
			if ( obj.getType() == 11 ) {
				value = (Date) obj.getValue();
			}
		}
		return value;
	}

	/**
	 * @category Data access
	 */
	public AMFDataObj getObject(int index) {

		// This is a plain cast, so an element of another class raises ClassCastException here
		// instead of returning null.
		return (AMFDataObj) get(index);
	}

	/**
	 * @category Deserialization
	 */
	@Override
	public void deserialize(ByteBuffer bb) {

		deserialize(bb, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context) {

		try {
			// The list has no count and no terminator: it takes every value up to the buffer
			// limit. After each value the context encoding is reset to 0, so only the first value
			// is read with the caller's encoding.
			while (bb.hasRemaining()) {
				AMFData obj = AMFData.deserializeInnerObject(bb, context);
				// A null value is logged and dropped, so every later element ends up one index
				// lower.
				if ( obj != null ) {
					items.add(obj);
				} else {
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith(39 + 110, ""));
				}
				//only for first object
				context.setObjectEncoding(0);
			}
		} catch (Exception e) {
			// Any exception ends the read and keeps the items decoded so far; the position and
			// limit are logged to locate where decoding stopped.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.endsWith(476 / 79, "") + bb.position() + "" + bb.limit() + JSON.concat("", 627 / 130) + e.toString());
			if ( WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled() ) {
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.concat("", 23 * 23) + DebugUtils.formatBytes(bb.array()) + JSON.concat("", 11 * 25));
				e.printStackTrace();
			}
		}
	}

	/**
	 * @category Serialization
	 */
	@Override
	public void serialize(DataOutputStream bo) {

		serialize(bo, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream bo, int objectEncoding) {

		serialize(bo, AMFData.createContextSerialize(objectEncoding), null);
	}

	@Override
	public void serialize(DataOutputStream bo, AMFDataContextSerialize context) {

		serialize(bo, context, null);
	}

	public void serialize(DataOutputStream bo, AMFDataContextSerialize context, byte[] amfType) {

		try {
			// When amfType is given, its bytes are written as they are, ahead of every item.
			if ( amfType != null ) {
				bo.write(amfType);
			}
			// Example: with the context at encoding 0 and a higher target, an item for which
			// triggerAMF3Switch is true is preceded by byte 17 and written at the target encoding.
			// The reset to 0 after each item makes the next item face the same test.
			int targetEnc = context.getTargetEncoding();
			for (Object val : items) {
				AMFData data = (AMFData) val;
				//Check if we should write out AMF3Marker before the nested object.
				if ( context.getObjectEncoding() < targetEnc && triggerAMF3Switch(data) ) {
					bo.write(17);
					context.setObjectEncoding(targetEnc);
				}
				data.serialize(bo, context);
				//Only for first object	
				context.setObjectEncoding(0);
			}
		} catch (Exception e) {
			// Write failures are logged and swallowed, so the stream may hold a partial list.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.concat("", 47 * 49) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * @category Serialization
	 */
	@Override
	public byte[] serialize() {

		// The no-argument forms start from a context at encoding 0.
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int objectEncoding) {

		return serialize(AMFData.createContextSerialize(objectEncoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize context) {

		return serialize(context, null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] amfType) {

		// Buffers the output in memory through the stream overload; that overload swallows errors,
		// so the returned bytes may be cut short.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream bo = new DataOutputStream(baos);
		serialize(bo, context, amfType);
		return baos.toByteArray();
	}

	/**
	 * @category Conversion
	 */
	@Override
	public Object getValue() {

		// Returns the backing list itself, so changes made through it change what serialize
		// writes.
		return items;
	}

	/**
	 * @category Conversion
	 */
	@Override
	public String toString() {

		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith(123 + 124, ""));
		int i = 0;
		for (Object obj : items) {
			AMFData data = (AMFData) obj;
			// Each line starts with the element's index; type 3 elements use a different separator
			// from all other types.
			if ( data.getType() == 3 ) {
				out.append("" + i + Base64.endsWith(17 * 11, "") + data.toString() + "\n");
			} else {
				out.append("" + i + Base64.endsWith(29 * 43, "") + data.toString() + "\n");
			}
			i++;
		}
		return out.toString();
	}
}
