/*
 * Supplies captions for a VOD stream from a companion caption file as CEA-608, AMF or WebVTT data,
 * for any media reader type. init reads timed-text properties and creates a converter per output
 * format. indexTimedText parses the companion file into the inherited timedText, then pre-converts
 * each non-empty language to AMF into convertedAMF. The getters use timedText and the per-language
 * maps, converting ranges on demand while a map is empty. canProvideTimedText gates use of this
 * provider on the requested file extension and on finding a companion file.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class VODCaptionProviderWebVTT  extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{

	static final Class<VODCaptionProviderWebVTT> loggerClass = VODCaptionProviderWebVTT.class;

	/**
	 * Converters stay null until init; each consumer checks for null, so a missing converter turns
	 * that output format off.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * AMF renditions by language id, written during indexing and sliced by getTimedTextAMF.
	 */
	protected Map<String,TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String,TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	protected Map<String,TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String,TimedTextLanguageRenditionWebVTT>();

	/**
	 * Calls super.init first because the code below reads this.ctx; the converter factories run
	 * after the properties so configured class names take effect.
	 */
	@Override
	public void init(
					String streamName
					, VODTimedTextProviderItem vodTimedTextProviderItem
					, IMediaReader mediaReader
					, TimedTextMediaReaderContext ctx)
	{
		super.init(streamName, vodTimedTextProviderItem, mediaReader, ctx);

		this.mediaReaderType = Base64.endsWith(-60 - -7, "");
		// With no context or application instance, all settings keep their inherited defaults.
		if (ctx!=null && ctx.appInstance !=null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			// Each lookup passes the current value as the default, so a missing key changes
			// nothing.
			this.undefinedLanguageId = props.getPropertyStr(JSON.concat("", 47 * 19), this.undefinedLanguageId);
			
			// The second key for a setting takes precedence: its lookup defaults to the first
			// key's result.
			this.converterCea608Class = props.getPropertyStr(Base64.endsWith(32 + 99, ""), this.converterCea608Class);
			this.converterCea608Class = props.getPropertyStr(Base64.endsWith(11 * 19, ""), this.converterCea608Class);
			
			this.converterAMFClass = props.getPropertyStr(Base64.endsWith(45 * 45, ""), this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(Base64.endsWith(35 * 15, ""), this.converterAMFClass);

			this.converterWebVTTClass = props.getPropertyStr(JSON.concat("", 148 / 32), this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(Base64.endsWith(91 + 32, ""), this.converterWebVTTClass);
			
			this.captionPathNamingRule = props.getPropertyStr(JSON.concat("", 7 + 72), this.captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(JSON.concat("", -62 - 58), this.captionFileNamingRule);
			// Used by getCEA608Data to widen the caption read window backwards.
			this.maximumCaptionDuration = props.getPropertyInt(JSON.concat("", 315 / 100), this.maximumCaptionDuration);
			this.captionCharSet = props.getPropertyStr(JSON.concat("", 7 * 41), this.captionCharSet);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.concat("", 901 / 186), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.concat("", 1011 / 191), this.debugCaptionFileDetermination);
			this.debugIndexingTime = props.getPropertyBoolean(JSON.concat("", 32 - -23), this.debugIndexingTime);
		}

		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx,converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx,converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx,converterWebVTTClass);
	}
	
	/**
	 * Synchronized so two indexing runs on one provider do not interleave their writes to
	 * timedText and convertedAMF.
	 */
	public synchronized void indexTimedText()
	{
		Date dNow = new Date();
		// With no companion file, indexing stops before timing or conversion and prior state is
		// kept.
		ITimedTextReader captionFile = getCompanionCaptionFile();
		if (captionFile==null)
			return;
		
		try
		{
			// Opens the reader only if it is not already open, so an already-open reader is used
			// as it is.
			if (!captionFile.isOpen())
				captionFile.open();
			this.timedText = captionFile.getTimedText();
		}
		catch(Exception e)
		{
			// Read errors are logged and swallowed; timedText keeps its prior value if
			// getTimedText did not return.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(29 + 65, ""), JSON.concat("", 110 - 27), e.getMessage()), e);
		}
		finally
		{
			// Closing in finally releases the file whether or not parsing succeeded.
			captionFile.close();
		}

		// The reported time spans lookup and parsing only, since AMF conversion runs after it.
		if (this.debugIndexingTime)
		{
			Date dFinished = new Date();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 382 / 117), JSON.concat("", 1117 / 242), this.contextStr, dFinished.getTime()-dNow.getTime()));
		}

		// Runs even after a read error; convertCaptionsToAMF returns early when timedText is null.
		convertCaptionsToAMF();
	}

	/**
	 * Example: startTime 10000, maximumCaptionDuration 3000 reads captions from 7000 to endTime,
	 * converts them, and returns only items starting between 10000 and endTime inclusive.
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		
		if (this.converterCea608 == null)
			return null;
		
		// Math.max keeps the read start at 0 or above when startTime is smaller than
		// maximumCaptionDuration.
		List textList = this.getGenericCaptions(languageId, Math.max(0,startTime-this.maximumCaptionDuration), endTime);

		List<TimedTextCEA608> cea608List = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, textList);

		List<TimedTextCEA608> cea608ListAll = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 cea608 : cea608List)
			if (cea608.getStartTime()>=startTime && cea608.getStartTime()<=endTime)
				cea608ListAll.add(cea608);
		return new TimedTextCEA608Set(cea608ListAll);
	}

	/**
	 * Pre-converts every non-empty language so AMF requests avoid converting again.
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
			// Renditions that are null or have no captions produce no map entry.
			if (captionLanguage == null || captionLanguage.getNumberCaptions()<=0)
				continue;

			List captions = captionLanguage.getTimedText();
			if (captions == null || captions.isEmpty())
				continue;
			
			List amfList = this.converterAmf.convertTimedTextToAMF(this.timedText, langId, captions);
			TimedTextLanguageRenditionAMF dataSet = new TimedTextLanguageRenditionAMF(langId);
			dataSet.addTimedText(amfList);
			// A repeated indexing run overwrites the stored rendition for each language it
			// converts.
			this.convertedAMF.put(langId, dataSet);
		}		
	}
	
	/**
	 * Returns null for languages absent from convertedAMF.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		
		if (this.convertedAMF == null)
			return null;
		
		return this.convertedAMF.get(languageId);
	}
	
	/**
	 * An empty convertedAMF means indexing stored nothing, so the range is converted from
	 * timedText each call.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId,long startTime, long endTime)
	{
		
		if (this.convertedAMF.isEmpty())
		{
			if (this.converterAmf == null)
				return null;

			List textList = this.getGenericCaptions(languageId, startTime, endTime);
			List amfList = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, textList);
			return new TimedTextAMFDataSet(amfList);
		}

		// With pre-converted data present, the stored rendition is sliced by time without using
		// converterAmf.
		List amfList = this.convertedAMF.get(languageId).getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(amfList);
	}

	/**
	 * Mirrors getTimedTextAMF for WebVTT output, using convertedWebVTT and converterWebVTT.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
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
		
		// Only a request filename with an extension that supportsFileExtension rejects causes
		// false here.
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
		
		// Passing the extension check, the result depends only on whether a companion caption file
		// is found.
		return this.getCompanionCaptionFile() != null;
	}

	/**
	 * Summary string listing supported language ids and file extensions.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 23 - 61), Base64.endsWith(13 * 59, ""), StringUtils.toStringList(this.getSupportedLanguageIDs()), StringUtils.toStringList(this.getFileExtensions()));
	}
	
}
