/*
 * Holds an ID3v2 synchronized-text frame: an encoding byte, a 3-byte language code, a
 * timestamp-format byte and a content-type byte, followed by a list of descriptors that each pair
 * a text value with a 4-byte timecode. serializeBody writes this layout, and getBodySize computes
 * its length through calcDescriptorsSize, which mirrors the serialization loop so the two stay
 * equal. deserializeBody reads the header fields and then rebuilds the descriptor list from the
 * remaining bytes. String encoding of the descriptor values is delegated to the base class helpers
 * serializeString, serializeStringLen and deserializeString.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * Codes stored in the single contentType byte of the body.
	 */
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;

	/**
	 * Codes stored in the timeStampFormat byte; both constructors default to milliseconds.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;

	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	/**
	 * Serialized in list order; both constructors start it empty.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = JSON.concat("", 55 * 33);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.endsWith(1090 / 253, ""), 0);
		language = JSON.concat("", 261 / 87);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	/**
	 * The six header bytes come first, then the descriptors. The language must encode to at least
	 * three bytes, because exactly three are copied. A shorter value makes arraycopy throw, which
	 * is caught and logged, and the method returns 1.
	 */
	public int serializeBody(byte[] buffer, int offset)
	{
		int byteCount = 0;

		try
		{
			buffer[offset + byteCount] = (byte) (textEncoding & 0xff);
			byteCount += 1;

			byte[] languageData = language.getBytes();
			System.arraycopy(languageData, 0, buffer, offset + byteCount, 3);
			byteCount += 3;

			buffer[offset + byteCount] = (byte) (timeStampFormat & 0xff);
			byteCount += 1;

			buffer[offset + byteCount] = (byte) (contentType & 0xff);
			byteCount += 1;

			// An empty list still writes one zero byte, so an empty body is 6 + 1 = 7 bytes.
			if (contentDescriptors.size() > 0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors)
				{
					// serializeString returns how many bytes it wrote, which moves the write
					// position to the timecode slot.
					byteCount += this.serializeString(descriptor.getValue(), buffer, offset + byteCount);

					BufferUtils.longToByteArray(descriptor.getTimecode(), buffer, offset + byteCount, 4);
					byteCount += 4;
				}
			}
			else
			{
				buffer[offset + byteCount] = 0;
				byteCount += 1;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("", 13 * 7) + e.toString());
		}

		return byteCount;
	}

	/**
	 * Must mirror the descriptor part of serializeBody byte for byte, including the single zero
	 * byte for an empty list, or getBodySize will disagree with what is written.
	 */
	private final int calcDescriptorsSize()
	{
		int descriptorSize = 0;

		if (contentDescriptors.size() > 0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors)
			{
				descriptorSize += this.serializeStringLen(descriptor.getValue());
				descriptorSize += 4;
			}
		}
		else
		{
			descriptorSize += 1;
		}

		return descriptorSize;
	}

	/**
	 * Each header field is read only while the bounds check passes. A body that fails partway
	 * leaves the remaining fields and the descriptor list unchanged.
	 */
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			if (offset + 1 < endOffset)
			{
				textEncoding = buffer[offset] & 0xff;
				offset += 1;

				if (offset + 3 < endOffset)
				{
					language = BufferUtils.byteArrayToString(buffer, offset, 3);
					offset += 3;

					if (offset + 1 < endOffset)
					{
						timeStampFormat = (byte) (buffer[offset] & 0xff);
						offset += 1;

						if (offset + 1 < endOffset)
						{
							contentType = (byte) (buffer[offset] & 0xff);
							offset += 1;

							// Clears the list so descriptors already present, from a constructor
							// or an earlier parse, are not kept alongside the parsed ones.
							contentDescriptors.clear();
							while (true)
							{
								// The loop stops at a null or empty string, which also consumes
								// the zero byte that serializeBody writes for an empty list.
								String value = this.deserializeString(buffer, offset, endOffset);
								if (value == null || value.length() <= 0)
									break;

								// Advances past the value's characters plus one terminator byte.
								offset += value.length() + 1;

								// A value with fewer than 4 bytes left for its timecode is dropped
								// and parsing stops.
								if (offset + 4 <= endOffset)
								{
									long timecode = BufferUtils.byteArrayToLong(buffer, offset, 4);
									offset += 4;

									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
									continue;
								}

								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(-44 - -3, "") + e.toString());
		}
	}

	public int getBodySize()
	{
		int bodySize = 1 + 3 + 1 + 1;
		bodySize += this.calcDescriptorsSize();

		return bodySize;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Returns the live list, so changes made through it affect the next serializeBody and
	 * getBodySize.
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		this.contentDescriptors.add(contentDescriptor);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}

}
