/*
 * Stores the fields of an ALS configuration as properties, together with the raw configuration
 * bytes, without checking any value. Every field can be set; only some of them can also be read
 * back through a getter. Fields start at Java defaults: zero, false or null.
 */
package com.lanteza.wms.media.als;

// the ALSSpecificConfig of an MPEG-4 ALS (lossless audio) stream
public class ALSFrame
{
	/**
	 * Read back through getALSoffSetMarker, alongside the header size set by
	 * setALSFrameHeaderSize.
	 */
	private int vALSoffSetMarker;
	private int vALSFrameHeaderSize;
	private String vALSID;
	/**
	 * A long holds any unsigned 32-bit value without turning negative.
	 */
	private long vSampleRate;
	/**
	 * Total sample count, also kept in a long for the same reason.
	 */
	private long vSamples;
	private int vChannels;
	private int vFileType;
	private int vBPP;
	/**
	 * Tells whether samples are floating point; the integer sample width is kept separately in
	 * vBPP.
	 */
	private boolean vFloatingP;
	private boolean vBigEndianSamples;
	private int vFrameLength;
	/**
	 * Read back through getSeekInfo; the companion location field below has its own getter.
	 */
	private int vSeekInfo;
	private int vSeekLocation;
	private boolean vAdaptiveOrder;
	private int vCodingTable;
	private boolean vPitch;
	private int vPredictorOrder;
	private int vBlockSwitch;
	private boolean vBGMORRICE;
	private boolean vSubBlock;
	private boolean vJointStereo;
	private boolean vMultiChannelConfig;
	/**
	 * Only a flag; the configuration value that goes with it lives in vChannelConfigData.
	 */
	private boolean vChannelConfig;
	private boolean vChannelSort;
	private boolean vCRC;
	private boolean vRLSMS;
	private boolean vAux;
	private int vChannelConfigData;
	/**
	 * Header and trailer sizes are longs, so they can hold large unsigned values.
	 */
	private long vHeaderSize;
	private long vTrailerSize;
	/**
	 * Holds the caller's array itself, since setRawConfig does not copy it. Later writes to that
	 * array show through here.
	 */
	private byte[] vRawConfig;

	public int getALSoffSetMarker()
	{
		return vALSoffSetMarker;
	}

	public void setALSoffSetMarker(int value)
	{
		this.vALSoffSetMarker = value;
	}

	public void setALSFrameHeaderSize(int value)
	{
		this.vALSFrameHeaderSize = value;
	}

	public void setALSID(String value)
	{
		this.vALSID = value;
	}

	public long getSampleRate()
	{
		return vSampleRate;
	}

	public void setSampleRate(long value)
	{
		this.vSampleRate = value;
	}

	public void setSamples(long value)
	{
		this.vSamples = value;
	}

	public int getChannels()
	{
		return vChannels;
	}

	public void setChannels(int value)
	{
		this.vChannels = value;
	}

	public void setFileType(int value)
	{
		this.vFileType = value;
	}

	public void setBPP(int value)
	{
		this.vBPP = value;
	}

	public void setFloatingP(boolean value)
	{
		this.vFloatingP = value;
	}

	public void setBigEndianSamples(boolean value)
	{
		this.vBigEndianSamples = value;
	}

	public void setFrameLength(int value)
	{
		this.vFrameLength = value;
	}

	public int getSeekInfo()
	{
		return vSeekInfo;
	}

	public void setSeekInfo(int value)
	{
		this.vSeekInfo = value;
	}

	public int getSeekLocation()
	{
		return vSeekLocation;
	}

	public void setSeekLocation(int value)
	{
		this.vSeekLocation = value;
	}

	public void setAdaptiveOrder(boolean value)
	{
		this.vAdaptiveOrder = value;
	}

	public void setCodingTable(int value)
	{
		this.vCodingTable = value;
	}

	public void setPitch(boolean value)
	{
		this.vPitch = value;
	}

	public void setPredictorOrder(int value)
	{
		this.vPredictorOrder = value;
	}

	public void setBlockSwitch(int value)
	{
		this.vBlockSwitch = value;
	}

	public void setBGMORRICE(boolean value)
	{
		this.vBGMORRICE = value;
	}

	public void setSubBlock(boolean value)
	{
		this.vSubBlock = value;
	}

	public void setJointStereo(boolean value)
	{
		this.vJointStereo = value;
	}

	public void setMultiChannelConfig(boolean value)
	{
		this.vMultiChannelConfig = value;
	}

	/**
	 * Returns the flag only; the value given to setChannelConfigData is a separate field.
	 */
	public boolean getChannelConfig()
	{
		return vChannelConfig;
	}

	public void setChannelConfig(boolean value)
	{
		this.vChannelConfig = value;
	}

	public boolean getChannelSort()
	{
		return vChannelSort;
	}

	public void setChannelSort(boolean value)
	{
		this.vChannelSort = value;
	}

	public boolean getCRC()
	{
		return vCRC;
	}

	public void setCRC(boolean value)
	{
		this.vCRC = value;
	}

	public void setRLSMS(boolean value)
	{
		this.vRLSMS = value;
	}

	public boolean getAux()
	{
		return vAux;
	}

	public void setAux(boolean value)
	{
		this.vAux = value;
	}

	public void setChannelConfigData(int value)
	{
		this.vChannelConfigData = value;
	}

	public void setHeaderSize(long value)
	{
		this.vHeaderSize = value;
	}

	public void setTrailerSize(long value)
	{
		this.vTrailerSize = value;
	}

	/**
	 * Stores the reference as given, and null is accepted.
	 */
	public void setRawConfig(byte[] value)
	{
		this.vRawConfig = value;
	}
}
