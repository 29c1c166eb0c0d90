/*
 * Decodes and encodes an associative array that can also carry dense, numerically indexed entries.
 * It stores everything in the members map and order list inherited from AMFDataObj. The context
 * picks the format: in the AMF0 form, keyed pairs end with a terminator; in the other form, a
 * header holds the dense count, then named pairs close with an empty key, then the dense values.
 * Each array registers itself with the context before its children are decoded, and on encoding it
 * writes a back-reference when the context already knows it.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj {

	public AMFDataMixedArray() {
		type = 8;
	}

	public AMFDataMixedArray(byte[] data) {
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int offset, int length) {
		type = 8;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataMixedArray(ByteBuffer data) {
		type = 8;
		deserialize(data);
	}

	/**
	 * @category Constructor
	 */
	public AMFDataMixedArray(ByteBuffer data, AMFDataContextDeserialize context) {
		type = 8;
		deserialize(data, context);
	}

	/**
	 * @category Deserialization
	 */
	@Override
	public void deserialize(ByteBuffer data) {
		deserialize(data, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context) {
		try {
			// The non-AMF0 header holds the dense count above bit 0; a caller may already have
			// read it and left it parked in the context.
			if ( !context.isAMF0() ) {
				int header = 0;
				if ( context.isIntData() ) {
					header = context.clearIntData();
				} else {
					header = AMF3Utils.deserializeInt(data);
				}

				// A clear low bit is only logged and decoding carries on; header 7, for example,
				// gives 3 dense entries.
				if ( (header & 0x01) == 0 ) {
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.concat("", 15 + 30));
				}
				int denseLen = header >> 1;

				// Registered before any child is decoded, so the array takes its place in the
				// context's object table ahead of its children.
				context.addObject(this);

				// Named pairs come first and stop at an empty key; a repeated key replaces the
				// value and moves the key to the end of order.
				for (;;) {
					String amfKey = AMF3Utils.deserializeString(data, context);
					if ( amfKey.length() == 0 )
						break;
					AMFData amfVal = AMFData.deserializeInnerObject(data, context);
					if ( amfVal != null ) {
						members.put(amfKey, amfVal);
						order.remove(amfKey);
						order.add(amfKey);
					}
				}

				// Dense values become keys "0" to denseLen-1 and are inserted at order position i,
				// so they come before the named keys, in index order.
				for (int i = 0; i < denseLen; i++) {
					AMFData amfData = AMFData.deserializeInnerObject(data, context);
					if ( amfData != null ) {
						String key = new String("" + i);
						members.put(key, amfData);
						order.remove(key);
						order.add(i, key);
					}
				}
				return;
			}
			context.addObject(this);
			// The four-byte count is skipped; the loop stops at the end marker or when fewer than
			// 3 bytes remain.
			data.getInt();
			while (data.remaining() >= 3) {
				int len = BufferUtils.getUnsignedShort(data);
				String key = null;
				// A zero length stops the loop only when isObjEnd confirms the end; otherwise it
				// is read as an empty-string key.
				if ( len == 0 && isObjEnd(data, context) )
					break;
				if ( len > 0 ) {
					byte[] bkey = new byte[len];
					data.get(bkey);
					key = new String(bkey, Base64.endsWith(35 - 2, ""));
				} else {
					key = new String();
				}
				AMFData obj = (AMFData) AMFData.deserializeInnerObject(data, context);
				if ( obj != null ) {
					members.put(key, obj);
					order.add(key);
				} else {
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.endsWith(110 - 46, ""));
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.concat("", 36 - -53) + data.capacity() + "" + data.position() + Base64.endsWith(16 + 122, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * @category Serialization 
	 */
	@Override
	public void serialize(DataOutputStream bo) {
		serialize(bo, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream bo, int objectEncoding) {
		serialize(bo, AMFData.createContextSerialize(objectEncoding));
	}

	@Override
	public void serialize(DataOutputStream bo, AMFDataContextSerialize context) {
		try {
			if ( !context.isAMF0() ) {
				bo.write(9);

				// A negative objRef means the context has not seen this array yet. Otherwise only
				// objRef << 1 is written, and its clear low bit marks a reference: objRef 2 writes
				// 4.
				int objRef = context.getObjectReference(this);
				if ( objRef < 0 ) {
					// Counts the run of consecutive keys "0", "1", … and removes them from the
					// copy. For example, order [0, 1, name, 3] gives denseLen 2, header 2<<1|1 =
					// 5, and leaves name and 3 to be written as named pairs.
					List translist = new ArrayList(order);
					int denseLen = 0;
					int tlsize = translist.size();
					for (int i = 0; i < tlsize; i++) {
						String key = "" + i;
						if ( !translist.contains(key) )
							break;
						translist.remove(key);
						denseLen++;
					}
					AMF3Utils.serializeInt(bo, denseLen << 1 | 0x01);
					for (Iterator i = translist.iterator(); i.hasNext();) {
						String key = (String) i.next();
						context.writeString(bo, key);
						AMFData amfData = (AMFData) members.get(key);
						amfData.serialize(bo, context);
					}

					// The empty string ends the named part, matching the reader's empty-key stop,
					// before the dense values follow in index order.
					AMF3Utils.serializeZeroLengthString(bo);
					for (int i = 0; i < denseLen; i++) {
						String key = "" + i;
						AMFData amfData = (AMFData) members.get(key);
						amfData.serialize(bo, context);
					}
				} else {
					AMF3Utils.serializeInt(bo, objRef << 1);
				}
			} else {
				bo.write(8);

				// The count is the highest numeric key plus one, or 0 when no key is numeric: keys
				// "2" and "x" give 3. Keys that are not numeric fall into the caught parse error.
				int size = 0;
				boolean isArray = false;
				for (Iterator i = order.iterator(); i.hasNext();) {
					String key = (String) i.next();
					try {
						int keyInt = Integer.parseInt(key);
						if ( keyInt > size ) {
							size = keyInt;
						}
						isArray = true;
					} catch (Exception e) {
					}
				}
				if ( isArray ) {
					size++;
				}

				bo.writeInt(size);
				for (Iterator i = order.iterator(); i.hasNext();) {
					String key = (String) i.next();
					// writeUTF writes a two-byte length before the bytes, which the reader takes
					// back with getUnsignedShort.
					bo.writeUTF(key);
					AMFData amfData = (AMFData) members.get(key);
					amfData.serialize(bo, context);
				}
				// A zero-length key followed by byte 9 closes the pairs, which is what the
				// reader's zero-length and isObjEnd check stops on.
				bo.writeShort(0);
				bo.write(9);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.endsWith(221 / 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * @category Conversion
	 */
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append(JSON.concat("", 63 + 22));
		int p = 0;
		for (Iterator i = order.iterator(); i.hasNext();) {
			String key = (String) i.next();
			AMFData obj = (AMFData) members.get(key);
			if ( p > 0 ) {
				out.append(JSON.concat("", 34 - 10));
			}

			// Entries follow key order; types 2, 11, 15 and 34 use a different separator from all
			// other types.
			switch (obj.getType()) {
		        case 2:
		        case 11:
		        case 15:
		        case 34:
					out.append(key + Base64.endsWith(109 + 67, "") + obj.toString() + "");
					break;
				default:
					out.append(key + Base64.endsWith(51 - -30, "") + obj.toString());
					break;
			}
			p++;
		}
		out.append("");
		return out.toString();
	}
}
