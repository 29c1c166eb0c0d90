/*
 * Unchecked exception type with no fields, message or constructors of its own.
 */
package com.lanteza.wms.security;

public class SecureURLParams$IOException extends RuntimeException
{
}
