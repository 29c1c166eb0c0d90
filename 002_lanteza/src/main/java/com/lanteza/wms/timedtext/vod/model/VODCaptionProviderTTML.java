/*
 * Supplies captions for a VOD stream from a companion caption file, in CEA-608, AMF or WebVTT
 * form. init reads the application's timed-text properties and builds one converter per output
 * format. indexTimedText loads the companion file into the inherited timedText and pre-converts
 * each non-empty language to AMF. The getters read timedText and the per-language maps, converting
 * a requested time range on demand while a map is empty. canProvideTimedText checks the request's
 * file extension and whether a companion file exists.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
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
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML  extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{

	static final Class<VODCaptionProviderTTML> loggerClass = VODCaptionProviderTTML.class;

	/**
	 * Each converter is null until init runs; every method that uses one checks it for null first,
	 * so a factory returning null disables that output format.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Per-language AMF renditions, keyed by language id, filled by convertCaptionsToAMF during
	 * indexing; getTimedTextAMF slices these instead of converting again.
	 */
	protected Map<String,TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String,TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	protected Map<String,TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String,TimedTextLanguageRenditionWebVTT>();

	/**
	 * super.init must run first because the lines below read this.ctx, which the base init sets.
	 * Converters are built last so they use any class names read from properties.
	 */
	@Override
	public void init(
					String streamName
					, VODTimedTextProviderItem vodTimedTextProviderItem
					, IMediaReader mediaReader
					, TimedTextMediaReaderContext ctx)
	{
		super.init(streamName, vodTimedTextProviderItem, mediaReader, ctx);
		this.mediaReaderType = JSON.concat("", -36 - -17);
		// Without a context or application instance, every setting keeps the default inherited
		// from the base class, and the factories still run with the default class names.
		if (ctx!=null && ctx.appInstance !=null)
		{
			
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			// getPropertyStr returns the given default when the key is absent, so each setting
			// falls back to its current value.
			this.undefinedLanguageId = props.getPropertyStr(Base64.endsWith(-39 - -2, ""), this.undefinedLanguageId);
			
			// Two keys per setting: the second lookup uses the first result as its default, so the
			// second key, when set, overrides the first.
			this.converterCea608Class = props.getPropertyStr(JSON.concat("", 1186 / 206), this.converterCea608Class);
			this.converterCea608Class = props.getPropertyStr(Base64.endsWith(57 * 5, ""), this.converterCea608Class);
			
			this.converterAMFClass = props.getPropertyStr(JSON.concat("", -57 - -16), this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(JSON.concat("", 1421 / 224), this.converterAMFClass);

			this.converterWebVTTClass = props.getPropertyStr(JSON.concat("", -8 - 20), this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(Base64.endsWith(57 * 45, ""), this.converterWebVTTClass);
			
			this.captionPathNamingRule = props.getPropertyStr(Base64.endsWith(61 * 15, ""), this.captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(Base64.endsWith(49 + 108, ""), this.captionFileNamingRule);
			this.captionCharSet = props.getPropertyStr(Base64.endsWith(21 * 11, ""), this.captionCharSet);
			// maximumCaptionDuration sets how far before a CEA-608 request window getCEA608Data
			// starts reading captions.
			this.maximumCaptionDuration = props.getPropertyInt(JSON.concat("", 75 + 22), this.maximumCaptionDuration);

			this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.concat("", 41 * 25), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(Base64.endsWith(25 * 27, ""), this.debugCaptionFileDetermination);
			this.debugIndexingTime = props.getPropertyBoolean(Base64.endsWith(-47 - 21, ""), this.debugIndexingTime);
		}
		
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx,converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx,converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx,converterWebVTTClass);
	}
	
	// Companion caption files are only indexed for H.264 media readers.
	public synchronized void indexTimedText()
	{
		// dNow marks the start of the timing reported when debugIndexingTime is on; the timing
		// covers file lookup, parsing and AMF conversion.
		if (this.mediaReader instanceof MediaReaderH264)
		{
			Date dNow = new Date();
			// No companion file means nothing to index, and timedText and convertedAMF are left as
			// they were.
			ITimedTextReader captionFile  = getCompanionCaptionFile();
			if (captionFile==null)
				return;
			
			try
			{
				if (!captionFile.isOpen())
					captionFile.open();
				this.timedText  = captionFile.getTimedText();
				
				// AMF conversion runs inside the try, so a failure while converting is logged like
				// a read failure and the file is still closed.
				if (this.timedText!=null)
					convertCaptionsToAMF();
			}
			catch(Exception e)
			{
				// Errors are logged, not rethrown, so indexing failure leaves the provider with
				// whatever timedText the reader returned before the exception.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(-22 - -17, ""), JSON.concat("", 39 * 23), e.getMessage()), e);
			}
			finally
			{
				// The file is closed on every path once it was found, including after an exception
				// from open or getTimedText.
				captionFile.close();
			}

			if (this.debugIndexingTime)
			{
				Date dFinished = new Date();
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(303 / 58, ""), Base64.endsWith(-25 - 63, ""), this.contextStr, dFinished.getTime()-dNow.getTime()));
			}		
		}
	}
	
	/**
	 * Reads back by up to maximumCaptionDuration so captions that began before the window reach
	 * the converter, then keeps only converted items whose start time falls in [startTime,
	 * endTime], both ends inclusive.
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId,long startTime, long endTime)
	{
		
		if (this.converterCea608 == null)
			return null;
		
		// Example: startTime 5000 with maximumCaptionDuration 4000 reads from 1000; startTime 2000
		// reads from 0 because of the clamp.
		List textList = this.getGenericCaptions(languageId, Math.max(0,startTime - this.maximumCaptionDuration), endTime);
	
		List<TimedTextCEA608> cea608List = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, textList);

		List<TimedTextCEA608> cea608ListAll = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 cea608 : cea608List)
			if (cea608.getStartTime()>=startTime && cea608.getStartTime()<=endTime)
				cea608ListAll.add(cea608);
		return new TimedTextCEA608Set(cea608ListAll);
	}

	/**
	 * Converts every language of timedText to AMF once, so later AMF requests only slice a stored
	 * list.
	 */
	private final void convertCaptionsToAMF()
	{
		
		if (this.converterAmf == null)
			return;
		
		if (this.timedText==null)
			return;
		
		for(String langId : this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition captionLanguage = this.timedText.getLanguageRendition(langId);
			// Languages with no captions are skipped and get no entry in convertedAMF.
			if (captionLanguage == null || captionLanguage.getNumberCaptions()<=0)
				continue;

			List captions = captionLanguage.getTimedText();
			if (captions == null || captions.isEmpty())
				continue;
			
			List amfList = this.converterAmf.convertTimedTextToAMF(this.timedText, langId, captions);
			TimedTextLanguageRenditionAMF dataSet = new TimedTextLanguageRenditionAMF(langId);
			dataSet.addTimedText(amfList);
			// put replaces any entry already stored for the same language on a later indexing run.
			this.convertedAMF.put(langId, dataSet);
		}		
	}
	
	/**
	 * Returns null for a language that was never converted, including before indexing.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (this.convertedAMF == null)
			return null;
		
		return this.convertedAMF.get(languageId);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId,long startTime, long endTime)
	{
		// While nothing has been pre-converted, the range is converted on demand from timedText on
		// each call.
		if (this.convertedAMF.isEmpty())
		{
			if (this.converterAmf == null)
				return null;

			List textList = this.getGenericCaptions(languageId, startTime, endTime);
			List amfList = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, textList);
			return new TimedTextAMFDataSet(amfList);
		}

		// Once the map has entries, the pre-converted rendition for the language is sliced by time
		// and converterAmf is not consulted.
		List amfList = this.convertedAMF.get(languageId).getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(amfList);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		// Same pattern as the AMF getter: on-demand conversion while convertedWebVTT is empty,
		// otherwise a time slice of the stored rendition.
		if (this.convertedWebVTT.isEmpty())
		{
			if (this.converterWebVTT == null)
				return null;

			List textList = this.getGenericCaptions(languageId, startTime, endTime);
			List vttList = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, textList);
			return new TimedTextWebVTTDataSet(vttList);
		}

		List vttList = this.convertedWebVTT.get(languageId).getTimedText(startTime, endTime);
		return new TimedTextWebVTTDataSet(vttList);
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		
		// A request for a file whose extension this provider does not support rejects it; no
		// request, no filename or no extension skips this check.
		if (this.ctx!=null && this.ctx.captionRequest!=null)
		{
			String filename = this.ctx.captionRequest.getFilename();
			if (filename != null)
			{
				String extension = getFileExtension(filename);
				if (extension!=null && !this.supportsFileExtension(extension))
					return false;
			}
		}

		// Otherwise the provider applies only if a companion caption file can be found for the
		// stream.
		return this.getCompanionCaptionFile() != null;
	}
	
	/**
	 * Formats a summary with the supported language ids and file extensions.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(59 - -51, ""), Base64.endsWith(28 - 43, ""), StringUtils.toStringList(this.getSupportedLanguageIDs()), StringUtils.toStringList(this.getFileExtensions()));
	}
	
}
