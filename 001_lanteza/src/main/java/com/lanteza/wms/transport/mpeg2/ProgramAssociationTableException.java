/*
 * Unchecked exception type with no members, caught by ProgramAssociationTable's equals methods.
 */
package com.lanteza.wms.transport.mpeg2;

public class ProgramAssociationTableException extends RuntimeException {

}
