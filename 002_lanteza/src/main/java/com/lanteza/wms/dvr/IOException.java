/*
 * Unchecked; files importing java.io.IOException get that checked type instead.
 */
package com.lanteza.wms.dvr;

public class IOException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
