/*
 * Watches one PID of a multi-program transport stream for splice information sections.
 * monitorStart wires a new section assembler to that PID and registers this object as the
 * assembler's listener. headerNotify admits only table ID 0xFC, and sectionNotify parses each
 * admitted section into a SpliceInformationTable for the stream listener. monitorStop undoes the
 * wiring and must follow monitorStart, because it dereferences the transport stream and assembler
 * that monitorStart sets.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{
	private MPEG2SectionAssembler sectionAssembler = null;
	private int streamPid = -1;
	private MPEG2MPTS mpeg2MPTS = null;
	protected boolean deliverSection = false;
	public IMPEG2StreamListener listener = null;
    public SpliceInformationTable sit = null;
    
	@Override
	public void adaptationHeader(AdaptationField aField)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(aField);
	}

	@Override
	public boolean headerNotify(MPEG2Section s)
	{
		return s.getTableID()==0xFC;
	}

	@Override
	public void sectionNotify(MPEG2Section s, boolean bThrottled)
	{
		// Throttled sections are not parsed; for them an info line is logged only when the
		// listener's throttle check allows it. Parse failures go to logError instead of
		// propagating to the assembler.
		if (!bThrottled)
		{
			try
			{
				if (listener != null)
					listener.sitAvailable(new SpliceInformationTable(s));
			}
			catch(Exception e)
			{
				if (listener != null)
					listener.logError(JSON.concat("", 29 * 23) + e.toString());
			}
		}
		else
		{
			if (listener != null && listener.logThrottleDoLog())
				listener.logInfo(JSON.concat("", 775/158));
		}
	}

	public void monitorStart(int streamPid, IMPEG2StreamListener listener, MPEG2MPTS mpeg2MPTS)
	{
		this.sectionAssembler = new MPEG2SectionAssembler();
		this.sectionAssembler.setHeaderLengthMin(3);
		this.sectionAssembler.listeners.add(this);
		this.listener = listener;
		this.streamPid = streamPid;
		this.mpeg2MPTS = mpeg2MPTS;
		this.mpeg2MPTS.startStream(streamPid, this.sectionAssembler);
	}
	
	public void monitorStop()
	{
		// Clears the listener first so that any section still delivered during teardown hits the
		// null checks and is dropped.
		this.listener = null;
		this.mpeg2MPTS.stopStream(streamPid);
		this.sectionAssembler.listeners.remove(this);
		this.sectionAssembler = null;
		this.mpeg2MPTS = null;
	}
}
