package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the SEI messages of one H.264 SEI NAL unit together with that unit's header byte and
 * trailing bytes, so they can be parsed from a stream, edited under a lock on the message list,
 * and written back as a new SEI unit.
 */
public class H264SEIMessages
{
	private List<H264SEIMessage> messageList = new ArrayList<H264SEIMessage>();	
	/**
	 * Null until parsed or set; toByteArray then fills in a single 0x06 byte, the NAL header whose
	 * low five bits give type 6 (SEI).
	 */
	private byte[] header = null;
	/**
	 * Bytes after the last parsed message; when null, toByteArray writes 0x80, the RBSP stop bit
	 * followed by zero padding.
	 */
	private byte[] trailer = null;
	private boolean modified = false;
	
	public boolean isEmpty()
	{
		boolean ret = false;
		synchronized(messageList)
		{
			ret = (messageList.size() <= 0);
		}
		return ret;
	}

	/**
	 * Returns null when there are no messages, so callers must check before using the result.
	 */
	public byte[] toByteArray()
	{
		return toByteArray(0);
	}
	
	/**
	 * The first offset bytes are left zero so a caller can write a length prefix there, as
	 * injectSEIMessages does with nalBytes.
	 */
	public byte[] toByteArray(int offset)
	{
		List<H264SEIMessage> msgList = new ArrayList<H264SEIMessage>();
		synchronized(messageList)
		{
			msgList.addAll(messageList);
		}
		
		byte[] ret = null;
		if (msgList.size() > 0)
		{
			int retLen = 0;
			// getSize(true) counts one byte each for a header and trailer still null, matching the
			// default bytes written below.
			retLen += getSize(true);

			ret = new byte[retLen+offset];
			int pos = offset;
			int n;
			// Writing the default stores it in the field, so later getSize(false) calls include
			// it.
			if (header == null)
			{
				header = new byte[1];
				header[0] = 0x06;	// NAL unit type
			}
			System.arraycopy(header, 0, ret, pos, header.length);
			pos+=header.length;
			
			Iterator<H264SEIMessage> it = messageList.iterator();
			while(it.hasNext())
			{
				H264SEIMessage message = it.next();

				retLen+=message.getSize();

				long payloadType = message.getPayloadType();
				n = H264SEIMessage.writeSEIValue(payloadType, ret, pos);
				pos+=n;
				
				long payloadLen = message.getPayloadLen();
				n = H264SEIMessage.writeSEIValue(payloadLen, ret, pos);
				pos+=n;
				
				if (payloadLen > 0)
				{
					System.arraycopy(message.getPayloadBuffer(), message.getPayloadOffset(), ret, pos, (int)payloadLen);
					pos+=payloadLen;
				}
			}
			
			if (trailer == null)
			{
				trailer = new byte[1];
				trailer[0] = (byte)0x80;
			}
			System.arraycopy(trailer, 0, ret, pos, trailer.length);
			pos+=trailer.length;			
		}
		
		return ret;
	}
	
	public int getSize()
	{
		return getSize(false);
	}
	
	/**
	 * With flagMarkBits false, a null header or trailer adds nothing, so the result can be two
	 * bytes smaller than what toByteArray writes.
	 */
	public int getSize(boolean flagMarkBits)
	{
		int retlen = 0;
		synchronized (messageList)
		{
			if (header != null)
				retlen+=header.length;
			else if (flagMarkBits)
				retlen+=1;
			
			if (trailer != null)
				retlen+=trailer.length;
			else if (flagMarkBits)
				retlen+=1;
			
			Iterator<H264SEIMessage> it = messageList.iterator();
			while(it.hasNext())
			{
				H264SEIMessage message = it.next();
				retlen+=message.getSize();
			}			
		}
		
		return retlen;
	}
	
	public void injectSEIMessages(AMFPacket amfPacket)
	{
		injectSEIMessages(amfPacket,4);
	}
	
	/**
	 * Only FLV video packets with codec ID 7 (AVC) are changed; the packet's buffer is replaced by
	 * the rebuilt bytes.
	 */
	public void injectSEIMessages(AMFPacket amfPacket, int nalBytes)
	{
		if (amfPacket == null || FLVUtils.getVideoCodec(amfPacket) != 7) // AVC
			return;
		
		// The first five bytes are the FLV video tag header, which is kept as is and put back in
		// front of the rebuilt NAL units.
		int offset = 5;
		byte[] byteBuffer = amfPacket.getData();
		PacketFragmentList fragmentList = injectSEIMessages(byteBuffer, offset, amfPacket.getSize()-offset, nalBytes);
		fragmentList.addPacketFragment(0, new PacketFragment(byteBuffer, 0, offset));
		amfPacket.setDataBuffer(fragmentList.toByteArray());
	}

	// the NAL units of the buffer with these messages in an SEI unit before the first slice (an SEI unit there is replaced)
	public PacketFragmentList injectSEIMessages(byte[] byteBuffer, int offset, int scanLength, int nalBytes)
	{
		// Walks length-prefixed NAL units, where each prefix is nalBytes long; parsing stops at a
		// negative length or a unit that runs past scanLength, and any bytes from there on are
		// left out of the result.
		int n = 0;
		int len = 0;
		boolean insertSEI = true;
		PacketFragmentList fragmentList = new PacketFragmentList();
		
		while (n+nalBytes<=scanLength)
		{
			len = BufferUtils.byteArrayToInt(byteBuffer, offset+n, nalBytes);
			if (len<0 || n+len+nalBytes>scanLength)
				break;			
			
			boolean addNal = true;
			
			int flags = byteBuffer[offset+n+nalBytes] & 0x1f;
			
			// SEI, non-IDR slice or IDR slice
			if ( (flags == 6 || flags == 1 || flags == 5) && insertSEI)
			{
				// An existing SEI unit is dropped even when there are no messages to write, so
				// that unit is removed with nothing in its place.
				if (flags == 6)
					addNal = false;
				
				byte[] seiBytes = toByteArray(nalBytes);
				if (seiBytes != null)
				{
					// Fills the reserved prefix with the unit length. For example, header 1, one
					// message of 5 bytes and trailer 1 give 7 bytes; with nalBytes 4 the array is
					// 11 bytes and the prefix holds 7.
					BufferUtils.intToByteArray(seiBytes.length-nalBytes, seiBytes, 0, nalBytes);
					fragmentList.addPacketFragment(new PacketFragment(seiBytes, 0, seiBytes.length));
				}
				insertSEI = false;
			}
			
			if (addNal)
			{
				fragmentList.addPacketFragment(new PacketFragment(byteBuffer, offset+n, nalBytes+len));
			}

			n += len+nalBytes;
			if (n >= scanLength)
				break;
		}
		
		return fragmentList;
	}

	
	public static H264SEIMessages extractSEIMessages(AMFPacket amfPacket)
	{
		return extractSEIMessages(amfPacket,4);
	}
	
	/**
	 * Never returns null; a non-AVC packet or one with no SEI unit yields an empty object.
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket amfPacket, int nalBytes)
	{
		H264SEIMessages messages = null;
		if (amfPacket != null && FLVUtils.getVideoCodec(amfPacket) == 7) // AVC
		{
			byte[] byteBuffer = amfPacket.getData();
			int offset = 5;
			int scanLength = amfPacket.getSize()-offset;
			messages = extractSEIMessages(byteBuffer, offset, scanLength, nalBytes);		
		}

		if (messages == null)
			messages = new H264SEIMessages();
		
		return messages;
	}
	
	public static H264SEIMessages extractSEIMessages(byte[] byteBuffer, int offset, int scanLength)
	{
		return extractSEIMessages(byteBuffer, offset, scanLength, 4);
	}
	
	/**
	 * Only the first SEI unit found is parsed; the result is null when no whole SEI unit lies
	 * within scanLength.
	 */
	public static H264SEIMessages extractSEIMessages(byte[] byteBuffer, int offset, int scanLength, int nalBytes)
	{
		H264SEIMessages messages = null;
		
		int n = 0;
		int len = 0;
		while (n+nalBytes<=scanLength)
		{
			len = BufferUtils.byteArrayToInt(byteBuffer, offset+n, nalBytes);
			if (len<0 || n+len+nalBytes>scanLength)
				break;			
			
			if ((byteBuffer[offset+nalBytes+n] & 0x1f) == 6) // SEI
			{
				// Starts past the length prefix, so the unit's first byte is its NAL header and
				// len covers header, messages and trailer.
				messages = extractSEIMessagesFromSEIUnit(byteBuffer, offset+nalBytes+n, len);
				break;
			}
			
			n += len+nalBytes;
			if (n >= scanLength)
				break;
		}
		
		return messages;		
	}
	
	public static H264SEIMessages extractSEIMessagesFromSEIUnit(byte[] byteBuffer, int offset, int scanLength)
	{
		return extractSEIMessagesFromSEIUnit(new H264SEIMessages(), -1, byteBuffer, offset, scanLength);
	}

	// adds the messages of the SEI unit to messages, each marked with seiUnitID
	public static H264SEIMessages extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int seiUnitID, byte[] byteBuffer, int offset, int scanLength)
	{
		int n = 0;
		
		messages.header = new byte[1];
		messages.header[0] = (byte)(byteBuffer[offset+n]);
		n++;

		// A message needs at least a type byte and a size byte; fewer remaining bytes are treated
		// as trailer.
		while(n+2<=scanLength)
		{
			int ff = 0;
			int payloadType = 0;
			// Type and size use the SEI coding in which each 0xFF byte adds 255 and continues, so
			// FF FF 05 decodes as 515.
			do
			{
				ff = (int)(byteBuffer[offset+n] & 0x00ff);
				n++;
				payloadType += ff;
			}
			while(ff == 0xff && n < scanLength);
			
			if (n >= scanLength)
				break;
			
			int payloadLen = 0;
			do
			{
				ff = (int)(byteBuffer[offset+n] & 0x00ff);
				n++;
				payloadLen += ff;
			}
			while(ff == 0xff && n < scanLength);
			
			// Stops when the size coding ends on 0xFF at the end of the unit, or when the payload
			// would run past scanLength.
			if (ff == 0xff || n+payloadLen > scanLength)
				break;
			
			H264SEIMessage message = new H264SEIMessage(payloadType, byteBuffer, offset+n, payloadLen, seiUnitID);
			messages.messageList.add(message);

			n+=payloadLen;
			
			if (n >= scanLength)
				break;
		}			

		// Whatever follows the last whole message, usually the 0x80 stop byte, is kept as the
		// trailer so toByteArray can write it back.
		if (scanLength-n>0)
		{
			messages.trailer = new byte[scanLength-n];
			System.arraycopy(byteBuffer, offset+n, messages.trailer, 0, messages.trailer.length);
			n+=messages.trailer.length;
		}
		
		return messages;
	}
	
	public void addMessage(H264SEIMessage message)
	{
		synchronized (messageList)
		{
			messageList.add(message);
		}		
	}
	
	public void addMessage(int index, H264SEIMessage message)
	{
		synchronized (messageList)
		{
			messageList.add(index,message);
		}		
	}
	
	/**
	 * An index at or past the end is ignored rather than raising an error.
	 */
	public void removeMessage(int index)
	{
		synchronized (messageList)
		{
			if (index < messageList.size())
				messageList.remove(index);
		}		
	}
	
	public boolean removeMessage(H264SEIMessage message)
	{
		boolean ret = false;
		synchronized (messageList)
		{
			ret = messageList.remove(message);
		}
		return ret;
	}
	
	/**
	 * Returns null for an index at or past the end.
	 */
	public H264SEIMessage getMessage(int index)
	{
		H264SEIMessage seiMessage = null;
		
		synchronized (messageList)
		{
			if (index < messageList.size())
				seiMessage = messageList.get(index);
		}
		
		return seiMessage;
	}

	/**
	 * Returns a new list, so the caller can iterate over it without holding the lock.
	 */
	public List<H264SEIMessage> getMessagesByPayloadType(int payloadType)
	{
		List<H264SEIMessage> ret = new ArrayList<H264SEIMessage>();
		
		synchronized (messageList)
		{
			Iterator<H264SEIMessage> it = messageList.iterator();
			while(it.hasNext())
			{
				H264SEIMessage message = it.next();
				if (message.getPayloadType() == payloadType)
					ret.add(message);
			}
		}
		
		return ret;
	}
	
	public int getMessageCount()
	{
		int ret = 0;
		synchronized (messageList)
		{
			ret = messageList.size();
		}
		return ret;
	}

	public byte[] getTrailer()
	{
		return trailer;
	}

	public void setTrailer(byte[] trailer)
	{
		this.trailer = trailer;
	}

	/**
	 * This flag is only read and written through these accessors; nothing in this class sets it.
	 */
	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public void setHeader(byte[] header)
	{
		this.header = header;
	}

	
}
