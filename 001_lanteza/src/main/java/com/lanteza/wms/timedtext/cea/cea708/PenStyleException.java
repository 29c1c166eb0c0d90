/*
 * Unchecked exception type that declares no members of its own.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class PenStyleException extends RuntimeException
{}
