/*
 * Empty unchecked exception; the session service catches it and then returns false, zero or
 * nothing.
 */
package com.lanteza.wms.httpstreamer.cte;

public class HTTPCTESessionService$ParseException extends RuntimeException {

}
