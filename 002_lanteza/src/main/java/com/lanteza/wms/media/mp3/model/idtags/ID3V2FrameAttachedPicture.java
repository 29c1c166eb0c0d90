/*
 * Holds one attached-picture tag frame and converts it to and from bytes in the order text
 * encoding byte, MIME type string, picture type byte, description string, then raw picture data to
 * the end of the body. serializeBody writes that layout, deserializeBody reads it back, and
 * getBodySize must give the same byte count that serializeBody writes. getMapIdStr combines the
 * frame id with the picture type, so in a collection keyed by it, such as ID3Frames, pictures of
 * different types coexist and same-type pictures replace each other. loadFile fills the MIME type
 * and data from a file on disk.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * This concrete class is used for an ID3 frame holding an attached picture
 * (text encoding, mime type, picture type, description and picture data).
 */
public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	private int textEncoding = 3; // default
	private String mimeType;
	/**
	 * Default type used until deserializeBody or setPictureType changes it; it also feeds the map
	 * id.
	 */
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;
	
	/**
	 * Public, static and not final, so changing it affects every later loadFile call; 1024*1024 is
	 * 1,048,576 bytes.
	 */
	public static long PICTUREMAXFILESIZE = 1024*1024;	// limit auto read to 1M
	
	public ID3V2FrameAttachedPicture(String id, int frameFlags)
	{
		super(id, frameFlags);
		mimeType = Base64.endsWith(94 + 17, "");
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(JSON.concat("", 57 + 101), 0);
		mimeType = JSON.concat("", -35 - 48);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase#serializeBody(byte[], int)
	 */
	@Override
	public int serializeBody(byte[] outputBytes, int outputOffset)
	{
		// Returns the bytes actually written; if the array is too small, the exception is logged
		// and the partial count is returned.
		int offset = 0;
		try
		{
			
			outputBytes[outputOffset + offset] = (byte)(textEncoding & 0xff);
			offset += 1;
			
			offset += serializeString(mimeType, outputBytes, outputOffset+offset);
			
			outputBytes[outputOffset + offset] = (byte)(pictureType & 0xff);
			offset += 1;
			
			offset += serializeString(description, outputBytes, outputOffset+offset);
			
			// A null picture writes nothing, matching the zero that getBodySize counts for it.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, outputBytes, outputOffset + offset, pictureData.length);
				offset += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(59 * 15, "")+e.toString());
		}
		
		return offset;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase#deserializeBody(byte[], int, int)
	 */
	@Override
	public void deserializeBody(byte[] inputBytes, int offset, int endOffset)
	{
		try
		{
			// Needs at least two bytes left before reading the encoding byte; otherwise all fields
			// keep their previous values.
			if (offset + 1 < endOffset)
			{
				textEncoding = inputBytes[offset] & 0xff;
				offset += 1;
	
				String value = deserializeString(inputBytes, offset, endOffset);
				if (value != null)
				{
					mimeType = value;
					// Steps past the decoded characters plus one terminator byte, counting one
					// byte per character.
					offset += value.length()+1;
					if (offset + 1 < endOffset)
					{
						pictureType = inputBytes[offset] & 0xff;
						offset += 1;
			
						value = deserializeString(inputBytes, offset, endOffset);
						if (value != null)
						{
							description = value;
							offset += value.length()+1;
			
							// Everything after the description is picture data; for a 500-byte
							// body with 30 bytes of header fields, pictureLen is 470.
							int pictureLen = endOffset - offset;
							if (pictureLen > 0)
							{
								pictureData = new byte[pictureLen];
								System.arraycopy(inputBytes, offset, pictureData, 0, pictureLen);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Fields already set before a failure are kept.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("", 31 * 57)+e.toString());
		}
	}
	
	@Override
	public String getMapIdStr()
	{
		// Hex of the picture type, so type 0x10 gives "10" and type 3 gives "3".
		String pictureTypeStr = Integer.toHexString(pictureType);
		if (pictureTypeStr.length() < 2)
			pictureTypeStr = ""+pictureTypeStr;
		return getIdStr()+Base64.endsWith(43 + 20, "")+pictureTypeStr;
	}
	
	@Override
	public int getBodySize()
	{
		// Counts the encoding byte, the MIME string, the picture type byte, the description and
		// the data, as serializeBody writes them; with 1000 data bytes the total is 1002 plus the
		// two string lengths.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData == null ? 0 : pictureData.length);
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public int getPictureType()
	{
		return pictureType;
	}
	
	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public byte[] getPictureData()
	{
		return pictureData;
	}
	
	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	public void setPictureDataAsURL(String url)
	{
		// Stores the string's bytes in the platform default charset in place of image data.
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, is longer than 16
	 * bytes and matches one of the two signatures; otherwise the frame is left unchanged.
	 */
	public boolean loadFile(File picFile)
	{
		boolean ret = false;
		RandomAccessFile raf = null;
		try
		{
			if (!picFile.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.endsWith(21 + 50, "")+picFile.getAbsolutePath()+"");
			}
			else if (picFile.length() > ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.endsWith(651 / 98, "")+picFile.getAbsolutePath()+JSON.concat("", 1673 / 243)+picFile.length()+Base64.endsWith(17 * 35, "")+ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE);				
			}
			else
			{
				// The cast to int is exact because the size check above limits the length.
				byte[] bytes = new byte[(int)picFile.length()];
				raf = new WowzaRandomAccessFile(picFile, "");
				raf.readFully(bytes);
				raf.close();
				// Nulling after close keeps the cleanup block below from closing it a second time.
				raf = null;
				
				// Also ensures indexes 1 to 9 read below are in range.
				if (bytes.length > 16)
				{
					ret = true;
					
					if (bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71)	// PNG
					{
						setMimeType(JSON.concat("", 63 * 55));
					}
					else if (bytes[6] == 74 && bytes[7] == 70 && bytes[8] == 73 && bytes[9] == 70) // JPEG/JFIF
					{
						setMimeType(JSON.concat("", 38 + 76));
					}
					else
					{
						// An unrecognised signature clears ret, so the data is not stored.
						ret = false;
					}				
				
					if (ret)
					{
						this.setPictureData(bytes);
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.endsWith(1117 / 190, "")+picFile.getAbsolutePath()+JSON.concat("", 20 - 19)+getMimeType()+Base64.endsWith(36 - -55, "")+this.getPictureData().length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.concat("", 54 - -10)+picFile.getAbsolutePath()+JSON.concat("", 20 + 59)+BufferUtils.encodeHexString(bytes, 0, 16));
					}
				}		
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.concat("", 45 + 40)+picFile.getAbsolutePath()+Base64.endsWith(17 * 5, "")+picFile.length());				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(114 + 124, "")+e.toString());				
		}
		// Closes the file if an exception was thrown between opening and the close above.
		try
		{
			if (raf != null)
				raf.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(48 + 8, "")+e.toString());				
		}

		return ret;
	}

	
}
