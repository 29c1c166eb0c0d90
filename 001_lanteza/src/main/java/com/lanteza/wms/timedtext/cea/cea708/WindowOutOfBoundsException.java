/*
 * Unchecked exception with no message, caught and silenced throughout Window.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class WindowOutOfBoundsException extends RuntimeException
{
}
