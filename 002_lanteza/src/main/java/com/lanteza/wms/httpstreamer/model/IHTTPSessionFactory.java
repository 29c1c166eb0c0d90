/*
 * Declares a factory that makes streamer session instances.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	public IHTTPStreamerSession createHTTPSessionInstance();
}
