/*
 * Holds one media sample queued for read-ahead: its type, sample number, file position and length,
 * plus where its bytes land in the request's shared buffer and whether that spot lies past the
 * trigger. The read-ahead request creates these in addPacket and fills in the buffer fields in
 * run.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.Base64;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
    /**
     * Position of this sample's bytes inside buffer; stays -1 until the request's run places the
     * sample.
     */
    public int boffset = -1;
    public boolean isAfterTrigger=false;
	public byte[] buffer=null;

    public H264ReadAheadPacket()
    {
    }
    
    public H264ReadAheadPacket(int type, long sample, long foffset, long size,long desc)
    {
        this.type = type;
        this.sample = sample;
        this.foffset = foffset;
        this.size = size;
        this.desc = desc;
    }
    
    /**
     * Shallow copy: the buffer array is shared. getReadAheadPacket replaces buffer, boffset and
     * size on the copy so the stored packet keeps pointing at the read buffer.
     */
    public H264ReadAheadPacket clone()
    {
    	H264ReadAheadPacket outPacket = new H264ReadAheadPacket();
    	
    	outPacket.type = this.type;
        outPacket.sample = this.sample;
        outPacket.foffset = this.foffset;
        outPacket.size = this.size;
        outPacket.desc = this.desc;
        outPacket.boffset = this.boffset;
        outPacket.isAfterTrigger = this.isAfterTrigger;
        outPacket.buffer = this.buffer;

        return outPacket;
    }
    
    public byte[] getBuffer()
    {
    	return buffer;
    }
    
    public int getBufferOffet()
    {
    	return boffset;
    }

    public boolean isAfterTrigger()
    {
    	return isAfterTrigger;
    }
    
    public long getSize()
    {
    	return size;
    }

    public long getSampleDesc()
    {
    	return desc;
    }
    
    public String toString()
    {
        return String.format(Base64.endsWith(27 - -12, ""),sample,type,size,foffset,boffset,desc,isAfterTrigger);
    }


};
