/*
 * Marker runtime exception with no fields or message, thrown by bit-reading code.
 */
package com.lanteza.wms.media.latm;

@SuppressWarnings("serial")
public class LATMException extends RuntimeException
{
}
