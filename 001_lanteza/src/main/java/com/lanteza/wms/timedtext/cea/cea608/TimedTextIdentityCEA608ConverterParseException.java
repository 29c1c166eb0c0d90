/*
 * Unchecked exception with no members; the converter's init catches it and ignores it.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class TimedTextIdentityCEA608ConverterParseException extends RuntimeException {
}
