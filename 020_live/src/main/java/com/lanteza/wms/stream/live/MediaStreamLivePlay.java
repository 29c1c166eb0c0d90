package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/** Plays a published live stream to its client through a LivePlayer. */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The player must exist before super.init, because that method calls player.init.
		player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
