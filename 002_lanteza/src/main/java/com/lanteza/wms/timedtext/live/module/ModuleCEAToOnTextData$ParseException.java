/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package com.lanteza.wms.timedtext.live.module;

public class ModuleCEAToOnTextData$ParseException extends RuntimeException
{
}
