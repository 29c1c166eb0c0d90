/*
 * Contract for a caption decoder bound to a media stream. Listeners register to be told of new
 * captions and XDS commands, and paired setters and getters configure idle flushing, the warning
 * cap, which of field 1, field 2 and DTVCC are decoded, verbose logging, XDS parsing and whether
 * existing CEA data is removed.
 */
package com.lanteza.wms.timedtext.cea;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEADecoder
{	
	public IMediaStream getStream();
	
	public void addCaptionListener(ICEACaptionListener listener);
	public void removeCaptionListener(ICEACaptionListener listener);
	/**
	 * The notify methods take whole batches, matching the listener callbacks one to one.
	 */
	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions);
	public void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands);
	
	/* Idle time until the decoder is flushed
	 */
	public int getIdleTimeToFlushDecoder();
	public void setIdleTimeToFlushDecoder(int newSeconds);
	
	/* Maximum number of warn messages
	 */
	public void setMaximumWarnMessages(int maxWarnMessages);
	public int getMaximumWarnMessages();
	
	
	public void setEnableField1(boolean enableField1);
	public boolean isField1Enabled();
	
	public void setEnableField2(boolean enableField2);
	public boolean isField2Enabled();
	
	public void setEnableDTVCC(boolean enableDTVCC);
	public boolean isDTVCCEnabled();
	
	public void setVerboseLogging(boolean verboseLogging);
	public boolean isVerboseLogging();
	
	public void setXDSParsingEnabled(boolean enableXDS);
	public boolean isXDSParsingEnabled();
	
	public void setRemoveExistingCEA(boolean newValue);
	public boolean getRemoveExistingCEA();

	
	
}
