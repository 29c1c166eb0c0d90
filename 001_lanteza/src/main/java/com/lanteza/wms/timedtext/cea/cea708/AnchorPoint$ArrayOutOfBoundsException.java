/*
 * An unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class AnchorPoint$ArrayOutOfBoundsException extends RuntimeException {
}
