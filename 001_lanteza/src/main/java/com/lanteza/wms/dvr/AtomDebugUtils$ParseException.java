/*
 * Unchecked exception with no members; AtomDebugUtils catches it to return null or print nothing.
 */
package com.lanteza.wms.dvr;

public class AtomDebugUtils$ParseException
  extends RuntimeException
{}
