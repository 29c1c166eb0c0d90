/*
 * Rebuilds PSI sections from the packets of one PID and passes them to listeners. Each packet
 * first updates a continuity counter check and hands any adaptation field to every listener. Its
 * payload then either continues the pending section or, when PUSI is set, finishes the pending
 * section at the pointer field and starts new ones. A section is announced to listeners through
 * headerNotify once enough of it has arrived, and only the listeners that accept it there receive
 * it through sectionNotify once it is complete. The pending section, its interested listeners and
 * the discontinuity flag carry over from one packet to the next, so packets must arrive in stream
 * order.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Collects the PSI sections (ISO/IEC 13818-1 2.4.4) carried in the packets of one PID and hands them to its listeners
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	/**
	 * The three bytes in front of section_length's count: table id and the two bytes that hold the
	 * 12-bit length.
	 */
	public static final int SECTION_HEADER_LENGTH = 3;

	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	/**
	 * Header bytes that must arrive before headerNotify, unless the whole section arrives first;
	 * raising it lets listeners see more of the section before they decide.
	 */
	private int headerLengthMin = SECTION_HEADER_LENGTH;
	/**
	 * -1 until the first packet with a payload, so that packet is never counted as a gap.
	 */
	private int continuityCounter = -1;
	/**
	 * Set on a counter gap and cleared only at the next PUSI, so a gap anywhere in a section is
	 * reported with that section.
	 */
	private boolean discontinuity = false;
	/**
	 * The section being filled, or null between sections; payload that arrives while it is null
	 * and PUSI is not set is dropped.
	 */
	private MPEG2Section section = null;
	/**
	 * Listeners that accepted the current section in headerNotify; null until it is asked.
	 */
	private List<IMPEG2SectionListener> interested = null;

	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = headerLengthMin;
	}

	public int getHeaderLengthMin()
	{
		return this.headerLengthMin;
	}

	/**
	 * The continuity check, then the adaptation field, then the payload; a packet with no payload
	 * still updates nothing but the adaptation listeners.
	 */
	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) != 0)
		{
			// Counter is 4 bits and wraps: after 15 the next expected value is (15+1)&0x0F = 0, so
			// 15 then 0 is fine while 15 then 2 marks a discontinuity.
			if (continuityCounter >= 0 && packet.continuityCounter != ((continuityCounter + 1) & 0x0F))
				discontinuity = true;
			continuityCounter = packet.continuityCounter;
		}

		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			AdaptationField adaptationField = packet.adaptationFieldRead();
			if (adaptationField != null)
			{
				// Adaptation fields go to all listeners, whether or not they accepted a section.
				for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
					listener.adaptationHeader(adaptationField);
			}
		}

		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0 || packet.payloadAvailable() <= 0)
			return;

		byte[] data = new byte[packet.payloadAvailable()];
		packet.payloadRead(data, 0, data.length);

		int pos = 0;
		// With PUSI set, the first payload byte is the pointer field, the count of bytes that
		// still belong to the previous section.
		if (packet.PUSI)
		{
			// Example: pointer 5 with a pending section appends data[1..5] to it; without one,
			// those 5 bytes are skipped and pos becomes 6.
			int pointer = data[pos++] & 0xff;
			if (section != null)
				pos += append(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + pointer)));
			else
				pos += pointer;
			// A pending section still incomplete after its pointer bytes is dropped here without
			// any notice.
			section = null;
			discontinuity = false;
			// 0xff in table id position is stuffing, so the rest of the packet holds no more
			// sections.
			while (pos < data.length && (data[pos] & 0xff) != 0xff)
			{
				// A fresh listener set is asked for each new section.
				section = new MPEG2Section();
				interested = null;
				int used = append(Arrays.copyOfRange(data, pos, data.length));
				// Stops when write takes nothing, so the loop can't spin on the same bytes.
				if (used <= 0)
					break;
				pos += used;
			}
		}
		else if (section != null)
			append(data);
	}

	// writes data into the current section, notifies the listeners and returns the number of bytes used
	private int append(byte[] data) throws IOException
	{
		// Returns how many bytes the section took. When it completes, the leftover bytes belong to
		// the next section, and the PUSI loop starts that section at pos + used.
		int used = section.write(data);
		int written = section.bytesWritten();
		// headerNotify is asked once per section: at 3 bytes or more, and after headerLengthMin
		// bytes or the full section, whichever comes first.
		if (interested == null && written >= SECTION_HEADER_LENGTH && (written >= headerLengthMin || written >= section.getSectionLength() + SECTION_HEADER_LENGTH))
		{
			interested = new ArrayList<IMPEG2SectionListener>();
			for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
			{
				if (listener.headerNotify(section))
					interested.add(listener);
			}
		}
		// Complete when section_length plus the 3 header bytes have arrived; for section_length 13
		// that is 16 bytes.
		if (written >= SECTION_HEADER_LENGTH && written >= section.getSectionLength() + SECTION_HEADER_LENGTH)
		{
			// section is cleared before notifying, so the next bytes start a new section even if a
			// listener keeps the finished one.
			MPEG2Section done = section;
			section = null;
			if (interested != null)
			{
				for (IMPEG2SectionListener listener : interested)
					listener.sectionNotify(done, discontinuity);
			}
			// Resetting here means the next section gets its own headerNotify round.
			interested = null;
		}
		return used;
	}
}
