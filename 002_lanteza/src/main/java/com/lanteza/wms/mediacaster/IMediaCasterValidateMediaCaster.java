/*
 * Hook for a validation pass over an application instance's media casters: start and stop bracket
 * the pass, and per-caster callbacks validate or reset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	void onValidateMediaCastersStart(IApplicationInstance appInstance);
	void onValidateMediaCastersStop(IApplicationInstance appInstance);
	boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
