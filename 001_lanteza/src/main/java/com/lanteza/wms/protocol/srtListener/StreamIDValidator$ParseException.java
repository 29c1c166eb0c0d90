/*
 * Empty unchecked exception that StreamIDValidator's two parsing helpers catch so they can return
 * a fallback value.
 */
package com.lanteza.wms.protocol.srtListener;

public class StreamIDValidator$ParseException extends RuntimeException
{
}
