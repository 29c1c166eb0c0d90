/*
 * Stateless unchecked exception that AMFDataArray's methods catch to return default values.
 */
package com.lanteza.wms.amf;

public class AMFDataArrayNullPointerException extends RuntimeException {
}
