/*
 * Declares an unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.util;

public class RequestUtils$ArrayOutOfBoundsException extends RuntimeException {

}
