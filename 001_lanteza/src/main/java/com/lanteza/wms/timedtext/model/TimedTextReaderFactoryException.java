/*
 * Unchecked exception with no members, caught by the factory's getInstance methods to return null.
 */
package com.lanteza.wms.timedtext.model;

public class TimedTextReaderFactoryException extends RuntimeException
{

}
