/*
 * Unchecked exception with no state; its serial version id is fixed at 1.
 */
package com.lanteza.wms.transport.mpeg2;

public class MP4AudioDescriptor$IOException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
