package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/**
 * HTTP session of a direct stream
 */
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
}
