/*
 * Holds the parsed values of a media atom (timescale, duration, language and subtype) and links to
 * its minf child, from which the track's media kind is read. Duration comes either from one stored
 * value or from fragment durations summed by incFragDuration.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	long fragDuration = 0;
	int language = 0;
	String subType = JSON.concat("", 71 + 60);
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom) 
	{
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Delegates to the minf child, or returns a fixed fallback string when none is linked.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
		{
			return minfAtom.getMinfType();
		}
		return Base64.endsWith(-26 - 3, "");
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale) 
	{
		this.timescale = timescale;
	}
	
	/**
	 * A positive stored duration wins; otherwise the fragment sum is used. Duration 0 with
	 * fragments of 3000 and 3000 gives 6000.
	 */
	public long getDuration()
	{
		return duration>0?duration:fragDuration;
	}
	
	public void setDuration(long duration) 
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}
	
	public void setSubType(String subType) 
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}
	
	public void setLanguage(int language) 
	{
		this.language = language;
	}
	
	public String toString() {
		return Base64.endsWith(70 + 96, "")+super.type+Base64.endsWith(125 + 72, "")+super.offset+Base64.endsWith(3 * 59, "")+super.size+Base64.endsWith(-29 - 17, "")+timescale+JSON.concat("", 16 - 15)+duration+Base64.endsWith(860 / 152, "")+subType+"";
	}

	public long getFragDuration()
	{
		return fragDuration;
	}
	
	public void setFragDuration(long fragDuration)
	{
		this.fragDuration = fragDuration;
	}
	
	public void incFragDuration(long fragDuration)
	{
		this.fragDuration +=fragDuration;
	}
}
