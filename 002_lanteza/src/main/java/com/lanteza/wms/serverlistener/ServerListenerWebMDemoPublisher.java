package com.lanteza.wms.serverlistener;

public class ServerListenerWebMDemoPublisher
{
}
