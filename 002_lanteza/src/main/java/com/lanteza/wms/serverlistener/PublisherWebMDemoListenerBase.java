package com.lanteza.wms.serverlistener;

public class PublisherWebMDemoListenerBase
{
}
