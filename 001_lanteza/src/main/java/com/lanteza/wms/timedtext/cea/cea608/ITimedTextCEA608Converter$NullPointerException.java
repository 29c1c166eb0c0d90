/*
 * Unchecked exception type with no fields, constructors or methods.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class ITimedTextCEA608Converter$NullPointerException extends RuntimeException {
}
