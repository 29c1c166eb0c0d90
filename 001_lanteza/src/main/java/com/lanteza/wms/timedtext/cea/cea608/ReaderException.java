/*
 * An unchecked exception type that adds no fields, constructors or behaviour.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class ReaderException extends RuntimeException {
}
