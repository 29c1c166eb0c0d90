package org.apache.mina.filter;

public class SSLFilter
{
}
