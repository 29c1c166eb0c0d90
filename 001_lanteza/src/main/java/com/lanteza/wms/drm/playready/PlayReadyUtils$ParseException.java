/*
 * Unchecked exception with no members; PlayReadyUtils catches it and returns null instead.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadyUtils$ParseException
  extends RuntimeException
{}
