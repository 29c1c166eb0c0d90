/*
 * Unchecked exception carrying no message or cause; only a no-argument constructor.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

@SuppressWarnings("serial")
public class StreamTargetInitException extends RuntimeException {

	public StreamTargetInitException() {
		super();
	}
}
