/*
 * Mutable holder for a caption data packet's header fields plus a fragment pointing at its user
 * data, which SMPTE219MUtils copies into SEI byte arrays.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.util.IPacketFragment;

public class SMPTE219MPacket {
	public int cdp_id = 0;
	public int cdp_data_count = 0;
	public int cdp_flags = 0;
	public int cdp_counter = 0;
    public boolean cdp_timecode_added = false;
    public int cdp_data_section = 0;
    public IPacketFragment user_data_type_structure = null;
    public static final Class<SMPTE219MPacket> CLASS = SMPTE219MPacket.class;
    public static final String CLASSNAME = "";
}
