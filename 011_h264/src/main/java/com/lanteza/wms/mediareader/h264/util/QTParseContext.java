/*
 * Carries the client id, the index buffer size, whether to parse audio and video tracks, and an
 * index file reader through one parse; each getter returns what its setter stored. The two
 * counters only grow: incIndexRefCount adds one per call. getAndIncTrackIndex returns the value
 * before its increment, handing out 0, 1, 2 and so on, so each track gets a distinct index.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// settings and counters shared by the parse of one MP4 file
public class QTParseContext
{
	/**
	 * Stays -1 until a client id is set.
	 */
	private int clientId = -1;
	private int indexBufferSize = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
