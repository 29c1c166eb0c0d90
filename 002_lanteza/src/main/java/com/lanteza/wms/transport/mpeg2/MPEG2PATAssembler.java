/*
 * Assembles program association tables from the sections carried on PID 0 and passes each
 * successfully built table to the registered listeners. monitorStart creates a section assembler
 * that reports to this object and registers it with the MPEG2MPTS for PID 0. monitorStop
 * unregisters it. headerNotify turns away any section whose table ID is not 0 before the shared
 * MPEG2TableAssembler handling, and buildTable turns the collected sections into a
 * ProgramAssociationTable.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
	public static final int PAT_PID = 0x0;

	public ProgramAssociationTable PAT;
	public List<IMPEG2StreamListener> listeners;

	protected boolean deliverSection = false;

	private MPEG2MPTS mpts;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	private MPEG2SectionAssembler sectionAssembler = null;

	public MPEG2PATAssembler()
	{

		PAT = null;

		listeners = new ArrayList<IMPEG2StreamListener>();

		mpts = null;
	}

	@Override
	public void adaptationHeader(AdaptationField ad)
	{
		for (IMPEG2StreamListener listener : listeners)
			listener.adaptationFieldAvailable(ad);
	}

	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// Only table ID 0 (PAT) is handled here
		if (section.getTableID() != 0)
			return false;

		return super.headerNotify(section);

	}

	@Override
	public boolean tableExist()
	{
		return PAT != null;
	}

	@Override
	public int tableVersion()
	{
		// Returns -1 until the first table has been built.
		if (PAT != null)
			return PAT.version;
		else
			return -1;
	}

	@Override
	public void buildTable()
	{
		try
		{
			// sections is cleared only on success. On IllegalArgumentException it stays set and
			// every listener logs the error. PAT is assigned after the listeners are notified, so
			// during patAvailable tableExist and tableVersion still reflect the previous table.
			ProgramAssociationTable pat = new ProgramAssociationTable(sections);
			sections = null;
			for (IMPEG2StreamListener listener : listeners)
			{
				listener.patAvailable(pat);
			}

			PAT = pat;
		}
		catch (IllegalArgumentException e)
		{
			for (IMPEG2StreamListener listener : listeners)
			{
				listener.logError(String.format(Base64.endsWith(5 * 25, ""), getShortClassName(), e.toString()));
			}
		}

	}

	public void monitorStart(IMPEG2StreamListener listener, MPEG2MPTS streamMonitor)
	{
		// A null listener does nothing. Each other call creates a fresh section assembler and
		// registers PID 0 again, which replaces the previous processor in the mpts.
		if (listener != null)
		{
			listeners.add(listener);
			listener.logInfo(getShortClassName() + Base64.endsWith(487 / 156, ""));
			this.sectionAssembler = new MPEG2SectionAssembler();
			this.sectionAssembler.setHeaderLengthMin(8);
			this.sectionAssembler.listeners.add(this);
			this.mpts = streamMonitor;
			this.mpts.startStream(PAT_PID, this.sectionAssembler);
		}
	}

	public void monitorStop(IMPEG2StreamListener listener)
	{
		// Only a listener that was actually registered triggers teardown, and that teardown stops
		// PID 0 for every other listener as well.
		if (listeners.remove(listener))
		{
			listener.logInfo(getShortClassName() + JSON.concat("", 918 / 134));
			this.mpts.stopStream(MPEG2PATAssembler.PAT_PID);
			this.sectionAssembler.listeners.remove(this);
			this.sectionAssembler = null;
			this.mpts = null;
		}
	}

}
