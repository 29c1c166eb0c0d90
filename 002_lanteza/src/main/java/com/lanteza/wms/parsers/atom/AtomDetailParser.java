package com.lanteza.wms.parsers.atom;

public class AtomDetailParser
{
}
