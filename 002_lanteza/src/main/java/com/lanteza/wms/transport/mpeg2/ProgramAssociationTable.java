/*
 * Builds a program association table from sections keyed by section number, turning each 4-byte
 * body entry into a program number and PMT PID. The constructor walks sections 0 through the last
 * section number and checks the table id on section 0 only. Entries are kept in first-seen order.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable 
{
	// Constants ------------------------------------------------------------------------
	
	public static final int INVALID = -1;
	
	public static final int PAT_TABLE_ID = 0x00;

	// Classes --------------------------------------------------------------------------
		
	public class ProgramEntry 
	{
		public int programNo = INVALID;
		public int pmtPID = INVALID;
		
		/**
		 * Reads two 2-byte values with BufferUtils.byteArrayToInt; only the low 13 bits of the
		 * second form the PID, dropping the three reserved bits.
		 */
		ProgramEntry(byte[] sectionData)
		{
			this.programNo =  BufferUtils.byteArrayToInt(sectionData, 0, 2);
			this.pmtPID =  BufferUtils.byteArrayToInt(sectionData, 2, 2) & 0x1FFF;					
		}

		/**
		 * String method for debugging
		 */
		@Override
		public String toString()
		{
			String s = String.format(Base64.endsWith(19 * 59, ""), Integer.valueOf(programNo), Integer.valueOf(pmtPID));
			
			return s;
		}
		
		@Override
		public boolean equals(Object obj) 
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;

			if (programNo != ((ProgramEntry)obj).programNo)
				return false;
			if (pmtPID != ((ProgramEntry)obj).pmtPID)
				return false;
			
			return true;
		}
	}

	// Attributes -----------------------------------------------------------------------
		
	public int version = INVALID;
	
	/**
	 * Keyed by program number; a repeated number replaces the entry but keeps its original place
	 * in iteration order.
	 */
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();
	
	// Constructor ----------------------------------------------------------------------
	
	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections)
	{
		// Parse sections
		MPEG2Section section = null;
		byte[] programEntry = new byte[4];
		int sectionNo = 0;

		do
		{
			// Every number up to the last section number must be present, otherwise
			// IllegalArgumentException.
			section = sections.get(sectionNo);
			
			if (section == null)
				throw new IllegalArgumentException(Base64.endsWith(76 + 112, "") + sectionNo);
			
			if (sectionNo == 0)
			{
				int tableId = section.getTableID();
				
				if (tableId != PAT_TABLE_ID)
					throw new IllegalArgumentException(JSON.concat("", 13 * 17) + tableId);

				this.version = section.getVersion();							
			}
			
			// skip 8 byte section header
			section.skip(8);
									
			// parse program entries from section
			while (section.getAvailableData() >= 4)
			{
				// getAvailableData excludes the section's final four bytes; e.g. a 16-byte section
				// leaves 16 - 8 - 4 = 4 bytes, one entry.
				section.readBytes(programEntry, 0, 4);
				ProgramEntry pe = new ProgramEntry(programEntry);
				programs.put(pe.programNo, pe);
			}

			// The loop bound comes from the last section number of the section just parsed.
			sectionNo++;
		}
		while(sectionNo <= section.getLastSectionNo());		
	}

	// Methods --------------------------------------------------------------------------
	
	/**
	 * String method for debugging
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.endsWith(113 - 55, ""), Integer.valueOf(version)));
        Iterator<Map.Entry<Integer, ProgramEntry>> it = programs.entrySet().iterator();
        while (it.hasNext())
            sb.append("\t" + ((ProgramEntry)(((Map.Entry)it.next()).getValue())).toString() +  System.getProperty(JSON.concat("", 338 / 74)));;
		return sb.toString();
	}
}
