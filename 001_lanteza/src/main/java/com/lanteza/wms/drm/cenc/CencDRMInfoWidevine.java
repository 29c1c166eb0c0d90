/*
 * Holds one DRM system's id and PSSH bytes for a CencInfo, and converts them to and from a compact
 * binary record. ingestKeyParams reads three map entries derived from a prefix; when all three are
 * present, ensureDrm registers a new instance on the CencInfo unless an entry for that system
 * already exists. serialize writes a two-byte header (marker 3, format version), then a
 * length-prefixed system id and a length-prefixed PSSH block. deserialize reads the same layout
 * back through the setters. Key generation is unsupported, so those methods return null or false,
 * or do nothing.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine implements ICencDRMInfo2
{
	/**
	 * Written as the second header byte; deserialize ignores any record whose version byte
	 * differs.
	 */
	private static final int FORMAT_VERSION = 1;
	
	private String systemId = null;
	@SuppressWarnings("unused")
	private String url = null;
	/**
	 * setPsshData keeps the caller's array without copying, so later changes to that array show
	 * here. getPsshData and clone hand out copies.
	 */
	private byte[] psshData = null;
	
	public CencDRMInfoWidevine()
	{
		// A new instance starts with whatever id the helper returns. registerDrm keeps that
		// default when drmSystem is null, and clone overwrites it.
		int seed = CommandInterfaceRequestEncoder$1.replace();
		systemId = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(57, "")
				: "", 96 - 54);
	}
	
	@Override
	public void setSystemId(String systemId) { this.systemId = systemId; }
	@Override
	public String getSystemId() { return systemId; }

	/**
	 * @see com.lanteza.wms.drm.cenc.ICencDRMInfo#setURL(java.lang.String)
	 */
	@Override
	public String getURL() { return url; }
	@Override
	public void setURL(String URL) { this.url = URL; }
	
	@Override
	public String getMPEGDashCPSubElements(boolean isPack8)
	{
		// No content-protection sub-elements are produced for MPEG-DASH.
		return null;
	}
	
	/**
	 * @see com.lanteza.wms.drm.cenc.ICencDRMInfo#getSystemName()
	 */
	@Override
	public String getSystemName()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		return CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 33), 11 * 9);
	}
	
	/**
	 * Returns a copy of the PSSH data, or null if none is set.
	 */
	@Override
	public byte[] getPsshData(boolean isPack8) { return psshData != null ? ((byte[])psshData.clone()) : null; }
	@Override
	public void setPsshData(byte[] psshData) { this.psshData = psshData; }
	
	@Override
	public String getNameSpaces() { return null; }

	@Override
	public boolean supportsKeyGeneration() { return false; }
	
	@Override
	public byte[] generateKey(byte[] keyIdBuffer) { return null; }

	@Override
	public void updateKeyInfo(byte[] KID, byte[] key) { ; }

	/**
	 * Register a DRM for the CencInfo.
	 * 
	 * @param cencInfo - the drm system will be added to the CencInfo's DRM list 
	 * @param drmSystem - the system id of the DRM.
	 * @param drmConfig - Base64 encoded PSSH data.
	 * 
	 * @return boolean result; always true.
	 */

	private static boolean registerDrm(CencInfo cencInfo, String drmSystem, String drmConfig)
	{
		boolean result = true;
		CencDRMInfoWidevine drm = new CencDRMInfoWidevine();
		
		// A null drmConfig leaves psshData null, so isComplete stays false and serialize returns
		// null for this entry.
		if (drmSystem != null)
			drm.setSystemId(drmSystem);
			
		if (drmConfig != null)
			drm.setPsshData(Base64.decode(drmConfig));
	
		int seed = LiveStreamRecorderBase$1.regionMatches();
		// The DRM map key is a helper-built prefix plus drmSystem. ensureDrm rebuilds a key the
		// same way to detect duplicates, so both prefixes must stay identical or duplicates will
		// be added.
		cencInfo.addDRM(LiveStreamRecorderBase$1.regionMatches(594 / 96,
				seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79)
				: "") + drmSystem, drm);
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		String message = LiveStreamRecorderBase$1.regionMatches(10 - -48,
				seed1 * 5 % seed1 != 0
				? CommandInterfaceRequestEncoder$1.replace("", 92)
				: "");
		String kid = cencInfo.getKID();
		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).debug(message + kid + LiveStreamRecorderBase$1.regionMatches(2 + 34,
				seed2 * 4 % seed2 == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(90, ""))
				+ cencInfo.getEncKeyString());
		
		return result;
	}
	
	private static boolean ensureDrm(CencInfo cencInfo, String drmSystem, String drmConfig)
	{
		boolean result = false;
		    
        // Ensure drm is registered for the cencInfo, once.
        boolean drmMissing = true;
        
        // Linear scan over the existing keys. On a match the existing entry is kept as is, even if
        // drmConfig now carries different PSSH data. Both paths return true, because registerDrm
        // always does.
        for (String drmInfoKey : cencInfo.getDRMs().keySet())
        {
        	int seed = CommandInterfaceRequestEncoder$1.replace();
        	if (drmInfoKey.equals(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? ""
        			: LiveStreamRecorderBase$1.regionMatches(54, ""), 67 + 12) + drmSystem))
        	{
        		result = true;
        		drmMissing = false;
        		break;
        	}
        }
        
        if (drmMissing)
        	result = registerDrm(cencInfo, drmSystem, drmConfig);
        
       return result;
	}

	/**
	 * 
	 * @param collected The params simple list.
	 * @param cencInfo The <code>CencInfo</code> to write to
	 * @param prefix The prefix of the param keys.
	 * 
	 * @return true if there were any key param entries that could be processed.
	 */
	public static boolean ingestKeyParams(Map<String, String> collected, CencInfo cencInfo, String prefix)
	{
		boolean result = false;
		String entry = null;
		String drmSystem = null;
		String psshValue = null;

		// The base key's value is only tested for presence. The system id and the Base64 PSSH come
		// from two further keys that extend it. A missing entry at any step returns false without
		// touching cencInfo.
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String key = prefix + LiveStreamRecorderBase$1.regionMatches(18 + 95,
				seed * 5 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(39, ""));
		entry = collected.get(key);
		if (entry != null)
		{
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			drmSystem = collected.get(key + LiveStreamRecorderBase$1.regionMatches(25 * 47,
					seed1 * 3 % seed1 == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 42)));
			if (drmSystem != null)
			{
				int seed2 = LiveStreamRecorderBase$1.regionMatches();
				psshValue = collected.get(key + LiveStreamRecorderBase$1.regionMatches(37 * 31,
						seed2 * 3 % seed2 == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 54)));
				// Base64 decoding is deferred to registerDrm and happens only when no entry exists
				// yet for this system id.
				if (psshValue != null)
					result = ensureDrm(cencInfo, drmSystem, psshValue);
			}
		}
		return result;
	}

	@Override
	public boolean isComplete() { return systemId != null && psshData != null; }
	
	/**
	 * Two header bytes, plus a 2-byte length and the id, plus a 2-byte length and the PSSH.
	 * Example: a 10-character id and 20 PSSH bytes give 2 + 12 + 22 = 36. This matches writeTo
	 * only while each id character encodes to one byte in the default charset.
	 */
	public int getSerializeSize() { return 2 + (2+StringUtils.length(systemId)) + (2 + (psshData != null ? psshData.length : 0)); }
	
	/**
	 * Transfer data object to serialized data buffer.
	 * 
	 * @see com.lanteza.wms.drm.cenc.ICencDRMInfo#serialize()
	 */
	@Override
	public byte[] serialize()
	{
		byte b[] = new byte[getSerializeSize()];
		// writeTo returns the end offset, which is zero only when isComplete is false. Incomplete
		// objects therefore serialize to null rather than to a partly filled array.
		return writeTo(b, 0) > 0 ? b : null;
	}	

	private final int writeTo(byte b[], int offset)
	{
		int l = 0;
		
		if (isComplete())
		{
			// Marker 3 and the version byte are checked in this order by deserialize.
			b[offset++] = 3; b[offset++] = (byte)FORMAT_VERSION;	
			
			l = StringUtils.length(systemId);
			// deserialize reads each length with ByteBuffer.getShort, which is big-endian unless
			// the buffer's order is changed, so the encoding here must agree. A length above 32767
			// reads back negative and is treated as absent. For example, 40000 reads back as
			// -25536.
			BufferUtils.intToByteArray(l, b, offset, 2);
			offset += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, b, offset, l);
				offset += l;
			}
			
			l = psshData != null ? psshData.length : 0;
			BufferUtils.intToByteArray(l, b, offset, 2);
			offset +=2;
			if (l != 0)
			{
				System.arraycopy(psshData, 0, b, offset, l);
				offset += l;
			}
		}
		
		return offset;
	}
	
	/**
	 * Transfer serialised data buffer to data object.
	 * 
	 * @param b - data buffer containing the serialized DRM info.
	 * 
	 * @see com.lanteza.wms.drm.cenc.ICencDRMInfo#deserialize(ByteBuffer)
	 */
	@Override
	public void deserialize(byte[] b)
	{
		this.deserialize(ByteBuffer.wrap(b));
	}

	public void deserialize(ByteBuffer buffer)
	{
		boolean verbose = false;
		
		try
		{	
			int format_version = 0;
			int object_hint = 0;
	
			object_hint = buffer.get();
			format_version = buffer.get();
			// A wrong marker or version only logs at info level and leaves the current fields
			// unchanged.
			if (format_version == FORMAT_VERSION &&  object_hint == 3)
			{
				if (verbose)
				{
					int seed = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(LiveStreamRecorderBase$1.regionMatches(1490 / 230,
							seed * 2 % seed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 83)
							: ""), format_version, object_hint));
				}
					
				short dataSize = 0;
				String systemId = null;
				byte[] psshData = null;
				
				dataSize = buffer.getShort();
				// A zero or negative id length logs a warning and leaves systemId null. Reading
				// still continues to the PSSH block.
				if (dataSize > 0)
				{
					byte[] bytes = new byte[dataSize];
					buffer.get(bytes, 0, dataSize);
					systemId = new String(bytes);
				}
				else
				{
					int seed = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(LiveStreamRecorderBase$1.regionMatches(63 * 23,
							seed * 5 % seed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 20)
							: ""), (int)dataSize));
				}
					
				dataSize = buffer.getShort();
				if (dataSize > 0)
				{
					psshData = new byte[dataSize];
					buffer.get(psshData, 0, dataSize);
				}
				
				// Both setters run even when a field was absent, so a missing part clears any
				// earlier value to null. A missing part also makes isComplete false.
				setSystemId(systemId);
				setPsshData(psshData);
				
				if (verbose)
				{
					int seed = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(LiveStreamRecorderBase$1.regionMatches(48 + 56,
							seed * 3 % seed == 0
							? ""
							: LiveStreamRecorderBase$1.regionMatches(98, "")), this));
				}
			}
			else
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(LiveStreamRecorderBase$1.regionMatches(-40 - -7,
						seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28)
						: ""), format_version, object_hint));
			}

		}
		catch (Exception e)
		{
			// Fields are only assigned after both blocks are read, so a truncated buffer
			// (BufferUnderflowException) is logged and leaves the object unchanged.
			int seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(LiveStreamRecorderBase$1.regionMatches(112 + 94,
					seed * 2 % seed != 0
					? CommandInterfaceRequestEncoder$1.replace("", 64)
					: ""), e);
		}
		
	}

	@Override
	public String toString()
	{
		StringBuffer outbuff = new StringBuffer();
		
		int seed = LiveStreamRecorderBase$1.regionMatches();
		outbuff.append(LiveStreamRecorderBase$1.regionMatches(578 / 186,
				seed * 5 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(115, "")
				: ""));
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		String label = LiveStreamRecorderBase$1.regionMatches(110 - 57,
				seed1 * 3 % seed1 == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(52, ""));
		String id = this.systemId;
		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		// systemId is appended as is, so a null id prints as "null".
		outbuff.append(label + id + LiveStreamRecorderBase$1.regionMatches(300 / 43,
				seed2 * 2 % seed2 != 0
				? CommandInterfaceRequestEncoder$1.replace("", 100) : ""));
		int seed3 = LiveStreamRecorderBase$1.regionMatches();
		outbuff.append(LiveStreamRecorderBase$1.regionMatches(764 / 248,
				seed3 * 2 % seed3 == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 75))
				+ Base64.encodeBytes(this.psshData));
		outbuff.append("");
		
		return outbuff.toString();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Built through the constructor rather than Object.clone. The PSSH array is copied so the
		// two objects don't share it, while the id and URL strings are shared.
		CencDRMInfoWidevine drm = new CencDRMInfoWidevine();
		drm.setSystemId(systemId);
		drm.setURL(url);
        if (psshData != null)
        	drm.setPsshData((byte[])psshData.clone());
        
		return drm;
	}
	
	@SuppressWarnings("serial")
	public static class ParseException extends RuntimeException
	{
	}
}
