/*
 * Extracts CEA closed captions from each live stream and re-sends every caption as a data message
 * on the same stream. When the application starts, onAppStart reads settings from the timed-text
 * properties and then from the application properties into module fields, and logs the values that
 * result. For each new stream, onStreamCreate copies those fields into a fresh
 * CEALiveSEIMessageDecoder and a fresh ClosedCaptionStreamHandler. The decoder calls back
 * onCaptionsAdded, which turns each entry into an OnTextData and passes it to sendTextDataMessage.
 * Settings changed after a stream is created do not reach that stream's decoder or handler, except
 * enableTranscoderResults, which the handler reads at each callback.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea.CEALiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea.ICEACaptionListener;
import com.lanteza.wms.timedtext.cea.ICEADecoder;
import com.lanteza.wms.timedtext.cea.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class ModuleCEAToOnTextData extends ModuleBase
{
    private IApplicationInstance  applicationInstance = null;	
	private static final String EMPTY_STRING = "";
	
	/**
	 * Immutable carrier of one caption's text, language and track from onCaptionsAdded to
	 * sendTextDataMessage.
	 */
	static class OnTextData {
		final String text;
		final String language;
		final int track;
		
		public OnTextData(String text, String language, int track) {
			this.text = text;
			this.language = language;
			this.track = track;
		}
	}
	
    /**
     * Caption listener, one per stream, created and registered in onStreamCreate. Its language,
     * track and logging values are copied from the module when it is created, so each stream keeps
     * the values that were current at that moment.
     */
    class ClosedCaptionStreamHandler implements ICEACaptionListener
    {
        private boolean logCaption = false;
        /**
         * These defaults hold only until onStreamCreate replaces them with the module's language
         * and trackNumber through the setters.
         */
        private String languageID = Locale.getDefault().getISO3Language();
        private int trackNumber = 99;
        
        public ClosedCaptionStreamHandler() 
        {

        }
        
        /**
         * Does nothing; createDecoder turns XDS parsing off on every decoder it builds.
         */
        public void onXDSAdded(ICEADecoder decoder, ArrayList<XDSCommand> xdsArraylist) 
        {

        }

        /**
         * Walks the decoded batch in list order and sends one data message per non-null entry. It
         * fills in the language and track the entry lacks from this handler's defaults. When
         * logCaption is set, it also logs the caption.
         */
        public void onCaptionsAdded(ICEADecoder decoder, ArrayList<TimedTextEntry> timedTextArraylist) 
        {
        	try {
        		
        		// The decoder supplies the stream, so messages go back onto the stream whose
        		// captions were decoded. The enableTranscoderResults check reads the outer module
        		// field at each call, so it follows the module's current value.
        		IMediaStream stream = decoder.getStream();
        		// Transcoded streams are skipped unless enabled
        		if (stream.isTranscodeResult() && !enableTranscoderResults) {
        			return;
        		}
        		
                Iterator<TimedTextEntry> timedTextItr = timedTextArraylist.iterator();

                while (timedTextItr.hasNext())
                {
                    TimedTextEntry timedTextEntry = timedTextItr.next();
                    // Null entries are skipped without sending anything, and the rest of the batch
                    // still goes out.
                    if (timedTextEntry != null)
                    {
                    	// Get attributes
                    	String text = timedTextEntry.getText();
                    	// Fallback example: an entry with no language takes languageID, which
                    	// onStreamCreate copied from the module's language setting.
                    	String language = timedTextEntry.getLanguage()!=null?timedTextEntry.getLanguage():languageID;
                    	// Only a positive service id is used as the track. For example, an entry
                    	// with service id 0 is sent on this handler's trackNumber, which defaults
                    	// to 99.
                    	int trackNumber = timedTextEntry.getServiceId()>0?timedTextEntry.getServiceId():this.trackNumber;

                    	// When StringUtils.isEmpty reports the text as empty, it is replaced with
                    	// a literal empty string. The entry is still sent, just with no text, and
                    	// the replaceAll below always gets a string.
                    	if (StringUtils.isEmpty(text)) {
                    		text = "";
                    	}
                    	
                        if (logCaption)
                        {
                        	// Newlines are removed so that a caption spanning several rows logs as
                        	// a single line.
                        	String caption = text.replaceAll("\n", "");
                        	int formatGuard = LiveStreamRecorderBase$1.regionMatches();
                        	String format = LiveStreamRecorderBase$1.regionMatches(42 - -63, formatGuard * 4 % formatGuard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(66, ""));
                        	int prefixGuard = LiveStreamRecorderBase$1.regionMatches();
                        	getLogger().info(String.format(format, LiveStreamRecorderBase$1.regionMatches(11 * 55, prefixGuard * 3 % prefixGuard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(17, "")), stream.getContextStr(), caption));
                        }

                        // Each entry is sent as soon as it is processed, so entries earlier in the
                        // batch have already gone out if a later one fails.
                        sendTextDataMessage(stream, new OnTextData(text, language, trackNumber));
                    }
                }
            }
            catch(Exception e)
            {
            	// Any exception abandons the rest of the batch. It is logged together with the
            	// exception and is not passed back to the decoder.
            	int guard = LiveStreamRecorderBase$1.regionMatches();
            	getLogger().error(LiveStreamRecorderBase$1.regionMatches(55 - -58, guard * 3 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 104) : ""), e);
            }
        	
        }
        
    	/**
    	 * Packs text, language and track into one AMFDataObj as three separate entries, with the
    	 * track as a numeric item, and pushes it with stream.sendDirect. Failures are logged with
    	 * the stream's context string and are not rethrown, so the caller's loop goes on to the
    	 * next entry.
    	 */
    	public void sendTextDataMessage(IMediaStream stream, OnTextData textData) {
    		try {
    			// Send Metadata...
    	        AMFDataObj message = new AMFDataObj();
    	        int guard = CommandInterfaceRequestEncoder$1.replace();
    	        message.put(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "", 863 / 250), new AMFDataItem(textData.text));
    	        guard = CommandInterfaceRequestEncoder$1.replace();
    	        message.put(CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(39, ""), 37 - 42), new AMFDataItem(textData.language));
    	        guard = CommandInterfaceRequestEncoder$1.replace();
    	        message.put(CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "", 1413 / 243), new AMFDataItem(textData.track));
    	        guard = CommandInterfaceRequestEncoder$1.replace();
    	        // sendDirect is handed the finished object as the message payload, so all three
    	        // entries must be put before this call.
    	        stream.sendDirect(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54), 52 + 64), message);
    		}
    		catch (Exception e) {
    			// The log line adds the stream's context string after the message so that the
    			// failing stream can be identified.
    			int guard = CommandInterfaceRequestEncoder$1.replace();
    			getLogger().error(CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54), -9 - -40) + stream.getContextStr() + "", e);
    		}
    	}
    	    	    	
        public String getLanguageID()
        {
            return languageID;
        }

        public void setLanguageID(String languageID)
        {
            this.languageID = languageID;
        }
        
        public int getTrackNumber() {
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber) {
			this.trackNumber = trackNumber;
		}

        public boolean isLogCaption()
        {
            return logCaption;
        }

        public void setLogCaption(boolean logCaption)
        {
            this.logCaption = logCaption;
        }
        
    }
    
    private int trackIndex=0;

    /**
     * Module-wide default language, taken from the JVM default locale's ISO 3-letter code. The
     * properties can override it, and onStreamCreate passes it to each handler.
     */
    private String language = Locale.getDefault().getISO3Language();
    /**
     * Track used when a caption entry has no positive service id. The properties can override it,
     * and it is passed to each handler.
     */
    private int trackNumber = 99;
    
    public static final String DEFAULT_DTVCC_SERVICES = "";
    /**
     * Starts with the value set in the constructor, may then be replaced by a property, and is
     * parsed into dtvccServices whenever it is non-empty.
     */
    private String dtvccServicesSpec;
    /**
     * Maps a service number to a lower-cased language. parseDtvccServices fills it, the shown code
     * never clears it, and the same map instance is handed to every decoder createDecoder builds.
     */
    private final Map<Integer, String> dtvccServices = new HashMap<Integer, String>();
    
    public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
    /**
     * Passed unchanged to each decoder through setMaximumWarnMessages.
     */
    private int maxCaptionWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
    public static final boolean DEFAULT_ENABLEFIELD1 = true;
    public static final boolean DEFAULT_ENABLEFIELD2 = false;
    /**
     * By default field 1 is decoded and field 2 is not; both values are copied into each decoder.
     */
    private boolean enableField1 = DEFAULT_ENABLEFIELD1;
    private boolean enableField2 = DEFAULT_ENABLEFIELD2;

    /**
     * Only logCaption goes to the handler. The other three flags go to the decoder as SCC, raw and
     * verbose logging switches.
     */
    boolean logCaption = false;
    boolean logRaw608AsSCC = false;
    boolean logVerboseParsing = false;
    boolean logRaw608AsRaw = false;
    
    /**
     * Passed unchanged to each decoder through setIdleTimeToFlushDecoder.
     */
    int idleTimeToFlushDecoder = 250;
    
    public static final boolean DEFAULT_ENABLEDTVCC = false;
    boolean enableDtvcc = DEFAULT_ENABLEDTVCC;

    /**
     * Passed to each decoder. onAppStart warns when this is false while enableTranscoderResults is
     * true.
     */
    boolean removeExistingCEA= false;
    /**
     * Read by every handler at each callback. When it is false, batches from streams that report
     * isTranscodeResult are dropped before any message is sent.
     */
    boolean enableTranscoderResults = false;
    
    public ModuleCEAToOnTextData()
    {
        int guard = LiveStreamRecorderBase$1.regionMatches();
        // Gives dtvccServicesSpec its starting value, which parseProperties keeps whenever the
        // property is absent.
        dtvccServicesSpec = LiveStreamRecorderBase$1.regionMatches(21 * 57, guard * 3 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, ""));
    }
        
    /**
     * Each read passes the field's current value as the default, so a missing key leaves the field
     * unchanged. onAppStart calls this twice, so a key set in both property sets takes the second
     * value. Example: logCaption true in the timed-text properties and absent from the application
     * properties stays true.
     */
    void parseProperties(WMSProperties props)
    {
        int guard;

        guard = CommandInterfaceRequestEncoder$1.replace();
        logCaption = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(108, ""), 63 * 53),logCaption);
        guard = CommandInterfaceRequestEncoder$1.replace();
        logRaw608AsSCC = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 17) : "", 27 * 27),logRaw608AsSCC);
        guard = CommandInterfaceRequestEncoder$1.replace();
        logVerboseParsing = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, ""), 101 + 62), logVerboseParsing);
        guard = CommandInterfaceRequestEncoder$1.replace();
        logRaw608AsRaw = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "", 836 / 171),logRaw608AsRaw);

        guard = CommandInterfaceRequestEncoder$1.replace();
        language = props.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, ""), 31 * 43),language);
        guard = CommandInterfaceRequestEncoder$1.replace();
        trackNumber = props.getPropertyInt(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 72), 1 + 40),trackNumber);

        guard = CommandInterfaceRequestEncoder$1.replace();
        dtvccServicesSpec = props.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(44, ""), 41 - 33), dtvccServicesSpec);
        
        // Parse the services
        if (!StringUtils.isEmpty(dtvccServicesSpec)) {
        		parseDtvccServices();
        }

        guard = CommandInterfaceRequestEncoder$1.replace();
        maxCaptionWarnMessages = props.getPropertyInt(CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "", 49 * 5),this.maxCaptionWarnMessages);
        guard = CommandInterfaceRequestEncoder$1.replace();
        enableField1 = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "", 30 + 60),enableField1);
        guard = CommandInterfaceRequestEncoder$1.replace();
        enableField2 = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(100, ""), 9 * 51),enableField2);
        guard = CommandInterfaceRequestEncoder$1.replace();
        enableDtvcc = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3), 1136 / 195),enableDtvcc);

        guard = CommandInterfaceRequestEncoder$1.replace();
        idleTimeToFlushDecoder = props.getPropertyInt(CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(88, "") : "", 21 - 35),idleTimeToFlushDecoder);
        guard = CommandInterfaceRequestEncoder$1.replace();
        removeExistingCEA = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : "", 315 / 72),removeExistingCEA);
        guard = CommandInterfaceRequestEncoder$1.replace();
        enableTranscoderResults = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, ""), 480 / 138),enableTranscoderResults);

    }

	/**
     * Parse the DTVCC services property into the map of service number to language.
     */
    private final void parseDtvccServices() {
        // Splits the spec into entries, drops blank ones, trims the rest, and keeps those that
        // match a pattern. Each kept entry is split again into a service number and a language,
        // and the pair is stored in dtvccServices.
        try {
		    Arrays.stream(dtvccServicesSpec.split(""))
		    	.filter(Predicate.not(String::isBlank))
		    	.map(String::trim)
		    	.filter(e -> {
		    		// The pattern is tested on a lower-cased copy, while the trimmed entry itself
		    		// is what reaches the forEach step.
		    		String lower = e.toLowerCase();
		    		int guard = CommandInterfaceRequestEncoder$1.replace();
		    		return lower.matches(CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(5, "") : "", 1627 / 241));
		    	})
		    	.forEach(e -> {
		    		try {
		    			String[] sa = e.split("");
		                // The first part is trimmed and parsed as the integer key, and the second
		                // part is trimmed and lower-cased as the value. A duplicate service number
		                // replaces the earlier language.
		                dtvccServices.put(Integer.parseInt(sa[0].trim()), sa[1].trim().toLowerCase());
		    		}
		    		catch(ModuleCEAToOnTextData$ParseException ex) {}
		    	});
		}
		catch (ModuleCEAToOnTextData$ParseException e) {}
	}
    
    /**
     * Sets every module field before any stream is set up from them. It then logs each setting
     * that results, one line per setting, with the application's context string.
     */
    public void onAppStart(IApplicationInstance applicationInstance)
    {
    	this.applicationInstance = applicationInstance;
       	// Timed-text properties are read first, so the application properties read next override
       	// them wherever both define a key.
       	parseProperties(applicationInstance.getTimedTextProperties());
        parseProperties(applicationInstance.getProperties());

        int guard;
        String label;
        int suffixGuard;

        // Each line below has the same shape: a label, the application context, a separator and
        // the current value. For the field lines, the two booleans are joined in field 1, field 2
        // order.
        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 21 * 3);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 5 % suffixGuard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : "", 431 / 105) + language);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(35, ""), 22 - 3);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 2 % suffixGuard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 1004 / 223) + trackNumber);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 105) : "", 59 - -33);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 5 % suffixGuard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76), 258 / 44) + enableField1 + "" + enableField2);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(70, "") : "", 765 / 144);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 5 % suffixGuard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34), 17 * 53) + enableDtvcc);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(23, "") : "", -31 - 39);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 2 % suffixGuard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 43) : "", 1057 / 203) + dtvccServicesSpec);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : "", -15 - 33);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 3 % suffixGuard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 114) : "", 60 - 40) + idleTimeToFlushDecoder);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : "", 35 * 39);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 3 % suffixGuard != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : "", -3 - -27) + removeExistingCEA);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59), 34 - -10);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 2 % suffixGuard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17), 5 * 41) + enableTranscoderResults);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(27, "") : "", -62 - -56);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 3 % suffixGuard != 0 ? LiveStreamRecorderBase$1.regionMatches(49, "") : "", 218 / 40) + logRaw608AsSCC);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85), 46 + 86);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 4 % suffixGuard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 72), 3 * 11) + logRaw608AsRaw);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112), 51 - -31);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 2 % suffixGuard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, ""), 125 + 117) + logVerboseParsing);

        guard = CommandInterfaceRequestEncoder$1.replace();
        label = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 62) : "", -42 - 8);
        suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 2 % suffixGuard != 0 ? LiveStreamRecorderBase$1.regionMatches(13, "") : "", -38 - 43) + maxCaptionWarnMessages);
        	
        // Warns when results from transcoded streams are turned on but existing CEA data is not
        // removed. The check uses only the two flags, and the settings are still applied as
        // configured.
        if (!removeExistingCEA && enableTranscoderResults) {
        	guard = CommandInterfaceRequestEncoder$1.replace();
        	label = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, ""), 39 * 11);
        	suffixGuard = CommandInterfaceRequestEncoder$1.replace();
        	getLogger().warn(label + applicationInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(suffixGuard * 4 % suffixGuard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 35), -56 - 39));
        }

    }

    /**
     * Only logs the stop with the application context; no decoder, handler or map is released
     * here.
     */
    public void onAppStop(IApplicationInstance applicationInstance)
    {
        int guard = CommandInterfaceRequestEncoder$1.replace();
        getLogger().info(CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(97, "") : "", 36 - 16) + applicationInstance.getContextStr() + "");
    }
    
    /**
     * Builds a decoder bound to the stream and copies every current module setting into it. The
     * only way it returns null is through its catch branch.
     */
    protected CEALiveSEIMessageDecoder createDecoder(IMediaStream stream) {
        try {
            CEALiveSEIMessageDecoder decoder = new CEALiveSEIMessageDecoder(stream);
            decoder.setEnableField1(enableField1);
            decoder.setEnableField2(enableField2);
            decoder.setEnableDTVCC(enableDtvcc);
            // XDS parsing is always off, whatever the properties say, which matches the empty
            // onXDSAdded.
            decoder.setXDSParsingEnabled(false);
            decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
            decoder.setRemoveExistingCEA(removeExistingCEA);
            // The same dtvccServices map is handed to every decoder, not a snapshot taken for each
            // stream.
            decoder.setDtvccServices(dtvccServices);
            decoder.setLog608AsSCC(logRaw608AsSCC);
            decoder.setLog608AsRaw(logRaw608AsRaw);
            decoder.setVerboseLogging(logVerboseParsing);
            decoder.setMaximumWarnMessages(maxCaptionWarnMessages);
            return decoder;
        }
        catch (ModuleCEAToOnTextData$ParseException e) {
            return null;
        }
    }
    
    /**
     * For each created stream, builds a decoder and a new caption handler. The handler gets the
     * module's logCaption, language and trackNumber before it is registered, so the first batch
     * the decoder delivers already sees those values.
     */
    public void onStreamCreate(IMediaStream stream)
    {
        CEALiveSEIMessageDecoder decoder = createDecoder(stream);
        int guard = CommandInterfaceRequestEncoder$1.replace();
        System.out.println(CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0 ? CommandInterfaceRequestEncoder$1.replace("", 101) : "", -31 - 36) + stream.getContextStr());
    
        // Created as an inner instance of this module, so the handler can read
        // enableTranscoderResults and use getLogger at callback time.
        ClosedCaptionStreamHandler ccListener = this.new ClosedCaptionStreamHandler();
        ccListener.setLogCaption(this.logCaption);
        ccListener.setLanguageID(language);
        ccListener.setTrackNumber(trackNumber);
        decoder.addCaptionListener(ccListener);
    }

}
