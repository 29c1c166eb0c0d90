/*
 * Builds a MINA demultiplexing codec factory that registers MediaCasterDecoder and
 * MediaCasterEncoder by class and logs once when constructed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.concat("", 51 * 41));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);	
	}
}
