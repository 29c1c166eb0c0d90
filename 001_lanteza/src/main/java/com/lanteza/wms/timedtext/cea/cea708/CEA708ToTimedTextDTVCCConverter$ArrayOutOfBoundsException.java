/*
 * An unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class CEA708ToTimedTextDTVCCConverter$ArrayOutOfBoundsException extends RuntimeException {
}
