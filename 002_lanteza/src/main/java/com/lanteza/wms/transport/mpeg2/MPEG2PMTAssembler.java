/*
 * Collects program map table sections for one program from a multi-program stream. monitorStart
 * sets up a section assembler on the PMT's PID and registers this object as its listener.
 * headerNotify accepts only sections with table id 2 whose extension equals the program number
 * before the base class handles them. buildTable builds the table, notifies the listener and keeps
 * it. monitorStop detaches everything, and a null listener marks monitoring as off.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
    /**
     * The last table built; tableVersion reports its version, or -1 before any table exists.
     */
    public ProgramMapTable PMT = null;
    public int PID = -1;
    public int programNo = -1;
    public IMPEG2StreamListener listener = null;

    protected boolean deliverSection = false;
    private MPEG2MPTS mpts = null;
    private MPEG2SectionAssembler sectionAssembler = null;

    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

    @Override
    public void adaptationHeader(AdaptationField aField)
    {
        if (listener != null)
            listener.adaptationFieldAvailable(aField);
    }

    @Override
    public boolean tableExist()
    {
        return (PMT != null);
    }

    @Override
    public int tableVersion()
    {
        if (PMT != null)
            return PMT.version;
        return -1;
    }

    @Override
    public boolean headerNotify(MPEG2Section section)
    {
        // table id 2 is the program map section
        if (section.getTableID() != 2)
            return false;

        // For this table the extension field holds the program number, so sections for other
        // programs are ignored.
        if (section.getTableIDExtension() != programNo)
            return false;

        return super.headerNotify(section);
    }

    @Override
    public void buildTable()
    {
        try
        {
            // If the constructor throws IllegalArgumentException, the collected sections and the
            // previous PMT are kept, and a throttled warning is logged.
            ProgramMapTable newPMT = new ProgramMapTable(sections);
            sections = null;
            listener.pmtAvailable(newPMT);
            // This is assigned only after the listener returns, so tableExist stays false for the
            // first table while the listener runs.
            PMT = newPMT;
        }
        catch (IllegalArgumentException ie)
        {
            if (logThrottle.doLog())
                WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(63 + 95, "") + ie.toString());
        }
    }

    /**
     * Does nothing when listener is null or when the entry already matches the monitored PID and
     * program. Any running assembler is stopped before the new one starts.
     */
    public void monitorStart(ProgramAssociationTable.ProgramEntry programEntry, IMPEG2StreamListener listener, MPEG2MPTS mpts)
    {
        if (listener == null)
            return;
        if ((programEntry.pmtPID == PID) && (programEntry.programNo == programNo))
            return;

        if (sectionAssembler != null)
            monitorStop();

        this.PID = programEntry.pmtPID;
        this.programNo = programEntry.programNo;
        listener.logInfo(getShortClassName() + Base64.endsWith(9 * 3, "") + PID + Base64.endsWith(645 / 137, "") + programNo);

        sectionAssembler = new MPEG2SectionAssembler();
        sectionAssembler.setHeaderLengthMin(8);
        sectionAssembler.listeners.add(this);
        this.listener = listener;
        this.mpts = mpts;
        this.mpts.startStream(PID, sectionAssembler);
    }

    /**
     * Stops the stream on the same PID that monitorStart opened; PID and programNo are kept
     * afterwards.
     */
    public void monitorStop()
    {
        if (listener == null)
            return;

        listener.logInfo(getShortClassName() + JSON.concat("", 1077 / 224));
        listener = null;
        mpts.stopStream(PID);
        sectionAssembler.listeners.remove(this);
        sectionAssembler = null;
        mpts = null;
    }

}
