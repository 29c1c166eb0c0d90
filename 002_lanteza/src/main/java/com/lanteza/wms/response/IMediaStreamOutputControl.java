/*
 * Hooks an output stream may implement. ResponseStreams.output calls the start and stop pair for a
 * round around the per-stream play pair.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams);

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams);

	public void startStreamPlay(IMediaStream stream);

	public void stopStreamPlay(IMediaStream stream);
}
