/*
 * An unchecked exception with no fields, constructors or message.
 */
package com.lanteza.wms.media.webm;

public class WebMUtils$Exception extends RuntimeException
{
}
