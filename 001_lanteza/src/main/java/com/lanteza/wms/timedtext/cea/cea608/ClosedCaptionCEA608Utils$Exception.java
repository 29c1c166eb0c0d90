/*
 * Unchecked exception type with no fields, constructors or methods.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class ClosedCaptionCEA608Utils$Exception extends RuntimeException {
}
