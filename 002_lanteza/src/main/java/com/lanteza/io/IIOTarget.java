/*
 * The single callback that IORequest.run invokes to do its I/O.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
