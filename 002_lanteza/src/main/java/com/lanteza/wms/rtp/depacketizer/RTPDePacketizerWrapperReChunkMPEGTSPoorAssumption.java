/*
 * Reorders and re-chunks incoming RTP payloads carrying MPEG-TS data before passing them to a
 * wrapped depacketizer; every other interface method simply delegates to that depacketizer.
 * handleRTPPacket queues payloads, and once the queue holds more than 40 it releases exactly one
 * per call. It prefers the payload that continues the expected 188-byte packet and continuity
 * counter, and otherwise takes the oldest. Released bytes are cut at 188-byte boundaries, and any
 * trailing fragment is held in partialPacket until the next released payload completes it.
 * setDePacketizer must be called before any delegating method is used.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper{
	private IRTPDePacketizer dePacketizer = null;
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * Expectation for the next payload: soffset is how many bytes it must supply to finish the
	 * held fragment, and continuity is the counter the packet after them should carry; null means
	 * the oldest payload is taken.
	 */
	private NextContinuity nextContinuity = null;
	private int queueLimit = 40;
	/**
	 * Fragment cut from the end of the last released payload, together with the count of bytes at
	 * the start of the next released payload that complete it.
	 */
	private byte[] partialPacket = null;
	private int partialBytesNeeded = 0;
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(remoteAddr, track, data, offset, len);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	/**
	 * A length that is an exact multiple of 188 passes without any byte check; otherwise the 0x47
	 * sync byte must sit at every 188-byte step, e.g. len 400 checks offsets 0 and 188 and ignores
	 * the 24-byte tail.
	 */
	public boolean isStart(byte[] data, int offset, int len)
	{
		if(len < 188)
			return false;
		if((len % 188) == 0)
			return true;
		if((data[0+offset] == 0x47))
		{
			
			int count = len / 188;
			
			if(count == 0)
				return false;

			for(int i=0;i<count;i++)
			{
				if(data[offset+(i*188)] != 0x47)
					return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * A payload matches when its first soffset bytes finish the held fragment and the packet after
	 * them starts with 0x47 and carries the expected counter in the low four bits of its fourth
	 * byte; a payload of exactly soffset bytes also matches.
	 */
	public boolean isNext(byte[] data, int offset, int len, int soffset, int continuity)
	{
		if(len == soffset)
			return true;
		
		if(len < (188 + soffset))
			return false;
		
		if((data[soffset+offset] != 0x47))
			return false;
		
		int remainder = 188-soffset;
		
		if(remainder > 3)
		{
			if((data[offset+soffset+3] & 0x0F) != continuity)
				return false;
		}
		else
		{
			if((data[offset-remainder+3] & 0x0F) != continuity)
				return false;
		}
		
		return true;
	}

	public NextContinuity getNextContinuity(byte[] data, int offset, int len, int soffset, int continuity)
	{
		// Stays null when the payload is neither exactly soffset long nor holds a full packet
		// after soffset, and the caller then drops its expectation.
		NextContinuity nextContinuity = null;

		if(len == soffset)
		{
			int nc = (continuity+1) % 16;
			nextContinuity = new NextContinuity(0,nc);
		}
		else
		{
			if(len >= (188 + soffset))
			{
				// E.g. len 400 with soffset 0 gives count 2 and remainder 24, so the next payload
				// must supply 164 bytes, and the counter is read from the tail's header at byte
				// 376+3.
				int count = (len-soffset) / 188;
				int remainder = (len-soffset) % 188;
				
				int nco = 188-remainder;
				int lastContinity;
				
				if(remainder > 3)
				{
					lastContinity = (data[offset+soffset+((count-0)*188)+3] & 0x0F);
				}
				else
				{
					lastContinity = (data[offset+soffset+((count-1)*188)+3] & 0x0F);
				}
				
				int nc = (lastContinity+1) % 16;
				nextContinuity = new NextContinuity(nco,nc);
			}
		}
		return nextContinuity;
	}
	
	/**
	 * True when the fragment at the end of this payload already carries the searched counter;
	 * handleRTPPacket then stops scanning, so later queued payloads are not checked.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int len, int soffset, int continuity)
	{
		int remainder = 188-soffset;
		if(len < remainder)
			return false;

		int previous = continuity-1;
		// wrap to 15 when less than zero
		int test = continuity;
		if(test < 0)
			test = 15;
		
		if(remainder > 3)
		{
			if(data[offset+len-remainder]!=0x47)
				return false;
			
			if((data[offset+len-remainder+3] & 0x0F) == test)
				return true;
		}
		else
		{
			if(len < (remainder+188))
				return false;

			if(data[offset+len-188-remainder]!=0x47)
				return false;
			
			if((data[offset+len-188-remainder+3] & 0x0F) == test)
				return true;
		}

		return false;
	}

	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int len)
	{
		// Only the array reference is stored, so the caller must not reuse the array while the
		// payload is queued.
		packetHolders.add(new PacketHolder(data,offset,len));

		// Nothing is forwarded until the 41st payload arrives, and from then on exactly one is
		// released per call.
		if(packetHolders.size() > queueLimit)
		{
			PacketHolder packetHolder = null;
			boolean doRemove = true;
			
			if(nextContinuity != null)
			{
				int takeIndex = -1;
				int i=0;
				System.out.println(JSON.concat("", 103 + 75));
				for(PacketHolder ph : packetHolders)
				{
					boolean res = isNext(ph.bytes,ph.offset,ph.len,nextContinuity.soffset,nextContinuity.continuity);
					System.out.println(JSON.concat("", 35 * 11)+i+""+res);
					if(res)
					{
						takeIndex = i;
						break;
					}
					if(isLookingForSame(ph.bytes,ph.offset,ph.len,nextContinuity.soffset,nextContinuity.continuity))
						break;
					
					i++;
				}
				
				if(takeIndex >= 0)
				{
					packetHolder = packetHolders.remove(takeIndex);
					nextContinuity = getNextContinuity(packetHolder.bytes,packetHolder.offset,packetHolder.len,nextContinuity.soffset, nextContinuity.continuity);
					doRemove = false;
				}
				else
				{
					// With no continuation found, the oldest payload is used and the expectation
					// is rebuilt from it.
					nextContinuity = null;
				}
			}
			
			if(doRemove)
			{
				packetHolder = packetHolders.remove(0);

				// An oldest payload that does not start on a packet boundary is dropped together
				// with any held fragment.
				if(isStart(packetHolder.bytes,packetHolder.offset,packetHolder.len))
				{
					nextContinuity = getNextContinuity(packetHolder.bytes,packetHolder.offset,packetHolder.len,0, 0);
				}
				else
				{
					System.out.println(JSON.concat("", -43 - -32));
					packetHolder = null;
					partialPacket = null;
					partialBytesNeeded = 0;
				}
			}
			
			if(packetHolder!=null)
			{
				if(partialPacket!=null)
				{
					// E.g. 164 bytes needed from a 400-byte payload: the fragment is completed and
					// forwarded, and 236 bytes are left.
					System.arraycopy(packetHolder.bytes, packetHolder.offset, partialPacket, partialPacket.length-partialBytesNeeded, partialBytesNeeded);
					dePacketizer.handleRTPPacket(remoteAddr, track, partialPacket, 0, partialPacket.length);
					packetHolder.offset+=partialBytesNeeded;
					packetHolder.len-=partialBytesNeeded;
					partialPacket = null;
					partialBytesNeeded = 0;
				}
				
				if(packetHolder.len > 0)
				{
					// Continuing the example, 236 % 188 = 48 bytes become the new fragment, which
					// needs 140 more, and the 188 bytes before them are forwarded.
					int remainder = (packetHolder.len % 188);
					if(remainder>0)
					{
						partialPacket = new byte[188];
						partialBytesNeeded = 188-remainder;
						System.arraycopy(packetHolder.bytes, packetHolder.offset+packetHolder.len-remainder, partialPacket, 0, remainder);
						packetHolder.len=packetHolder.len-remainder;
					}
					if(packetHolder.len > 0)
					{
						dePacketizer.handleRTPPacket(remoteAddr, track, packetHolder.bytes, packetHolder.offset, packetHolder.len);
					}
				}
			}
		}
		
	}
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes=bytes;	
			this.offset=offset;	
			this.len=len;	
		}
	}
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset=soffset;
			this.continuity=continuity;
		}
		
		public boolean isSame(NextContinuity nc)
		{
			if((soffset == nc.soffset)&&(continuity==nc.continuity))
				return true;
			return false;
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler() {
		return dePacketizer.getReceiverReportHandler();
	}
}
