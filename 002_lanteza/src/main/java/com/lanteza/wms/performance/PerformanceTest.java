package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

// one configured performance test: its key, value and properties
public class PerformanceTest
{
	private String key;
	private String value;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
