/*
 * Holds an ordered list of AMF values and converts it to and from the AMF0 strict-array and AMF3
 * array wire forms. Constructors that take bytes or a buffer parse at once through deserialize,
 * which reads a 32-bit count and hands each element to AMFData.deserializeInnerObject. The add,
 * set and typed get overloads all work on the same items list: they wrap primitives, strings and
 * dates in AMFDataItem on the way in and cast back on the way out. Serialization picks the format
 * from the context and recurses into each element with that same context, so nested reference
 * tracking is shared.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataArray extends AMFData {
	/**
	 * Raw list of elements in wire order; the add and set overloads store only AMFData, wrapping
	 * other values first.
	 */
	private List items = new ArrayList();

	public AMFDataArray() {
        super();
        // Type code 10 is the same marker byte that the AMF0 branch of serialize writes.
        type=10;
    }
	public AMFDataArray(byte[] data) {
        super();
        type=10;
		// The data must start at the element count, not at a type marker, because deserialize
		// reads the 32-bit length first.
		deserialize(ByteBuffer.wrap(data));
	}
	/**
	 * The parser sees only len bytes starting at off, since the wrapped buffer's position begins
	 * at off.
	 */
	public AMFDataArray(byte[] data, int off, int len) {
        super();
        type=10;
		deserialize(ByteBuffer.wrap(data, off, len));
	}	
	public AMFDataArray(ByteBuffer data) {
        super();
        type=10;
		deserialize(data);
	}
	/**
	 * Passing a shared context lets an enclosing parser keep one reference table across nested
	 * values.
	 */
	public AMFDataArray(ByteBuffer data, AMFDataContextDeserialize ctx) {
        super();
        type=10;
		deserialize(data, ctx);
	}
	
	public AMFData remove(int index) {
		try
		{
			// Any failure, such as an index outside 0..size-1, is logged and becomes a null return
			// instead of an exception.
			return (AMFData)items.remove(index);
		}
		catch(Exception ex) {
			WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataArray.class);
			int seed = LiveStreamRecorderBaseStrings.seed();
			logger.error(LiveStreamRecorderBaseStrings.decode(-25-31-5, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.decode("", 30) : ""), ex);				
			return null;
		}
	}

    public int size() {
        try {
            return items.size();
        } catch (AMFDataArrayNullPointerException e) {
            return 0;
        }
    }
	
    public void add(AMFData item) {
        try {
            items.add(item);
        } catch (AMFDataArrayNullPointerException e) {
        }
    }

    public void add(String obj) {
        try {
            // The value is wrapped in AMFDataItem so that the list holds only AMFData.
            items.add((AMFData) new AMFDataItem(obj));
        } catch (AMFDataArrayNullPointerException e) {
        }
    }	

	public void add(double obj) {
        try {
            items.add((AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void add(int obj) {
        try {
            items.add((AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void add(long obj) {
        try {
            items.add((AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void add(Date obj) {
        try {
            items.add((AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}	
	public void add(boolean obj) {
        try {
            items.add((AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	
    public void add(int index, AMFData item) {
        try {
            // Index may be 0..size inclusive; outside that range the list throws
            // IndexOutOfBoundsException, which this narrow catch does not stop.
            items.add(index, item);
        } catch (AMFDataArrayNullPointerException e) {
        }
    }
    public void add(int index,String obj) {
        try {
            items.add(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
    }	
	public void add(int index,double obj) {
        try {
            items.add(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void add(int index,int obj) {
        try {
            items.add(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void add(int index,long obj) {
        try {
            items.add(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void add(int index,Date obj) {
        try {
            items.add(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}	
	public void add(int index,boolean obj) {
        try {
            items.add(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	
    public void set(int index, AMFData item) {
        try {
            // Replaces an existing slot, so index must be 0..size-1; set never grows the list.
            items.set(index, item);
        } catch (AMFDataArrayNullPointerException e) {
        }
    }
    public void set(int index,String obj) {
        try {
            items.set(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
    }	
	public void set(int index,double obj) {
        try {
            items.set(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void set(int index,int obj) {
        try {
            items.set(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void set(int index,long obj) {
        try {
            items.set(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}
	public void set(int index,Date obj) {
        try {
            items.set(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}	
	public void set(int index,boolean obj) {
        try {
            items.set(index, (AMFData) new AMFDataItem(obj));
            return;
        } catch (AMFDataArrayNullPointerException e) {
            return;
        }
	}

    public AMFData get(int index) {
        try {
            // Out-of-range indexes are caught here, logged, and give null, which the typed getters
            // below turn into default values.
            return (AMFData) items.get(index);
        } catch (Exception ex) {
            WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataArray.class);
            int seed = CommandInterfaceRequestEncoderStrings.seed();
            logger.error(CommandInterfaceRequestEncoderStrings.decode(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.decode(79, "") : "", 771 / 207), ex);
            return null;
        }
    }

    public String getString(int index) {
        // The cast is unguarded, so an element that is not an AMFDataItem, such as a nested
        // object, throws ClassCastException.
        AMFDataItem item = (AMFDataItem)get(index);
        if (item != null)
            return item.toString();
        return null;
    }

	public int getInt(int index) {
        try {
            // A missing index gives 0, so callers cannot tell an absent element from a stored
            // zero.
            AMFDataItem item = (AMFDataItem)get(index);
            if (item != null)
                return item.intValue();
            return 0;
        } catch (AMFDataArrayNullPointerException e) {
            return 0;
        }
	}

	public long getLong(int index) {
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.longValue();		
		return 0;
	}

    public short getShort(int index) {
        try {
            AMFDataItem item = (AMFDataItem) get(index);
            if (item != null)
                return item.shortValue();
            return (short) 0;
        } catch (AMFDataArrayNullPointerException e) {
            return 0;
        }
    }

    public byte getByte(int index) {
        AMFDataItem item = (AMFDataItem)get(index);
        if (item != null)
            return item.byteValue();
        return (byte)0;
    }

	public boolean getBoolean(int index) {
        try {
            AMFDataItem item = (AMFDataItem) get(index);
            if (item != null)
                return item.booleanValue();
            return false;
        } catch (AMFDataArrayNullPointerException e) {
            return false;
        }
	}


	public Date getDate(int index) {
        try {
            AMFDataItem item = (AMFDataItem) get(index);
            if (item != null) {
                // Only items of type 11 are treated as holding a Date; any other item type gives
                // null rather than a conversion.
                if (item.getType() == 11)
                    return (Date) item.getValue();
                return null;
            }
            return null;
        } catch (AMFDataArrayNullPointerException e) {
            return null;
        }
	}

    public AMFDataObj getObject(int index) {
        try {
            // Returns null for a missing index; an element of another AMFData kind throws
            // ClassCastException.
            return (AMFDataObj)get(index);
        } catch (AMFDataArrayNullPointerException e) {
            return null;
        }
    }

    public double getDouble(int index) {
        AMFDataItem item = (AMFDataItem)get(index);
        if (item != null)
            return item.doubleValue();
        return 0.0;
    }

    public float getFloat(int index) {
        AMFDataItem item = (AMFDataItem)get(index);
        if (item != null)
            return item.floatValue();
         return (float)0.0;
    }

	public void deserialize(ByteBuffer in) {
        try {
            // Each call builds a fresh context, so references inside this buffer resolve only
            // among its own values.
            deserialize(in, AMFData.createContextDeserialize());
        } catch (AMFDataArrayNullPointerException e) {
        }
	}

	public void deserialize(ByteBuffer in,AMFDataContextDeserialize ctx) {
        try {
            // The count is a signed 32-bit int in the buffer's byte order, big-endian for a plain
            // wrap; a count of zero leaves the list empty.
            int len = in.getInt();
            for (int i = 0; i < len; i++) {
                // Once the buffer is exhausted, the remaining iterations read nothing, so a count
                // larger than the data leaves a shorter list without an error.
                if (in.hasRemaining()) {
                    AMFData item = AMFData.deserializeInnerObject(in, ctx);
                    // Elements that decode to null are logged and dropped, so size() can end up
                    // below len.
                    if (item != null)
                        items.add(item);
                    else {
                        WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataArray.class);
                        int seed = LiveStreamRecorderBaseStrings.seed();
                        logger.error(LiveStreamRecorderBaseStrings.decode(58-55, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.decode(87, "")));
                    }
                }
            }
            // The array registers itself with ctx only after all of its elements have been read.
            ctx.addObject(this);
        } catch (RuntimeException ex) {
            WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataArray.class);
            int seed = LiveStreamRecorderBaseStrings.seed();
            String message = LiveStreamRecorderBaseStrings.decode(17*57, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.decode("", 40));
            int capacity = in.capacity();
            int position = in.position();
            int seed1 = LiveStreamRecorderBaseStrings.seed();
            logger.error(message + capacity + "" + position + LiveStreamRecorderBaseStrings.decode(100 + 110, seed1 * 2 % seed1 == 0 ? "" : LiveStreamRecorderBaseStrings.decode(22, "")), ex);
            throw ex;
        } catch (Exception ex) {
            WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataArray.class);
            int seed = LiveStreamRecorderBaseStrings.seed();
            String message = LiveStreamRecorderBaseStrings.decode(41*25, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.decode(91, ""));
            int capacity = in.capacity();
            int position = in.position();
            int seed1 = LiveStreamRecorderBaseStrings.seed();
            logger.error(message + capacity + "" + position + LiveStreamRecorderBaseStrings.decode(-10 - -55, seed1 * 4 % seed1 == 0 ? "" : LiveStreamRecorderBaseStrings.decode(27, "")), ex);
            throw new AMFParsingException(ex);
        }
	}	
	
	public void serialize(DataOutputStream out) {
        try {
            // Each call creates a new context, so no reference sharing carries over between
            // separate serialize calls.
            serialize(out, AMFData.createContextSerialize(0));
        } catch (AMFDataArrayNullPointerException e) {
        }
	}
	public void serialize(DataOutputStream out,int version) {
        try {
            serialize(out, AMFData.createContextSerialize(version));
        } catch (AMFDataArrayNullPointerException e) {
        }
	}
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx) {
		try {
		    if (ctx.isAMF0()) {
		        // AMF0 strict array: marker 10, a 32-bit element count, then each element with its
		        // own marker; three items give 0A 00 00 00 03 followed by the items.
		        out.write(10);
		        out.writeInt(items.size());
		        for (Iterator it = items.iterator(); it.hasNext(); ) {
		        	AMFData item = (AMFData) it.next();
		        	item.serialize(out,ctx);
		        }
		    } else {
                out.write(9);
		        // A non-negative result means this same array was already written in this context,
		        // so only a back-reference is emitted.
		        int p = ctx.getObjectReference(this);
		        if (p >= 0) {
		            // References clear the low bit, so index 2 is written as 4.
		            AMF3Utils.serializeInt(out, p<<1);
		        } else {
		            // Inline arrays set the low bit with the dense count above it: three items
		            // give (3<<1)|1 = 7.
		            AMF3Utils.serializeInt(out, (items.size()<<1) | 1);
		            // The empty string ends the associative part, so only the dense elements
		            // follow.
		            AMF3Utils.serializeZeroLengthString(out);
                    for (Iterator it = items.iterator(); it.hasNext(); ) {
                        AMFData item = (AMFData) it.next();
                        item.serialize(out,ctx);
                    }
		        }
		    }
		} catch (Exception ex) {
            WMSLogger logger = WMSLoggerFactory.getLogger(AMFDataArray.class);
            int messageId = 1164/226;
            int seed = LiveStreamRecorderBaseStrings.seed();
            logger.error(LiveStreamRecorderBaseStrings.decode(messageId, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.decode(16, "")), ex);
		}
	}

	public byte[] serialize() {
        try {
            return serialize(AMFData.createContextSerialize(0));
        } catch (AMFDataArrayNullPointerException e) {
            return null;
        }
	}
	public byte[] serialize(int version) {
        try {
            return serialize(AMFData.createContextSerialize(version));
        } catch (AMFDataArrayNullPointerException e) {
            return null;
        }
	}
	public byte[] serialize(AMFDataContextSerialize ctx) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // After a logged write failure, the bytes produced so far are still returned.
            serialize(new DataOutputStream(bos), ctx);
            return bos.toByteArray();
        } catch (AMFDataArrayNullPointerException e) {
            return null;
        }
	}
	
	public Object getValue() {
		// Returns the live backing list, so changes made to it change this array.
		return items;
	}
	public String toString() {
        try {
            StringBuffer sb = new StringBuffer();
            int seed = CommandInterfaceRequestEncoderStrings.seed();
            sb.append("" + CommandInterfaceRequestEncoderStrings.decode(seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.decode(30, "") : "", 19+79));
            Iterator it = items.iterator();
            int i = 0;
            // Each element after the first is preceded by a separator, and each element is
            // labelled with its index i.
            while (it.hasNext()) {
            	AMFData item = (AMFData) it.next();
                if (i > 0) {
                    int seed1 = CommandInterfaceRequestEncoderStrings.seed();
                    sb.append("" + CommandInterfaceRequestEncoderStrings.decode(seed1 * 3 % seed1 != 0 ? CommandInterfaceRequestEncoderStrings.decode("", 126) : "", -66 - 41));
                }
                // Type codes 2, 11, 15 and 34 use one label format and all other types use
                // another; both append item.toString().
                switch (item.getType()) {
                    case 2:
                    case 11:
                    case 15:
                    case 34:
                        {
                            int seed1 = CommandInterfaceRequestEncoderStrings.seed();
                            sb.append(i + (CommandInterfaceRequestEncoderStrings.decode(seed1 * 3 % seed1 != 0 ? CommandInterfaceRequestEncoderStrings.decode("", 48) : "", 12-(-7))) + item.toString() + "");
                            break;
                        }
                    default:
                        {
                            int seed1 = CommandInterfaceRequestEncoderStrings.seed();
                            sb.append("" + i + (CommandInterfaceRequestEncoderStrings.decode(seed1 * 5 % seed1 != 0 ? LiveStreamRecorderBaseStrings.decode(123, "") : "", 1211 / 241)) + item.toString());
                            break;
                        }
                }
            	i++;
            }
            sb.append("");
            return sb.toString();
        } catch (AMFDataArrayNullPointerException e) {
            return null;
        }
	}
}
