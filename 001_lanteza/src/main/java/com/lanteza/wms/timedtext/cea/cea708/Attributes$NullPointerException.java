/*
 * An unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class Attributes$NullPointerException extends RuntimeException {
}
