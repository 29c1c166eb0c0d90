/*
 * An unchecked exception with no members and no message.
 */
package com.lanteza.wms.websocket.streamer;

public class HTTPStreamer$NullPointerException extends RuntimeException
{
}
