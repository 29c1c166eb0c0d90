/*
 * Carries one repeater message for a versioned DVR stream and converts it to and from a
 * length-prefixed byte frame. A sender builds a holder with the constructor that matches its body
 * (manifest, entry list, entry ranges, store state or window size). serialize then writes a common
 * payload head of type, timecode, sequence and stream name, adds the body for that type,
 * optionally transforms the payload with a key, and puts a four-byte header in front. A receiver
 * calls deserialize with the same key to read the header, recover the payload and fill the field
 * that matches the type byte. Only the field belonging to repeaterType is written or read; the
 * other fields stay at their defaults.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder>	logClass					= DvrRepeaterHolder.class;

	/**
	 * Type codes are written as the first payload byte, and both serialize and deserialize switch
	 * on them, so any new code needs a case on both sides. readByte is signed, so codes must stay
	 * at or below 127 to read back unchanged.
	 */
	public static final int							REPEATER_START				= 1;
	public static final int							REPEATER_END				= 2;
	public static final int							REPEATER_RESET				= 3;
	public static final int							REPEATER_INITIAL_MANIFEST	= 4;
	public static final int							REPEATER_ADD_MANIFEST_ENTRIES	= 5;
	public static final int							REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int							REPEATER_STATE_INFO			= 7;
	public static final int							REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int							REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int							REPEATER_REMOVE_DVR_STORE	= 10;
	public static final int							REPEATER_MSG				= 100;

	public static final String						PING_MSG					= "";

	/**
	 * Written to and read from the payload, but nothing in this class sets it except deserialize,
	 * so holders built locally send 0.
	 */
	private long									timecode					= 0;
	private long									sequence					= 0;
	private int										repeaterType				= 0;
	private String									repeaterMessage				= null;
	private IDvrManifest							manifest					= null;
	private String									versionedStreamName			= "";
	/**
	 * These four fields are each set only by their matching constructor or by the matching
	 * deserialize case; for other types they stay null or 0.
	 */
	private List<DvrManifestEntry> 					manifestEntries;
	private DvrManifestEntryRangeGroup 				entryRanges;
	private DvrStreamStoreState 					state;
	private int										dvrWindow					= 0;

	/**
	 * Used by deserialize and the factory methods, which fill the fields afterwards.
	 */
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	/**
	 * The list is stored by reference, so later changes to it show up when the holder is
	 * serialized.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Looks only at the header's fourth byte and reports its low bit, which serialize sets to 1
	 * when a key was given. Fewer than four bytes, or an index past the buffer, gives false.
	 */
	public static boolean sniffForEncryption(byte[] buf, int offset, int len)
	{
		boolean enc = false;
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				int serviceType = buf[offset + pos + 3] & 0x1;
				enc = (serviceType == 1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 49 + 32) + e.toString());
			e.printStackTrace();
			enc = false;
		}

		return enc;
	}

	/**
	 * Reverses serialize. It returns an empty holder with type 0 when the frame is shorter than
	 * four bytes or its stated length is too large. It returns null when any read fails.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buf, int offset, int len, String encryptionKey)
	{
		DvrRepeaterHolder result = new DvrRepeaterHolder();

		try
		{
			if (len >= 4)
			{
				int pos = 0;

				// The first two header bytes hold the payload length that serialize wrote with
				// writeShort.
				int msgLen = BufferUtils.byteArrayToInt(buf, offset + pos, 2);
				pos += 2;
				
				// Rejects frames whose stated length exceeds the bytes supplied, before any copy
				// is made.
				if (msgLen > len - pos)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 1014 / 252) + msgLen + "" + len);
					return result;
				}
				
				// Version and service type are read only to step past them. Whether the payload is
				// transformed depends only on encryptionKey being non-empty.
				int version = BufferUtils.byteArrayToInt(buf, offset + pos, 1);
				pos += 1;
				int serviceType = buf[offset + pos];
				pos += 1;

				boolean enc = (serviceType & 0x1) == 1;

				// The payload starts right after the four header bytes, at offset + 4.
				byte[] payload = new byte[msgLen];
				System.arraycopy(buf, offset + pos, payload, 0, msgLen);

				// The key must match the sender's; a wrong transform usually breaks the reads
				// below and ends in a null result.
				payload = decryptPayload(payload, encryptionKey);
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;

				bais = new ByteArrayInputStream(payload);
				dis = new DataInputStream(bais);

				// Field order must match the head written by serialize: 1 type byte, 8 timecode
				// bytes, 8 sequence bytes, then the stream name as modified UTF-8.
				result.repeaterType = dis.readByte();
				result.timecode = dis.readLong();
				result.sequence = dis.readLong();
				result.versionedStreamName = dis.readUTF();
				
				switch (result.repeaterType)
				{
					case REPEATER_INITIAL_MANIFEST:
					{
						int manifestLen = dis.readInt();
						// A length of 0 leaves manifest null, the same as serialize writing 0 for
						// a null manifest.
						if (manifestLen > 0)
						{
							byte[] manifestBuf = readPayloadBytes(dis, manifestLen);
							
							result.manifest = new DvrInternalManifest();
							result.manifest.deserialize(manifestBuf);
						}
						break;
					}
					case REPEATER_MSG:
					{
						result.repeaterMessage = dis.readUTF();
						break;
					}
					case REPEATER_STATE_INFO:
					{
						int stateInfoLen = dis.readInt();
						if (stateInfoLen > 0)
						{
							byte[] stateInfoBuf = readPayloadBytes(dis, stateInfoLen);
							
							result.state = DvrStreamStoreState.deserialize(stateInfoBuf);
						}
						break;
					}
					case REPEATER_ADD_MANIFEST_ENTRIES:
					{
						// Each entry carries its own length prefix. Entries of length 0 are
						// skipped, so the list can be shorter than nEntries. A count of 0 leaves
						// manifestEntries null rather than empty.
						int nEntries = dis.readInt();
						if (nEntries > 0)
						{
							List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
							for (int i = 0; i < nEntries; i++)
							{
								int entryLen = dis.readInt();
								if (entryLen > 0)
								{
									byte[] data = readPayloadBytes(dis, entryLen);
									DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(data);
									manifestEntries.add(entry);
								}
							}
							
							result.manifestEntries = manifestEntries; 
						}
						break;
					}
					case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					{
						result.dvrWindow = dis.readInt();
						break;
					}
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
					{
						int nData = dis.readInt();
						if (nData > 0)
						{
							byte[] data = readPayloadBytes(dis, nData);
							
							result.entryRanges = new DvrManifestEntryRangeGroup();
							result.entryRanges.deserialize(data);
						}
						break;
					}
					// These types carry nothing after the common head.
					case REPEATER_INITIAL_MANIFEST_END:
					case REPEATER_REMOVE_DVR_STORE:
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including the EOFException from readPayloadBytes, yields null, so
			// callers must check for null as well as for type 0.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(44 + 87, "") + e.toString());
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Leaves sequence at 0; use the two-argument form when the receiver needs a sequence.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder result = new DvrRepeaterHolder();
		result.setRepeaterType(REPEATER_MSG);
		result.setRepeaterMessage(repeaterMessage);
		
		return result;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMessage)
	{
		DvrRepeaterHolder result = new DvrRepeaterHolder();
		result.setRepeaterType(REPEATER_MSG);
		result.setRepeaterMessage(repeaterMessage);
		result.sequence = sequence;
		
		return result;
	}
	
	/**
	 * Splits entries into holders of at most 100 entries each, all with the same name and
	 * sequence. For example, 250 entries give holders of 100, 100 and 50. A null or empty list
	 * adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return;
		
		int maxEntries = 100;
		
		int nEntries = entries.size();
		for(int pos = 0; pos < nEntries; pos+=maxEntries)
		{
			int maxPos = Math.min(pos+maxEntries, nEntries);
			// subList returns views backed by entries, so entries must not be structurally changed
			// before these holders are serialized.
			List<DvrManifestEntry> entryList = entries.subList(pos, maxPos);
			repeaterHolders.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, entryList));
		}
	}
	
	/**
	 * Builds the frame as header plus payload and returns it in result.header with offset 0 and
	 * full length.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionKey)
	{
		DvrRepeaterHolderSerialized result = new DvrRepeaterHolderSerialized();
		result.timecode = timecode;
		result.type = repeaterType;

		try
		{
			// The header flag uses the same non-empty test on the key as encryptPayload, so the
			// flag and the transform always agree.
			boolean encrypt = !StringUtils.isEmpty(encryptionKey);
			byte serviceType = (byte) (encrypt ? 1 : 0);

			ByteArrayOutputStream baos = null;
			DataOutputStream daos = null;

			baos = new ByteArrayOutputStream();
			daos = new DataOutputStream(baos);
			
			daos.writeByte(repeaterType); // 1 byte
			daos.writeLong(timecode); // 8 bytes
			daos.writeLong(sequence); // 8 bytes
			daos.writeUTF(versionedStreamName);

			switch (repeaterType)
			{
				case REPEATER_START:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_END:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_INITIAL_MANIFEST:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (manifest == null)
					{
						daos.writeInt(0);
					}
					else
					{
						byte[] manifestBuf = manifest.serialize(true);
						daos.writeInt(manifestBuf.length);
						daos.write(manifestBuf);
					}
					break;
				}
				case REPEATER_MSG:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					daos.writeUTF(repeaterMessage);
					break;
				}
				case REPEATER_STATE_INFO:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (state != null)
					{
						byte[] data = state.serialize();
						daos.writeInt(data.length);
						daos.write(data);
					}

					break;
				}
				case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					// Null and empty lists both write a count of 0, which deserialize turns into a
					// null list.
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						daos.writeInt(0);
					}
					else
					{
						// The count comes first, then each entry as a 4-byte length followed by
						// its bytes; deserialize reads the same layout.
						daos.writeInt(manifestEntries.size());
						for (DvrManifestEntry entry : manifestEntries)
						{
							byte[] data = entry.serialize();
							daos.writeInt(data.length);
							daos.write(data);
						}
					}
					break;
				}
				case REPEATER_INITIAL_MANIFEST_END:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					daos.writeInt(dvrWindow);
					break;
				}
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (entryRanges == null)
					{
						daos.writeInt(0);
					}
					else
					{
						byte[] data = entryRanges.serialize();
						daos.writeInt(data.length);
						daos.write(data);
					}
					break;
				}
				case REPEATER_REMOVE_DVR_STORE:
				{
					result.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
			}

			// The whole payload, head included, is transformed. A second stream then builds the
			// header, because the header needs the final length.
			byte[] payload = encryptPayload(baos, encryptionKey);

			baos = new ByteArrayOutputStream();
			daos = new DataOutputStream(baos);

			// writeShort keeps only the low 16 bits, so the length is correct only for payloads
			// under 65536 bytes.
			daos.writeShort(payload.length); // 2 bytes
			daos.writeByte(1); // 1 byte version
			daos.writeByte(serviceType); // 1 byte service type

			daos.write(payload);

			payload = baos.toByteArray();

			int msgLen = payload.length;
			result.header = payload;
			result.hoffset = 0;
			result.hlen = msgLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(43 * 57, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Rejects a negative length or one larger than the bytes left, before allocating, so a
	 * corrupted length prefix becomes an EOFException instead of a huge array.
	 */
	private static byte[] readPayloadBytes(DataInputStream dis, int len) throws IOException
	{
		if (len < 0 || len > dis.available())
			throw new EOFException();
		byte[] data = new byte[len];
		dis.readFully(data);
		return data;
	}

	/**
	 * Runs the payload through CupertinoEncInfo when a key is given; otherwise the bytes pass
	 * through unchanged.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos, String encryptionKey)
	{
		byte[] result = null;
		if (!StringUtils.isEmpty(encryptionKey))
			result = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), encryptionKey);
		else
			result = baos.toByteArray();
		
		return result;
	}

	/**
	 * Mirror of encryptPayload, applied on the receiving side with the same key.
	 */
	private static byte[] decryptPayload(byte[] payload, String encryptionKey)
	{
		byte[] result = null;
		if (!StringUtils.isEmpty(encryptionKey))
			result = CupertinoEncInfo.encryptionKeyToRepeaterKey(payload, encryptionKey);
		else
			result = payload;
		
		return result;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	public int getDVRWindow()
	{
		return dvrWindow;
	}

	/**
	 * Unknown codes, including the 0 of an empty holder, keep the initial label.
	 */
	public static String repeaterTypeToString(int type)
	{
		String result = JSON.concat("", 551 / 126);
		switch (type)
		{
			case REPEATER_START:
				result = JSON.concat("", 47 * 13);
				break;
			case REPEATER_END:
				result = JSON.concat("", 711 / 103);
				break;
			case REPEATER_RESET:
				result = JSON.concat("", 31 * 23);
				break;
			case REPEATER_INITIAL_MANIFEST:
				result = JSON.concat("", 709 / 124);
				break;
			case REPEATER_MSG:
				result = Base64.endsWith(19 * 61, "");
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				result = Base64.endsWith(49 * 25, "");
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				result = Base64.endsWith(788 / 139, "");
				break;
			case REPEATER_STATE_INFO:
				result = JSON.concat("", -19 - -5);
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				result = Base64.endsWith(36 + 80, "");
				break;
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				result = Base64.endsWith(21 + 14, "");
				break;
			case REPEATER_REMOVE_DVR_STORE:
				result = JSON.concat("", 31 * 31);
				break;
		}

		return result;
	}

	/**
	 * A null entry list is reported as 0 entries.
	 */
	@Override
	public String toString()
	{

		return String.format(Base64.endsWith(50 - 57, ""), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage,
				versionedStreamName, manifestEntries == null ? 0 : manifestEntries.size(), dvrWindow);
	}

}
