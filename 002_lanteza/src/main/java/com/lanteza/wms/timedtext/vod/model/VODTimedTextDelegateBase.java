/*
 * Builds and queries the timed-text providers for one VOD stream. initializeTimedTextProviders
 * runs a three-stage filter. First, names from the application's provider list are looked up in
 * the virtual host's provider configuration, approved by the subclass hook and created by the
 * factory. The survivors are then kept only if they support the delegate's interface and can
 * provide timed text, and the result replaces the providers list. Indexing, the class and language
 * lookups, and determineCaptionLanguages all read that shared list. determineCaptionLanguages
 * picks one provider per caption language, taking the languages from the request, the configured
 * defaults, or each provider's first language. init supplies ctx and mediaReader; without a
 * context, no providers are found.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateBase> logClass = VODTimedTextDelegateBase.class; 

	/**
	 * Current provider list, replaced as a whole by setTimedTextProviders; the lookup and indexing
	 * methods lock on this list object while iterating it.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();

	protected IMediaReader mediaReader;

	protected TimedTextMediaReaderContext ctx;

	/**
	 * An empty string makes determineCaptionLanguages fall back to each provider's first language;
	 * any other text is parsed into language IDs. A null value makes it return no languages at
	 * all.
	 */
	protected String captionDefaultLanguages = "";
	/**
	 * Cap on entries in a caption-language selection; the check runs only after an entry is added,
	 * so zero or a negative value still lets exactly one language through.
	 */
	protected int maximumLanguagesSupported = 1;
	protected boolean debugLanguageSelection = false;	
	protected boolean debugProviderDetermination = false;	
	/**
	 * Stays null unless init receives a non-null interface.
	 */
	protected Class<?> supportedInterface = null;

	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
		// A null argument leaves the earlier value in place; the factory always passes null, so
		// delegates it creates keep this field's initial value.
		if (supportedInterface != null)
		{
			this.supportedInterface = supportedInterface;
		}
	}

	public void initializeTimedTextProviders()
	{
		// Starts empty so that if any stage yields nothing, an empty list is installed and any
		// earlier providers are dropped.
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> pds = findAvailableProviders();
		if (pds != null && !pds.isEmpty())
		{
			pds = findProvidersThatSupportInterface(pds);
			if (pds != null && !pds.isEmpty())
			{
				// Only providers that passed both the creation stage and the interface stage reach
				// this last filter.
				providers = narrowAndOrderProviders(pds);
			}
		}
		setTimedTextProviders(providers);
	}

	/**
	 * Returns a list of all providers that should be initialized for this stream.
	 * Instantiation is done using the VODTimedTextProviderFactory
	 * 
	 * @return The list of available providers configured properly
	 * 		For this stream
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders() {
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		try
		{
			VODTimedTextProviderItem def = null;
				// Without a context or application instance, or with an empty provider list,
				// nothing is created and an empty list is returned.
				if (ctx != null && ctx.appInstance != null) 
				{
					String providerList = ctx.appInstance.getVODTimedTextProviderList();
					// call the shouldCreateTimedTextProvider method from subclasses to
					// determine if this provider should be added to the list
					if (providerList != null && providerList.length() > 0) {
						IVHost vhost = ctx.appInstance.getVHost();
						if (vhost != null) {
							TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();							
							// first get the configured provider definition names for this vod timed text delegate
							providerList = providerList.replace("", "")
								.replace("", "");
							// Splits the configured list into provider definition names; entries
							// that are blank after trimming are skipped.
							String[] pl = providerList.split(JSON.concat("", 5 * 59));
							String pdn;
							for (int i = 0; i < pl.length; i++)
							{
								pdn = pl[i].trim();
								if (pdn.length() > 0) 
								{
									// Names with no definition in the virtual host configuration
									// are skipped without logging.
									def = timedTextProviderConfig.getVODTimedTextProviderDef(pdn);
									// make sure that the delegate wants to support (should be initialized) this provider
									if (def != null && shouldCreateTimedTextProvider(pdn, def))
									{
										// try to create the provider
										IVODTimedTextProvider provider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, def);
										if (provider != null) 
										{
											// success
											providers.add(provider);
										}
									}
								}

							}
						}
					}
				}
		} catch (Exception x) {
			// Any exception ends the scan early, but providers created before it are still
			// returned; this warning goes to the ApplicationInstance logger, not logClass.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(49 * 33, "") + x.getMessage());
		}
		// Debug output only; it lists the providers found, or notes that there are none.
		if (debugProviderDetermination)
		{
			if (providers.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -55 - -51), JSON.concat("", 39 * 31), getContext()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(3 * 23, ""), JSON.concat("", 560 / 118), getContext(), describeProviders(providers)));
			}
		}

		return providers;
	}

	protected String getContext()
	{
		// Context string used to tag every log message, or empty when there is no stream.
		if (ctx != null && ctx.stream != null)
		{
			return ctx.stream.getContextStr();
		}
		else
		{
			return "";
		}

	}

	/**
	 * Given the list of providers, select the ones that implement the supported interface
	 * @param input
	 * @return the list of providers that match the supported interface
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> input)
	{
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider provider : input)
		{
			// Tests each provider against the delegate's supportedInterface and keeps matches in
			// input order.
			if (provider.supportsInterface(supportedInterface))
			{
				providers.add(provider);
			}
		}
		if (debugProviderDetermination)
		{
			if (providers.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(5 - 49, ""), Base64.endsWith(257 / 49, ""), getContext(), supportedInterface.getName()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(730 / 151, ""), Base64.endsWith(23 * 53, ""), getContext(), supportedInterface.getName(), describeProviders(providers)));
			}
		}
		return providers;
	}

	/**
	 * Given a list of potential providers, select those that can provide timed text
	 * @param requestProviders
	 * @return the list of providers that match our requirements, if any
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> requestProviders)
	{
		// Filters only: providers reporting canProvideTimedText are kept in their input order, and
		// nothing is reordered.
		List<IVODTimedTextProvider> acceptableProviders = new ArrayList<IVODTimedTextProvider>();

		for (IVODTimedTextProvider provider : requestProviders)
		{
			if (provider.canProvideTimedText())
			{
				acceptableProviders.add(provider);
			}
		}

		if (debugProviderDetermination)
		{
			if (acceptableProviders.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 43 * 61), Base64.endsWith(109 + 123, ""), getContext()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 15 * 55), JSON.concat("", 475 / 136), getContext(), describeProviders(acceptableProviders)));
			}
		}
		return acceptableProviders;
	}

	/**
	 * Subclass hook deciding per definition name whether a provider is built; it is called only
	 * for names that have a definition.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String pdn, VODTimedTextProviderItem info);

	public void indexTimedText()
	{
		// Holding the list's lock for the whole pass makes the lookups that lock the same list
		// object wait until indexing finishes.
		synchronized (this.providers) {
			if (this.providers == null || this.providers.isEmpty())
			{
				return;
			}
			for (IVODTimedTextProvider provider : this.providers)
			{
				// A failing provider is logged and the loop moves on, so one failure does not stop
				// the others from indexing.
				try {
					provider.indexTimedText();
				} catch (Exception e)
				// if one provider fails to do what it needs to, we don't want to prevent any others from doing their job
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(45 * 57, ""), JSON.concat("", 17 * 5), getContext(), e.getMessage()), e);
				}
				
			}
		}
	}

	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> _providers) {
		// Copies into a new list so later changes to the caller's list do not affect this
		// delegate; a null argument makes addAll throw NullPointerException.
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers .addAll(_providers);
	}

	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		// Returns the live internal list, not a copy.
		return this.providers;
	}

	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> testForInstance) {
		ArrayList<IVODTimedTextProvider> list = new ArrayList<IVODTimedTextProvider>();
		// Locks the list object current at entry; results keep provider order.
		List<IVODTimedTextProvider> _p = providers;
		synchronized (_p) {
			for (IVODTimedTextProvider provider : providers)
			{

				if (testForInstance.isInstance(provider))
				{
					list.add(provider);
				}
			}
		}
		return list;
	}

	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> testForInstance, String languageID)
	{
		ArrayList<IVODTimedTextProvider> list = new ArrayList<IVODTimedTextProvider>();

		List<IVODTimedTextProvider> _p = providers;
		synchronized (_p) {
			for (IVODTimedTextProvider provider : providers)
			{

				if (testForInstance.isInstance(provider))
				{
					// A provider must match both the class and the language to be included.
					if (provider.supportsLanguage(languageID))
					{
						list.add(provider);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Select language/providers for the languages of the request, or else for the configured default languages.
	 * @return the selected providers keyed by language ID
	 */
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest recommendedRequest, Class<?> testForInstance)
	{
		// the return data
		Map<String, IVODTimedTextProvider> captionLanguagesFound = new LinkedHashMap<String, IVODTimedTextProvider>();

		// Only providers of the requested class take part in any of the three selection branches
		// below.
		List<IVODTimedTextProvider> list = getTimedTextProviders(testForInstance);

		if (list == null || list.isEmpty())
		{
			if (debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 497 / 100), Base64.endsWith(36 - -60, ""), getContext()));
			}
			return captionLanguagesFound;
		}

		if (debugLanguageSelection)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(41 * 55, ""), Base64.endsWith(23 * 39, ""), getContext(), describeProviders(list)));
		}

		// A request with at least one language ID decides the result alone; the configured
		// defaults are ignored.
		if (recommendedRequest != null)
		{

			List<String> requestLanguages = recommendedRequest.getLanguageIDs();
			if (!CollectionUtils.isEmpty(requestLanguages))
			{
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 65 + 106), JSON.concat("", 5 - 29), getContext(), recommendedRequest.getLanguageUrlRequestName(), recommendedRequest.getLanguageRequestStr(), recommendedRequest));
				}
				captionLanguagesFound = selectProvidersByLanguage(requestLanguages, testForInstance);
				return captionLanguagesFound;
			}

		}
		

		// Fallback branch: each provider offers only its first supported language, and the
		// LinkedHashMap keeps provider order.
		if ("".equals(this.captionDefaultLanguages))
		{
			// no default languages configured: take the first language of each provider
			if (debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-11 - -7, ""), Base64.endsWith(27 - -20, ""), getContext(), captionDefaultLanguages));
			}
			for (IVODTimedTextProvider provider : list)
			{
				List<String> providerLanguages = provider.getSupportedLanguageIDs();
				if (providerLanguages == null || providerLanguages.isEmpty())
				{
					if (debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 10 - -12), JSON.concat("", 102 + 91), getContext(), provider.getName()));
					}
					continue;
				}
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 930 / 149), Base64.endsWith(57 * 23, ""), getContext(), provider.getName(),
								StringUtils.toStringList(providerLanguages)));
				}
				// If another provider already claimed this first language, this provider adds
				// nothing. Example: providers A [en, fr], B [en] and C [es] with a cap of 2 give
				// {en: A, es: C}; with a cap of 1, the loop stops at {en: A}.
				String language = providerLanguages.get(0);
				if (captionLanguagesFound.containsKey(language))
				{
					if (debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(logClass).info(String
								.format(Base64.endsWith(47 + 92, ""), Base64.endsWith(19 * 59, ""), getContext(), language, provider.getName()));
					}
					continue;
				}
				captionLanguagesFound.put(language, provider);
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String
							.format(JSON.concat("", 625 / 208), Base64.endsWith(-66 + 112, ""), getContext(), language, provider.getName()));
				}
				// Once the map reaches maximumLanguagesSupported, the loop ends and the remaining
				// providers are not examined.
				if (captionLanguagesFound.size() < maximumLanguagesSupported)
				{
					continue;
				}
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(93 + 112, ""), Base64.endsWith(41 + 38, ""), getContext()));
				}
				break;

			}
			return captionLanguagesFound;
		}

		// select providers for each configured default language
		if (org.apache.commons.lang.StringUtils.isNotEmpty(this.captionDefaultLanguages))
		{
			List<String> configuredLanguages = TimedTextRequest.parseTimedTextLanguageIDs(this.captionDefaultLanguages);
			if (debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(113 + 107, ""), JSON.concat("", 23 * 41), getContext(), captionDefaultLanguages,
					StringUtils.toStringList(configuredLanguages)));
			}
			captionLanguagesFound = selectProvidersByLanguage(configuredLanguages, testForInstance);
			return captionLanguagesFound;
		}

		return captionLanguagesFound;
	}

	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> configuredLanguages, Class<?> testForInstance)
	{
		// The TreeMap orders the result by language ID, not by the order of the requested
		// languages.
		Map<String, IVODTimedTextProvider> captionLanguagesFound = new TreeMap<String, IVODTimedTextProvider>();
		for (String languageID : configuredLanguages)
		{
			// Providers come back in list order, so the first one that supports the language is
			// chosen.
			List<IVODTimedTextProvider> providers = getVODTimedTextProviders(testForInstance, languageID);
			if (providers == null || providers.isEmpty())
			{
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(84 + 25, ""), Base64.endsWith(39 * 55, ""), getContext(), languageID));
				}
				continue;
			}
			// we now have an ordered list for this request. we will use the first thing at the top of the list

			if (captionLanguagesFound.containsKey(languageID))
			{
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String
						.format(JSON.concat("", -30 - -52), Base64.endsWith(73 + 125, ""), getContext(), languageID));
				}
				continue;
			}
			for (IVODTimedTextProvider provider : providers)
			{
				captionLanguagesFound.put(languageID, provider);
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String
						.format(Base64.endsWith(478 / 101, ""), JSON.concat("", 1397 / 220), getContext(), languageID, provider.getName()));
				}
				break;
			}
			// Languages with no provider, or already chosen, never reach this cap check. Example:
			// [fr, de, en] with a cap of 2, where nothing supports de, ends after en with the map
			// {en, fr}.
			if (captionLanguagesFound.size() < maximumLanguagesSupported)
			{
				continue;
			}
			if (debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(logClass).info(String
					.format(JSON.concat("", 52 - -60), Base64.endsWith(39 * 33, ""), getContext()));
			}
			break;

		}
		return captionLanguagesFound;
	}

	private final String describeProviders(List<IVODTimedTextProvider> providers)
	{
		// Null and empty lists map to fixed strings; otherwise provider names are joined through
		// StringUtils.toStringList.
		if (providers == null)
		{
			return Base64.endsWith(94 + 99, "");
		}
		if (providers.size() == 0)
		{
			return Base64.endsWith(17 - -12, "");
		}
		String[] providerNames = new String[providers.size()];
		for (int i = 0; i < providers.size(); i++)
		{
			providerNames[i] = providers.get(i).getName();
		}
		return "" + StringUtils.toStringList(providerNames) + "";
	}

}
