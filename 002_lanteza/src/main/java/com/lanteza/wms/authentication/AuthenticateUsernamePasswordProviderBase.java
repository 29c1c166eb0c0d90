package com.lanteza.wms.authentication;

public abstract class AuthenticateUsernamePasswordProviderBase
{
}
