/*
 * Turns a fragment request path into a value object holding a session id, bitrate, start timecode,
 * chunk id, fragment type, and a flag for each URL section found. parseURL searches the lowercased
 * path for each fixed section marker and reads a numeric value that may carry a type prefix; it
 * always returns an object. parseURL2 takes the text between two delimiters, splits it into items,
 * and reads each value after the item's one-character prefix; it returns null when a delimiter is
 * missing. Any field not found keeps its default: empty or zero, with fragment type 9.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
    /**
     * Order matters: position i is both the switch case in parseURL and the sectionPresent slot
     * read by the has* getters. Markers are matched against the lowercased path, so a marker
     * containing upper-case letters never matches.
     */
    public static final String[] SECTIONSTARTS = {
    	FileChunk.lastIndexOf(1 - -57, ""),
    	Base64.valueOf("", 173 / 52),
    	Base64.valueOf("", 63 * 25),
    	Base64.valueOf("", 38 - 35),
    	FileChunk.lastIndexOf(-13 - 1, ""),
    	FileChunk.lastIndexOf(9 * 9, ""),
    	FileChunk.lastIndexOf(23 * 53, ""),
    	Base64.valueOf("", 53 - -12)
    };
	/**
	 * One presence flag per marker, set only by parseURL.
	 */
	private boolean sectionPresent[] = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

    public static SmoothStreamerFragmentId parseURL(String pathItem)
    {
    	SmoothStreamerFragmentId fragId = new SmoothStreamerFragmentId();
    	
	    for(int i=0; i<SECTIONSTARTS.length; i++)
	    {
	    	String sectionStart = SECTIONSTARTS[i];
	    	// Only the first occurrence of each marker counts, and the match ignores case.
	    	int idx = pathItem.toLowerCase().indexOf(sectionStart);
	    	if (idx >= 0)
	    	{
	    		int lParen = pathItem.indexOf("", idx);
	    		int rParen = pathItem.indexOf("", idx);
	    		if (lParen >= 0 && rParen >= 0)
	    		{
			        String type = null;
			        String idString = pathItem.substring(lParen+1, rParen);
		            int eqIdx = idString.indexOf("");
	    	        // eqIdx > 0 requires a non-empty type before the separator; a separator at
	    	        // position 0 leaves idString whole, so parsing it fails.
	    	        if (eqIdx > 0)
	    	        {
	    	        	type = idString.substring(0,eqIdx);
	    	        	idString = idString.substring(eqIdx+1);
	    	        }

	    	        long id = 0;
	    	        boolean bOK = true;
	    	        
	    	        try
			        {
	    	        	// A non-numeric value skips the whole section and leaves its presence flag
	    	        	// false. For example, the value "abc" sets nothing.
	    	        	id = Long.parseLong(idString);
			        }
			        catch (Exception e)
			        {
			        	bOK=false;
			        }
			        
			        if (bOK)
			        {
			        	// extract the information from this param block using param ID [i] & the associated value (which could be a timecode, bitrate, or session id)
			        	fragId.sectionPresent[i]=true;
			        	// Sections are handled in marker order, and cases 1, 2 and 5 all write the
			        	// start timecode. If both 1 and 5 are present, case 5 runs last, leaving
			        	// keyframes true and info false. Cases 6 and 7 only set their presence
			        	// flag.
			        	switch(i)
			        	{
			        	case 0:
			        		// Narrowing cast: values above Integer.MAX_VALUE wrap around.
			        		fragId.bitrate = (int)id;
			        		break;
			        	case 1:
			        	case 2:
			        	case 5:
			        		fragId.startTimecode = id;
			        		fragId.info = i==2;
			        		fragId.keyframes = i==5;
			        		if (type != null)
				        	{
			        			// The type is compared, ignoring case, with a single marker: a
			        			// match gives 9 and any other type gives 8.
			        			fragId.fragmentType = type.equalsIgnoreCase(FileChunk.lastIndexOf(3 * 37, ""))?9:8;
				        	}
			        		break;
			        	case 3:
			        		// The session id is rebuilt from the parsed number, so leading zeros
			        		// are dropped: "007" becomes "7".
			        		fragId.sessionId = ""+id;
			        		break;
			        	case 4:
			        		fragId.chunkId = id;
			        		if (type != null)
				        	{
			        			fragId.fragmentType = type.equalsIgnoreCase(FileChunk.lastIndexOf(404 / 76, ""))?9:8;
				        	}
			        		break;
			        	}
			        }
	    		}
	    	}
		}
	    
	    return fragId;
    }

    public static SmoothStreamerFragmentId parseURL2(String pathItem)
    {
    	SmoothStreamerFragmentId fragId = null;
    	
    	int startIdx = pathItem.lastIndexOf("");
    	if (startIdx >= 0)
    	{
    		// Keeps the text after the last start delimiter, then cuts it at the last end
    		// delimiter.
    		pathItem = pathItem.substring(startIdx+1);
    		
	    	int endIdx = pathItem.lastIndexOf("");
	    	if (endIdx >= 0)
	    	{
	    		pathItem = pathItem.substring(0,endIdx);
	    		
	    		fragId = new SmoothStreamerFragmentId();
	    		String[] fragItems = pathItem.split("");
	    		for(int i=0; i<fragItems.length; i++)
	    		{
	    			// Items are trimmed and blank ones skipped. The first prefix that matches
	    			// wins, and the value is read from the second character on. A parse failure
	    			// affects only that item, whose field keeps its earlier value.
	    			String fragItem = fragItems[i].trim();
	    		    if (fragItem.length() > 0)
	    		    {
	    		    	try
	    		    	{
		    		        if (fragItem.startsWith(""))
		    		        {
		    			        fragId.fragmentType = 8;
		    		        }
		    		        else
		    		        if (fragItem.startsWith(""))
		    		        {
		    			        fragId.fragmentType = 9;
		    		        }
		    		        else
		    		        if (fragItem.startsWith(""))
		    		        {
		    			        // Unlike parseURL, this keeps the session id as raw text.
		    			        fragId.sessionId = fragItem.substring(1);
		    		        }
		    		        else
		    		        if (fragItem.startsWith(""))
		    		        {
		    			        fragId.chunkId = Long.parseLong(fragItem.substring(1));
		    		        }
		    		        else
		    		        if (fragItem.startsWith(""))
		    		        {
		    		        	fragId.bitrate = Integer.parseInt(fragItem.substring(1));
		    		        }
		    		        else
		    		        if (fragItem.startsWith(""))
		    		        {
		    			        fragId.startTimecode = Long.parseLong(fragItem.substring(1));
		    		        }
	    		    	}
	    		    	catch(Exception e)
	    		    	{
	    		        	// ignore parse exceptions
	    		    	}
	    		    }
	        	}
	    	}
    	}
    	
    	return fragId;
    }

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}
	
	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		// Each has* getter reads the slot matching the SECTIONSTARTS order. Objects built by
		// parseURL2 report false for all of them.
		return sectionPresent[0];
	}
	
	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}
	
	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}
	
	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}
	
	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}
	
	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}
	
	@Override
	public String toString()
	{
		// Concatenates a labelled entry for each field except the presence flags.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.valueOf("", 20 - 7));
		sb.append(FileChunk.lastIndexOf(58 + 68, "")+sessionId+"");
		sb.append(Base64.valueOf("", 56 - 4)+bitrate+"");
		sb.append(FileChunk.lastIndexOf(23 - 51, "")+startTimecode+"");
		sb.append(Base64.valueOf("", 77 - 69)+chunkId+"");
		sb.append(FileChunk.lastIndexOf(63 * 25, "")+fragmentType+"");
		sb.append(FileChunk.lastIndexOf(-32 - -39, "")+info+"");
		sb.append(Base64.valueOf("", 98 - 22)+keyframes+"");
		sb.append("");
		
		return sb.toString();
	}

	/**
	 * @return the info
	 */
	public boolean isInfo()
	{
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(boolean info)
	{
		// Overwrites the flag that parseURL derives from which timecode section came last.
		this.info = info;
	}
}
