/*
 * A RuntimeException subclass that defines no members of its own.
 */
package com.lanteza.wms.admin;

public class AdminVHostItemListener$ParseException extends RuntimeException
{
}
