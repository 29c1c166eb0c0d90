/*
 * Callback for decoded results: each call receives the decoder that produced them and a batch of
 * captions or XDS commands.
 */
package com.lanteza.wms.timedtext.cea;

import com.lanteza.wms.timedtext.cea.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEACaptionListener
{	
	public void onCaptionsAdded(ICEADecoder decoder, ArrayList<TimedTextEntry> captions);
	public void onXDSAdded(ICEADecoder decoder, ArrayList<XDSCommand> xdsCommands);	
}
