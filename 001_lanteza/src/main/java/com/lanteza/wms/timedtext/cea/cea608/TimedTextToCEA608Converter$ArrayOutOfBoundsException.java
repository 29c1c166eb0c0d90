/*
 * Unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class TimedTextToCEA608Converter$ArrayOutOfBoundsException extends RuntimeException {}
