/*
 * Unchecked exception with no members; the preamble decoder catches it and returns null.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class PreambleAddressCodeException extends RuntimeException {
}
