package com.lanteza.wms.timedtext.cea;

/**
 * Unchecked exception type with no fields; getSCCRepresentation returns null when it is caught.
 */
public class TimedTextCEA$NullPointerException extends RuntimeException
{
}
