package com.lanteza.wms.mediacaster;

/**
 * Hands out the ids of a virtual host's media casters, counting up from a start value.
 */
public class MediaCasterID
{
	private int mediaCasterID;

	public MediaCasterID(int startID)
	{
		this.mediaCasterID = startID;
	}

	public int incMediaCasterID()
	{
		// Returns the current id, then counts up, so the first call gives startID.
		return mediaCasterID++;
	}
}
