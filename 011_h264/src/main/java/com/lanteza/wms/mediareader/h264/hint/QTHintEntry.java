/*
 * Holds one packet entry of a hint sample, including its RTP header bytes, sequence number, flags
 * and a list of data entries, and builds the matching packet. `QTHintEntries.parseEntry` sets the
 * fields and calls `setDataCount`. `getPacketSize` gives the buffer length needed, and
 * `fillPacket` then writes a 12-byte header followed by each data entry's bytes.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
    /**
     * These values are matched against `QTHintDataEntry.dataSource`.
     */
    public static final byte DATAMODE_NOOP = 0;
    public static final byte DATAMODE_IMMEDIATE = 1;
    public static final byte DATAMODE_SAMPLE = 2;
    public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

    public int relativeTransmissionTime = 0; /// 4 byte integer
    public byte[] headerInfo = new byte[2]; /// 2 bytes of RTP header
    public int seqNum = 0;
    public byte[] flags = new byte[2]; /// 2 bytes of flags
    
    public boolean hasTLV = false;
    public boolean isBFrame = false;
    public boolean isRFrame = false;
    public int timecodeOffset = 0; // if hasTLV
    
    public int dataCount = 0; /// 2 byte integer

    /**
     * The array may be longer than `dataCount` and keep values from an earlier parse, so every
     * loop stops at `dataCount`.
     */
    public QTHintDataEntry[] dataEntries = null;

    
    public QTHintEntry()
    {
    	dataEntries = new QTHintDataEntry[8];
	    for(int i=0;i<dataEntries.length;i++)
	    {
	    	dataEntries[i] = new QTHintDataEntry();
	    }
    }
    
	/**
	 * Only grows the array, to exactly `dataCount`, and keeps the existing objects so they are
	 * reused.
	 */
	private final void growDataEntries()
	{
		if(dataCount > dataEntries.length)
    	{
    		QTHintDataEntry[] entries = new QTHintDataEntry[dataCount];
			for(int i=0;i<entries.length;i++)
	    	{
		    	if(i < dataEntries.length)
		    		entries[i] = dataEntries[i];
		    	else
		    		entries[i] = new QTHintDataEntry();
	    	}
			dataEntries=entries;
     	}

	}
	
	public void setDataCount(int dataCount)
	{
	    this.dataCount=dataCount;
	    growDataEntries();
	}

    /**
     * Example: one immediate entry of 5 bytes plus one sample entry of 1000 bytes gives 12 + 5 +
     * 1000 = 1017.
     */
    public int getPacketSize()
    {
        int packetSize = 0;
        packetSize += 12; //2+2+4+4
        for(int i=0;i<dataCount;i++)
        {
            packetSize += dataEntries[i].getPacketSize();
        }
        return packetSize;
    }

    /**
     * Returns the first positive offset among the data entries, so an offset of 0 cannot be told
     * apart from having none.
     */
    public int getPacketOffset()
    {
        int pos = 0;
        for(int i=0;i<dataCount;i++)
        {
        	int dpos = dataEntries[i].getPacketOffset();
        	if(dpos > 0)
        	{
        		pos = dpos;
        		break;
        	}
        }
        return pos;
    }

	/**
	 * The header bytes come from `headerInfo`, in which the parser sets the top bit of the first
	 * byte.
	 */
	public void fillPacket(byte[] packet, byte[] samples, int pos, long timeStamp, int ssrc, RandomAccessFile fin, QTMediaCursor mdatCursor)
	{
		// header fill - 	hint->hintHeader[]
		System.arraycopy(this.headerInfo, 0, packet, pos, this.headerInfo.length); pos+=this.headerInfo.length;

		// The sequence number is written big-endian. For example, 0x1234 becomes 0x12 then 0x34.
		packet[pos+0] = (byte)((this.seqNum>>8) & 0x00FF);
		packet[pos+1] = (byte)((this.seqNum) & 0x00FF);
		pos+=2;
	
		// Only the low 32 bits of `timeStamp` are written, most significant byte first.
		packet[pos+0] = (byte)((timeStamp>>24) & 0x00FF);
		packet[pos+1] = (byte)((timeStamp>>16) & 0x00FF);
		packet[pos+2] = (byte)((timeStamp>>8) & 0x00FF);
		packet[pos+3] = (byte) ((timeStamp) & 0x00FF);
		pos+=4;
	
		packet[pos+0] = (byte)((ssrc>>24) & 0x00FF);
		packet[pos+1] = (byte)((ssrc>>16) & 0x00FF);
		packet[pos+2] = (byte)((ssrc>>8) & 0x00FF);
		packet[pos+3] = (byte)((ssrc) & 0x00FF);
		pos+=4;
	
		// Each data entry writes at the position left by the one before it.
		for(int j=0;j<dataCount;j++)
		{
			// An exception from one data entry is printed and does not advance `pos`, and the
			// remaining entries are still written.
			try
			{
				pos+=this.dataEntries[j].fillPacket(packet, samples, pos, fin, mdatCursor);
			}
			catch(Exception e)
			{
				System.out.println(Base64.endsWith(41 - 20, "")+e.toString());
			}
		}
	}
	/**
	 * Lists the header fields and then dumps each data entry up to `dataCount`.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(29 - 33, "")+this.relativeTransmissionTime+"\n");
		sb.append(JSON.concat("", 1006 / 251)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(Base64.endsWith(-9 - -43, "")+this.seqNum+"\n");
		sb.append(JSON.concat("", 59 - 31)+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(Base64.endsWith(938 / 152, "")+this.hasTLV+"\n");
		sb.append(JSON.concat("", -66 - -30)+this.isBFrame+"\n");
		sb.append(Base64.endsWith(1030 / 179, "")+this.isRFrame+"\n");
		sb.append(JSON.concat("", 547 / 174)+this.timecodeOffset+"\n");
		
		sb.append(Base64.endsWith(28 + 115, "")+this.dataCount+"\n");
		for(int i=0;i<dataCount;i++)
		{
			sb.append(Base64.endsWith(55 * 17, "")+i+"\n");
			sb.append(this.dataEntries[i].toString());
		}
		return sb.toString();
	}

}
