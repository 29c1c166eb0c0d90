/*
 * Unchecked exception; deleteStream catches it and returns null instead of messages.
 */
package com.lanteza.wms.http.streammanager;

public class StreamManagerNullPointerException extends RuntimeException
{
}
