/*
 * An empty unchecked exception type that adds no fields, constructors or methods to
 * RuntimeException.
 */
package com.lanteza.wms.sharedobject;

public class SharedObjects$NullPointerException extends RuntimeException
{
}
