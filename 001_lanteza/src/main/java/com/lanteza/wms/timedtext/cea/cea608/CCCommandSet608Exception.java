/*
 * Unchecked exception type that adds no fields or constructors.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class CCCommandSet608Exception extends RuntimeException {
}
