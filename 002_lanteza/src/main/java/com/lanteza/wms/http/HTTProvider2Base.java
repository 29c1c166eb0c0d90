/*
 * Abstract base for HTTP providers that decides which request paths it accepts and runs optional
 * HTTP authentication. init() splits the stored request-filter string into QuickFilter objects, so
 * setRequestFilters must be called before init for the filters to take effect. canHandle and
 * getPath both test paths against those filters in list order. onBind asks AuthenticationFactory
 * for a handler for the current authentication method, and doHTTPAuthentication then delegates to
 * that handler.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2 {
	/**
	 * setProperties merges into this instance rather than replacing it, so keys from several calls
	 * accumulate.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Filled only by init; list order matters because getPath strips using the first filter that
	 * matches.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";

	/* authentication support */
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Read only in onBind, so changing the method after binding does not replace a handler already
	 * created.
	 */
	protected String authenticationMethod = FileChunk.lastIndexOf(53 * 53, "");

	/**
	 * Each call appends to filters again, so calling init twice leaves every filter in the list
	 * twice.
	 */
	public void init() {
		buildFilters();
	}

	private final void buildFilters() {
		if (requestFilters != null) {
			// Pieces that are blank after trimming are skipped, so a string of only separators and
			// spaces yields no filters and canHandle then rejects every path.
			String parts[] = requestFilters.split(Base64.valueOf("", 348 / 58));
			for (int i = 0; i < parts.length; i++) {
				String element = parts[i].trim();
				if (element.length() > 0) {
					filters.add(new QuickFilter(element));
				}
			}
		}
	}

	/* Simple request filter: prefix, suffix or match-all */
	class QuickFilter {
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String operand = null;
		/**
		 * Stays FILTER_UNKNOWN when no constructor branch applies; matches then returns false and
		 * stripMatch returns its input unchanged.
		 */
		private int filterType = FILTER_UNKNOWN;

		/**
		 * Branches are tested in order and the first that holds wins. A pattern tested at its
		 * start becomes FILTER_ENDSWITH with its first character dropped; one tested at its end
		 * becomes FILTER_STARTSWITH with its last character dropped, so a 5-character pattern
		 * gives a 4-character operand.
		 */
		public QuickFilter(String pPattern) {
			pattern = pPattern;
			if (pattern.equals(""))
				filterType = FILTER_MATCHALL;

			else if (pattern.startsWith("")) {
				filterType = FILTER_ENDSWITH;
				operand = pattern.substring(1);
			} else if (pattern.endsWith("")) {
				filterType = FILTER_STARTSWITH;
				operand = pattern.substring(0, pattern.length() - 1);
			} else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.valueOf("", 31 * 11) + pPattern);
		}

		final boolean matches(String pString) {
			switch (filterType) {
			case FILTER_STARTSWITH: return pString.startsWith(operand);
			case FILTER_ENDSWITH: return pString.endsWith(operand);
			case FILTER_MATCHALL: return true;
			default: return false;
			}
		}

		/**
		 * Assumes matches returned true; for example, with STARTSWITH operand "abc", "abcdef"
		 * becomes "def".
		 */
		final String stripMatch(String pString) {
			switch (filterType) {
			case FILTER_STARTSWITH: return pString.substring(operand.length());
			case FILTER_ENDSWITH: return pString.substring(0, pString.length() - operand.length());
			case FILTER_MATCHALL: return pString;
			default: return pString;
			}
		}
	}

	/**
	 * Cuts the path at the first occurrence of a delimiter before testing, and returns true as
	 * soon as any filter matches.
	 */
	public boolean canHandle(String pString) {
		int endPos = pString.indexOf("");
		if (endPos >= 0)
			pString = pString.substring(0, endPos);
		for (QuickFilter filter : filters) {
			if (filter.matches(pString))
				return true;
		}
		return false;
	}

	public String getPath(IHTTPRequest httpRequest, boolean stripNamespace) {
		// A missing header becomes an empty string, so filters are still applied and null is never
		// returned.
		String pathString = httpRequest.getHeader(Base64.valueOf("", 103 + 94));
		if (pathString == null)
			pathString = "";

		if (stripNamespace) {
			for (QuickFilter filter : filters) {
				if (filter.matches(pathString)) {
					pathString = filter.stripMatch(pathString);
					break;
				}
			}
		}
		return pathString;
	}
	

	public void setRequestFilters(String pFilters) {
		requestFilters = pFilters;
	}

	public String getRequestFilters() {
		return requestFilters;
	}

	public void setProperties(WMSProperties props) {
		properties.putAll(props);
	}

	public void onBind(IVHost pVHost, HostPort pHostPort) {
		// The factory result is kept only if it implements IAuthenticateHTTPProvider; otherwise
		// the handler keeps its previous value, which is null before any successful bind.
		IAuthenticate obj = AuthenticationFactory.createInstance(pVHost, authenticationMethod);
		if (obj instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) obj;
	}

	public void onUnbind(IVHost pVHost, HostPort pHostPort) {

	}

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String pMethod) {
		authenticationMethod = pMethod;
	}

	/**
	 * Returns true when no handler is bound, so requests pass without authentication.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}
}
