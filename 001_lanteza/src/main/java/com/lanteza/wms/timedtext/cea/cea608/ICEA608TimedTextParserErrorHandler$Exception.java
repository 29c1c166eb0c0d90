/*
 * Unchecked exception type with no fields, constructors or methods.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class ICEA608TimedTextParserErrorHandler$Exception extends RuntimeException {
}
