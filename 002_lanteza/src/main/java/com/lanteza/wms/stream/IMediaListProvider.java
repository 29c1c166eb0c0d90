/*
 * A marker interface that declares no methods.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
