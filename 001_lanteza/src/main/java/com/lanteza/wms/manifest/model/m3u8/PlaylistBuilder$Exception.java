/*
 * An unchecked exception with no members of its own, so it carries no message.
 */
package com.lanteza.wms.manifest.model.m3u8;

public class PlaylistBuilder$Exception extends RuntimeException
{
}
