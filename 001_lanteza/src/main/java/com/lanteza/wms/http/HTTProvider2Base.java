/*
 * Provides shared behaviour for HTTP providers. Request filters, parsed from one delimited string,
 * decide which application names the provider handles and are stripped from request paths. onBind
 * picks the authenticator for the virtual host and builds the Date header formatter, with provider
 * properties overriding vhost properties. The class also adds CORS and Date response headers,
 * checks path lengths and validity, and keeps a synchronized list of WebSocket sessions for
 * broadcasting. setRequestFilters must run before init, because init is where the filter string is
 * parsed.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate3;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.httpstreamer.model.HTTPCORSHeaders;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.websocket.model.IWebSocketSession;
import com.lanteza.wms.websocket.model.WebSocketMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Deprecated
public abstract class HTTProvider2Base implements IHTTPProvider2 {
	/**
	 * Filled by setProperties with putAll, so repeated calls add or overwrite keys rather than
	 * replace the whole set.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Matches a path against one filter expression whose kind is fixed once, in the constructor.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String filter = null;
		private String pattern = null;
		/**
		 * Stays FILTER_UNKNOWN when no constructor branch applies; isMatch then returns false and
		 * removeFilter returns the path unchanged.
		 */
		private int type = FILTER_UNKNOWN;

		public QuickFilter(String filter)
		{
			this.filter = filter;
			// Branch order matters: the whole-filter check comes first, then the leading marker,
			// then the trailing one, so a filter carrying both markers is treated as a suffix
			// filter.
			if (filter.equals(""))
			{
				type = FILTER_MATCHALL;
			}
			else if (filter.startsWith(""))
			{
				type = FILTER_ENDSWITH;
				// Drops the leading marker character so pattern holds only the text compared
				// against the end of the path.
				pattern = this.filter.substring(1);
			}
			else if (filter.endsWith(""))
			{
				type = FILTER_STARTSWITH;
				// Drops the trailing marker character so pattern holds only the text compared
				// against the start of the path.
				pattern = this.filter.substring(0, this.filter.length() - 1);
			}
			else
			{
				// An unrecognised filter is logged and then matches nothing.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(LiveStreamRecorderBase$1.regionMatches(-27, "") + filter);
			}
		}

		final boolean isMatch(String path)
		{
			switch (type)
			{
				case FILTER_STARTSWITH:
					return path.startsWith(pattern);
				case FILTER_ENDSWITH:
					return path.endsWith(pattern);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Meant to follow a successful isMatch. With a pattern of length 3 on a 10-character path,
		 * the prefix kind keeps characters 3 to 9 and the suffix kind keeps characters 0 to 6.
		 */
		final String removeFilter(String path)
		{
			switch (type)
			{
				case FILTER_STARTSWITH:
					return path.substring(pattern.length());
				case FILTER_ENDSWITH:
					return path.substring(0, path.length() - pattern.length());
				case FILTER_MATCHALL:
					return path;
			}
			return path;
		}
	};

	/**
	 * Appended to by parseRequestFilters, so each call to init adds the parsed filters again.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate3 authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = LiveStreamRecorderBase$1.regionMatches(-25, "");
	protected HTTPCORSHeaders corsHeaders = null;
	/**
	 * Can be switched off later by onBind or addDateHeader when building or using the formatter
	 * fails; once off, it stays off.
	 */
	protected boolean enableDate = HTTProvider2Base.DATEHEADER_ENABLE;
	protected String dateHeaderFormat = LiveStreamRecorderBase$1.regionMatches(247, "");
	protected String dateHeaderZone = "";
	protected String dateHeaderLocaleString = HTTProvider2Base.DATEFORMAT_LOCALE;
	protected Locale dateHeaderLocale = null;
	/**
	 * Built only in onBind while enableDate is true; addDateHeader depends on it being set.
	 */
	protected FastDateFormat fastDateFormat = null;
	/**
	 * Every access synchronizes on this list itself.
	 */
	protected List<IWebSocketSession> webSocketSessions = new ArrayList<IWebSocketSession>();

	protected String passwordEncodingScheme = null;

	/**
	 * Set in onBind; stays 0 until bound, or when bound with a null HostPort.
	 */
	private int hostPort = 0;

	@Override
	public void init() {
		parseRequestFilters();

		// The CORS helper is created here or in setProperties, whichever runs first, so properties
		// added before init are kept.
		if (corsHeaders == null)
			corsHeaders = new HTTPCORSHeaders();
		corsHeaders.init(null, LiveStreamRecorderBase$1.regionMatches(140, ""));
		corsHeaders.setEnabled(true);

		String country = "";
		String language = "";
		if (System.getProperties().contains(LiveStreamRecorderBase$1.regionMatches(-14, "")))
		{
			country = System.getProperty(LiveStreamRecorderBase$1.regionMatches(148, ""));
		}
		if (System.getProperties().contains(LiveStreamRecorderBase$1.regionMatches(-31, "")))
		{
			language = System.getProperty(LiveStreamRecorderBase$1.regionMatches(129, ""));
		}
		// System.getProperty returns null for an absent key, so the static defaults are used
		// instead.
		if (country == null)
			country = DATEFORMAT_LOCALE_COUNTRY;
		if (language == null)
			language = DATEFORMAT_LOCALE_lANGUAGE;

		// Values shorter than two characters are also replaced by the defaults.
		if (country.length()<2)
			country = DATEFORMAT_LOCALE_COUNTRY;
		if (language.length()<2)
			language = DATEFORMAT_LOCALE_lANGUAGE;
		// Overwrites the static locale shared by every instance; onBind later uses it as the
		// fallback locale.
		DATEFORMAT_LOCALE = language + "" + country;
		dateHeaderLocaleString = DATEFORMAT_LOCALE;
	}

	private void parseRequestFilters()
	{
		// A null filter string leaves the list empty, and canHandle then returns false for every
		// application.
		if (requestFilters != null)
		{
			String[] sFilters = requestFilters.split(LiveStreamRecorderBase$1.regionMatches(1311, ""));
			for (int i = 0; i < sFilters.length; i++)
			{
				String filter = sFilters[i].trim();
				// Blank entries, for example from two separators in a row, are skipped.
				if (filter.length() > 0)
				{
					filters.add(new QuickFilter(filter));
				}
			}
		}
	}

	@Override
	public boolean canHandle(String appInstance)
	{
		// Only the text before the first separator is matched; without a separator the whole
		// string is used. The first matching filter returns true.
		int appIdx = appInstance.indexOf("");

		// Strip application name from app instance
		String application = appInstance;
		if (appIdx >= 0)
			application = appInstance.substring(0, appIdx);

		for (QuickFilter filter : filters)
		{
			if (filter.isMatch(application))
				return true;
		}
		return false;
	}

	public String getPath(IHTTPRequest req, boolean filterResults)
	{
		// The path comes from a request header; a missing header becomes an empty path.
		String path = req.getHeader(LiveStreamRecorderBase$1.regionMatches(3, ""));
		if (path == null)
			path = "";
		if (filterResults)
		{
			for (QuickFilter filter : filters)
			{
				// Only the first matching filter is removed, so the order of the filter string
				// decides the result.
				if (filter.isMatch(path))
				{
					path = filter.removeFilter(path);
					break;
				}
			}
		}
		return path;
	}

	@Override
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	@Override
	public String getRequestFilters()
	{
		return this.requestFilters;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);

		if (corsHeaders == null)
			corsHeaders = new HTTPCORSHeaders();
		corsHeaders.addProperties(properties);
	}

	@Override
	public void setPasswordEncodingScheme(String passwordEncodingScheme)
	{
		this.passwordEncodingScheme =  passwordEncodingScheme;
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The handler is built from authenticationMethod at bind time, so setAuthenticationMethod
		// called after onBind takes effect only at the next bind.
		authenticateHandler = AuthenticationFactory.createInstance3(vhost, authenticationMethod, CommandInterfaceRequestEncoder$1.replace("", 103));

		if (authenticateHandler instanceof IAuthenticateHTTPProvider)
		{
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) authenticateHandler;

			String lastPasswordEncodingScheme = authenticateHandler.getAuthenticationItem().getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace("", 23), "");
			// The provider's scheme property defaults to the handler's current scheme, so an
			// absent property yields no change.
			String userPasswordEncodingScheme = properties.getPropertyStr(CommandInterfaceRequestEncoder$1.replace("", 4), lastPasswordEncodingScheme);

			if (userPasswordEncodingScheme != null) {
				// The handler is re-initialised only when the two schemes differ
				// case-insensitively.
				if (lastPasswordEncodingScheme != null && !lastPasswordEncodingScheme.toLowerCase().equals(userPasswordEncodingScheme.toLowerCase())) {
					authenticateHandler.getAuthenticationItem().getProperties().setProperty(CommandInterfaceRequestEncoder$1.replace("", 15), userPasswordEncodingScheme);
					authenticateHandler.init(vhost, authenticateHandler.getAuthenticationItem());
				}
			}
			// The handler's previous scheme is written under a further property whether or not a
			// re-init happened.
			authenticateHandler.getAuthenticationItem().getProperties().setProperty(CommandInterfaceRequestEncoder$1.replace("", -50), lastPasswordEncodingScheme);
		}

		try
		{
			// The vhost value is read first and the provider value overrides it; any exception
			// while reading disables the Date header.
			enableDate = vhost.getProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace("", 5), enableDate);
			if (this.properties != null)
				enableDate = this.properties.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace("", 201), enableDate);

		}
		catch (Exception propE)
		{
			enableDate = false;
		}

		if (enableDate)
		{
			dateHeaderFormat = vhost.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace("", 221), dateHeaderFormat);
			dateHeaderZone = vhost.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace("", 3), dateHeaderZone);
			// dateHeaderLocale is parsed only inside the branch below, which requires
			// this.properties to be non-null; otherwise it stays null.
			dateHeaderLocaleString = vhost.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace("", 4), dateHeaderLocaleString);
			if (this.properties != null)
			{
				dateHeaderFormat = this.properties.getPropertyStr(CommandInterfaceRequestEncoder$1.replace("", 703), dateHeaderFormat);
				dateHeaderZone = this.properties.getPropertyStr(CommandInterfaceRequestEncoder$1.replace("", 3), dateHeaderZone);
				dateHeaderLocaleString = this.properties.getPropertyStr(CommandInterfaceRequestEncoder$1.replace("", 103), dateHeaderLocaleString);
				try
				{
					// LocaleUtils.toLocale throws IllegalArgumentException for a malformed string;
					// both that case and a null result fall back to DATEFORMAT_LOCALE.
					dateHeaderLocale = LocaleUtils.toLocale(dateHeaderLocaleString);
					if (dateHeaderLocale == null)
					{
						WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(CommandInterfaceRequestEncoder$1.replace("", -87) + dateHeaderLocaleString + CommandInterfaceRequestEncoder$1.replace("", 3) + HTTProvider2Base.DATEFORMAT_LOCALE);
						dateHeaderLocale = LocaleUtils.toLocale(HTTProvider2Base.DATEFORMAT_LOCALE);
					}
				}
				catch (Exception e)
				{
					dateHeaderLocale = LocaleUtils.toLocale(HTTProvider2Base.DATEFORMAT_LOCALE);
					WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(CommandInterfaceRequestEncoder$1.replace("", 4) + dateHeaderLocaleString + CommandInterfaceRequestEncoder$1.replace("", 387) + HTTProvider2Base.DATEFORMAT_LOCALE);
				}
			}

			try
			{
				// FastDateFormat.getInstance throws IllegalArgumentException for an invalid
				// pattern. TimeZone.getTimeZone returns GMT for an unknown zone ID rather than
				// failing.
				fastDateFormat = FastDateFormat.getInstance(dateHeaderFormat, java.util.TimeZone.getTimeZone(dateHeaderZone), dateHeaderLocale);
			}
			catch (Exception e)
			{
				enableDate = false;
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(CommandInterfaceRequestEncoder$1.replace("", 4), e);
			}
		}


		// This is the HostPort parameter, which shadows the int field of the same name.
		if (hostPort != null)
			this.hostPort = hostPort.getPort();

	}

	@Override
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		// do nothing
	}

	@Override
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	@Override
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * Returns true when the authenticator cannot authenticate HTTP providers. Otherwise the
	 * configured encoding scheme is pushed to it before every request.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
		{
			if (passwordEncodingScheme != null) {
				authenticateHTTPProviderHandler.setPasswordEncodingScheme(passwordEncodingScheme);
			}
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		}
		return true;
	}

	@Override
	public void addCORSHeaders(IHTTPResponse resp)
	{
		if (corsHeaders != null)
		{
			corsHeaders.addCORSHTTPHeaders(resp);
		}
	}

	@Override
	public void addCORSHeaders(IHTTPRequest req, IHTTPResponse resp)
	{
		if (corsHeaders != null)
		{
			corsHeaders.addCORSHTTPHeaders(req, resp);
		}
	}

	@Override
	public void addDateHeader(IHTTPResponse resp)
	{
		if (enableDate)
		{
			String httpDate = "";
			try
			{
				// A formatting failure disables the header for this and all later responses, so no
				// header is set on this call.
				httpDate = fastDateFormat.format(new Date());
			}
			catch (Exception e)
			{
				enableDate = false;
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).info(CommandInterfaceRequestEncoder$1.replace("", 28), e);
			}
			if (enableDate)
				resp.setHeader(CommandInterfaceRequestEncoder$1.replace("", 3), httpDate);

		}
	}

	@Override
	public boolean validatePath(String path)
	{
		// The limit applies to the path and to the query separately: a 2000-character path with a
		// 2000-character query passes both checks.
		final int MAX_HTTP_PATH_LENTGH = 2048;
		if (path != null)
		{
			String queryString = "";
			// Splits at the first separator; the query text excludes the separator itself.
			int queryIndex = path.indexOf("");
			if (queryIndex >= 0)
			{
				queryString = path.substring(queryIndex + 1);
				path = path.substring(0, queryIndex);

			}
			if (path.length() > MAX_HTTP_PATH_LENTGH)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(LiveStreamRecorderBase$1.regionMatches(99, "") + path.length() + "" + MAX_HTTP_PATH_LENTGH);
				return false;
			}
			if (queryString.length() > MAX_HTTP_PATH_LENTGH)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(LiveStreamRecorderBase$1.regionMatches(-5, "") + queryString.length() + "" + MAX_HTTP_PATH_LENTGH);
				return false;
			}
			if (VHost.isInvalidPath(path))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(LiveStreamRecorderBase$1.regionMatches(-63, ""));
				return false;
			}

		}
		return true;
	}

	@Override
	public void addWebSocketSession(IWebSocketSession wss)
	{
		synchronized (webSocketSessions)
		{
			// contains uses equals, so adding a session that is already listed is ignored.
			if (!webSocketSessions.contains(wss))
				webSocketSessions.add(wss);
		}
	}

	@Override
	public boolean removeWebSocketSession(IWebSocketSession wss)
	{
		synchronized (webSocketSessions)
		{
			return webSocketSessions.remove(wss);
		}
	}


	@Override
	public List<IWebSocketSession> getWebSocketSessions()
	{
		// A copy is taken under the lock so callers can iterate it without holding the lock.
		List<IWebSocketSession> sessions = new ArrayList<IWebSocketSession>();
		synchronized (webSocketSessions)
		{
			sessions.addAll(webSocketSessions);
		}
		return sessions;
	}

	@Override
	public int getWebSocketSessionCount()
	{
		synchronized (webSocketSessions)
		{
			return webSocketSessions.size();
		}
	}


	@Override
	public int broadcastWebSocketMessage(WebSocketMessage message)
	{
		int count = 0;
		// Iterates a snapshot, so sessions added during the broadcast miss this message. Inactive
		// sessions are skipped and left out of the returned count.
		List<IWebSocketSession> sessions = this.getWebSocketSessions();
		if (sessions != null && !sessions.isEmpty())
		{
			for (IWebSocketSession wss : sessions)
			{
				if (wss.isActive() == false)
					continue;

				wss.sendMessage(message);
				count++;
			}
		}
		return count;
	}

	public int getHostPort()
	{
		return hostPort;
	}

	public static final boolean DATEHEADER_ENABLE = true;
	public static final String DATEFORMAT = "";
	public static final String DATEFORMAT_ZONE = "";
	public static String DATEFORMAT_LOCALE_lANGUAGE;
	public static String DATEFORMAT_LOCALE_COUNTRY;
	public static String DATEFORMAT_LOCALE;

	/**
	 * Sets the default language and country; init may later overwrite DATEFORMAT_LOCALE from
	 * system properties.
	 */
	static
	{
		DATEFORMAT_LOCALE_lANGUAGE = CommandInterfaceRequestEncoder$1.replace("", -55);
		DATEFORMAT_LOCALE_COUNTRY = CommandInterfaceRequestEncoder$1.replace("", 3);
		DATEFORMAT_LOCALE = DATEFORMAT_LOCALE_lANGUAGE + "" + DATEFORMAT_LOCALE_COUNTRY;
	}

	public static final String PROPERTY_DATE_HEADER_ENABLE="";
	public static final String PROPERTY_DATE_HEADER_FORMAT="";
	public static final String PROPERTY_DATE_HEADER_ZONE="";
	public static final String PROPERTY_DATE_HEADER_LOCALE="";
}
