/*
 * Declares an unchecked exception with only the default constructor.
 */
package com.lanteza.wms.timedtext.cea;

public class CEASEIMessageUtilsException extends RuntimeException {

}
