/*
 * Unchecked exception with no members, caught inside WindowStyle.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class WindowStyle$ArrayOutOfBoundsException  extends RuntimeException {
}
