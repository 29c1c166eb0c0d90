/*
 * Unchecked exception type with no added fields or constructors.
 */
package com.lanteza.wms.sharedobject;

public class SharedObjectSlotIOException extends RuntimeException { }
