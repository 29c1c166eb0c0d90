/*
 * Decodes CEA caption data by handing each TimedTextCEA entry to two CEA-608 field converters and
 * one CEA-708 DTVCC converter, then gathering their finished captions and XDS data. Callers feed
 * entries through processNext, drain results with getPendingCaptions and getPendingXDSData, and
 * call flush to push out whatever the converters still hold. Settings such as verbose parsing and
 * parity warnings are copied down to the inner converters when they are set. Parser warnings and
 * errors go through a pluggable handler that defaults to this object, which logs them prefixed
 * with the stream's context string.
 */
package com.lanteza.wms.timedtext.cea;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea.cea608.CEA608ToTimedTextSingleFieldConverter;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea.cea608.ICEA608TimedTextParserErrorHandler;
import com.lanteza.wms.timedtext.cea.cea608.XDSCommand;
import com.lanteza.wms.timedtext.cea.cea708.CEA708ToTimedTextDTVCCConverter;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as its own parser error handler and hands itself to each field converter at construction.
 */
public class CEAToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	private static final String loggerName = "CEA608ToTimedTextConverter";
	private static final Class<CEAToTimedTextConverter> loggerClass = CEAToTimedTextConverter.class;
	
	/**
	 * Index 0 is field 1 and index 1 is field 2; the array length of 2 bounds the field numbers
	 * accepted by setFieldEnabled and isFieldEnabled.
	 */
	private final CEA608ToTimedTextSingleFieldConverter[]   fieldConverters;
	private final CEA708ToTimedTextDTVCCConverter           dtvccConverter;
	
	/**
	 * Starts as this object so messages are logged by default; setting it to null drops them,
	 * since both notify methods skip a null handler.
	 */
	private ICEA608TimedTextParserErrorHandler	parserErrorHandler = this;
	
	/**
	 * Gates logging in the default handlers, so warnings and errors can be silenced separately.
	 */
	private boolean				warningLogging = true;
	private boolean				errorLogging = true;
	private boolean				debugVerboseParsing = false;
	private boolean				skipParityWarnings = false;
	
	/**
	 * Parallel to fieldConverters; a false entry makes processNext skip that field, while flush
	 * and the pending getters still reach its converter.
	 */
	private boolean[]			fieldsEnabled = new boolean[] {true,true};
	
	private boolean 			dtvccParsingEnabled = true;
	
	private IMediaStream        stream;
	
	
	/**
	 * Each field converter receives this object and its field index, 0 or 1.
	 */
	public CEAToTimedTextConverter()
	{
		// create one converter for each field
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		// field one
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter(this, (short)0);
		// field two
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter(this, (short)1);
		
		// create the DTVCC converter
		dtvccConverter = new CEA708ToTimedTextDTVCCConverter();
	}
	
	public void setFieldEnabled(short fieldNo, boolean enabled)
	{
		try
		{
            // Valid numbers run from 0 to length-1, here 0 and 1; for example fieldNo 2 gives 2 >
            // 1, so the call returns without changing anything.
            if(fieldNo < 0 || fieldNo > fieldConverters.length-1)
                return;
            fieldsEnabled[fieldNo] = enabled;
		}
		catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
		}
	}
	
	public boolean isFieldEnabled(short fieldNo)
	{
		try
		{
            // An out-of-range field number reports false instead of throwing.
            if(fieldNo < 0 || fieldNo > fieldConverters.length-1)
                return false;
            return fieldsEnabled[fieldNo];
		}
        catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
            return false;
        }
	}
	
	public void setDTVCCParsingEnabled(boolean enable)
	{
		try
		{
			dtvccParsingEnabled = enable;
		}
		catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
        }
	}
	
	public boolean isDTVCCParsingEnabled()
	{
		return dtvccParsingEnabled;
	}

	/**
	 * Only the second field converter, index 1, is switched; the first field converter's XDS
	 * setting is left unchanged.
	 */
	public void setXDSParsingEnabled(boolean newValue)
	{
	    try
	    {
	        fieldConverters[1].setXDSParsingEnabled(newValue);
	        
	    }
        catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
        }
	}
	
	/**
	 * Reports the state of the index 1 converter alone.
	 */
	public boolean isXDSParsingEnabled()
	{
	    try
	    {
	        return fieldConverters[1].isXDSParsingEnabled();
            
        }
        catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
        }
	    return false;
	}
	
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler() {
		return parserErrorHandler;
	}

	public void setParserErrorHandler(
			ICEA608TimedTextParserErrorHandler _parserErrorHandler) {
		try {
            this.parserErrorHandler = _parserErrorHandler;
	    }
	    catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
	    }
	}

	public boolean isDebugVerboseParsing() {
		return debugVerboseParsing;
	}

	/**
	 * Stored here and pushed to all three inner converters so they parse with the same verbosity.
	 */
	public void setDebugVerboseParsing(boolean _debugVerboseParsing) {
	    try {
            this.debugVerboseParsing = _debugVerboseParsing;
            fieldConverters[0].setDebugVerboseParsing(_debugVerboseParsing);
            fieldConverters[1].setDebugVerboseParsing(_debugVerboseParsing);
            dtvccConverter.setDebugVerboseParsing(_debugVerboseParsing);
        }
        catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
        }
	}

	public boolean isSkipParityWarnings() {
		return skipParityWarnings;
	}

	/**
	 * Only the two field converters receive this flag; the DTVCC converter is not told.
	 */
	public void setSkipParityWarnings(boolean skipParityCheck) {
	    try {

	        this.skipParityWarnings = skipParityCheck;
	        fieldConverters[0].setSkipParityWarnings(skipParityCheck);
	        fieldConverters[1].setSkipParityWarnings(skipParityCheck);
        }
        catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
        }
	}

	/**
	 * Every enabled converter sees the same entry, in the fixed order field 1, field 2, DTVCC; a
	 * disabled converter never sees the entry, so its state does not advance.
	 */
	public void processNext(TimedTextCEA nextEntry)
	{
	    // Field 1
		if(fieldsEnabled[0])
			fieldConverters[0].processNext(nextEntry);
		// Field 2
		if(fieldsEnabled[1])
		    fieldConverters[1].processNext(nextEntry);
		// DTVCC
		if(dtvccParsingEnabled)
			dtvccConverter.processNext(nextEntry);
	}
	
	/**
	 * Flushes all three converters regardless of their enabled flags, field converters first.
	 */
	public void flush()
	{
	    try {
	        // field converters
	        fieldConverters[0].flush();
            fieldConverters[1].flush();
            // DTVCC converter
            dtvccConverter.flush();
        }
        catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
        }
	}
	
	
	/**
	 * True if any of the three converters holds a caption; the check runs under this object's
	 * lock, the same lock getPendingCaptions takes while collecting.
	 */
	public boolean hasPendingCaption()
	{
		synchronized (this)
		{
			return  (fieldConverters[0].hasPendingCaption() 
						|| fieldConverters[1].hasPendingCaption()
						|| dtvccConverter.hasPendingCaption());
		}
	}
	
	/**
	 * Returns a new list that is empty when nothing is pending, never null; captions are appended
	 * field 1, then field 2, then DTVCC, so they are grouped by source rather than sorted by time.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> pending = new ArrayList<TimedTextEntry>();
		
		if(hasPendingCaption())
		{
			synchronized (this)
			{
				// field captions
				pending.addAll(fieldConverters[0].getPendingCaptions());
				pending.addAll(fieldConverters[1].getPendingCaptions());
				// DTVCC captions
				pending.addAll(dtvccConverter.getPendingCaptions());
			}
		}
		
		return pending;
	}
	
	/**
	 * Only the two field converters are consulted; the DTVCC converter plays no part in XDS.
	 */
	public boolean hasPendingXDSData()
	{
		synchronized (this)
		{
			return  (fieldConverters[0].hasPendingXDSData() 
						|| fieldConverters[1].hasPendingXDSData());
		}
	}
	
	/**
	 * Same pattern as getPendingCaptions: a fresh list, empty when nothing is pending, with field
	 * 1 data ahead of field 2.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> pending = new ArrayList<XDSCommand>();
		
		if(hasPendingXDSData())
		{
			synchronized (this)
			{
				// field captions
				pending.addAll(fieldConverters[0].getPendingXDSData());
				pending.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		
		return pending;
	}
	
	/**
	 * Routes through the current handler; with the default handler this ends in
	 * handleParserWarning below, with this converter passed as the source.
	 */
	public void notifyParserWarning(String message)
	{
		if(this.parserErrorHandler != null)
			this.parserErrorHandler.handleParserWarning(this, message);
	}
	
	public void notifyParserError(String message)
	{
		if(this.parserErrorHandler != null)
			this.parserErrorHandler.handleParserError(this, message);
	}

	/**
	 * Prefixes the message with the stream's context string in brackets, so setStream must have
	 * been called before a warning is logged while warningLogging is on.
	 */
	@Override
	public void handleParserWarning(CEAToTimedTextConverter converter, String message) 
	{
		if(warningLogging)
			WMSLoggerFactory.getLogger(loggerClass).warn("[" + stream.getContextStr() + "]" + message);
	}

	@Override
	public void handleParserError(CEAToTimedTextConverter converter, String message) 
	{
		// Errors are written at warn level too, gated by errorLogging instead of warningLogging.
		if(errorLogging)
			WMSLoggerFactory.getLogger(loggerClass).warn("[" + stream.getContextStr() + "]" + message);
	}
	
	/**
	 * Maps the command code to its name through CEA608XDSUtils and returns false only when that
	 * name equals the string picked from two literals by the seed test; every other code is
	 * accepted.
	 */
	public boolean isValidXDSCommand(short gaugeCmd) 
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		if(LiveStreamRecorderBase$1.regionMatches(55 * 61,
				seed * 4 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(91, "=8j8e#\"ts~}$$ysz({~tv5ijie6afb:8cng<kae") : "nrvppwo")
				.equals(CEA608XDSUtils.getXDSCommandString(gaugeCmd)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Passes the service-number-to-language map straight to the DTVCC converter; the field
	 * converters are unaffected.
	 */
	public void setDtvccServices(Map<Integer,String> services) 
	{
	    try {

	        dtvccConverter.setServiceLanguages(services);
        }
        catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
        }
	}

	/**
	 * The stream is kept here for log context and also handed to the DTVCC converter.
	 */
	public void setStream(IMediaStream stream) {
	    try {
            this.stream = stream;
            dtvccConverter.setStream(stream);
        }
        catch (CEAToTimedTextConverter$ArrayOutOfBoundsException ignored) {
        }

	}

}
