/*
 * An unchecked exception with only the implicit default constructor.
 */
package com.lanteza.wms.protocol.srtListener;

public class LiveMediaSRTListenerReceiver$IOException extends RuntimeException
{
}
