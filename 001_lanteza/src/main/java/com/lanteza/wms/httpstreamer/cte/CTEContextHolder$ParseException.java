/*
 * Unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.httpstreamer.cte;

public class CTEContextHolder$ParseException
        extends RuntimeException {
}
