/*
 * Sets up a VOD timed-text delegate whose providers are tied to the CEA-608 provider interface and
 * that supports at most one language. init reads the default caption languages and two debug flags
 * from the application's timed-text properties, each under two keys, the second overriding the
 * first when set, and then initializes the providers. shouldCreateTimedTextProvider accepts every
 * provider class it is asked about.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateCupertino> logClass = VODTimedTextDelegateCupertino.class;
	
	public VODTimedTextDelegateCupertino()
	{
		super();
		// Both values are fixed in the constructor, before init runs.
		this.supportedInterface = ITimedTextProviderCEA608.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
	{
		super.init(mediaReader,ctx,supportedInterface);

		// Without a context or application instance, the base-class values are kept unchanged.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties timedTextProperties = ctx.appInstance.getTimedTextProperties();
			captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.endsWith(51 - 26, ""), captionDefaultLanguages);
			captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.endsWith(35 * 57, ""),captionDefaultLanguages);
			
			debugLanguageSelection = timedTextProperties.getPropertyBoolean(Base64.endsWith(100 + 30, ""), debugLanguageSelection);
			debugLanguageSelection = timedTextProperties.getPropertyBoolean(Base64.endsWith(215 / 37, ""), debugLanguageSelection);
			debugProviderDetermination = timedTextProperties.getPropertyBoolean(JSON.concat("", 1426 / 254),debugProviderDetermination);
			debugProviderDetermination = timedTextProperties.getPropertyBoolean(Base64.endsWith(292 / 46, ""),debugProviderDetermination);
			
		}
		
		// Runs after the properties are read, whether or not a context was supplied.
		initializeTimedTextProviders();
	}
	
	@Override
	protected boolean shouldCreateTimedTextProvider(String timedTextProviderClassName, VODTimedTextProviderItem timedTextProviderItem)
	{
		return true;
	}
	
}
