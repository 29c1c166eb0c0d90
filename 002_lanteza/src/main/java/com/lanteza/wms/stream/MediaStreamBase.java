package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder of the server's name strings and of its server info table, which the licence checks read.
 * Nothing in this build fills the table: the checks that read it stay in force.
 */
public class MediaStreamBase
{
	public static final String productName = "";
	public static final String serverName = "";
	public static final String p = "";

	/**
	 * final fixes only the reference; the map itself stays mutable and is shared by every class
	 * that reads it.
	 */
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
