/*
 * An unchecked exception with no fields; SRTSocketNotifier callbacks catch and ignore it.
 */
package com.lanteza.wms.protocol.srtListener;

public class SRTSocketNotifier$ParseException extends RuntimeException
{
}
