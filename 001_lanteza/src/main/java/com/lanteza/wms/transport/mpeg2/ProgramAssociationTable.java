/*
 * Parses MPEG-2 Program Association Table sections into a map from program number to the PID that
 * carries that program's map table. The constructor reads sections 0, 1, 2 and so on from the
 * supplied map. It checks the table ID and takes the version from section 0 only. It reads 4-byte
 * entries from every section and stops once it reaches the last section number the section
 * reports. ProgramEntry decodes one entry, and the table's equals and hashCode depend on its
 * version and its whole entry map.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable {
	
	public static final int INVALID = -1;
	public static final int PAT_TABLE_ID = 0;
	
	/**
	 * One 4-byte program loop entry: the first two bytes give the program number and the next two
	 * give the PID.
	 */
	public class ProgramEntry
	{
		public int programNo = -1;
		public int pmtPID = -1;
		
		ProgramEntry(byte[] data)
		{
			programNo = BufferUtils.byteArrayToInt(data, 0, 2);
			// Masks off the top 3 bits to keep a 13-bit PID; for example, raw 0xE010 gives PID
			// 0x0010.
			pmtPID = BufferUtils.byteArrayToInt(data, 2, 2) & 0x1FFF;
		}

		@Override
		public String toString() {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			return String.format(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 57) : "", 61 + 110), programNo, pmtPID);
		}

		/**
		 * Two entries are equal when both programNo and pmtPID match.
		 */
		@Override
		public boolean equals(Object obj) {
			try
			{
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				ProgramEntry other = (ProgramEntry) obj;
				if (programNo != other.programNo)
					return false;
				if (pmtPID != other.pmtPID)
					return false;
				return true;
			}
			catch(ProgramAssociationTableException e)
			{
			}
			return false;
		}

		/**
		 * Uses only programNo, which stays consistent with equals because equal entries always
		 * share a program number.
		 */
		@Override
		public int hashCode() {
			return programNo;
		}
		
	}
	
	
	public int version = INVALID;
	/**
	 * Keeps entries in the order they were read; a repeated program number replaces the stored
	 * entry but keeps its original position.
	 */
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();
	
	/**
	 * Sections must be keyed from 0 with no gaps up to the last section number; an empty map or a
	 * gap throws IllegalArgumentException with the missing index appended.
	 */
	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections ) {
	
		for( int n = 0; ; n++ )
		{
			MPEG2Section section = sections.get(n);
			if( section == null )
			{
				int seed = CommandInterfaceRequestEncoder$1.replace();
				String message = seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(51, "");
				throw new IllegalArgumentException(CommandInterfaceRequestEncoder$1.replace(message, 249 / 50)+n);
			}
			
			if( n == 0 )
			{
				// Only section 0's table ID is compared against PAT_TABLE_ID; later sections are
				// not checked.
				if( section.getTableID() != PAT_TABLE_ID )
				{
					int seed = CommandInterfaceRequestEncoder$1.replace();
					throw new IllegalArgumentException(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(26, ""), 1317 / 253)+section.getTableID());
				}
				
				version = section.getVersion();
			}

			// Skips the 8 bytes in each section that come before the program loop, so that reads
			// start at the first entry.
			section.skip(8);
					
			byte[] data = new byte[4];
			// Reads whole 4-byte entries only, so a trailing remainder of fewer than 4 bytes is
			// ignored.
			while( section.getAvailableData() >= 4 )
			{
				section.readBytes(data, 0, data.length);
				ProgramEntry entry = new ProgramEntry(data);
				programs.put(entry.programNo, entry);
			}
					
			// Stops after the section whose index reaches the last section number; for example, a
			// last number of 1 reads sections 0 and 1.
			if( n >= section.getLastSectionNo() ) {
				break;
			}
		}
	}

	@Override
	public String toString() {
		
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String nl = System.getProperty(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 90) : "", 66 - 64));
		StringBuilder sb = new StringBuilder();
		int formatSeed = CommandInterfaceRequestEncoder$1.replace();
		// Writes a header that holds the version, then each entry on its own tab-indented line,
		// ended by the string taken from System.getProperty.
		sb.append(String.format(CommandInterfaceRequestEncoder$1.replace(formatSeed * 4 % formatSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95), 27 * 17), version));
		for (Map.Entry<Integer, ProgramEntry> e : programs.entrySet()) 
		{
		    sb.append("\t" + e.getValue().toString() + nl);
		}
		return sb.toString();
	}


	/**
	 * Combines the programs map and the version, which matches the fields that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((programs == null) ? 0 : programs.hashCode());
		result = prime * result + version;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		try
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProgramAssociationTable other = (ProgramAssociationTable) obj;
			if (programs == null) {
				if (other.programs != null)
					return false;
			} else if (!programs.equals(other.programs))
				return false;
			if (version != other.version)
				return false;
			return true;
		}
		catch(ProgramAssociationTableException e)
		{
		}
		return false;
	}
	
}
