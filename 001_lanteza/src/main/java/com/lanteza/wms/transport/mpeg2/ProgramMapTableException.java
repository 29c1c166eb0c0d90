/*
 * Unchecked exception type with no members, caught in ProgramMapTable and StreamInfo methods.
 */
package com.lanteza.wms.transport.mpeg2;

public class ProgramMapTableException extends RuntimeException {

}
