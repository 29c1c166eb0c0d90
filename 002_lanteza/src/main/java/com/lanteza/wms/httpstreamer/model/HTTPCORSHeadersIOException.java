/*
 * Declares an unchecked exception, since it extends RuntimeException.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPCORSHeadersIOException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
