package com.lanteza.wms.response;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

// the streams that have media to send to a client in this round
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// A stream added twice in one round is played only once.
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return !streams.isEmpty();
	}

	public synchronized int size()
	{
		return streams.size();
	}

	// each stream's player writes its packets; the output stream is told when the round starts and stops
	public synchronized int output(IFasterByteArrayOutputStream out, Client client)
	{
		int size = 0;
		// The hooks run only when out implements IMediaStreamOutputControl, and each start is
		// followed by its stop.
		IMediaStreamOutputControl control = out instanceof IMediaStreamOutputControl ? (IMediaStreamOutputControl) out : null;
		if (control != null)
			control.startResponseStreams(client, this);
		for (IMediaStream stream : streams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// Streams without a player are skipped, and the clear below drops them along with the
			// rest.
			if (player == null)
				continue;
			if (control != null)
				control.startStreamPlay(stream);
			// Each stream gets a fresh long[3]; nothing reads it afterwards.
			size += player.play(out, stream.getRespAMFVideoObj(), stream.getRespAMFAudioObj(), stream.getRespAMFDataObj(), new long[3]);
			if (control != null)
				control.stopStreamPlay(stream);
		}
		if (control != null)
			control.stopResponseStreams(client, this);
		streams.clear();
		return size;
	}
}
