/*
 * The flags start false and the numbers start at 0, -1 or null. A caller can therefore tell a
 * field that was never set from one that was read.
 */
package com.lanteza.wms.transport.mpeg2;

// Fields of a transport stream packet's adaptation field (ISO/IEC 13818-1 2.4.3.4), filled by MPEG2Packet.adaptationFieldRead()
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	/**
	 * -1 marks a clock value that has not been set; the matching flag says whether the field
	 * carried it.
	 */
	public long pcrClock90 = -1;
	public long pcrClock27 = -1;
	public long opcrClock90 = -1;
	public long opcrClock27 = -1;

	/**
	 * The splice countdown, which is only meaningful when splicingPoint is set.
	 */
	public int splicCountdown = 0;

	/**
	 * Private data bytes and their length; privateData stays null when the field holds none.
	 */
	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;
}
