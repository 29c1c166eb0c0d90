package com.lanteza.wms.http;

// the name that some providers extend; the base itself is HTTProvider2Base
public abstract class HTTPProvider2Base extends HTTProvider2Base
{
}
