package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/** The VOD transcoder encoders of a virtual host: released encoders wait here for reuse until the watchdog or shutdown ends them. */
public class TranscoderVODContext
{
	private IVHost vhost = null;
	private Object lock = new Object();
	private List<TranscoderVODEncoder> idleEncoders = new ArrayList<TranscoderVODEncoder>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/** hands out a released encoder, else a new one; it counts as active until the next watchdog round */
	public TranscoderVODEncoder getEncoder()
	{
		TranscoderVODEncoder encoder = null;
		synchronized(lock)
		{
			if (idleEncoders.size() > 0)
				encoder = idleEncoders.remove(idleEncoders.size() - 1);
		}
		if (encoder == null)
			encoder = new TranscoderVODEncoder(this);
		// Marked active so that, once released, it survives the next watchdog round.
		encoder.activate();
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		synchronized(lock)
		{
			// Releasing the same encoder twice keeps one entry, so the watchdog cannot shut it
			// down twice.
			if (!idleEncoders.contains(encoder))
				idleEncoders.add(encoder);
		}
	}

	/** ends the released encoders that were not used since the last round */
	public void doWatchdog()
	{
		synchronized(lock)
		{
			// Walks backwards so remove(i) does not shift entries not yet visited.
			for (int i = idleEncoders.size() - 1; i >= 0; i--)
			{
				TranscoderVODEncoder encoder = idleEncoders.get(i);
				// Two-round idle rule: an active encoder is only deactivated and ends next round
				// unless it is taken out again in between.
				if (!encoder.isActive())
				{
					encoder.shutdown();
					idleEncoders.remove(i);
				}
				else
					encoder.deactivate();
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			// Only idle encoders end here; ones handed out and not yet released are left to their
			// holders.
			for (TranscoderVODEncoder encoder : idleEncoders)
				encoder.shutdown();
			idleEncoders.clear();
		}
	}
}
