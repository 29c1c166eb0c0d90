package com.lanteza.wms.request;

import com.lanteza.wms.client.IClient;

// a pluggable provider of the secure RTMP handshake, loaded by class name
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte[] generateServerHandshake(byte[] secret, IClient client, byte[] handshake, int offset, int clientHandshakeLocation);

	public byte getServerHandshakeType(byte rtmpVersion);
}
