package com.lanteza.wms.http;

public abstract class HTTPProvider2Base
{
}
