/*
 * Unchecked exception type declaring no members of its own.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class WindowPosition$Exception extends RuntimeException {
}
