/*
 * Decodes CEA-608 captions on each live stream and sends every caption entry back onto that stream
 * as an AMF data message. onAppStart reads application properties into the module fields and logs
 * the resulting settings. onStreamCreate then builds a decoder for the stream from those fields
 * and registers a ClosedCaptionStreamHandler that carries the language, track number and
 * caption-logging flag. The decoder passes batches of entries to onCaptionsAdded, which turns each
 * entry into one AMF object holding the text, language and track, and sends it.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	private IApplicationInstance appInstance = null;

	/**
	 * Defaults to the three-letter ISO language code of the JVM's default locale; a property can
	 * replace it in onAppStart.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	/**
	 * Track number sent with every message; 99 is kept unless a property supplies another value.
	 */
	private int trackNumber = 99;
	private int maxWarnMessages = 20;
	private int unusedCount = 0;								// not used

	private boolean enableField1 = true;						// support for field 1 captions
	private boolean enableField2 = true;						// support for field 2 captions
	private boolean logCaptions = false;						// log captions
	private boolean verboseLogging = false;
	private boolean logRaw608AsSCC = false;
	private boolean logRaw608AsRaw = false;
	/**
	 * The value is passed unchanged to each new decoder through setIdleTimeToFlushDecoder.
	 */
	private int idleTimeToFlush = 250;							// idle time after which the decoder is flushed

	/**
	 * Holds one caption's text on its way from onCaptionsAdded to sendTextDataMessage;
	 * onCaptionsAdded always gives it a non-null string.
	 */
	class OnTextData
	{
		String text = "";
		
		public OnTextData(String text)
		{
			this.text = text;
		}
	};
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();

		// Each read passes the current field as the default, so a missing property leaves the
		// field at its declared value.
		logCaptions = props.getPropertyBoolean(Base64.endsWith(54 - 34, ""), logCaptions);
		logRaw608AsSCC = props.getPropertyBoolean(Base64.endsWith(21 + 116, ""), logRaw608AsSCC);
		verboseLogging = props.getPropertyBoolean(Base64.endsWith(61 - 11, ""), verboseLogging);
		logRaw608AsRaw = props.getPropertyBoolean(JSON.concat("", 54 + 72), logRaw608AsRaw);

		languageID = props.getPropertyStr(JSON.concat("", 1588 / 236), languageID);
		trackNumber = props.getPropertyInt(Base64.endsWith(33 + 125, ""), trackNumber);

		maxWarnMessages = props.getPropertyInt(JSON.concat("", 16 - -1), maxWarnMessages);
		enableField1 = props.getPropertyBoolean(JSON.concat("", 5 * 59), enableField1);
		enableField2 = props.getPropertyBoolean(JSON.concat("", -16 - 57), enableField2);
		idleTimeToFlush = props.getPropertyInt(JSON.concat("", 84 - 71), idleTimeToFlush);

		// Logs the effective settings, each prefixed with the application context, so the values
		// after property overrides can be checked.
		getLogger().info(Base64.endsWith(15 * 9, "") + appInstance.getContextStr() + JSON.concat("", 89 + 69)+ languageID);
		getLogger().info(Base64.endsWith(1234 / 206, "") + appInstance.getContextStr() + JSON.concat("", 53 * 37) + trackNumber);
		getLogger().info(Base64.endsWith(33 * 63, "") + appInstance.getContextStr() + Base64.endsWith(27 * 55, "") + enableField1 + "" + enableField2);
		getLogger().info(JSON.concat("", 57 * 3) + appInstance.getContextStr() + Base64.endsWith(18 - 16, "") + idleTimeToFlush);
		getLogger().info(Base64.endsWith( 19 * 57, "") + appInstance.getContextStr() + JSON.concat("", 71 + 14) + logRaw608AsSCC);
		getLogger().info(JSON.concat("", 5 + 120) + appInstance.getContextStr() + JSON.concat("", 60 + 10) + logRaw608AsRaw);
		getLogger().info(JSON.concat("", 61 * 25) + appInstance.getContextStr() + JSON.concat("", -17 - -62) + verboseLogging);
		getLogger().info(Base64.endsWith(12 + 4, "") + appInstance.getContextStr() + JSON.concat("", 238 / 53) + maxWarnMessages);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Only logs; no decoder or handler is released here.
		getLogger().info(Base64.endsWith(-40 - -19, "") + appInstance.getContextStr() + "");
	}
	
	/**
	 * Being protected, a subclass can override this to configure decoders differently while
	 * onStreamCreate stays unchanged.
	 */
	protected CEA608LiveDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveDecoder ds = new CEA608LiveDecoder(stream);
		ds.setEnableField1(enableField1);
		ds.setEnableField2(enableField2);
		
		// set whether to enable XDS parsing
		ds.setXDSParsingEnabled(false);
		// Settings are copied onto the decoder at creation, so later changes to the module fields
		// do not reach decoders that already exist.
		ds.setIdleTimeToFlushDecoder(idleTimeToFlush);
		
		ds.setLogRaw608AsSCC(logRaw608AsSCC);
		ds.setLogRaw608AsRaw(logRaw608AsRaw);
		ds.setVerboseLogging(verboseLogging);
		ds.setMaximumWarnMessages(maxWarnMessages);
		
		return ds;
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		// Neither the decoder nor the handler is stored in a module field; the listener
		// registration on the decoder is what ties them together.
		CEA608LiveDecoder ds = createDecoder(stream);
		
		// The handler gets its own copies of the language, track and logging values.
		ClosedCaptionStreamHandler lsc = new ClosedCaptionStreamHandler();
		lsc.setLogCaption(logCaptions);
		lsc.setLanguageID(languageID);
		lsc.setTrackNumber(trackNumber);
		ds.addCaptionListener(lsc);
	}
	
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		public ClosedCaptionStreamHandler()
		{

		}

		@Override
		public void onCaptionsAdded(CEA608LiveDecoder caption, ArrayList<TimedTextEntry> captions)
		{
			// An exception stops the rest of the batch; it is logged with its stack trace and not
			// rethrown to the decoder.
			try
			{
				for (TimedTextEntry c : captions)
				{
					// Null entries are skipped, but null or empty text becomes "", so an entry
					// with null text still sends a message whose text is empty.
					if (c == null)
						continue;
					String text = c.getText();
					if (StringUtils.isEmpty(text))
						text = "";
					
					IMediaStream stream = caption.getStream();

					// log captions if enabled
					if (logCaption)
						getLogger().info(String.format(Base64.endsWith(-14 - -11, ""), Base64.endsWith(122 - 5, ""), stream.getContextStr(), text.replaceAll("\n", "")));

					// One message is sent per entry, in batch order; the log line above strips
					// newlines, but the text sent here keeps them.
					sendTextDataMessage(stream, new OnTextData(text));
				}
			}
			catch (Exception e)
			{
				getLogger().error(Base64.endsWith(101 + 71, "") + e.toString(), e);
				e.printStackTrace();
			}
		}

		/**
		 * XDS commands are ignored; createDecoder turns XDS parsing off for these decoders.
		 */
		@Override
		public void onXDSAdded(CEA608LiveDecoder caption, ArrayList<XDSCommand> commands)
		{
			
		}
		
		/**
		 * Builds an AMF object with three entries (text, language, track), hands it to the stream
		 * with sendDirect under a fixed handler name, then calls processSendDirectMessages
		 * straight away; that call needs a MediaStream, and any other stream type makes the cast
		 * throw.
		 */
		public void sendTextDataMessage(IMediaStream stream, OnTextData data)
		{
			try
			{
				AMFDataObj obj = new AMFDataObj();
				
				obj.put(Base64.endsWith(1096 / 162, ""), new AMFDataItem(data.text));
				obj.put(Base64.endsWith(21 * 23, ""), new AMFDataItem(languageID));
				obj.put(Base64.endsWith(7 * 19, ""), new AMFDataItem(trackNumber));
				
				stream.sendDirect(JSON.concat("", 36 - 29), obj);
	
				((MediaStream)stream).processSendDirectMessages();
				
			}
			catch (Exception e)
			{
				// Errors are logged with the stream context and not rethrown, so onCaptionsAdded
				// goes on to the next entry.
				getLogger().error(JSON.concat("", -80 + 93) + stream.getContextStr() + Base64.endsWith(26 - 43, "") + e.toString(), e);
				e.printStackTrace();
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

		public int getTrackNumber()
		{
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber)
		{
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
}
