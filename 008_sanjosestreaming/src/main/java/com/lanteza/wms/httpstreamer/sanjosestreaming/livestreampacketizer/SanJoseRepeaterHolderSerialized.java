package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * A SanJoseRepeaterHolder as header and data slices, as the live repeater player sends it
 */
public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
