/*
 * Named short codes for four caption data types, two NTSC fields and two DTVCC packet kinds, and
 * for the four caption channels CC1 to CC4, numbered from zero.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class CEA608Constants {
	public static final short CC_TYPE_NTSC_FIELD_1 = 0;
	public static final short CC_TYPE_NTSC_FIELD_2 = 1;
	public static final short CC_TYPE_DTVCC_PACKET_DATA = 2;
	public static final short CC_TYPE_DTVCC_PACKET_START = 3;
	
	public static final short CC_CHANNEL_CC1 = 0;
	public static final short CC_CHANNEL_CC2 = 1;
	public static final short CC_CHANNEL_CC3 = 2;
	public static final short CC_CHANNEL_CC4 = 3;
}
