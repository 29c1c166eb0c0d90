/*
 * Declares an interface with no methods.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerTranscoderVODIndex
{
}
