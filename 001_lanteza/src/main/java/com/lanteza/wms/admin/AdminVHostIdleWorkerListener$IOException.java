/*
 * A RuntimeException subclass with no added fields, constructors or behaviour.
 */
package com.lanteza.wms.admin;

public class AdminVHostIdleWorkerListener$IOException extends RuntimeException
{
}
