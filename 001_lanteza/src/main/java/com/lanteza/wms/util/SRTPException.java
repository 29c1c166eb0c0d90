/*
 * Unchecked exception type that declares no members of its own.
 */
package com.lanteza.wms.util;

public class SRTPException
extends RuntimeException {

}
