/*
 * Unchecked exception type that adds no fields or methods to RuntimeException.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class TimedTextCEA608SetIOException extends RuntimeException {
}
