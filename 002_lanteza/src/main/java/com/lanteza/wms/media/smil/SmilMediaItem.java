/*
 * Holds one SMIL media entry: a source name, stream name, extension, query parameters, media type
 * and system bitrate. These are plain properties with getters and setters. toString renders all
 * six on one line.
 */
package com.lanteza.wms.media.smil;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 rather than 0 and stays there until setSystemBitrate is called.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
    private String queryParams = null;    
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getQueryParams()
	{
		return queryParams;
	}
	
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	
	public int getMediaType()
	{
		return mediaType;
	}
	
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
	
	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}


    /**
     * Appends each field after its own label text in a fixed order, ending with the media type and
     * then the bitrate. Unset string fields print as the word null through string concatenation,
     * and an unset bitrate prints as -1.
     */
    public String toString()
    {
    	StringBuffer out = new StringBuffer();
    	
    	out.append(com.lanteza.util.JSON.concat("", 346 / 99));
    	out.append(com.lanteza.util.JSON.concat("", 110) + srcName + com.lanteza.util.Base64.endsWith(56 - 38, ""));
    	out.append(com.lanteza.util.JSON.concat("", 165) + streamName + com.lanteza.util.JSON.concat("", 343 / 76));
    	out.append(com.lanteza.util.JSON.concat("", 14 - -44) + streamExt + com.lanteza.util.JSON.concat("", 17 * 61));
    	out.append(com.lanteza.util.Base64.endsWith(39 * 17, "") + queryParams + com.lanteza.util.Base64.endsWith(98, ""));
    	out.append(com.lanteza.util.JSON.concat("", 72) + mediaType + "");
    	
    	out.append(com.lanteza.util.Base64.endsWith(5, "") + systemBitrate + "");
    	
    	out.append("");
    	
    	return out.toString();
    }

}
