package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;		// reference to track that contains this instance
	
	protected int rowsPerBlock = 0;				// number of rows per block
	protected int bytesPerRow = 0;				// number of bytes per row
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	protected int appendCount = 0;				// count read from loaded trak atom for appending
	protected int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[this.rowsPerBlock * this.bytesPerRow];
	}
	
	public void insertBlock(int index, String blockType, long offset, int length)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(blockType, offset, length);
		savedBlocks.add(index, tmpItem);
	}
	
	protected void flushBlock(byte[] block, String type, int blockLen)
	{
		try
		{
			byte[] tmpBuffer = new byte[8];
			// write the atom name to the buffer
			System.arraycopy(type.getBytes(), 0, tmpBuffer, 0, 4);
			// write the atom size
			BufferUtils.intToByteArray(blockLen, tmpBuffer, 4, 4);
			
			// output it out the the tmpOut file
			long outOffset = 0;
			RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
			synchronized(tmpOut)
			{
				tmpOut.seek(tmpOut.length());
				tmpOut.write(tmpBuffer);
				outOffset = tmpOut.getFilePointer();
								
				// output the value of this atom
				tmpOut.write(block, 0, blockLen);
				
				tmpOut.getFD().sync();
			}
			
			// save a reference to this offset
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, outOffset, blockLen);
			savedBlocks.add(tmpItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.endsWith(283/41, "")+e.toString());
		}
	}

	protected byte[] getSavedBlock(int realIndex)
	{
		byte[] bytes = null;
		if (realIndex < savedBlocks.size())
		{
			// get the original block if we haven't written ay new writes
			QTWriterTmpItem tmpItem = savedBlocks.get(realIndex);
			
			// read the original block data from the tmpFile without the 8 byte atom header
			try
			{
				bytes = new byte[tmpItem.getSize()];
				
				// read it from the tmpOut file
				RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(tmpItem.getOffset());
					tmpOut.readFully(bytes);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.endsWith(-21-(-8), "")+e.toString());
			}
		}
		return bytes;
	}
	
	public byte[] getBlock(int index)
	{
		byte[] bytes = null;
		if (index < savedBlocks.size())
		{
			return this.getSavedBlock(index);
		}
		
		if (this.currRow > 0)
		{
			bytes = new byte[this.currRow * this.bytesPerRow];
			System.arraycopy(this.block, 0, bytes, 0, this.currRow * this.bytesPerRow);
		}

		return bytes;
	}

	// byte array for each block
	public int getBlockCount()
	{
		return (this.currRow > 0 ? 1 : 0) + this.savedBlocks.size();
	}

	public int getItemCount()
	{
		return this.count;
	}

	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

}
