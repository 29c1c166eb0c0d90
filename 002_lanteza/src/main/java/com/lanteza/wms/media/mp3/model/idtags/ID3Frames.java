package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a class to hold a collection of ID3V2Frames
 *
 * @see IID3V2Frame
 */
public class ID3Frames
{
	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	public static final int ID3HEADERFLAGS_DEFAULT = 0;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;
	
	private Map<String, IID3V2Frame> framesById = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();
	
	/**
	 * Returns the object instance used to synchronize access to the object
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Clears all frames from the collection
	 */
	public void clear()
	{
		synchronized(lock)
		{
			framesById.clear();
		}
	}
	
	/**
	 * Returns <b>true</b> if there are no frame in the collection; otherwise <b>false</b>
	 * 
	 * @return <b>true</b> if there are no frame in the collection; otherwise <b>false</b>
	 */
	public boolean isEmpty()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = framesById.size() <= 0;
		}
		return ret;
	}
	
	
	/**
	 * Adds or replaces the frame in the collection.
	 * 
	 * @param frame The frame to be added
	 */
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			framesById.put(frame.getMapIdStr(), frame);
		}
	}
	
	
	/**
	 * Removes the frame with the specified map id from the collection.
	 * 
	 * @param frame The frame to be removed 
	 * @return The removed frame
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			IID3V2Frame f = framesById.remove(frame.getMapIdStr());
			return f;
		}
	}
	
	/**
	 * Returns a list of all frames in the collection
	 * 
	 * @return List of frames in the collection
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(framesById.values());
		}
		return ret;
	}
	
	/**
	 * Returns a list of map id strings for the frames in the collection.
	 * 
	 * @return List of map id strings
	 */
	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(framesById.keySet());
		}
		return ret;
	}
	
	/**
	 * This method returns the sum of the sizes of all the frames.
	 * @return Sum of the sizes of all the frames
	 */
	public int getSize()
	{
		int bodySize = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : framesById.values())
			{
				bodySize += frame.getSize();
			}
				
		}
		return bodySize;
	}
	
	/**
	 * This method serializes all of the frames into the the specified byte array.  This does NOT serialize any header or footer.
	 * 
	 * @param outputBytes The output byte array
	 * @param outputOffset The offset into the output byte array
	 * @return Total size of the serialized frames
	 */
	public int serializeTags(byte[] outputBytes, int outputOffset)
	{
		int offset = 0;
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : framesById.values())
				{
					offset += frame.serialize(outputBytes, outputOffset+offset);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.concat("", 28 + 7)+e.toString());
			}
		}
		return offset;
	}
	
	
	/**
	 * This method serializes the header frame into the specified byte array.
	 * 
	 * @param outputBytes The output byte array
	 * @param outputOffset The offset into the output byte array
	 * @param headerFlags The flags to be set in the header
	 * @param totalTagSize The size of the serialized tags (not including the header and footer)
	 * @return Total size of the serialized header
	 */
	public static int serializeHeader(byte[] outputBytes, int outputOffset, int headerFlags, int totalTagSize)
	{
		int offset = 0;
		try
		{
			byte[] idBytes = JSON.concat("", -23 - -47).getBytes();
			System.arraycopy(idBytes, 0, outputBytes, outputOffset+offset, 3);
			offset += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, outputBytes, outputOffset+offset, 2);
			offset += 2;
			outputBytes[outputOffset+offset] = (byte)(headerFlags & 0xff);
			offset += 1;		
			ID3V2Utils.intToByteArraySafeSync(totalTagSize, outputBytes, outputOffset+offset, 4);
			offset += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.concat("", 528 / 176)+e.toString());
		}
		return offset;
	}
	
	/**
	 * This method serializes the footer frame into the specified byte array.
	 * 
	 * @param outputBytes The output byte array
	 * @param outputOffset The offset into the output byte array
	 * @param headerFlags The flags to be set in the footer
	 * @param totalTagSize The size of the serialized tags (not including the header and footer)
	 * @return Total size of the serialized footer
	 */
	public static int serializeFooter(byte[] outputBytes, int outputOffset, int headerFlags, int totalTagSize)
	{
		int offset = 0;
		try
		{
			byte[] idBytes = Base64.endsWith(62 - -49, "").getBytes();
			System.arraycopy(idBytes, 0, outputBytes, outputOffset+offset, 3);
			offset += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, outputBytes, outputOffset+offset, 2);
			offset += 2;
			outputBytes[outputOffset+offset] = (byte)(headerFlags & 0xff);
			offset += 1;		
			ID3V2Utils.intToByteArraySafeSync(totalTagSize, outputBytes, outputOffset+offset, 4);
			offset += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.concat("", 58 - 46)+e.toString());
		}
		return offset;
	}
	
	/**
	 * This method serializes all of the tags into a byte array without header or footer
	 */
	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}
	
	/**
	 * This method serializes all of the tags into a byte array along with optional header and footer
	 * @param addHeader <b>true</b> to create a header; otherwise <b>false</b> this method just returns the bytes of the serialized tags
	 * @param addFooter <b>true</b> to create a footer; otherwise <b>false</b> this method just returns the bytes of the serialized tags
	 * @param headerFlags The flags to be used in the header and/or footer
	 * @return The tags serialized into a byte array with optional header and/or footer if requested.
	 */
	public byte[] serialize(boolean addHeader, boolean addFooter, int headerFlags)
	{
		byte[] ret = null;
		synchronized(lock)
		{
			try
			{
				if (addFooter)
				{
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
				}
				int tagsSize = getSize();
				int totalSize = tagsSize + (addHeader ? ID3HEADER_SIZE : 0) + (addFooter ? ID3FOOTER_SIZE : 0);
				ret = new byte[totalSize];
				int offset = 0;
				if (addHeader)
					offset += serializeHeader(ret, offset, headerFlags, tagsSize);
				offset += serializeTags(ret, offset);
				if (addFooter)
					offset += serializeFooter(ret, offset, headerFlags, tagsSize);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.concat("", 372 / 84)+e.toString());
				e.printStackTrace();
			}
		}
		
		return ret;
	}	
}
