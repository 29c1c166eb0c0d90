/*
 * An unchecked exception type in the admin package that adds nothing to RuntimeException.
 */
package com.lanteza.wms.admin;

public class AdminSharedObjectListener$NullPointerException extends RuntimeException
{
}
