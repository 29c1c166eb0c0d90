/*
 * Declares one named slot of a shared object: its AMFData value, set directly or from bytes with
 * an optional deserialize context, its slot and shared object versions, its last operation and
 * client id, and a flush to a PrintWriter.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import java.io.PrintWriter;

public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int version);
	public AMFData getData();
	public void setData(byte[] newData);
	public void setData(byte[] newData, AMFDataContextDeserialize ctx);
	public void setData(AMFData newData);
	public String getName();
	public void setName(String name);
	public void setSlotVersion(int version);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int version);
	public int getLastOperation();
	public void setLastOperation(int op);
	public int getLastClientId();
	public void setLastClientId(int id);
	public void flush(PrintWriter out, String tabPrefix);
}
