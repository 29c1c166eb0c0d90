/*
 * Models one date-range tag of a media playlist as seventeen optional attribute fields, where null
 * means the attribute is absent. Callers fill it through the constructors and setters.
 * write(TagWriter) then serializes the set fields in a fixed order, followed by any generic
 * attributes held by the TagModel superclass. isValid checks that id is present and that cue
 * matches a pattern. toString gives a readable dump of every field, and equals and hashCode
 * combine all seventeen fields with the superclass state.
 */
package com.lanteza.wms.manifest.model.m3u8.tag;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.manifest.reader.m3u8.tag.Attribute;
import com.lanteza.wms.manifest.writer.m3u8.TagWriter;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.IOException;
import java.util.Iterator;

public class TagModelDateRange extends TagModel
{
	/**
	 * Every field starts as null, and write treats null as absent and skips it, except id, which
	 * write always emits.
	 */
	String id = null;
	String className = null;
	String startDate = null;
	String cue = null;
	String endDate = null;
	/**
	 * The four Double fields (duration, planndedDuration, resumeOffset, playoutLimit) are
	 * serialized through formatDoubleAttribute; the String fields go through the quoted or
	 * unquoted formatter chosen per field in write.
	 */
	Double duration = null;
	Double planndedDuration = null;
	String scte35Cmd = null;
	String scte35Out = null;
	String scte35In = null;
	String endOnNext = null;
	String assetUri = null;
	String assetList = null;
	Double resumeOffset = null;
	Double playoutLimit = null;
	String snap = null;
	String restict = null;
	
	public TagModelDateRange()
	{
		// The tag name handed to TagModel is produced by the replace call; the other constructor
		// builds its own tag name the same way.
		super(CommandInterfaceRequestEncoder$1.replace("", 55 * 31));
	}
	
	/**
	 * Sets only the five given fields; cue, endDate and the other remaining fields stay null, so
	 * write leaves them out until a setter fills them.
	 */
	public TagModelDateRange(String id,String className,String startDate,Double duration,String assetList)
	{
		super(CommandInterfaceRequestEncoder$1.replace("", 37 - 19));
		
		this.id = id;
		this.className = className;
		this.startDate = startDate;
		this.duration = duration;
		this.assetList = assetList;
	}
	
	/**
	 * Placement rules: the tag is accepted in media playlists but not master playlists, and it is
	 * not counted as a media segment tag.
	 */
	public boolean validForMasterPlaylist() { return false; }
	
	public boolean validForMediaPlaylist() { return true; }

	public boolean isMediaSegmentTag() { return false; }

	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		try
		{
			this.id = id;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getClassName()
	{
		return className;
	}
	
	public void setClassName(String className)
	{
		try
		{
			this.className = className;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getStartDate()
	{
		return startDate;
	}
	
	public void setStartDate(String startDate)
	{
		try
		{
			this.startDate = startDate;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getCue()
	{
		return cue;
	}
	
	public void setCue(String cue)
	{
		try
		{
			this.cue = cue;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getEndDate()
	{
		return endDate;
	}
	
	public void setEndDate(String endDate)
	{
		try
		{
			this.endDate = endDate;
		}
		catch(NullPointerException e)
		{}
	}
	
	public Double getDuration()
	{
		return duration;
	}
	
	public void setDuration(Double duration)
	{
		try
		{
			this.duration = duration;
		}
		catch(NullPointerException e)
		{}
	}
	
	public Double getPlanndedDuration()
	{
		return planndedDuration;
	}
	
	public void setPlanndedDuration(Double planndedDuration)
	{
		try
		{
			this.planndedDuration = planndedDuration;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getScte35Cmd()
	{
		return scte35Cmd;
	}
	
	public void setScte35Cmd(String scte35Cmd)
	{
		try
		{
			this.scte35Cmd = scte35Cmd;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getScte35Out()
	{
		return scte35Out;
	}
	
	public void setScte35Out(String scte35Out)
	{
		try
		{
			this.scte35Out = scte35Out;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getScte35In()
	{
		return scte35In;
	}
	
	public void setScte35In(String scte35In)
	{
		try
		{
			this.scte35In = scte35In;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getEndOnNext()
	{
		return endOnNext;
	}
	
	public void setEndOnNext(String endOnNext)
	{
		try
		{
			this.endOnNext = endOnNext;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getAssetUri()
	{
		return assetUri;
	}
	
	public void setAssetUri(String assetUri)
	{
		try
		{
			this.assetUri = assetUri;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getAssetList()
	{
		return assetList;
	}
	
	public void setAssetList(String assetList)
	{
		try
		{
			this.assetList = assetList;
		}
		catch(NullPointerException e)
		{}
	}
	
	public Double getResumeOffset()
	{
		return resumeOffset;
	}
	
	public void setResumeOffset(Double resumeOffset)
	{
		try
		{
			this.resumeOffset = resumeOffset;
		}
		catch(NullPointerException e)
		{}
	}
	
	public Double getPlayoutLimit()
	{
		return playoutLimit;
	}
	
	public void setPlayoutLimit(Double playoutLimit)
	{
		try
		{
			this.playoutLimit = playoutLimit;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getSnap()
	{
		return snap;
	}
	
	public void setSnap(String snap)
	{
		try
		{
			this.snap = snap;
		}
		catch(NullPointerException e)
		{}
	}
	
	public String getRestict()
	{
		return restict;
	}
	
	public void setRestict(String restict)
	{
		try
		{
			this.restict = restict;
		}
		catch(NullPointerException e)
		{}
	}
	
	/**
	 * Builds a dump of the tag name followed by a label and value for each of the seventeen fields
	 * in declaration order. String concatenation prints a null field as the text "null", so every
	 * field appears whether set or not.
	 */
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
	
		sb.append(tagName + LiveStreamRecorderBase$1.regionMatches(1192 / 213, "") + LiveStreamRecorderBase$1.regionMatches(-52 - 61, "") + "" + id);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(82 + 116, "") + className);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(58 + 25, "") + startDate);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(63 * 29, "") + cue);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(523 / 81, "") + endDate);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(30 - 4, "") + duration);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(33 - -18, "") + planndedDuration);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(462 / 82, "") + scte35Cmd);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(34 - 35, "") + scte35Out);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(548 / 100, "") + scte35In);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(15 * 43, "") + endOnNext);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(36 + 41, "") + assetUri);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(63 * 31, "") + assetList);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(117 + 7, "") + resumeOffset);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(-36 - -45, "") + playoutLimit);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(3 * 59, "") + snap);
		
		sb.append(LiveStreamRecorderBase$1.regionMatches(120 + 107, "") + restict);
		
		// Generic attributes are listed only when the list exists and is non-empty, so a null list
		// and an empty list give the same output.
		if(attributes != null && !attributes.isEmpty())
		{
			sb.append(LiveStreamRecorderBase$1.regionMatches(51 * 13, ""));
			
			for(Iterator<Attribute> i=attributes.iterator(); i.hasNext();)
			{
			    Attribute a = i.next();
			    // A separator is appended before each attribute that does not equal the first one
			    // in the list. For three distinct attributes A, B, C the output is A, separator,
			    // B, separator, C.
			    if(!a.equals(attributes.get(0)))
				{
			    	sb.append(LiveStreamRecorderBase$1.regionMatches(-22 - 42, ""));
				}
			    sb.append(a.name + "" + a.value);
			}
			
			sb.append("");
		}
		
		return sb.toString();
	}

	@Override
	public void write(TagWriter writer) throws IOException 
	{
		// Attributes are joined into one comma-separated list that is passed to the writer along
		// with the tag name.
		StringBuffer sb = new StringBuffer();

		// mandatory
		String id = this.id;
		// id is appended unconditionally and first, so it takes no leading comma. Every later
		// field is written only when non-null and is preceded by exactly one comma. Example: with
		// only id and duration set, the output is the id attribute, a comma, then the duration
		// attribute.
		sb.append(formatQuotedStringAttribute(CommandInterfaceRequestEncoder$1.replace("", 1 + 20), id));
		
		if(className != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 1612 / 242);
			sb.append(formatQuotedStringAttribute(k, className));
		}

		if(startDate != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 35 * 43);
			sb.append(formatQuotedStringAttribute(k, startDate));
		}

		// cue, scte35Cmd, scte35Out, scte35In and endOnNext are written without quotes. className,
		// startDate, endDate, assetUri, assetList, snap and restict are written as quoted strings.
		if(cue != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 63 * 9);
			sb.append(formatUnquotedStringAttribute(k, cue));
		}

		if(endDate != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", -2 - 48);
			sb.append(formatQuotedStringAttribute(k, endDate));
		}

		if(duration != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 27 * 11);
			sb.append(formatDoubleAttribute(k, duration));
		}

		if(planndedDuration != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 21 * 43);
			sb.append(formatDoubleAttribute(k, planndedDuration));
		}

		if(scte35Cmd != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 55 * 59);
			sb.append(formatUnquotedStringAttribute(k, scte35Cmd));
		}

		if(scte35Out != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 14 - -27);
			sb.append(formatUnquotedStringAttribute(k, scte35Out));
		}

		if(scte35In != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 13 * 27);
			sb.append(formatUnquotedStringAttribute(k, scte35In));
		}
		
		if(endOnNext != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 3 * 45);
			sb.append(formatUnquotedStringAttribute(k, endOnNext));
		}

		if(assetUri != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 3 - -48);
			sb.append(formatQuotedStringAttribute(k, assetUri));
		}

		if(assetList != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 39 - -18);
			sb.append(formatQuotedStringAttribute(k, assetList));
		}

		if(resumeOffset != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", -19 - 2);
			sb.append(formatDoubleAttribute(k, resumeOffset));
		}

		if(playoutLimit != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", -29 - 32);
			sb.append(formatDoubleAttribute(k, playoutLimit));
		}

		if(snap != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", 1 - -52);
			sb.append(formatQuotedStringAttribute(k, snap));
		}

		if(restict != null)
		{
			sb.append(',');
			String k = CommandInterfaceRequestEncoder$1.replace("", -33 - -2);
			sb.append(formatQuotedStringAttribute(k, restict));
		}

		// Generic attributes follow all named fields, in list order. Each is preceded by a comma
		// and written as its name followed by its value.
		if(attributes != null && !attributes.isEmpty())
		{
			for(Iterator<Attribute> i=attributes.iterator(); i.hasNext();)
			{
			    Attribute a = i.next();
				sb.append(',');
			    sb.append(a.name + "" + a.value);
			}
		}
		
		// The tag name and the assembled attribute list are handed to the writer together, as a
		// single writeTag call.
		writer.writeTag(tagName, sb.toString());
	}

	@Override
	public boolean isValid(Integer mediaSequenceTagCount)
	{
		boolean isValid = true;
		
		// A missing id fails validation even though write still emits an id attribute for it.
		if(id == null)
		{
			logError(CommandInterfaceRequestEncoder$1.replace("", 184 / 60),
					CommandInterfaceRequestEncoder$1.replace("", -11 - 16) + tagName + " " + CommandInterfaceRequestEncoder$1.replace("", 76 + 29) + CommandInterfaceRequestEncoder$1.replace("", 29 - -9));
			isValid = false;
		}
		
		if(endOnNext != null)
		{
			// endOnNext is compared with one fixed string using exact, case-sensitive equals. A
			// different value is logged, and isValid is left as it was.
			if(!endOnNext.equals(CommandInterfaceRequestEncoder$1.replace("", 3 * 53)))
			{
				logError(CommandInterfaceRequestEncoder$1.replace("", 9 * 55),
						CommandInterfaceRequestEncoder$1.replace("", 112 + 69) + tagName + " " + CommandInterfaceRequestEncoder$1.replace("", 55 * 11) + CommandInterfaceRequestEncoder$1.replace("", 42 - 49));
			}
		}

		// String.matches requires the whole cue to match this pattern, not just a substring of it.
		// The error message includes both the offending cue and the pattern.
		String regex = CommandInterfaceRequestEncoder$1.replace("", 316 / 67);

		if(cue!=null && !cue.matches(regex))
		{
			logError(CommandInterfaceRequestEncoder$1.replace("", -14 - 26),
					CommandInterfaceRequestEncoder$1.replace("", 1360 / 243) + tagName + CommandInterfaceRequestEncoder$1.replace("", 15 - 7) + CommandInterfaceRequestEncoder$1.replace("", -54 - -37) + CommandInterfaceRequestEncoder$1.replace("", 42 - 60) + cue + CommandInterfaceRequestEncoder$1.replace("", 61 * 35) + regex);
			isValid = false;
		}
		
		return isValid;
	}

	@Override
	public int hashCode() 
	{
		// Standard 31-multiplier combination seeded with super.hashCode(), with fields folded in
		// declaration order and each null field contributing 0. When all seventeen fields are null
		// the result is super.hashCode() multiplied by 31 seventeen times, with int overflow
		// wrapping. The fields covered match the ones equals compares, so objects that are equal
		// get the same hash.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((className == null) ? 0 : className.hashCode());
		result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
		result = prime * result + ((cue == null) ? 0 : cue.hashCode());
		result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
		result = prime * result + ((duration == null) ? 0 : duration.hashCode());
		result = prime * result + ((planndedDuration == null) ? 0 : planndedDuration.hashCode());
		result = prime * result + ((scte35Cmd == null) ? 0 : scte35Cmd.hashCode());
		result = prime * result + ((scte35Out == null) ? 0 : scte35Out.hashCode());
		result = prime * result + ((scte35In == null) ? 0 : scte35In.hashCode());
		result = prime * result + ((endOnNext == null) ? 0 : endOnNext.hashCode());
		result = prime * result + ((assetUri == null) ? 0 : assetUri.hashCode());
		result = prime * result + ((assetList == null) ? 0 : assetList.hashCode());
		result = prime * result + ((resumeOffset == null) ? 0 : resumeOffset.hashCode());
		result = prime * result + ((playoutLimit == null) ? 0 : playoutLimit.hashCode());
		result = prime * result + ((snap == null) ? 0 : snap.hashCode());
		result = prime * result + ((restict == null) ? 0 : restict.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{		
		try
		{
			// The superclass comparison runs first; any mismatch there returns false before the
			// cast below is reached.
			if (!super.equals(obj))
				return false;
			
			// Using &= instead of && evaluates all seventeen objectEquals calls even after a
			// mismatch. The result is true only if every pair compares equal.
			boolean res = true;
			
			TagModelDateRange other = (TagModelDateRange) obj;
			res &= objectEquals(id, other.id);
			res &= objectEquals(className, other.className);
			res &= objectEquals(startDate, other.startDate);
			res &= objectEquals(cue, other.cue);
			res &= objectEquals(endDate, other.endDate);
			res &= objectEquals(duration, other.duration);
			res &= objectEquals(planndedDuration, other.planndedDuration);
			res &= objectEquals(scte35Cmd, other.scte35Cmd);
			res &= objectEquals(scte35Out, other.scte35Out);
			res &= objectEquals(scte35In, other.scte35In);
			res &= objectEquals(endOnNext, other.endOnNext);
			res &= objectEquals(assetUri, other.assetUri);
			res &= objectEquals(assetList, other.assetList);
			res &= objectEquals(resumeOffset, other.resumeOffset);
			res &= objectEquals(playoutLimit, other.playoutLimit);
			res &= objectEquals(snap, other.snap);
			res &= objectEquals(restict, other.restict);
			
			return res;
		}
		catch(NullPointerException e)
		{
			return false;
		}
	}
	
}
