package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * State of one MP4 fragment write: the start offsets of the boxes that are open, so that each box's
 * size can be written when it is closed.
 */
public class MP4FragmentWriterContext
{
	/**
	 * The last start pushed is popped first, so nested boxes close innermost first. A pop with
	 * none open throws NoSuchElementException.
	 */
	private Deque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int loc)
	{
		startLocs.push(loc);
	}

	public int popStartLoc()
	{
		return startLocs.pop();
	}
}
