/*
 * Declares an unchecked exception that adds nothing beyond RuntimeException's defaults.
 */
package com.lanteza.wms.dvr;

public class DvrRecordingsLoader$ParseException extends RuntimeException {
	
}
