package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

// the performance tests by key, in the order the config lists them
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
