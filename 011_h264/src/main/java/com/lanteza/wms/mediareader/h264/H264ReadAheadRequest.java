/*
 * Collects the samples a reader wants next, split into type 8, type 9 and all other types, then
 * reads their bytes from the file into one shared buffer. A caller adds packets, sets the stream
 * and trigger, executes run (as a Runnable) and blocks in waitForComplete before using the buffers
 * returned by getReadAheadPacket. run merges the three lists by file offset, joins adjacent file
 * ranges into single seek-and-read calls and stamps each packet with its buffer offset. clear
 * resets the request for reuse while keeping its arrays and buffer.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	public static final int BLOCKSIZE=100;
	/**
	 * Each type's array is indexed by sample minus its Start value, so slot 0 holds the first
	 * sample added after the count was last zero.
	 */
	H264ReadAheadPacket[] type8Packets=null;
	long type8Start=0;
	int type8Count=0;
	H264ReadAheadPacket[] type9Packets=null;
	long type9Start=0;
	int type9Count=0;
	H264ReadAheadPacket[] otherPackets=null;
	long otherStart=0;
	int otherCount=0;
	/**
	 * Read target shared by every packet of a run; it is kept across clear so a later run can
	 * reuse it.
	 */
	private byte[] buffer=null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition=null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets counts and start samples but keeps the packet arrays, buffer, data track and handler,
	 * so old slots are simply overwritten by later addPacket calls.
	 */
	public void clear()
	{
		type8Start=0;
		type8Count=0;
		type9Start=0;
		type9Count=0;
		otherStart=0;
		otherCount=0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition=null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition=cursorPosition;
	}

	
	public void addPacket(int type, long sample, long foffset, long size, long desc)
    {
        H264ReadAheadPacket readPacket = new H264ReadAheadPacket(type,sample,foffset,size,desc);
        if (type==8)
        {
        	if (type8Packets==null)
        	{
        		type8Packets=new H264ReadAheadPacket[BLOCKSIZE];
        	}
        	
        	// The first packet after a reset fixes the base sample; with start 500, sample 503
        	// goes to slot 3.
        	if (type8Count==0)
        	{
        		type8Start=sample;
        	}
        	
        	int pos = (int)(sample-type8Start);

        	// The array grows by one BLOCKSIZE block; with start 500 and 100 slots, sample 600
        	// gives pos 100 and the array grows to 200.
        	if (pos>=type8Packets.length)
        	{
                H264ReadAheadPacket[] packets = new H264ReadAheadPacket[type8Packets.length + BLOCKSIZE];
                System.arraycopy(type8Packets, 0, packets, 0, type8Packets.length);
                type8Packets = packets;
        	}
        	
        	type8Packets[pos]=readPacket;
        	// The count is the number of packets added. getReadAheadPacket and run treat slots 0
        	// to count-1 as filled, so samples of a type must arrive one after another with no
        	// gaps or repeats.
        	type8Count++;
        }
        else if (type==9)
        {
        	if (type9Packets==null)
        	{
        		type9Packets=new H264ReadAheadPacket[BLOCKSIZE];
        	}
        	
        	if (type9Count==0)
        	{
        		type9Start=sample;
        	}
        	
        	int pos = (int)(sample-type9Start);
        	
        	if (pos>=type9Packets.length)
        	{
                H264ReadAheadPacket[] packets = new H264ReadAheadPacket[type9Packets.length + BLOCKSIZE];
                System.arraycopy(type9Packets, 0, packets, 0, type9Packets.length);
                type9Packets = packets;
        	}
        	type9Packets[pos]=readPacket;
        	
        	type9Count++;
        }
        else
        {
        	if (otherPackets==null)
        	{
        		otherPackets=new H264ReadAheadPacket[BLOCKSIZE];
        	}
        	
        	if (otherCount==0)
        	{
        		otherStart=sample;
        	}
        	
        	int pos = (int)(sample-otherStart);
        	
        	if (pos>=otherPackets.length)
        	{
                H264ReadAheadPacket[] packets = new H264ReadAheadPacket[otherPackets.length + BLOCKSIZE];
                System.arraycopy(otherPackets, 0, packets, 0, otherPackets.length);
                otherPackets = packets;
        	}

        	otherPackets[pos]=readPacket;
        	otherCount++;
        }
    }

	public void setReadAheadTrigger(long readAheadTrigger) 
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	
    public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
    
    
    public byte[] getBuffer()
    {
    	return buffer;
    }

    /**
     * Gets a H264ReadAheadPacket; its buffer is not resolved until waitForComplete is called
     * @param type packet type
     * @param sample sample index
     * @return the packet, or null if it is not part of this request
     */
    public H264ReadAheadPacket getReadAheadPacket(int type,long sample)
    {
    	int i;
    	
    	if (type==8)
    	{
    		i=(int)(sample-type8Start);
    		if (i >= 0 && i < type8Count)
    			return type8Packets[i];
    	}
    	else if (type==9)
    	{
    		i=(int)(sample-type9Start);
    		if (i >= 0 && i < type9Count)
    			return type9Packets[i];
    	}
    	else
    	{
    		i=(int)(sample-otherStart);
    		if (i >= 0 && i < otherCount)
    		{
    			H264ReadAheadPacket outPacket = otherPackets[i];
    			// For types other than 8 and 9, when a handler is set, the stored bytes are
    			// converted. The packet is cloned before its buffer, offset and size are replaced,
    			// so the stored packet and the shared buffer stay unchanged. A null result returns
    			// the original packet.
    			if (dataDataToAMFHandler != null)
    			{
    				byte[] amfBuf = dataDataToAMFHandler.dataDataToAMF(sample,dataTrack, otherPackets[i].getBuffer(), otherPackets[i].getBufferOffet(), (int)otherPackets[i].getSize());
    				if (amfBuf != null)
    				{
    					outPacket = outPacket.clone();
    					outPacket.buffer = amfBuf;
    					outPacket.boffset = 0;
    					outPacket.size = amfBuf.length;
    				}
    			}
    			return outPacket;
    		}
    	}
    	
    	return null;
    }

    /**
     * Blocks until run has finished. The flag is checked again inside the lock that run holds
     * while setting it, so a run that completes between the two checks cannot leave the caller
     * waiting. An interruption is logged and the method returns.
     */
    public void waitForComplete()
    {
    	if (complete)
    		return;
    	
    	synchronized(this)
    	{
    		if (!complete)
    		{
		    	try
		    	{
		    		this.wait();
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.endsWith(37 * 13, "")+e.toString());
		    	}
    		}
    	}
    	
    }
    
    public void run()
    {
    	int i;
    	long totalLen=0;

    	// Holding this object's lock for the whole read pairs with waitForComplete: a waiter
    	// either sees complete already set or is already waiting when notify is sent.
    	synchronized(this)
    	{
        	H264ReadAheadPacket[] packets = new H264ReadAheadPacket[type8Count+type9Count+otherCount];
        	
        	int t9=0;
        	int t8=0;
        	int oi=0;
        	int i2=0;
        	long t9f=0;
        	long t8f=0;
        	long oif=0;
        		
        	// merge the three packet lists ordered by file offset
        	do
        	{
        		// An exhausted list reports Long.MAX_VALUE so it never wins; ties go to type 8,
        		// then type 9. The merged order is by offset only when each list is already in
        		// ascending offset order.
        		if (t9<type9Count)
        			t9f=type9Packets[t9].foffset;
        		else
        			t9f=Long.MAX_VALUE;

        		if (t8<type8Count)
        			t8f=type8Packets[t8].foffset;
        		else
        			t8f=Long.MAX_VALUE;
        		
        		if (oi<otherCount)
        			oif=otherPackets[oi].foffset;
        		else
        			oif=Long.MAX_VALUE;
        		
        		if (t8f<=t9f && t8f<=oif)
        		{
        			packets[i2]=type8Packets[t8];
        			t8++;
        		}
        		else if (t9f<=t8f && t9f<=oif)
        		{
        			packets[i2]=type9Packets[t9];
        			t9++;
        		}
        		else
        		{
        			packets[i2]=otherPackets[oi];
        			oi++;
        		}
        		totalLen+=packets[i2].size;
        		i2++;
        	} while(i2<packets.length);
        
        	WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

        	// The buffer is replaced only when it is too small, so a reused request keeps a larger
        	// earlier buffer.
        	if (buffer==null)
        		buffer=new byte[(int)totalLen];
        	
        	if (buffer.length < totalLen)
        	{
        		buffer=new byte[(int)totalLen];
        	}
        	
        	int boffset=0;
        	
        	// The pending run of adjacent file ranges: its start in the file, its length and where
        	// it lands in buffer.
        	class LastBlock
        	{
           		long fileOffset=-1;
        		long length=0;
        		int bufferPos=0;
        		int type=0;
        		long sample=-1;
        		
        		public String toString()
        		{
        			return String.format(JSON.concat("", 33 + 120),sample,type,length,fileOffset,bufferPos);
        		}
        	}
        	
        	// contiguous packets are read from the file in a single block
        	LastBlock lastBlock = null;
        	for (i=0; i<packets.length; i++)
        	{
        		H264ReadAheadPacket pkt = packets[i];
        		// Packets with a negative file offset get no buffer position and are not read.
        		if (pkt.foffset>=0)
        		{
        			if (lastBlock==null)
        			{
        				lastBlock = new LastBlock();
                    	lastBlock.fileOffset=pkt.foffset;
                    	lastBlock.length=pkt.size;
                    	lastBlock.bufferPos=0;
                    	lastBlock.type=pkt.type;
                    	lastBlock.sample=pkt.sample;
        			}
        			else
        			{
	                    // The run is extended when this packet starts exactly where the run ends.
	                    // Packets at 1000 (200 bytes), 1200 (100) and 2000 (50) first form a run
	                    // of 300 bytes at buffer 0. The packet at 2000 breaks it, so those 300
	                    // bytes are read and a new run starts at file 2000, buffer 300.
	                    if (pkt.foffset == (lastBlock.fileOffset+lastBlock.length))
	                    {
	                            lastBlock.length+=pkt.size;
	                    }
	                    else
	                    {
	                        	try
	                        	{
		                    		// Locks the shared reader so that seek and read stay paired
		                    		// for other users that lock the same stream.
		                    		synchronized (this.fileStream)
									{
		                    			fileStream.seek(lastBlock.fileOffset);
		                    			fileStream.read(buffer,lastBlock.bufferPos,(int)lastBlock.length);
									}
	                    		}
	                    		catch (Exception e)
	                    		{
	                    			logger.error(Base64.endsWith(63 * 37, "")+e.toString());
	                    		}

	                        	lastBlock.fileOffset=pkt.foffset;
	                        	lastBlock.bufferPos=lastBlock.bufferPos+(int)lastBlock.length;
	                        	lastBlock.length=pkt.size;
	                    }
        			}
                	
        			try
        			{
	                	pkt.boffset=boffset;
	                	// Packets are placed in merged order, so in the example above their buffer
	                	// offsets are 0, 200 and 300, matching where each run was read.
	                	pkt.isAfterTrigger = boffset >= this.readAheadTrigger;
	                	pkt.buffer = buffer;
	                	boffset+=pkt.size;
        			}catch (Exception e)
            		{
            			logger.error(JSON.concat("", 70 + 14)+e.toString());
            		}

        		}
        	}
        	
        	// The last pending run is never flushed inside the loop, so it is read here.
        	if (lastBlock != null)
        	{
        		try
            	{
        			fileStream.seek(lastBlock.fileOffset);
        			fileStream.read(buffer,lastBlock.bufferPos,(int)lastBlock.length);
        		}
        		catch (Exception e)
        		{
        			logger.error(Base64.endsWith(27 - -21, "")+e.toString());
        		}
        	}
        	// The flag is set before notify while the lock is still held, so the woken waiter and
        	// any later fast-path check both see it.
        	complete = true;
            try
        	{
        		this.notify();
        	}
        	catch (Exception e)
        	{
        		logger.error(Base64.endsWith(81 + 8, "")+e.toString());
        	}    		
        
    	}
    	
    }


	public QTAtomtrak getDataTrack() 
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) 
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

};
