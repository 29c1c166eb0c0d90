package com.lanteza.wms.request;

public class RequestProcessFunctions
{
}
