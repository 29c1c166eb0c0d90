/*
 * Unchecked exception with only the implicit no-argument constructor.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

public class WowzaVideoStreamTargetParseException extends RuntimeException {

}
