/*
 * Unchecked exception with no members, caught inside WindowAttributes.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class WindowAttributes$ArrayOutOfBoundsException extends RuntimeException {
}
