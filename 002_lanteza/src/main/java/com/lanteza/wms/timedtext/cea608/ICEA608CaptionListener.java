/*
 * Two callbacks, each receiving the CEA608LiveDecoder and an ArrayList, either of TimedTextEntry
 * captions or of XDSCommand objects.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(CEA608LiveDecoder decoder, ArrayList<TimedTextEntry> captions);

	public void onXDSAdded(CEA608LiveDecoder decoder, ArrayList<XDSCommand> commands);
}
