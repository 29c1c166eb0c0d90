/*
 * An unchecked exception with no members and no message.
 */
package com.lanteza.wms.transport.media;

public class MediaTransportConfigurationOracleCloud$IOException extends RuntimeException
{
}
