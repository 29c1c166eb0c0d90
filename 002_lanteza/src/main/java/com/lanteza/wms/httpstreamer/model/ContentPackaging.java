/*
 * Declares an enum with no constants, so it has no values.
 */
package com.lanteza.wms.httpstreamer.model;

public enum ContentPackaging
{
}
