package com.lanteza.wms.mediareader.webm;

public class WebMReaderParserNotifyBase
{
}
