/*
 * Plain holder of one stream's descriptive metadata in public fields, with no behaviour of its
 * own: text items are strings and measured quantities are doubles.
 */
package com.lanteza.util;

// the common onMetaData values of a stream, as FLVUtils.getOnMetadataData reads them
public class OnMetadataBasic
{
	/**
	 * Text fields stay null when a value is absent, so readers must check them before use.
	 */
	public String author = null;
	public String copyright = null;
	public String description = null;
	public String keywords = null;
	public String rating = null;
	public String title = null;
	public String presetname = null;
	public String creationdate = null;
	public String videodevice = null;
	public String audiodevice = null;
	public String videocodecid = null;
	public String audiocodecid = null;
	/**
	 * Numeric fields start at 0, so 0 means either a real zero or a value never set; nothing here
	 * tells the two apart.
	 */
	public double framerate = 0;
	public double width = 0;
	public double height = 0;
	public double frameWidth = 0;
	public double frameHeight = 0;
	public double displayWidth = 0;
	public double displayHeight = 0;
	public double videodatarate = 0;
	public double videokeyframe_frequency = 0;
	public double avcprofile = 0;
	public double avclevel = 0;
	public double audiodatarate = 0;
	public double audiosamplerate = 0;
	public double audiochannels = 0;
	public double audioinputvolume = 0;
}
