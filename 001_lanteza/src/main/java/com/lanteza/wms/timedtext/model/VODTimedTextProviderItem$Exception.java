/*
 * Unchecked exception type that adds no fields, constructors or methods.
 */
package com.lanteza.wms.timedtext.model;

public class VODTimedTextProviderItem$Exception extends RuntimeException
{
}
