/*
 * Resolves a requested name per application instance, separately for play and for stream use.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	String resolvePlayAlias(IApplicationInstance appInstance, String name);
	String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
