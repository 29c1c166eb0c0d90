/*
 * Unchecked exception type that run, setVhost and close catch and ignore.
 */
package com.lanteza.wms.protocol.srtListener;

public class SRTSocketListenerModeException extends RuntimeException  {

}
