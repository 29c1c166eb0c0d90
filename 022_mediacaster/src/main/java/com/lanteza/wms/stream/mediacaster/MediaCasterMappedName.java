package com.lanteza.wms.stream.mediacaster;

/** A play request's name and play values after the media caster name mapping (MediaStreamMediaCasterUtils.mapMediaCasterName). */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	/**
	 * These are the defaults until the mapping sets them: playStart 0, playLen -1, playTransition
	 * 0.
	 */
	public double playLen = -1;
	public int playTransition = 0;
}
