/*
 * An empty unchecked exception type; it only extends RuntimeException.
 */
package com.lanteza.wms.admin;

public class AdminVHostListener$IOException extends RuntimeException
{
}
