/*
 * An opaque reader position that can only report whether it is valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	boolean isValid();
}
