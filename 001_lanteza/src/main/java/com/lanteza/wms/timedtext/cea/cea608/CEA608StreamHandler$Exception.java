/*
 * Unchecked exception with no members; CEA608StreamHandler's methods catch it.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class CEA608StreamHandler$Exception extends RuntimeException {
}
