/*
 * Unchecked exception type that adds no members of its own.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class CEA608LiveAMFDecoder$NullPointerException extends RuntimeException {}
