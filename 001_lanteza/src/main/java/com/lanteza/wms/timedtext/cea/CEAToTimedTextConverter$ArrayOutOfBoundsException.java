/*
 * Unchecked exception type with no message or fields of its own.
 */
package com.lanteza.wms.timedtext.cea;

public class CEAToTimedTextConverter$ArrayOutOfBoundsException extends RuntimeException
{
}
