/*
 * Holds the play items shared between the code that queues them and the player. Each method locks
 * the list, and get answers null for an index out of range rather than throwing.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/** The items a file stream plays one after the other. */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized PlaylistNode get(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
