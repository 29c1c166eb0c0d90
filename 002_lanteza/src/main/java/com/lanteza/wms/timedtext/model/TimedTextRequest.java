package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Internal class instance created when a request for TimedText is received.<br>
 * Implementers may need to extend the request element for more sophisticated
 * TimedText parsing requirements.
 *
 */
public class TimedTextRequest {
	/**
	 * Class instance to get logger.
	 */
	private static final Class<TimedTextRequest> selfClass = TimedTextRequest.class;
	/**
	 * Label printed by {@link #toString()}.
	 */
	private static final Object label = Base64.endsWith(17 * 29, "");
	/**
	 * List of language IDs requested by the playback client. This represents
	 * the captionLanguageStr parsed into a LIST container.
	 */
	protected List<String> languageIDs = new ArrayList<String>();
	/**
	 * The name of the parameter that will contain the list of language
	 * identifiers to be returned via query parameter in URL request.
	 */
	protected String captionLanguageQueryParameter;
	/**
	 * The original request string received for client with the captions to
	 * obtain.
	 */
	protected String captionLanguageStr;
	/**
	 * The name of the parameter that will contain the filename for this request
	 * via query parameter in URL request.
	 */
	protected String filenameQueryParameter = "";
	/**
	 * The name of the stream to be passed along for selecting filename.
	 */
	protected String filename = null;

	/**
	 * Returns the name of the parameter that will contain the list of language
	 * identifiers to be returned via query parameter in URL request.
	 * @return the name of the language query parameter.
	 */
	public String getLanguageUrlRequestName() {
		return captionLanguageQueryParameter;
	}

	/**
	 * Sets the name of the parameter that will contain the list of language
	 * identifiers to be returned via query parameter in URL request.
	 * @param languageInfo
	 *            the name of the parameter that will contain the list of
	 *            language identifiers to be returned via query parameter in URL
	 *            request.
	 */
	public void setLanguageURLRequestName(String languageInfo) {
		captionLanguageQueryParameter = languageInfo;
	}

	/**
	 * Returns the string representation of the language list passed via query
	 * parameter in URL request.
	 * @return the string representation of the language list passed via query
	 *         parameter in URL request.
	 */
	public String getLanguageRequestStr() {
		return captionLanguageStr;
	}

	/**
	 * Sets (saves) the string representation of the language list passed via
	 * query parameter in URL request.
	 * @param languageInfo
	 *            the string representation of the language list passed via
	 *            query parameter in URL request.
	 */
	public void setLanguageRequestStr(String languageInfo) {
		captionLanguageStr = languageInfo;
	}

	/**
	 * Sets the name of the parameter that will contain the filename via query
	 * parameter in URL request.
	 * @param filenameQueryParam
	 *            the name of the parameter that will contain the filename via
	 *            query parameter in URL request{@link
	 *            #getFilenameQueryParameter()}.
	 */
	public void setFilenameQueryParam(String filenameQueryParam) {
		filenameQueryParameter = filenameQueryParam;
	}

	/**
	 * Returns the name of the parameter that will contain the filename via
	 * query parameter in URL request.
	 * @return the name of the parameter that will contain the filename via
	 *         query parameter in URL request.
	 */
	public String getFilenameQueryParameter() {
		return filenameQueryParameter;
	}

	/**
	 * Sets
	 * the name of the stream (filename provider) for selecting the filename.<br/>
	 * @param filenameStreamName
	 *            the name of the stream for selecting the filename.
	 */
	public void setFilename(String filenameStreamName) {
		filename = filenameStreamName;
	}

	/**
	 * Returns the name of the stream for selecting the filename (filename
	 * provider).
	 * @return the name of the stream for selecting the filename (filename
	 *         provider).
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Returns the list of language IDs requested by the playback client.
	 * @return the list of language IDs requested by the playback client. This
	 *         represents the captionLanguageStr parsed into a LIST container.
	 */
	public List<String> getLanguageIDs() {
		return languageIDs;
	}

	/**
	 * Sets the list of language IDs requested by the playback client.
	 * @param languageIDs
	 *            the list of language IDs requested by the playback client.
	 */
	public void setLanguageIDs(List<String> languageIDs) {
		if (languageIDs != null)
			this.languageIDs = languageIDs;
	}

	/**
	 * Parses the list of TimedText languages requested by the client.
	 * <li>A blank string results in an empty list.
	 * <li>A special keyword is replaced by the default locale's ISO3 language.
	 * <p/>
	 * @param languagesStr
	 *            the list of TimedText languages requested by the client.
	 * @return the parsed list of TimedText languages requested.
	 */
	public static List<String> parseTimedTextLanguageIDs(String languagesStr) {
		ArrayList<String> languages = new ArrayList<String>();

		try {
			if (StringUtils.isEmpty(languagesStr) || StringUtils.isBlank(languagesStr))
				return languages;

			String formattedLanguages = languagesStr.replaceAll(" ", "");
			if (StringUtils.isEmpty(formattedLanguages) || StringUtils.isBlank(formattedLanguages))
				return languages;

			String[] separatedLanguages = formattedLanguages.split(JSON.concat("", 65 + 59));

			for (String language : separatedLanguages) {
				if (Base64.endsWith(-42 - 60, "").equals(language)) {
					Locale locale = Locale.getDefault();
					language = locale.getISO3Language();
				}

				languages.add(language);

			}

		} catch (Exception e) {
			// parsing errors yield the languages collected so far
		}

		return languages;

	}

	/**
	 * Returns the string representation of this instance.
	 */
	@Override
	public String toString() {
		return String.format(Base64.endsWith(58 - 50, ""), label, languageIDs);
	}

}
