package com.lanteza.wms.request;

public class RequestConnectHandshakeCrypto
{
}
