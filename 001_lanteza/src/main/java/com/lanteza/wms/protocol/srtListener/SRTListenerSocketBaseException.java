/*
 * Unchecked exception type that this package's socket helpers catch to return default values.
 */
package com.lanteza.wms.protocol.srtListener;

public class SRTListenerSocketBaseException extends RuntimeException {

}
