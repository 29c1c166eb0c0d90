/*
 * Single-method contract: resetTimecodes takes no arguments and returns nothing.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	void resetTimecodes();
}
