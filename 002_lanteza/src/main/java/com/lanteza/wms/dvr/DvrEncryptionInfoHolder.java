/*
 * Keeps a list of encryption-info records and converts it to and from a binary form: a version
 * byte, a record count, then each record as a length-prefixed byte array produced by the record's
 * own serialize. Decoding reads the same layout from a ByteBuffer, rebuilds each record through
 * DvrEncryptionInfoFactory and appends it to the records already held, without clearing them
 * first. A Base64 entry point decodes text before parsing. Exceptions during writing or reading
 * are logged and swallowed, so a caller can get partial output or a partly filled list rather than
 * an error.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder>	logClass	= DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo>					encrypts	= new ArrayList<IDvrEncryptionInfo>();

	public int size()
	{
		return CollectionUtils.size(encrypts);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encrypts);
	}

	/**
	 * Linear search that returns the first record whose type matches, or null when none matches.
	 * If several records share a type, only the earliest is ever returned.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		IDvrEncryptionInfo info = null;

		if (encrypts != null && size() > 0)
		{
			for (IDvrEncryptionInfo idvrEncryptionInfo : encrypts)
			{
				if (idvrEncryptionInfo.getEncryptionType() == encryptionType)
				{
					info = idvrEncryptionInfo;
					break;
				}
			}
		}

		return info;
	}

	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		// Copies into a fresh list, so later changes to the caller's list do not reach this
		// holder. A null argument makes addAll throw NullPointerException.
		this.encrypts = new ArrayList<IDvrEncryptionInfo>();
		this.encrypts.addAll(encrypts);
	}

	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		this.encrypts.add(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		this.encrypts.addAll(encryptions);
	}

	/**
	 * Returns the internal list itself, so any change a caller makes to it changes this holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encrypts;
	}

	/**
	 * Example: two records reporting 10 and 20 bytes give 1 + 4 + (4 + 10) + (4 + 20) = 43. This
	 * matches serialize only while each record's getSerializeSize equals the length of its
	 * serialized array.
	 */
	public int getSerializeSize()
	{
		int len = 0;
		if (CollectionUtils.size(encrypts) > 0)
		{
			len += 1; // version
			len += 4; // number of encrypts
			for (IDvrEncryptionInfo mrInfo : encrypts)
				len += (4 + mrInfo.getSerializeSize());
		}
		return len;
	}

	public void serialize(DataOutputStream dos)
	{
		ByteArrayOutputStream baos = null;
		try
		{
			dos.writeByte(1); // Version
			// List of encryptions records
			int numberEncrypts = CollectionUtils.size(encrypts);
			dos.writeInt(numberEncrypts);
			if (numberEncrypts > 0)
			{
				for (IDvrEncryptionInfo encrypt : encrypts)
				{
					// A record that serializes to null is written with length 0. deserialize skips
					// zero-length slots, so such a record disappears after a round trip.
					byte[] serialized = encrypt.serialize();
					if (serialized != null)
					{
						dos.writeInt(serialized.length);
						dos.write(serialized);
					}
					else
					{
						dos.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-25 + 37, "") + e.toString());
			e.printStackTrace();
		}
		return;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public void deserializeBase64(String base64str)
	{
		try
		{
			// Empty text, or text that decodes to no bytes, leaves the holder unchanged.
			if (StringUtils.isEmpty(base64str))
				return;

			byte[] bytes = Base64.decode(base64str);
			if (ArrayUtils.isEmpty(bytes))
				return;

			deserialize(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(59 - -55, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
		return;
	}

	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is read only to move past it; it does not change how the rest is
			// parsed.
			byte version = bb.get();

			// List of encryptions records
			int numberEncrypts = bb.getInt();
			if (numberEncrypts > 0)
			{
				for (int ndx = 0; ndx < numberEncrypts; ndx++)
				{
					int encryptSize = bb.getInt();
					// Zero or negative sizes are skipped. A size larger than the remaining bytes
					// makes get throw, and the catch below keeps the records already added.
					if (encryptSize > 0)
					{
						byte[] arr = new byte[encryptSize];
						bb.get(arr, 0, encryptSize);
						addEncryption(DvrEncryptionInfoFactory.deserialize(arr));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 748 / 142) + bb.capacity() + "" + bb.position() + Base64.endsWith(1052 / 205, "") + e.toString());
			e.printStackTrace();
		}
		return;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 27 * 55), JSON.concat("", 47 * 31), size(), encrypts);
	}

}
