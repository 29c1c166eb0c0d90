/*
 * Holds one key request and its result. The identity fields (name, position, session and type)
 * drive equals and the position id, while the key data and access time are filled in by the
 * prefetch runner.
 */
package com.lanteza.wms.drm.module.verimatrix;

import java.util.Objects;

public class VerimatrixResource
{
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	
	int resourceType = RESOURCE_TYPE_CUPERTINO;
	String resourceName = null;
	long position = 0;
	String sessionId = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	/**
	 * -1 until a key is stored; the prefetch runner then sets it to the current time in
	 * milliseconds.
	 */
	long lastAccessTime = -1;
	String keyId = null;
	String laUrl = null;
	String lauUrl = null;
	String extraInfo = null;
	
	public VerimatrixResource()
	{
	}

	public VerimatrixResource(String resourceName, long position, String sessionId)
	{
		this.resourceName = resourceName;
		this.position = position;
		this.sessionId  = sessionId;
		this.resourceType = RESOURCE_TYPE_CUPERTINO;
	}

	public VerimatrixResource(String resourceName, long position, String sessionId, int resourceType)
	{
		this.resourceName = resourceName;
		this.position = position;
		this.sessionId  = sessionId;
		this.resourceType = resourceType;
	}

	@Override
	public boolean equals(Object o)
	{
    	// Only the four identity fields are compared, so two objects with different keys or
    	// locations still match. This is what lets the fetch queue skip duplicates.
    	if (!(o instanceof VerimatrixResource))
    		return false;
    	
    	VerimatrixResource res = (VerimatrixResource)o;
    	return	Objects.equals(this.resourceName, res.resourceName) && 
    			(this.position == res.position) &&
    			Objects.equals(this.sessionId, res.sessionId) &&
    			(this.resourceType == res.resourceType);
	}

	/**
	 * Builds sessionId:resourceName:position followed by a suffix picked by type. For session s1,
	 * resource r and position 5 the id starts with s1:r:5:, and a null session becomes the text
	 * null through string concatenation.
	 */
	public static String getPositionId(String resourceName, long position, String sessionId, int resourceType)
	{
		return sessionId+":"+resourceName+":"+position+":"+(resourceType == RESOURCE_TYPE_SMOOTH ? com.lanteza.util.JSON.concat("2/,+1.", 21 * 29) : com.lanteza.util.Base64.endsWith(45 * 31, "0!%3%,044"));
	}
	
	public String getPositionId()
	{
		return sessionId+":"+resourceName+":"+position+":"+(this.resourceType == RESOURCE_TYPE_SMOOTH ? com.lanteza.util.Base64.endsWith(-27 - 46, "") : com.lanteza.util.Base64.endsWith(-31 - 13, "7 &2*-353"));
	}
}
