/*
 * Unchecked exception class; it declares no members of its own.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class ToggleWindowsCommandException extends RuntimeException
{}
