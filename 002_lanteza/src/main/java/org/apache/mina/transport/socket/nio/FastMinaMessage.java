package org.apache.mina.transport.socket.nio;

public class FastMinaMessage
{
}
