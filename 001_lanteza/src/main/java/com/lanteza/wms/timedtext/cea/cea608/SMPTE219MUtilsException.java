/*
 * Unchecked exception with no members; the one-argument SEI conversion catches it and returns
 * null.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class SMPTE219MUtilsException extends RuntimeException {
}
