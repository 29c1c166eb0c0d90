/*
 * Collects the sections of one PSI table by section number and calls buildTable once as many
 * distinct numbers as last section number + 1 are stored. headerNotify decides from a section's
 * header whether its body should be delivered. sectionNotify then stores the delivered section if
 * its CRC passes. A new version discards what was collected and restarts collection.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public static final int INVALID = -1;
		
	// Attributes -----------------------------------------------------------------------
	
	public boolean deliver = false;
		
	protected Map<Integer, MPEG2Section> sections = null;

	public int currentVersion = INVALID; 
	
	private String shortClassName = null;
	
	// Methods --------------------------------------------------------------------------
	
	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		this.deliver = false;
		
		// Sections not marked current are never delivered; while no collection is running, a
		// version equal to tableVersion() is skipped too. E.g. while version 3 holds sections 0
		// and 1, a version 4 section resets the map and is delivered.
		if (section.isCurrent() && !(section.getVersion() == tableVersion() && sections == null))
		{
			if (sections == null)
			{
				sections = new HashMap<Integer, MPEG2Section>();
				this.currentVersion = section.getVersion();
				this.deliver = true;
			}
			else
			// if version of section is different from current, then clear collected sections and deliver =  true
			if (section.getVersion() != this.currentVersion)
			{
				sections = new HashMap<Integer, MPEG2Section>();
				this.currentVersion = section.getVersion();
				this.deliver = true;
			}
		 	// check if this section has already been collected
					
			else if (!sections.containsKey(section.getSectionNo()))
				deliver = true;				
		}
		
			
		return this.deliver;
	}
	
	/**
	 * Expects headerNotify to have created the map first, since a null map throws here. A repeated
	 * section number replaces the stored one without counting again; e.g. last section number 2
	 * builds after three distinct numbers.
	 */
	public void sectionNotify(MPEG2Section section, boolean discontinuity)
	{		
		if (section.CRCIsValid() && !discontinuity)
		{
			if (sections.put(section.getSectionNo(), section) == null)
			{
				if (sections.size() ==  section.getLastSectionNo() + 1)
					buildTable();
				else if (discontinuity)
					System.out.println( getShortClassName() + Base64.endsWith(-13 - 63, "") + Integer.valueOf(section.getSectionNo()).toString());	
				else
					System.out.println( getShortClassName() + Base64.endsWith(5 * 29, "")  + Integer.valueOf(section.getSectionNo()).toString());												
			}
		}

		this.deliver = false;
	}
	
	public String getShortClassName()
	{
		if (shortClassName == null)
		{
			// Cached last piece of the runtime class name, split by a separator from JSON.concat.
			String[] ls = this.getClass().getName().split(JSON.concat("", 38 - 25));
			shortClassName = ls[ls.length - 1];
		}
		
		return shortClassName;
	}
	
	public abstract void buildTable();

	public abstract boolean tableExist();

	public abstract int tableVersion();
		
	public abstract void adaptationHeader(AdaptationField adaptationField);
}
