package com.lanteza.wms.response;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IFasterByteArrayOutputStream;

// the messages waiting to be sent to a client; one marked doBreak ends a round of output
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return !functions.isEmpty();
	}

	public synchronized int size()
	{
		return functions.size();
	}

	/**
	 * Writes messages from the front, in order, and stops after one marked doBreak; the rest stay
	 * for the next call. Returns the total bytes written.
	 */
	public synchronized int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		int size = 0;
		while (!functions.isEmpty())
		{
			ResponseFunction function = functions.remove(0);
			size += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return size;
	}
}
