/*
 * Callbacks used by the transport stream reading code. They cover logging at several levels plus a
 * throttle check, and notice of PAT, PMT, splice information tables, adaptation fields, and video
 * and audio PES data.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

public interface IMPEG2StreamListener
{
	public boolean logThrottleDoLog();

	public void logFatal(String logString);

	public void logError(String logString);

	public void logError(String logString, Throwable t);

	public void logWarn(String logString);

	public void logInfo(String logString);

	public void logDebug(String logString);

	public void patAvailable(ProgramAssociationTable pat);

	public void pmtAvailable(ProgramMapTable pmt);

	public void sitAvailable(SpliceInformationTable sit);

	public void adaptationFieldAvailable(AdaptationField adaptationField);

	/**
	 * MPEG2VideoPacketProcessor calls this from handlePESData with its current packet, the PES
	 * data length and the PES header.
	 */
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length, MPEG2PESPacket.PESHeader header);

	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length, MPEG2PESPacket.PESHeader header);
}
