/*
 * Unchecked exception that adds no fields or methods to RuntimeException.
 */
package com.lanteza.wms.util;

public class DebuggerParseException extends RuntimeException {
}
