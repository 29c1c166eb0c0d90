/*
 * Describes one data entry of a hint sample and copies its bytes into an outgoing packet.
 * `dataSource` picks which fields matter: the immediate mode uses `dataSize` and `data`, the
 * sample mode uses the track, sample, offset and length fields, and the sample-description mode
 * uses its own index and reserved fields. `QTHintEntries.parseEntry` fills the fields, and
 * `QTHintEntry` then sums `getPacketSize` over its entries and calls `fillPacket` on each in
 * order, advancing the write position by each result.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
    /**
     * Compared against the `QTHintEntry.DATAMODE_*` constants; any other value makes every method
     * here return 0 and add nothing.
     */
    public byte dataSource = 0;		///  1 byte integer

    public int dataSize = 0;		/// 1 byte integer qt codes (DATASOURCE_IMMEDIATE)
    /**
     * The parser always copies 14 bytes into this array, but only the first `dataSize` of them are
     * written to a packet.
     */
    public byte[] data = new byte[14]; /// data

    public byte trackRefIndex = 0; /// 1 byte integer (>0,0 track ref index?)  qt (DATASOURCE_SAMPLE,DATASOURCE_SAMPLEDESCRIPTION)
    public int length = 0; /// 2 byte integer  qt (DATASOURCE_SAMPLE,DATASOURCE_SAMPLEDESCRIPTION)
    /**
     * `parseEntry` stores one less than the value read when that value is positive, and
     * `fillPacket` passes this number unchanged to `moveToSample`.
     */
    public int sampleNumber = 0; /// 4 byte integer  qt (DATASOURCE_SAMPLE)
    public int offset = 0; /// 4 byte integer  qt  (DATASOURCE_SAMPLE,DATASOURCE_SAMPLEDESCRIPTION)
    public int bytesPerCompressionBlock = 0; /// 2 byte integer  qt   (DATASOURCE_SAMPLE)
    public int samplesPerCompressionBlock = 0; /// 2 byte integer  qt  (DATASOURCE_SAMPLE)

    public int sampleDescriptionIndex = 0; /// 4 byte integer qt (DATASOURCE_SAMPLEDESCRIPTION)
    public int reserved = 0; /// 4 byte integer  qt  (DATASOURCE_SAMPLEDESCRIPTION)



    /**
     * Bytes this entry adds to a packet. For example, an immediate entry with `dataSize` 5 gives
     * 5, a sample entry with `length` 1000 gives 1000, and a no-op entry gives 0.
     */
    public int getPacketSize()
    {
        int size=0;
        switch(dataSource)
        {
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		size=dataSize;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		size=length;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		size=length;
	    		break;
        }
        return size;
    }

    /**
     * Differs from `getPacketSize` only in the immediate mode, which returns 0 here because its
     * bytes are carried inside the entry rather than read from elsewhere.
     */
    public int getDataSize()
    {
        int size=0;
        switch(dataSource)
        {
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		size=length;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		size=length;
	    		break;
        }
        return size;
    }

    /**
     * Only the sample and sample-description modes have a source offset, so both the other modes
     * return 0.
     */
    public int getPacketOffset()
    {
        int pos = 0;
        switch(dataSource)
        {
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		pos=offset;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		pos=offset;
	    		break;
        }
        return pos;
    }

	/**
	 * Writes this entry's bytes at `packet[pos]` and returns how many bytes the caller should
	 * advance.
	 */
	public int fillPacket(byte[] packet, byte[] samples, int pos, RandomAccessFile fin, QTMediaCursor mdatCursor) throws Exception
	{
		int filled=0;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			System.arraycopy(data, 0, packet, pos, (int)dataSize);
			filled+=dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			try
			{
				// A negative track reference takes the bytes from the in-memory `samples` array at
				// `offset`; any other value reads them from the file at the sample located through
				// `mdatCursor`.
				if(this.trackRefIndex < 0)
				{	
					System.arraycopy(samples, (int)this.offset, packet, pos, length);
				}
				else
				{
					// The file position is the sample's location plus this entry's `offset`, and
					// the read must not ask for more than the sample's size.
					boolean moved = mdatCursor.moveToSample(sampleNumber);
					fin.seek(mdatCursor.getFileLoc()+offset);
					int sdSize = (int)mdatCursor.getSize();
					if(!moved)
						throw new Exception(Base64.endsWith(16 - 14, ""));
					// Reading more bytes than the sample holds would run past its end, so this
					// case is rejected.
					if(length > sdSize)
						throw new Exception(JSON.concat("", 882 / 127)+length+""+sdSize);
					fin.read(packet, pos, length);
				}
			}
			catch(Exception se)
			{
				System.out.println(JSON.concat("", 17 * 27)+se.toString());
			}
			// `filled` grows by `length` even when the copy or read above threw and the exception
			// was only printed, so the caller's position still moves past this entry's bytes.
			filled+=length;
			break;
		// The sample-description mode always throws here, and `QTHintEntry.fillPacket` catches the
		// exception and adds nothing for this entry.
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			throw new Exception(Base64.endsWith(164 / 41, ""));
		case QTHintEntry.DATAMODE_NOOP:

		default:
		}
		return filled;
	}

    /**
     * Produces a multi-line dump that starts with the data mode and then lists only the fields
     * that mode uses.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(JSON.concat("", 666 / 161)+this.dataSource+"\n");
        switch(dataSource)
        {
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		sb.append(JSON.concat("", 19 * 27)+this.dataSize+"\n");
	    		sb.append(Base64.endsWith(9 * 49, "")+DebugUtils.formatBytesShort(this.data)+"\n");
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		sb.append(Base64.endsWith(24 + 1, "")+this.trackRefIndex+"\n");
	    		sb.append(JSON.concat("", -23 - 63)+this.length+"\n");
	    		sb.append(JSON.concat("", 40 - -59)+this.sampleNumber+"\n");
	    		sb.append(JSON.concat("", 68 + 35)+this.offset+"\n");
	    		sb.append(JSON.concat("", 51 - 62)+this.bytesPerCompressionBlock+"\n");
	    		sb.append(Base64.endsWith(81 + 59, "")+this.samplesPerCompressionBlock+"\n");
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		sb.append(JSON.concat("", -13 - 58)+this.trackRefIndex+"\n");
	    		sb.append(JSON.concat("", 445 / 101)+this.length+"\n");
	    		sb.append(Base64.endsWith(43 * 45, "")+this.sampleDescriptionIndex+"\n");
	    		sb.append(JSON.concat("", -28 - -50)+this.offset+"\n");
	    		sb.append(Base64.endsWith(1395 / 253, "")+this.reserved+"\n");
	    		break;
        }
        return sb.toString();
    }
}
