/*
 * An unchecked exception type that declares only a serial version id.
 */
package com.lanteza.wms.server;

public class ServerTuningHandler$NullPointerException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
