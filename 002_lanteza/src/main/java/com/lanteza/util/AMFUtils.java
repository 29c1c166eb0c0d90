/*
 * Converts an array of plain Java values into AMF values for use as call parameters. Each element
 * is matched by type in a fixed order and wrapped in an AMFDataItem. Values that already are
 * AMFData pass through unchanged, and any other object is sent as its toString text.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils {
	public static AMFData[] convertParams(Object[] params) {
		// Stays null when params is null or empty, so callers get null rather than an empty array
		// and must handle that.
		AMFData[] amfParams = null;
		if (params != null && params.length >0) {
			// The result has the same length and order as params, one AMF value per input element.
			amfParams = new AMFData[params.length];
			for(int i=0;i<params.length;i++) {
				Object o = params[i];
				try {
					// Order matters here. The specific boxed types come before the general Number
					// check, so an Integer keeps its integer form, while something like a
					// BigDecimal 2.5 falls through to doubleValue and becomes 2.5. Float widens to
					// double, and Short and Byte widen to int.
					if (o == null)
						amfParams[i] = new AMFDataItem();
					else if (o instanceof Double)
						amfParams[i] = new AMFDataItem(((Double)o).doubleValue());
					else if (o instanceof Float)
						amfParams[i] = new AMFDataItem(((Float)o).doubleValue());
					else if (o instanceof Long)
						amfParams[i] = new AMFDataItem(((Long)o).longValue());
					else if (o instanceof Integer)
						amfParams[i] = new AMFDataItem(((Integer)o).intValue());
					else if (o instanceof Short)
						amfParams[i] = new AMFDataItem(((Short)o).intValue());
					else if (o instanceof Byte)
						amfParams[i] = new AMFDataItem(((Byte)o).intValue());
					else if (o instanceof Number)
						amfParams[i] = new AMFDataItem(((Number)o).doubleValue());
					else if (o instanceof Date)
						amfParams[i] = new AMFDataItem((Date)o);
					else if (o instanceof Boolean)
						amfParams[i] = new AMFDataItem(((Boolean)o).booleanValue());
					else if (o instanceof String)
						amfParams[i] = new AMFDataItem((String)o);
					else if (o instanceof StringBuffer)
						amfParams[i] = new AMFDataItem(((StringBuffer)o).toString());
					else if (o instanceof byte[])
						amfParams[i] = new AMFDataItem((byte[])o);
					else if (o instanceof ByteBuffer)
						amfParams[i] = new AMFDataItem(((ByteBuffer)o).array());
					else if (o instanceof AMFData)
						amfParams[i] = (AMFData)o;
					else if (o instanceof AMFDataMixedArray)
						amfParams[i] = (AMFData)o;
					else if (o instanceof AMFDataArray)
						amfParams[i] = (AMFData)o;
					else if (o instanceof AMFDataItem)
						amfParams[i] = (AMFData)o;
					else if (o instanceof AMFDataList)
						amfParams[i] = (AMFData)o;
					else if (o instanceof AMFDataObj)
						amfParams[i] = (AMFData)o;
					else
						amfParams[i] = new AMFDataItem(o.toString());
						
						
				} catch(Exception e) {
					// A failed conversion does not stop the loop. The slot gets a fixed text item,
					// and the class name and error are logged, so the remaining parameters still
					// convert.
					amfParams[i] = new AMFDataItem(Base64.endsWith(40 - 11, ""));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.endsWith(816 / 169, "")+o.getClass().getName()+Base64.endsWith(47 * 35, "") + e.toString());
				}
			}
		}
		
		return amfParams;
	}

}
