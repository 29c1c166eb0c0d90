/*
 * Unchecked exception subclass that adds no fields, constructors or message.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class PenLocationException extends RuntimeException {
}
