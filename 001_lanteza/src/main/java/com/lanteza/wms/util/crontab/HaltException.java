/*
 * Unchecked exception that most setters here catch before returning quietly.
 */
package com.lanteza.wms.util.crontab;

public class HaltException extends RuntimeException {

}
