/*
 * Keeps one named shared-object slot: an AMF value together with a slot version, a shared-object
 * version, the last operation code and the last client id. The constructors, init and the setData
 * overloads keep the value non-null by falling back to an empty AMFDataItem on null, empty or
 * undecodable input. flush writes the fields as tab-prefixed text lines, with the value serialized
 * as AMF3 after a marker byte and Base64-encoded. The static load rebuilds a slot from the child
 * nodes of an XML element, decoding Base64 and then AMF. Errors on both paths are logged rather
 * than thrown.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	/**
	 * The slot's value; init and every setData overload replace null with an empty AMFDataItem, so
	 * readers of getData do not see null through those paths.
	 */
	AMFData data;

	/**
	 * Set by init and setSlotVersion and raised by incSlotVersion; the constructors start it at 0.
	 */
	int slotVersion;
	/**
	 * init resets this to 0 every time, so any non-zero value must be set after construction.
	 */
	int soVersion;
	/**
	 * Neither field is touched by init, so re-initialising a slot keeps its previous operation and
	 * client id.
	 */
	int lastOperation=0;
	int lastClientId=0;

	/**
	 * Starts with an empty AMFDataItem and slot version 0.
	 */
	public SharedObjectSlot(String name)
	{
		init(name,null,0);
	}

	public SharedObjectSlot(String name,AMFData data)
	{
		init(name,data,0);
	}

	@Override
	public void init(String name,AMFData data,int slotVersion)
	{
		this.name=name;
		this.soVersion=0;
		if (data == null)
			data = new AMFDataItem();
		this.data=data;
		this.slotVersion=slotVersion;
	}

	@Override
	public AMFData getData()
	{
		return data;
	}

	@Override
	public void setData(byte[] rawData)
	{
		try{setData(rawData,null);}catch(SharedObjectSlotIOException e){}
	}

	@Override
	public void setData(byte[] rawData,AMFDataContextDeserialize contextDeserialize)
	{
		// Null and zero-length input both give an empty value without touching the AMF decoder.
		if (rawData == null || rawData.length == 0)
		{
			data = new AMFDataItem();
			return;
		}

		ByteBuffer bb = ByteBuffer.wrap(rawData);
		data = null;
		try
		{
			// A caller-supplied context is used as given; only a null one is replaced by a newly
			// created context.
			if (contextDeserialize == null)
				contextDeserialize = AMFData.createContextDeserialize();
			data = AMFData.deserializeInnerObject(bb, contextDeserialize);
			// A decoder that returns null without throwing still leaves the slot with an empty
			// item.
			if (data == null)
				data = new AMFDataItem();
		}
		catch (Exception e)
		{
			// Any decode failure is logged with its exception and the value becomes an empty item,
			// so neither the previous value nor a partly decoded one survives.
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
			int key = LiveStreamRecorderBaseStrings.regionMatches();
			logger.error(LiveStreamRecorderBaseStrings.regionMatches(857 / 150, key * 2 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 123) : ""), e);
			data = new AMFDataItem();
		}
	}

	@Override
	public void setData(AMFData data)
	{
		// Same null rule as init, so an explicit null clears the value to an empty item.
		if (data == null)
			data = new AMFDataItem();
		this.data=data;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String s)
	{
		try{name=s;}catch(SharedObjectSlotIOException e){}
	}

	@Override
	public int getSlotVersion()
	{
		return slotVersion;
	}

	@Override
	public void setSlotVersion(int i)
	{
		try{slotVersion=i;}catch(SharedObjectSlotIOException e){}
	}

	@Override
	public void incSlotVersion()
	{
		// Plain int increment: at Integer.MAX_VALUE the next call wraps to Integer.MIN_VALUE.
		try{slotVersion++;}catch(SharedObjectSlotIOException e){}
	}

	@Override
	public int getSoVersion()
	{
		return soVersion;
	}

	@Override
	public void setSoVersion(int i)
	{
		try{soVersion=i;}catch(SharedObjectSlotIOException e){}
	}

	@Override
	public int getLastOperation()
	{
		return lastOperation;
	}

	@Override
	public void setLastOperation(int i)
	{
		try{lastOperation=i;}catch(SharedObjectSlotIOException e){}
	}

	@Override
	public int getLastClientId()
	{
		return lastClientId;
	}

	@Override
	public void setLastClientId(int i)
	{
		try{lastClientId=i;}catch(SharedObjectSlotIOException e){}
	}
	
	/**
	 * Prints one line per field, each starting with tab, in a fixed order: name, slot version,
	 * shared-object version, last operation, last client id, then the value. Label and suffix
	 * strings come from the string helper. Because the whole body sits in one try, a failure
	 * part-way is logged and the lines already printed stay in the output.
	 */
	public void flush(PrintWriter out, String tab)
	{
		try
		{
			int key = CommandInterfaceRequestEncoderStrings.replace();
			String nameLabel = CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 44), 1288 / 251);
			key = CommandInterfaceRequestEncoderStrings.replace();
			out.println(tab + nameLabel + name + CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 97) : "", 545 / 166));

			key = CommandInterfaceRequestEncoderStrings.replace();
			String slotVersionLabel = CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(27, ""), 27 * 7);
			key = CommandInterfaceRequestEncoderStrings.replace();
			out.println(tab + slotVersionLabel + slotVersion + CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(114, "") : "", 119 + 90));

			key = CommandInterfaceRequestEncoderStrings.replace();
			String soVersionLabel = CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(68, "") : "", 122 - 97);
			key = CommandInterfaceRequestEncoderStrings.replace();
			out.println(tab + soVersionLabel + soVersion + CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 96), 44 - 54));

			key = CommandInterfaceRequestEncoderStrings.replace();
			String lastOperationLabel = CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(126, ""), 70 + 33);
			key = CommandInterfaceRequestEncoderStrings.replace();
			out.println(tab + lastOperationLabel + lastOperation + CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 49) : "", -29 - -2));

			key = CommandInterfaceRequestEncoderStrings.replace();
			String lastClientIdLabel = CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 26) : "", 1175 / 209);
			key = CommandInterfaceRequestEncoderStrings.replace();
			out.println(tab + lastClientIdLabel + lastClientId + CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(27, ""), 831 / 147));

			// Writes a single fixed line instead of the encoded value when the field is null.
			if (data == null)
			{
				key = CommandInterfaceRequestEncoderStrings.replace();
				out.println(tab + CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(35, ""), 49 * 47));
			}
			else
			{
				// The argument 3 picks the AMF3 encoding that the marker byte below announces.
				AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(3);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos=new DataOutputStream(baos);
				// AMF0 marker announcing that the following data is AMF3 encoded
				dos.write(17);
			
				data.serialize(dos, contextSerialize);
				// The array starts with the marker byte, so a value that serializes to 10 bytes
				// gives an 11-byte array.
				byte[] rawData = baos.toByteArray();
				
				key = CommandInterfaceRequestEncoderStrings.replace();
				// Fallback text that is printed if Base64 encoding throws; it is replaced only
				// when encoding succeeds.
				String rawDataStr = CommandInterfaceRequestEncoderStrings.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 104), 698 / 146);
				try
				{
					if (rawData != null)
						rawDataStr = Base64.encodeBytes(rawData);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
					key = CommandInterfaceRequestEncoderStrings.replace();
					logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(90, "") : "", 578 / 153), e);
				}

				key = CommandInterfaceRequestEncoderStrings.replace();
				String dataLabel = CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(87, ""), -5 - -54);
				key = CommandInterfaceRequestEncoderStrings.replace();
				out.println(tab + dataLabel + rawDataStr + CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 54), 23 * 63));
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
			int key = CommandInterfaceRequestEncoderStrings.replace();
			logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(65, ""), 35 * 47), e);
		}
	}
	
	/**
	 * Returns null unless all six child nodes are present and their numeric text parses. Any
	 * exception raised outside the inner catches is logged and also yields null.
	 */
	public static SharedObjectSlot load(Element soslotElem)
	{
		SharedObjectSlot soslot = null;
		try
		{
			int key = CommandInterfaceRequestEncoderStrings.replace();
			Node nameElem = XMLUtils.getNodeByTagName(soslotElem, CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 122), 113 + 92));
			key = CommandInterfaceRequestEncoderStrings.replace();
			Node slotVersionElem = XMLUtils.getNodeByTagName(soslotElem, CommandInterfaceRequestEncoderStrings.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(86, ""), 25 * 21));
			key = CommandInterfaceRequestEncoderStrings.replace();
			Node soVersionElem = XMLUtils.getNodeByTagName(soslotElem, CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 76) : "", 114 - 45));
			key = CommandInterfaceRequestEncoderStrings.replace();
			Node lastOperationElem = XMLUtils.getNodeByTagName(soslotElem, CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(66, ""), -37 - -47));
			key = CommandInterfaceRequestEncoderStrings.replace();
			Node lastClientIdElem = XMLUtils.getNodeByTagName(soslotElem, CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 2) : "", 9 * 11));
			key = CommandInterfaceRequestEncoderStrings.replace();
			Node dataElem = XMLUtils.getNodeByTagName(soslotElem, CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(15, "") : "", 15 * 51));

			// A missing child node skips construction entirely, so the method returns null without
			// logging.
			if (nameElem != null && slotVersionElem != null && soVersionElem != null && lastOperationElem != null && lastClientIdElem != null && dataElem != null)
			{
				
				String nameStr = XMLUtils.getNodeValue(nameElem);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersionElem);
				String soVersionStr = XMLUtils.getNodeValue(soVersionElem);
				String lastOperationStr = XMLUtils.getNodeValue(lastOperationElem);
				String lastClientIdStr = XMLUtils.getNodeValue(lastClientIdElem);
				String dataStr = XMLUtils.getNodeValue(dataElem);
				
				// parseInt throws NumberFormatException on null or non-numeric text (for example
				// "12a"), which the outer catch logs before null is returned.
				int slotVersionInt = Integer.parseInt(slotVersionStr);
				int soVersionInt = Integer.parseInt(soVersionStr);
				int lastOperationInt = Integer.parseInt(lastOperationStr);
				Integer.parseInt(lastClientIdStr);

				AMFData amfData = null;
				key = CommandInterfaceRequestEncoderStrings.replace();
				// When the text equals the helper's string, amfData stays null and the constructor
				// substitutes an empty item.
				if (!dataStr.equals(CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(51, "") : "", 25 * 37)))
				{
					byte[] rawData = null;
					try
					{
						// A Base64 failure is logged and leaves rawData null, so the value also
						// ends up empty.
						rawData=Base64.decode(dataStr);
					}
					catch (Exception e)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
						key = CommandInterfaceRequestEncoderStrings.replace();
						logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 36) : "", 53 * 63), e);
					}
					
					// A decoded but empty array is not handed to the AMF decoder, and the value
					// stays null.
					if (rawData != null && rawData.length > 0)
					{
						ByteBuffer bb = ByteBuffer.wrap(rawData);
						try
						{
							// A decode failure is logged and leaves amfData null, which the
							// constructor turns into an empty item.
							amfData = AMFData.deserializeInnerObject(bb, AMFData.createContextDeserialize());
						}
						catch (Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							key = CommandInterfaceRequestEncoderStrings.replace();
							logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(108, ""), -34 - -30), e);
						}
					}
				}

				// The constructor runs init, which zeroes soVersion and sets slot version to 0, so
				// the parsed versions must be applied after it, as the following setters do.
				soslot = new SharedObjectSlot(nameStr,amfData);
				soslot.setSlotVersion(slotVersionInt);
				soslot.setSoVersion(soVersionInt);
				soslot.setLastOperation(lastOperationInt);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
			int key = CommandInterfaceRequestEncoderStrings.replace();
			logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(28, ""), 41 + 24), e);
		}

		return soslot;
	}
}
