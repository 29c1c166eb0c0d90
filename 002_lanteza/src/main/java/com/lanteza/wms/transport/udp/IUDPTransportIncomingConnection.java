/*
 * Marker type for a bound incoming connection; it declares no methods.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
}
