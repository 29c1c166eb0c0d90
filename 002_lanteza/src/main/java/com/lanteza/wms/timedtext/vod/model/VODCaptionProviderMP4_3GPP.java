/*
 * Reads captions from the 3GPP timed-text tracks of a media file parsed by MediaReaderH264, stores
 * them as language renditions in the inherited timedText record, and serves them as CEA-608, AMF
 * or WebVTT data for a requested time window. init reads the timed-text properties and creates the
 * three converters. canProvideTimedText checks for a text track of the expected data type that has
 * samples. indexTimedText turns each sample into an entry that ends where the next sample starts,
 * then pre-converts every rendition to AMF. Queries made before indexing, or with no pre-converted
 * data, convert the generic captions again on each call.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Each provider interface is backed by one converter field; a null converter makes the matching
 * getter return null instead of data.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Used only as the key for logger lookups.
	 */
	static final Class<VODCaptionProviderMP4_3GPP> ownClass = VODCaptionProviderMP4_3GPP.class;

	protected ITimedTextCEA608Converter converterCea608;	// this might be null - individual converters may care or not
	protected ITimedTextAMFConverter converterAmf;			// this might be null - individual converters may care or not
	/**
	 * Keyed by language id and filled by convertCaptionsToAMF; while it is empty, getTimedTextAMF
	 * converts the generic captions on every call.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT;			// this might be null - individual converters may care or not
	/**
	 * While this map is empty, getTimedTextWebVTT converts the generic captions on every call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String forExtension, VODTimedTextProviderItem owner, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// Runs first so the inherited ctx, mediaReader and timedText fields are set before the
		// property lookups below.
		super.init(forExtension, owner, mediaReader, ctx);

		WMSProperties props;

		// Without an application instance no properties are read, and every setting keeps the
		// value it already holds.
		if(ctx != null && ctx.appInstance != null)
		{
			props = this.ctx.appInstance.getTimedTextProperties();

			// Prefix for log lines, returned by getContextStr.
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			// Language id given to tracks whose language code is empty, a placeholder, or cannot
			// be resolved.
			undefinedLanguageId = props.getPropertyStr(Base64.endsWith(101 - 67, ""), undefinedLanguageId);

			// Each setting is looked up under two keys, and the second lookup takes the first
			// result as its default. The second key therefore wins when both are set.
			converterCea608Class = props.getPropertyStr(JSON.concat("", 701 / 197), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.endsWith(-32 - -51, ""), converterCea608Class);

			converterAMFClass = props.getPropertyStr(Base64.endsWith(798 / 179, ""), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.endsWith(915 / 156, ""), converterAMFClass);

			converterWebVTTClass = props.getPropertyStr(Base64.endsWith(21 * 39, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.concat("", 13 * 57), converterWebVTTClass);

			// Caps the end of a track's last caption and sets how far back getCEA608Data widens
			// its window.
			maximumCaptionDuration = props.getPropertyInt(Base64.endsWith(257 / 76, ""), maximumCaptionDuration);

			// Charset used to decode caption bytes. A bad name throws inside the per-sample try,
			// so that sample is logged and skipped.
			captionCharSet = props.getPropertyStr(JSON.concat("", 1520 / 246), captionCharSet);

			debugParsing = props.getPropertyBoolean(Base64.endsWith(435 / 102, ""), debugParsing);
			debugIndexingTime = props.getPropertyBoolean(JSON.concat("", 35 - 1), debugIndexingTime);
		}

		// Converters are created even when no properties were read; the factories receive the same
		// ctx, which may be null.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public boolean canProvideTimedText()
	{
		// minimum bar:  a caption track must be found in the media file
		//				 (with a matching data type, and at least one sample)
		boolean res = false;
		// Any other reader type leaves the result false.
		if(this.mediaReader instanceof MediaReaderH264)
		{
			boolean foundAtomData = false;
			boolean foundSample = false;

			MediaReaderH264 reader = (MediaReaderH264) this.mediaReader;

			// ctx is dereferenced here, so it must be non-null. The reader is opened only to
			// confirm the file can be opened, since track data comes from the atoms already parsed
			// by the media reader.
			IRandomAccessReader rar = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if(rar != null && rar.exists())
			{
				try
				{
					try
					{
						rar.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(59 * 13, ""), JSON.concat("", -28 - -29), ctx.basePath, ctx.mediaName, e.getMessage()));
						// Returns false; the finally block below still runs and closes the reader
						// if it reports open.
						return res;
					}

					int trackCountData = reader.getTrackCountData();

					// Scanning stops at the first track that passes both checks.
					for (int i = 0; i < trackCountData; i++)
					{
						QTAtomtrak dataAtom = reader.getTrackDataAtom(i);
						List<String> dataTypes = dataAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for(String dataType : dataTypes)
						{
							if(dataType.equals(JSON.concat("", 535 / 105)))
								foundAtomData = true;
						}
						if(foundAtomData == true)
						{
							QTMediaCursor mediaCursor = new QTMediaCursor(dataAtom);
							if(mediaCursor.getSampleCount() > 0)
							{
								foundSample = true;
								break;
							}
						}
					}
				}
				finally
				{
					try
					{
						if(rar.isOpen())
							rar.close();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(35 * 9, ""), JSON.concat("", 15 - 59), ctx.basePath, ctx.mediaName, e.getMessage()), e);
					}
				}

				// True only when a matching track type was seen and a track with at least one
				// sample was reached.
				res = foundAtomData && foundSample;
			}
		}

		return res;
	}

	@Override
	public synchronized void indexTimedText()
	{
		// extract the captions of every track, along with the text style and region
		// of the track's text sample description
		if(this.mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 reader = (MediaReaderH264) this.mediaReader;

			IRandomAccessReader rar = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			Date startDate= new Date();

			try
			{
				if(rar != null && rar.exists())
				{
					try
					{
						rar.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 53 * 3), JSON.concat("", 47 + 65), ctx.basePath, ctx.mediaName, e.getMessage()), e);
					}

					int trackCountData = reader.getTrackCountData();

					for (int i = 0; i < trackCountData; i++)
					{
						String language = undefinedLanguageId;
						String mdiaLanguageCode = reader.getTrackLanguageData(i);
						// An empty code, or either of two placeholder codes, keeps
						// undefinedLanguageId instead of being resolved.
						if(StringUtils.isEmpty(mdiaLanguageCode) || Base64.endsWith(13 * 53, "").equals(mdiaLanguageCode) || Base64.endsWith(486 / 109, "").equals(mdiaLanguageCode))
						{
							// keep the undefined language id
						}
						else
							language = resolveLanguage(mdiaLanguageCode);
						// skip a language that has already been indexed
						TimedTextLanguageRendition langRenditionCheck = timedText.getLanguageRendition(language);
						// Only one rendition per language. The first track in a language wins, and
						// later tracks in that language are logged and skipped.
						if(langRenditionCheck != null)
						{
							if(debugParsing)
								WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 33 * 49), JSON.concat("", 116 + 76), this.getContextStr(), language, mdiaLanguageCode));
						}
						else
						{
							TimedTextLanguageRendition rendition = new TimedTextLanguageRendition(language);
							// The rendition is registered before its captions are read, so a later
							// track with the same language finds it in the check above.
							timedText.addLanguageRendition(language, rendition);

							reader.getTrackDataTrackId(i);
							QTAtomtrak dataAtom = reader.getTrackDataAtom(i);

							// add track metadata
							long timescale = dataAtom.getMdiaAtom().getTimescale();
							long duration = dataAtom.getMdiaAtom().getDuration();
							int vodTrackId = dataAtom.getTrackIndex();

							// The track index, timescale and duration are stored on the
							// rendition's properties as read from the mdia atom.
							rendition.getProperties().put(JSON.concat("", 19 * 59), vodTrackId);
							rendition.getProperties().put(JSON.concat("", 85 + 96), timescale);
							rendition.getProperties().put(JSON.concat("", -53 - -47), duration);

							List<String> dataTypes = dataAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
							for(String dataType : dataTypes)
							{
								// A style and region are built only for tracks carrying the 3GPP
								// text data type with a sample description.
								if(dataType.equals(Base64.endsWith(19 * 47, "")))
								{
									QTTX3GData data = dataAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
									if(data != null)
									{
										// add the style and the region to the TimedText record, give each a generic name

										// build a TimedTextStyle from the TX3GData.
										String styleName = JSON.concat("", 7 + 29);
										TimedTextStyle style = new TimedTextStyle(styleName);
										WMSProperties styleProps = style.getProperties();

										styleProps.setProperty(Base64.endsWith(-63 - 14, ""), data.displayFlags);
										styleProps.setProperty(Base64.endsWith(988 / 174, ""), data.justificationHoriz);
										styleProps.setProperty(JSON.concat("", 225 / 41), data.justificationVert);

										styleProps.setProperty(Base64.endsWith(517 / 83, ""), data.backgroundColor);

										styleProps.setProperty(JSON.concat("", 6 + 26), data.startChar);
										styleProps.setProperty(JSON.concat("", 69 + 58), data.endChar);

										styleProps.setProperty(Base64.endsWith(-29 - 61, ""), data.fontId);
										styleProps.setProperty(JSON.concat("", 171 / 39), data.faceStyleFlags);
										styleProps.setProperty(JSON.concat("", 91 - 48), data.fontSize);
										styleProps.setProperty(JSON.concat("", 22 - 24),data.textColor);

										// build TimedTextRegion from the text box
										String regionName = JSON.concat("", 57 + 27);
										TimedTextRegion region = new TimedTextRegion(regionName);
										WMSProperties regionProps = region.getProperties();

										// The four text-box values are stored in the order 0, 3,
										// 1, 2 under four region keys.
										regionProps.setProperty(JSON.concat("", 363 / 106), data.textBox[0]);
										regionProps.setProperty(Base64.endsWith(33 * 29, ""), data.textBox[3]);
										regionProps.setProperty(Base64.endsWith(124 - 30, ""), data.textBox[1]);
										regionProps.setProperty(JSON.concat("", -53 - -57), data.textBox[2]);

										if(data.fonts.size() > 0)
										{
											// font records are looked up but not used
											Set<Integer> fontKeys = data.fonts.keySet();
											for(Integer fontKey : fontKeys)
											{
												QTTX3GFont font = (QTTX3GFont) data.fonts.get(fontKey);
											}
										}
										timedText.addStyle(styleName, style);
										timedText.addRegion(regionName, region);
									}
								}
							}

							QTMediaCursor mediaCursor = new QTMediaCursor(dataAtom);
							long sampleCount = mediaCursor.getSampleCount();
							if(debugParsing)
								WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(13 + 125, ""), JSON.concat("", 47 * 21), this.getContextStr(), sampleCount, language, mdiaLanguageCode));
							if(sampleCount <= 0)
								continue;

							// The TreeMap keeps entries sorted by start time, and an entry with a
							// repeated start time replaces the earlier one.
							TreeMap<Long, TimedTextEntry> untimedCaptions = new TreeMap<Long, TimedTextEntry>();
							// A value of -1 means no caption has been read yet.
							long lastSampleTime = -1;
							String lastCaptionStr = null;

							for(int qtSampleId = 0; qtSampleId < sampleCount; qtSampleId++)
							{
								long sampleTime = mediaCursor.getTimeMillis();

								// add the LAST sample now because we are looking forward for the end time.
								try
								{
									// Each caption is stored one sample late because its end is
									// the next sample's start. Samples at 1000, 3500 and 6000 ms
									// give entries 1000–3500 and 3500–6000 inside the loop, and
									// the 6000 entry is added after it. If a sample fails to read,
									// the previous caption is stored again with the later sample's
									// time as its end, so it covers the gap.
									if(lastSampleTime != -1)
									{
										TimedTextEntry en = new TimedTextEntry(lastSampleTime, sampleTime, lastCaptionStr);
										untimedCaptions.put(lastSampleTime, en);

										if(debugParsing)
											WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(74 - 29, ""), Base64.endsWith(25 * 9, ""), this.getContextStr(), qtSampleId - 1, en));
									}

									long seek = mediaCursor.getFileLoc();
									long captionLen = mediaCursor.getSize();
									// At least two bytes are needed for the length prefix, and the
									// size must fit the int-sized buffer.
									if(captionLen >= 2 && captionLen <= Integer.MAX_VALUE)
									{
										int captionOffset = 0;
										rar.seek(seek);
										byte[] captionData = readSample(rar, captionLen);
										int bytesRead = captionData.length;
										// A short read leaves lastSampleTime and lastCaptionStr
										// unchanged, so the sample is skipped.
										if(bytesRead == captionLen)
										{
											// the caption text follows its 16-bit length; style boxes may follow the text
										    byte[] captionBytes = new byte[((captionData[0] & 0xFF) << 8) | (captionData[1] & 0xFF)];
										    System.arraycopy(captionData, 2, captionBytes, 0, captionBytes.length);
										    lastCaptionStr = new String(captionBytes, captionCharSet);
										    lastSampleTime = sampleTime;
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(17 - 7, ""), Base64.endsWith(59 * 53, ""), this.getContextStr(), vodTrackId, qtSampleId, e.getMessage()), e);
								}

								// Outside the try, so the cursor advances even after a failed
								// sample.
								mediaCursor.moveNextSample();
							}

							// once more - add the last caption in the series using the duration (if avail) and the max caption duration
							if(lastSampleTime != -1)
							{
								// last window:  using the current maxduration, or the total duration of the track (if later than the caption start)
								long lastSampleEndTime = lastSampleTime + maximumCaptionDuration;
								// With a start of 10000, a maximum of 4000 and a duration of
								// 12000, the end is min(14000, 12000) = 12000. With a duration of
								// 9000, the duration does not exceed the start and the end stays
								// 14000.
								if(duration > lastSampleTime)
									lastSampleEndTime = Math.min(lastSampleEndTime, duration);

								TimedTextEntry en = new TimedTextEntry(lastSampleTime, lastSampleEndTime, lastCaptionStr);
								untimedCaptions.put(lastSampleTime, en);
								if(debugParsing)
									WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(43 + 52, ""), JSON.concat("", 49 * 9), this.getContextStr(), sampleCount - 1, en));
							}

							// The values come out in ascending start-time order, so the rendition
							// receives its captions sorted.
							Collection<TimedTextEntry> ens = untimedCaptions.values();
							for(TimedTextEntry en : ens)
								rendition.addTimedText(en);
						}
					}
				}
				else
					return;	// nothing to index
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 33 * 21), JSON.concat("", 23 + 123), this.getContextStr(), e.getMessage()), e);
			}
			finally
			{
				try
				{
					if(rar != null && rar.isOpen())
						rar.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 69 + 10), JSON.concat("", -34 - 56), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
			}

			if(debugIndexingTime)
			{
				Date endDate = new Date();
				long nEndMS = endDate.getTime();
				long nDeltaMS = nEndMS - startDate.getTime();
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 985 / 222), JSON.concat("", -32 - 14), this.getContextStr(), nDeltaMS));
			}

			// always convert after loading
			this.convertCaptionsToAMF();
		}
	}

	/**
	 * Reads up to len bytes in chunks of at most 4096 and stops early when the reader returns no
	 * bytes. A 10000-byte sample takes reads of 4096, 4096 and 1808. The caller compares the
	 * returned length with len to detect a short read.
	 */
	private static byte[] readSample(IRandomAccessReader rar, long len) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		long remaining = len;
		while(remaining > 0)
		{
			int bytesRead = rar.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if(bytesRead <= 0)
				break;
			out.write(buffer, 0, bytesRead);
			remaining -= bytesRead;
		}
		return out.toByteArray();
	}

	/**
	 * Maps a track language code to an ISO 639 three-letter id and falls back to
	 * undefinedLanguageId when it cannot be resolved.
	 */
	protected String resolveLanguage(String mdiaLanguageCode)
	{
		String language = undefinedLanguageId;

		String resolvedLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(mdiaLanguageCode);
		if(resolvedLanguage == null)
		{
			language = undefinedLanguageId;
			if(debugParsing)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(76 + 65, ""), Base64.endsWith(-19 - 26, ""), this.getContextStr(), undefinedLanguageId));
		}
		else
		{
			language = resolvedLanguage;
			if(debugParsing)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(63 * 9, ""), JSON.concat("", -52 - 54), this.getContextStr(), mdiaLanguageCode, resolvedLanguage));
		}
		return language;
	}

	/**
	 * convert the captions of every language rendition to AMF and store them in convertedAMF.
	 */
	private final void convertCaptionsToAMF()
	{
		if(converterAmf == null)
			return;

		if(this.timedText == null)
			return;

		for(String languageKey : this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(languageKey);
			// Renditions without captions get no AMF entry, so getLanguageRenditionAMF returns
			// null for them.
			if(rendition != null && rendition.getNumberCaptions() > 0)
			{
				List<TimedTextEntry> timedText = rendition.getTimedText();
				if(timedText != null && !timedText.isEmpty())
				{
					// The local list shadows the field, while this.timedText is the whole record.
					// It is passed so the converter can reach styles and regions along with the
					// entries.
					List amfCaptions = this.converterAmf.convertTimedTextToAMF(this.timedText, languageKey, timedText);
					TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageKey);
					amfRendition.addTimedText(amfCaptions);
					this.convertedAMF.put(languageKey, amfRendition);
				}
			}
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		// Null for a language that was never converted.
		return this.convertedAMF == null ? null : this.convertedAMF.get(language);
	}

	/**
	 * return a list of amf-ready entries associated with the current language - only entries between the specified start and end time
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		TimedTextAMFDataSet dataSet = null;
		// With no pre-converted data, the generic captions for the window are converted on every
		// call.
		if(convertedAMF.isEmpty())
		{
			if(converterAmf == null)
				return dataSet;
			List<TimedTextEntry> tt = this.getGenericCaptions(language, startTime, endTime);
			List amfCaptions = this.converterAmf.convertTimedTextToAMF(this.timedText, language, tt);
			dataSet = new TimedTextAMFDataSet(amfCaptions);
		}
		else
		{
			// The pre-converted path only selects the AMF entries inside the window.
			List amfCaptions = this.convertedAMF.get(language).getTimedText(startTime, endTime);
			dataSet = new TimedTextAMFDataSet(amfCaptions);
		}

		return dataSet;
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		if(converterCea608 == null)
			return null;

		// in order to work correctly, the caption window has to be extended backwards by the maximumCaptionDuration
		long extendedStart = Math.max(0, startTime - this.maximumCaptionDuration);
		List<TimedTextEntry> tt = this.getGenericCaptions(language, extendedStart, endTime);
		List<TimedTextCEA608> captions = this.converterCea608.convertTextCaptionsToCEA608(timedText, language, tt);

		// however, the caption set cannot be returned with entries outside the start time
		List<TimedTextCEA608> reducedCaptions = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 en : captions)
		{
			long st = en.getStartTime();
			// Both window bounds are inclusive, and only the start time is tested.
			if(st >= startTime && st <= endTime)
				reducedCaptions.add(en);
		}

		TimedTextCEA608Set cea608 = new TimedTextCEA608Set(reducedCaptions);
		return cea608;
	}

	/**
	 * return the WebVTT entries of the given language between the specified start and end time.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		TimedTextWebVTTDataSet dataSet = null;
		// Same two paths as getTimedTextAMF: convert on each call while the map is empty,
		// otherwise select from stored WebVTT data.
		if(convertedWebVTT.isEmpty())
		{
			if(converterWebVTT == null)
				return dataSet;

			List<TimedTextEntry> tt = this.getGenericCaptions(language, startTime, endTime);
			List webVttCaptions = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, tt);
			dataSet = new TimedTextWebVTTDataSet(webVttCaptions);
		}
		else
		{
			List webVttCaptions = this.convertedWebVTT.get(language).getTimedText(startTime, endTime);
			dataSet = new TimedTextWebVTTDataSet(webVttCaptions);
		}

		return dataSet;
	}

	protected String getContextStr()
	{
		// A fixed fallback string is used when init set no context.
		return this.contextStr != null ? this.contextStr : Base64.endsWith(11 - 3, "");
	}

	@Override
	public String toString()
	{
		// Includes the provider's file extensions as a formatted list.
		return String.format(Base64.endsWith(42 + 105, ""), Base64.endsWith(17 * 47, ""), StringUtils.toStringList(this.getFileExtensions()));
	}
}
