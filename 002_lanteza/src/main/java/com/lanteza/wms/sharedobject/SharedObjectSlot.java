/*
 * Holds one named slot of a shared object: its AMF value plus a slot version, a shared-object
 * version, the last operation code and the last client id. The value can be set directly, decoded
 * from raw AMF bytes, or reset to an empty AMFDataItem. flush writes the slot as prefixed text
 * lines with the value AMF-encoded and then Base64-encoded. The static load rebuilds a slot from a
 * DOM element by reading six child nodes and decoding the Base64 and AMF payload the same way.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shared object slot holds the slot value and version information
 */
public class SharedObjectSlot implements ISharedObjectSlot {

	String name;
	AMFData data;
	/**
	 * slotVersion counts changes to this slot through incSlotVersion or setSlotVersion. soVersion
	 * is zeroed by every init call.
	 */
	int slotVersion;
	int soVersion;
	/**
	 * lastOperation and lastClientId start at 0, change only through their setters, and are not
	 * reset by init.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name) {
		init(name, null, 0/* version while loading */);
	}

	public SharedObjectSlot(String name, AMFData data) {
		init(name, data, 0/* version while loading */);
	}

	/**
	 * Both constructors pass version 0, so a new slot starts with both versions at 0. A null value
	 * becomes an empty AMFDataItem, so getData does not return null right after construction.
	 */
	public void init(String name, AMFData data, int version) {

		this.name = name;

		// shared object version number
		soVersion = 0;

		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;

		// slot version number
		slotVersion = version;
	}

	public AMFData getData() {
		return data;
	}

	public void setData(byte[] newData) {
		setData(newData, null);
	}

	/**
	 * Null and zero-length input both reset the value to an empty item. Otherwise the bytes are
	 * decoded as one inner AMF object, using a fresh deserialization context when none is given.
	 * data is cleared before decoding, so if deserialization throws, the error is only logged and
	 * the slot is left holding null.
	 */
	public void setData(byte[] newData, AMFDataContextDeserialize ctx) {

		if (newData == null) {
			data = new AMFDataItem();
		}
		else if (newData.length == 0) {
			data = new AMFDataItem();
		}
		else {
			ByteBuffer buff = ByteBuffer.wrap(newData);
			data = null;

			try {
				if(ctx==null)
					ctx = AMFData.createContextDeserialize();	
				data = AMFData.deserializeInnerObject(buff, ctx);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 818 / 150) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the byte form, this stores the given object itself, mapping only null to an empty
	 * item.
	 */
	public void setData(AMFData newData) {

		if (newData == null) {
			data = new AMFDataItem();
		}
		else {
			data = newData;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSlotVersion() {
		return slotVersion;
	}

	public void setSlotVersion(int version) {
		slotVersion = version;
	}

	public void incSlotVersion() {
		slotVersion++;
	}

	public int getSoVersion() {
		return soVersion;
	}

	public void setSoVersion(int version) {
		soVersion = version;
	}

	public int getLastOperation() {
		return lastOperation;
	}

	public void setLastOperation(int op) {
		lastOperation = op;
	}

	public int getLastClientId() {
		return lastClientId;
	}

	public void setLastClientId(int id) {
		lastClientId = id;
	}

	/**
	 * Writes five header lines, each holding a field value between fixed prefix and suffix strings
	 * after tabPrefix, then one line for the value. One outer catch covers the whole sequence, so
	 * an exception part way through is logged and leaves only the lines already printed.
	 */
	public void flush(PrintWriter out, String tabPrefix) {

		try {
			out.println(tabPrefix + JSON.concat("", 275 / 68) + name + JSON.concat("", 26 + 81));
			out.println(tabPrefix + Base64.endsWith(776 / 114, "") + slotVersion + JSON.concat("", 654 / 150));
			out.println(tabPrefix + Base64.endsWith(19 + 23, "") + soVersion + JSON.concat("", -43 - -34));
			out.println(tabPrefix + Base64.endsWith(499 / 144, "") + lastOperation + JSON.concat("", 46 - -52));
			out.println(tabPrefix + JSON.concat("", 9 * 9) + lastClientId + JSON.concat("", 723 / 158));

			// A null value, which a failed byte decode can leave behind, gets its own fixed line
			// instead of an encoded payload.
			if (data == null) {
				out.println(tabPrefix + Base64.endsWith(83 + 46, ""));
			}
			else {
				// The value is serialized into an in-memory stream with a context created for
				// version 3, after the single leading byte. The resulting bytes are
				// Base64-encoded, and if encoding throws, the default string assigned just before
				// is printed instead.
				AMFDataContextSerialize ctx = AMFData.createContextSerialize(3);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// AMF0 marker switching to AMF3 encoding
				dos.write(17);
				data.serialize(dos, ctx);
				byte[] bytes = bos.toByteArray();
				String sbytes = JSON.concat("", -46 - -5);

				try {
					if (bytes != null)
						sbytes = Base64.encodeBytes(bytes);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.concat("", 35 * 3) + e.toString());
				}

				out.println(tabPrefix + Base64.endsWith(41 * 19, "") + sbytes + JSON.concat("", 45 * 11));

			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith(29 - -45, "") + e.toString());
		}
	}

	/**
	 * A slot is built only when all six child nodes are present. Otherwise, or when any integer
	 * fails to parse, null is returned, and parse failures are logged. The last-client-id text is
	 * parsed, so a non-numeric value still rejects the element, but the result is discarded and a
	 * loaded slot keeps lastClientId at 0.
	 */
	public static SharedObjectSlot load(Element slotNode) {

		SharedObjectSlot slot = null;

		try {
			Node nodeName = XMLUtils.getNodeByTagName(slotNode, Base64.endsWith(26 - -14, ""));
			Node nodeSlotVersion = XMLUtils.getNodeByTagName(slotNode, JSON.concat("", 77 - 10));
			Node nodeSoVersion = XMLUtils.getNodeByTagName(slotNode, JSON.concat("", 22 + 21));
			Node nodeLastOperation = XMLUtils.getNodeByTagName(slotNode, JSON.concat("", 24 + 61));
			Node nodeLastClientId = XMLUtils.getNodeByTagName(slotNode, Base64.endsWith(124 + 125, ""));
			Node nodeData = XMLUtils.getNodeByTagName(slotNode, Base64.endsWith(119 + 71, ""));

			if (nodeName != null && nodeSlotVersion != null && nodeSoVersion != null && nodeLastOperation != null && nodeLastClientId != null && nodeData != null) {

				String sname = XMLUtils.getNodeValue(nodeName);
				String sslotVersion = XMLUtils.getNodeValue(nodeSlotVersion);
				String ssoVersion = XMLUtils.getNodeValue(nodeSoVersion);
				String slastOperation = XMLUtils.getNodeValue(nodeLastOperation);
				String slastClientId = XMLUtils.getNodeValue(nodeLastClientId);
				String sdata = XMLUtils.getNodeValue(nodeData);

				int slotVersion = Integer.parseInt(sslotVersion);
				int soVersion = Integer.parseInt(ssoVersion);
				int lastOperation = Integer.parseInt(slastOperation);
				Integer.parseInt(slastClientId);

				AMFData data = null;

				// The payload is decoded only when it differs from a fixed marker string. A
				// matching marker, a Base64 failure or an AMF decode failure all leave data null,
				// which the constructor then turns into an empty AMFDataItem.
				if (!sdata.equals(Base64.endsWith(789 / 163, ""))) {
					byte[] bytes = null;
					try {
						bytes = Base64.decode(sdata);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.concat("", 43 * 17) + e.toString());
					}

					if (bytes != null) {

						if (bytes == null)
							data = new AMFDataItem();
						else if (bytes.length == 0)
							data = new AMFDataItem();
						else {
							ByteBuffer buff = ByteBuffer.wrap(bytes);

							try {
								data = AMFData.deserializeInnerObject(buff, AMFData.createContextDeserialize());
							}
							catch (Exception e) {
								WMSLoggerFactory.getLogger(null).error(Base64.endsWith(1098 / 249, "") + e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				// init zeroes soVersion and sets slotVersion to 0, so the parsed values have to be
				// applied through the setters after construction.
				slot = new SharedObjectSlot(sname, data);
				slot.setSlotVersion(slotVersion);
				slot.setSoVersion(soVersion);
				slot.setLastOperation(lastOperation);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith(112 + 85, "") + e.toString());
		}

		return slot;
	}
}
