/*
 * Unchecked exception with no members of its own, caught by the base reader's accessors.
 */
package com.lanteza.wms.timedtext.model;

public class TimedTextReaderBaseException extends RuntimeException
{

}
