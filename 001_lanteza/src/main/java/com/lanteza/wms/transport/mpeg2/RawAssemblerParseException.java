/*
 * Unchecked exception type declared with no fields, constructors or methods.
 */
package com.lanteza.wms.transport.mpeg2;

public class RawAssemblerParseException extends RuntimeException {

}
