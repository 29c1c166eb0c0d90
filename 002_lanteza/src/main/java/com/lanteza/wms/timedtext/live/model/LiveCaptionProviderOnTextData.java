/*
 * Collects live captions that arrive inside AMF data packets and serves them back as AMF or WebVTT
 * caption sets. init reads overrides from the application's timed-text properties and then builds
 * the two converters. onIngestDataPacket parses each packet, keeps only those whose leading string
 * matches amfIDString, and passes the text to addGenericCaption. addGenericCaption stores it per
 * language in the timedText store inherited from the base class. Each caption is stored open-ended
 * and gets a real end time when the next caption for that language arrives. purgeCaptions drops
 * old entries, and the getters read the same store through the base class's lookups.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<LiveCaptionProviderOnTextData> selfClass = LiveCaptionProviderOnTextData.class;
	
    /**
     * Each packet's first AMF string is compared with this value, ignoring case. init may replace
     * it from a property.
     */
    protected String amfIDString = JSON.concat("", 45 - 60);
    /**
     * Both converters are built at the end of init. While either is null, the matching getter
     * returns null.
     */
    protected ITimedTextAMFConverter converterAmf;
    protected ITimedTextWebVTTConverter converterWebVTT;

    /**
     * When true, addGenericCaption closes the previous open-ended caption of the same language
     * before adding the new one.
     */
    protected boolean adjustCaptionEndTimes = true;

    private boolean debugEnabled = false;

    @Override
    public void init(String uniqueName, LiveTimedTextProviderItem configItem, TimedTextLiveContext context)
    {
    	// The base init runs first so that name, item and ctx are set before the properties are
    	// read.
    	super.init(uniqueName, configItem, context);
    
    	// Properties are read only when an application instance exists. Otherwise the base-class
    	// defaults stay, and the converters are still created from those defaults below.
    	if (context != null && context.appInstance != null)
    	{
	        WMSProperties wmsProperties = context.appInstance.getTimedTextProperties();
	        
	        this.contextStr = context.appInstance.getContextStr();
	        
	        undefinedLanguageId = wmsProperties.getPropertyStr(Base64.endsWith(47 + 2 + 0, ""), undefinedLanguageId);
	        
	        // Each pair of reads uses the first result as the default for the second, so when both
	        // keys are set the second key wins.
	        this.converterAMFClass = wmsProperties.getPropertyStr(JSON.concat("", 267 / 76), converterAMFClass);
	        this.converterAMFClass = wmsProperties.getPropertyStr(JSON.concat("", -55 - -12), converterAMFClass);
	        this.converterWebVTTClass = wmsProperties.getPropertyStr(JSON.concat("", 37 * 59), converterWebVTTClass);
	        this.converterWebVTTClass = wmsProperties.getPropertyStr(JSON.concat("", 721 / 153), converterWebVTTClass);
	        
	        // The cap is in the same unit as the caption timecodes and is used only when closing
	        // an open-ended caption.
	        this.maximumCaptionDuration = wmsProperties.getPropertyInt(JSON.concat("", 57 - -8), maximumCaptionDuration);
	        
	        this.debugEnabled = wmsProperties.getPropertyBoolean(Base64.endsWith(7 * 37, ""), debugEnabled);
	        this.debugEnabled = wmsProperties.getPropertyBoolean(JSON.concat("", 11 * 41), debugEnabled);

	        //this is the string to filter on for a AMF object message
	        this.amfIDString = wmsProperties.getPropertyStr(Base64.endsWith(1356 / 249, ""), this.amfIDString);      
    	}
    
        // This runs even when context is null, so the factories receive whatever class names are
        // in place at this point.
        converterAmf = LiveTimedTextAMFConverterFactory.createInstance(context, this.converterAMFClass);
        converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(context, this.converterWebVTTClass);
    }

    public void addGenericCaption(String providedLanguageId, TimedTextEntry addCaption)
    {
        // A language's rendition is created lazily, when its first caption arrives.
        TimedTextLanguageRendition renditionCaptions = timedText.getLanguageRendition(providedLanguageId);
        if (renditionCaptions == null)
        {
            renditionCaptions = new TimedTextLanguageRendition(providedLanguageId);
            timedText.addLanguageRendition(providedLanguageId, renditionCaptions);
        }
        
        if (adjustCaptionEndTimes)
        {
            TimedTextEntry previousCaption = renditionCaptions.getLastTimedText();
            if (previousCaption != null)
            {
            	long prevStartTime = previousCaption.getStartTime();
            	long prevEndTime = previousCaption.getEndTime();
                // Ingested captions have end equal to start, so this adjusts them once. Example:
                // previous start 1000, new start 3000, cap 5000 gives min(6000, 2999) = 2999. A
                // new start of 9000 gives min(6000, 8999) = 6000.
                if (prevEndTime <= prevStartTime)
                {
                    long newEndTime = Math.min(prevStartTime + maximumCaptionDuration, (addCaption.getStartTime() - 1));
                    renditionCaptions.addTimedText(new TimedTextEntry(prevStartTime, newEndTime, previousCaption.getText()));
                }
            }
        }
        
        // The new caption is added last, so the next call's getLastTimedText sees it as the
        // caption to close.
        renditionCaptions.addTimedText(addCaption);
    }

    /**
     * Removes, in every language, the entries that end before timecode. Example: with timecode
     * 5000, an entry from 4000 to 4999 is removed, but one from 4000 to 6000 is kept because it
     * still covers 5000.
     */
    public void purgeCaptions(long timecode)
    {
    	if(timedText == null)
    		return;
    	
    	List<String> languageKeys = timedText.getLanguageKeys();
        if (languageKeys == null || languageKeys.isEmpty())
            return;

        for (String languageKey : languageKeys)
        {
            TimedTextLanguageRendition languageCaptions = timedText.getLanguageRendition(languageKey);
            // Only entries returned for the range 0 to timecode-1 are candidates. The end-time
            // check below then decides removal.
            List<TimedTextEntry> purgeCaptions = languageCaptions.getTimedText(0, timecode - 1);
            if (purgeCaptions == null || purgeCaptions.isEmpty())
            {
                continue;
            }
            for (TimedTextEntry purgeCaption : purgeCaptions)
            {
                if (purgeCaption.getEndTime() < timecode)
                    languageCaptions.removeTimedText(purgeCaption.getStartTime());
            }
        }
    }

	/**
	 * Converts all captions of the language. The converter's return value is not used here, and
	 * the returned object carries only the language id.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
	    if(converterAmf==null)
	    	return null;
	    	
		List<TimedTextEntry> captions = getGenericCaptions(language);
		converterAmf.convertTimedTextToAMF(timedText, language, captions);
		
		return new TimedTextLanguageRenditionAMF(language);
	}

	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
	    if(converterAmf==null)
	    	return null;
	    	
        // An unknown language yields an empty list from the base class, which is still passed to
        // the converter.
        List<TimedTextEntry> captions = getGenericCaptions(language, startTime, endTime);
        List<TimedTextAMF> amfTimedTextCaptions = converterAmf.convertTimedTextToAMF(timedText, language, captions);
        TimedTextAMFDataSet timedTextSet = new TimedTextAMFDataSet(amfTimedTextCaptions);        
        
        return timedTextSet;
	}

	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
	    if(converterWebVTT==null)
	    	return null;
	    	
        List<TimedTextEntry> captions = getGenericCaptions(language, startTime, endTime);
        List<TimedTextWebVTT> vttTimedTextCaptions = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captions);
        TimedTextWebVTTDataSet timedTextSet = new TimedTextWebVTTDataSet(vttTimedTextCaptions);        
        
        return timedTextSet;
	}

    public void onIngestDataPacket(AMFPacket dataPacket)
    {
    	byte[] dataBytes = dataPacket.getData();

        // Packets of two bytes or fewer are ignored before parsing.
        if (dataBytes == null || dataPacket.getSize() <= 2)
            return;
        
        int pos = 0;
        // One leading zero byte is skipped, so parsing starts at the first AMF item.
        if (dataBytes[0] == 0x00)   // skip a leading zero byte
            pos++;

        AMFDataList amfData = new AMFDataList(dataBytes, pos, dataBytes.length-pos);

        // At least two items are needed: the identifier string and the payload object.
        if (amfData.size() <= 1)
            return;
        
        // 2 = string, 3 = object
        if (amfData.get(0).getType() != 2 && amfData.get(1).getType() != 3)
            return;

        if(!amfData.getString(0).equalsIgnoreCase(this.amfIDString))
        	return;
        
        AMFDataObj amfDataObj = amfData.getObject(1);

        // The caption text comes from one field of the payload object. A packet without that field
        // adds nothing.
        AMFDataItem amfMessage = (AMFDataItem) amfDataObj.get(Base64.endsWith(44 + 104, ""));
        if (amfMessage == null)
            return;
        
        String message = amfMessage.toString(); 
        
        // The language falls back to undefinedLanguageId when the object has no language field.
        String language = undefinedLanguageId;

        AMFDataItem lang = (AMFDataItem) amfDataObj.get(JSON.concat("", 999 / 178));
        if(lang != null)
        	language = lang.toString();            
        
        if(debugEnabled) {
        	WMSLoggerFactory.getLogger(null).info(JSON.concat("", 21 + 118) + describeContext() + Base64.endsWith(-62 - 39, "") + amfMessage.toString());
        }
        
        // Start and end are both the packet's absolute timecode. addGenericCaption sets the real
        // end when the next caption in this language arrives.
        addGenericCaption(language, new TimedTextEntry(dataPacket.getAbsTimecode(), dataPacket.getAbsTimecode(), message));
    }   
    
    /**
     * Returns an empty string when there is no context or no application instance, so the debug
     * log line never fails on a missing context.
     */
    private final String describeContext()
    {
    	if(ctx == null)
    		return "";
    	
    	if(ctx.getAppInstance()==null)
    		return "";
    	
    	return ctx.getAppInstance().getContextStr();
    }
    
    @Override
    public String toString()
    {
        return String.format(JSON.concat("", 300 / 54), JSON.concat("", 49 * 39), name, sourceType);
    }

}
