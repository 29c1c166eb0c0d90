/*
 * Reads and writes a descriptor record in a ByteBuffer: a one-byte tag, a one-byte payload length,
 * then the raw payload bytes. The static decodeDescriptor looks at the tag without consuming it
 * and picks a subclass for the tags it knows, or this base class for any other tag. The chosen
 * constructor consumes the two header bytes, and decodeDescriptorData then takes the payload, so
 * the header must be read before the payload from the same buffer position. toBin and binarySize
 * write and size that same header-plus-payload layout. serializeAMF, toDebugString and toString
 * render the fields, with the payload given as Base64.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.transport.mpeg2.section.cue.SpliceInformationTableSerializeAMFContext;

import java.nio.ByteBuffer;

public class Descriptor
{
	/**
	 * Every tag constant fits in one unsigned byte. decodeDescriptor picks a subclass for only
	 * some of them, and getDescriptorName names a different set, so a tag can be decoded by a
	 * subclass yet still get the default name.
	 */
	public static final int DESCRIPTOR_TAG_VIDEO = 2;
	public static final int DESCRIPTOR_TAG_AUDIO = 3;
	public static final int DESCRIPTOR_TAG_HIERARCHY = 4;
	public static final int DESCRIPTOR_TAG_REGISTRATION = 5;
	public static final int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 6;
	public static final int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 7;
	public static final int DESCRIPTOR_TAG_VIDEO_WINDOWS = 8;
	public static final int DESCRIPTOR_TAG_CA = 9;
	public static final int DESCRIPTOR_TAG_ISO_639_LANG = 10;
	public static final int DESCRIPTOR_TAG_SYSTEM_CLOCK = 11;
	public static final int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 12;
	public static final int DESCRIPTOR_TAG_COPYRIGHT = 13;
	public static final int DESCRIPTOR_TAG_MAX_BITRATE = 14;
	public static final int DESCRIPTOR_TAG_PRIVATE_DATA = 15;
	public static final int DESCRIPTOR_TAG_SMOOTHING_BUF = 16;
	public static final int DESCRIPTOR_TAG_STD = 17;
	public static final int DESCRIPTOR_TAG_IBP = 18;
	public static final int DESCRIPTOR_TAG_MP4_VIDEO = 27;
	public static final int DESCRIPTOR_TAG_MP4_AUDIO = 28;
	public static final int DESCRIPTOR_TAG_IOD = 29;
	public static final int DESCRIPTOR_TAG_SL = 30;
	public static final int DESCRIPTOR_TAG_FMC = 31;
	public static final int DESCRIPTOR_TAG_EXT_ES_ID = 32;
	public static final int DESCRIPTOR_TAG_MUXCODE = 33;
	public static final int DESCRIPTOR_TAG_FMX_BUFSIZE = 34;
	public static final int DESCRIPTOR_TAG_MULTIPLE_BUF = 35;
	public static final int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 36;
	public static final int DESCRIPTOR_TAG_METADATA_POINTER = 37;
	public static final int DESCRIPTOR_TAG_METADATA = 38;
	public static final int DESCRIPTOR_TAG_METADATA_STD = 39;
	public static final int DESCRIPTOR_TAG_EXTENSION_MP4_LOAS = 46;
	public static final int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 82;
	public static final int DESCRIPTOR_TAG_DVBTELETEXT = 86;
	public static final int DESCRIPTOR_TAG_AC3 = 106;
	public static final int DESCRIPTOR_TAG_ANCILLARY = 107;
	public static final int DESCRIPTOR_TAG_ENHANCED_AC3 = 122;
	public static final int DESCRIPTOR_TAG_AAC_DVB = 124;
	public static final int DESCRIPTOR_TAG_EXTENSION_DVB = 127;
	public static final int DESCRIPTOR_TAG_CUE_IDENTIFIER = 138;
	/**
	 * 0xEA is 234, the largest tag declared here, and it still fits the one-byte tag field.
	 */
	public static final int DESCRIPTOR_TAG_AAC_SCTE = 0xEA;

	/**
	 * When decoded from a buffer this is always 0 to 255, because the constructor masks the signed
	 * byte it reads.
	 */
	public int tag = 0;
	/**
	 * Counts only the payload bytes after the two header bytes. It is 0 to 255 when decoded, and
	 * binarySize adds the header on top.
	 */
	public int length = 0;
	/**
	 * Stays null until decodeDescriptorData copies a payload. It also stays null when the buffer
	 * held fewer bytes than length claimed.
	 */
	public byte[] data = null;

	/**
	 * Leaves tag and length at 0 and data null. Whoever fills a descriptor built this way must
	 * keep length equal to data.length, or toBin and binarySize will disagree.
	 */
	public Descriptor()
	{
	}

	/**
	 * Consumes exactly two bytes and leaves the buffer at the start of the payload. The 0xFF mask
	 * turns a signed byte such as (byte) 0xEA, which is -22, back into 234. With fewer than two
	 * bytes left, ByteBuffer.get throws BufferUnderflowException.
	 */
	public Descriptor(ByteBuffer bb)
	{
		tag = bb.get() & 0xFF;
		length = bb.get() & 0xFF;
	}

	/**
	 * Copies exactly length bytes and advances the buffer by that much. If length is larger than
	 * what remains (say length 10 with 6 bytes left), nothing is read, the position stays put and
	 * data keeps its previous value. Callers that walk a descriptor loop should check data before
	 * trusting the position.
	 */
	public void decodeDescriptorData(ByteBuffer bb)
	{
		if (length <= bb.remaining())
		{
			data = new byte[length];
			bb.get(data, 0, length);
		}
	}

	/**
	 * Writes the low 8 bits of tag and length, then every byte of data. A length of 300 would go
	 * out as 44. The payload count comes from data.length, not from the length field, and a null
	 * data writes only the two header bytes. Only NullPointerException is caught, so the buffer
	 * needs at least binarySize() bytes free or put throws.
	 */
	public void toBin(ByteBuffer bb)
	{
		try
		{
			bb.put((byte) (tag & 0xFF));
			bb.put((byte) (length & 0xFF));
			if (data != null)
			{
				for (int i = 0; i < data.length; i++)
					bb.put(data[i]);
			}
		}
		catch (NullPointerException npe)
		{
		}
	}

	/**
	 * The size is taken from the length field: length 4 gives 6 bytes, two of header and four of
	 * payload. This matches what toBin writes only while data.length equals length.
	 */
	public int binarySize()
	{
		try
		{
			return 2 + length;
		}
		catch (NullPointerException npe)
		{
			return 0;
		}
	}
	
	/**
	 * Returns a decoded descriptor with the buffer moved past its header and, when enough bytes
	 * remain, past its payload. On an exception it logs and returns whatever was built so far,
	 * which may be null.
	 */
	public static Descriptor decodeDescriptor(ByteBuffer bb)
	{
		Descriptor pd = null;
		try
		{
			// peek at the tag without consuming it; the descriptor constructors read it again
			bb.mark();
			int tagValue = bb.get() & 0xFF;
			// Resets the buffer to the tag byte, so the constructor below reads the tag as part of
			// the full header.
			bb.reset();

			// Only the tags listed here get a dedicated class; the class chosen decides how the
			// payload is parsed.
			switch (tagValue)
			{
				case Descriptor.DESCRIPTOR_TAG_VIDEO:
					pd = new VideoStreamDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_REGISTRATION:
					pd = new RegistrationDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_ISO_639_LANG:
					pd = new LanguageDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_MP4_AUDIO:
					pd = new MP4AudioDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_METADATA_POINTER:
					pd = new MetaDataPointerDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_METADATA:
					pd = new MetadataDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_METADATA_STD:
					pd = new MetadataSTDDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_EXTENSION_MP4_LOAS:
					pd = new MP4AudioExtensionLOAS(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_STREAM_IDENTIFIER:
					pd = new StreamIdentifierDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_AC3:
					pd = new AC3Descriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_ANCILLARY:
					pd = new AncillaryDataDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3:
					pd = new EnhancedAC3Descriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_AAC_DVB:
					pd = new AACDVBDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_EXTENSION_DVB:
					pd = new ExtensionDVBDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_CUE_IDENTIFIER:
					pd = new CUEIdentifierDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_AAC_SCTE:
					pd = new AACSCTEDescriptor(bb);
					break;
				// Any other tag, including declared constants not listed above such as
				// DESCRIPTOR_TAG_AUDIO (3), is kept as a plain Descriptor with its payload as raw
				// bytes.
				default:
					pd = new Descriptor(bb);
					break;
			}

			// Runs after the constructor, so the buffer is at the first payload byte. Dynamic
			// dispatch calls the decodeDescriptorData of whichever class was constructed.
			pd.decodeDescriptorData(bb);
		}
		catch (Exception e)
		{
			// A failure here, such as too few bytes for the two-byte header, is logged as a
			// warning with the exception text appended and is not rethrown. If the constructor
			// threw, pd is still null and null is returned; if decodeDescriptorData threw, the
			// partly filled object is returned.
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, ""), 59 * 43) + e);
		}
		// Callers must be ready for null when the header could not be read.
		return pd;
	}

	/**
	 * Uses the runtime class, so a subclass created by decodeDescriptor reports its own name. The
	 * name is split with a separator from the helper, and the last token is returned.
	 */
	public String getShortClassName()
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String[] classnameTokens = this.getClass().getName().split(LiveStreamRecorderBase$1.regionMatches(50 + 74, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(124, "") : ""));
		// When the separator does not occur, split returns the whole name as the single token, and
		// that token is returned.
		return classnameTokens[classnameTokens.length - 1];
	}
	
	/**
	 * Builds a label from a tag: a name chosen per tag, then a separator string, then the tag in
	 * decimal. The name is empty only if the helper returns an empty string.
	 */
	public static String getDescriptorName(int tagValue)
	{
		String name = "";
		
		// Tags decoded by a subclass but missing from these cases, such as 46, 107, 124 and 127,
		// fall to the default name. Their label still ends with the right number.
		switch (tagValue)
		{
			case DESCRIPTOR_TAG_VIDEO:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(47 * 17, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""));
				break;
			}
			case DESCRIPTOR_TAG_AUDIO:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(6 + 114, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : "");
				break;
			}
			case DESCRIPTOR_TAG_HIERARCHY:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(1185 / 225, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(111, "") : "");
				break;
			}
			case DESCRIPTOR_TAG_REGISTRATION:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(-41 - -47, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(17, ""));
				break;
			}
			case DESCRIPTOR_TAG_DATA_STREAM_ALIGN:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(7 * 3, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""));
				break;
			}
			case DESCRIPTOR_TAG_TGT_BACKGRD_GRID:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(729 / 157, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""));
				break;
			}
			case DESCRIPTOR_TAG_VIDEO_WINDOWS:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(1161 / 187, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(78, ""));
				break;
			}
			case DESCRIPTOR_TAG_CA:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(41 * 39, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""));
				break;
			}
			case DESCRIPTOR_TAG_ISO_639_LANG:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(43 * 57, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : "");
				break;
			}
			case DESCRIPTOR_TAG_SYSTEM_CLOCK:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(105 - 97, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, ""));
				break;
			}
			case DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(491 / 98, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 114) : "");
				break;
			}
			case DESCRIPTOR_TAG_COPYRIGHT:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(257 / 38, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43));
				break;
			}
			case DESCRIPTOR_TAG_MAX_BITRATE:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(-23 + 88, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 5));
				break;
			}
			case DESCRIPTOR_TAG_PRIVATE_DATA:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(33 * 35, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 116) : "");
				break;
			}
			case DESCRIPTOR_TAG_SMOOTHING_BUF:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(9 * 31, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "");
				break;
			}
			case DESCRIPTOR_TAG_STD:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(521 / 133, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 84));
				break;
			}
			case DESCRIPTOR_TAG_IBP:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(39 + 15, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(40, "") : "");
				break;
			}
			case DESCRIPTOR_TAG_MP4_VIDEO:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(-57 - 58, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 3) : "");
				break;
			}
			case DESCRIPTOR_TAG_MP4_AUDIO:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(651 / 193, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : "");
				break;
			}
			case DESCRIPTOR_TAG_IOD:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(59 * 51, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 91));
				break;
			}
			case DESCRIPTOR_TAG_SL:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(-66 - -5, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(36, ""));
				break;
			}
			case DESCRIPTOR_TAG_FMC:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(-55 - 25, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(77, ""));
				break;
			}
			case DESCRIPTOR_TAG_EXT_ES_ID:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(36 - -3, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 114) : "");
				break;
			}
			case DESCRIPTOR_TAG_MUXCODE:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(544 / 175, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : "");
				break;
			}
			case DESCRIPTOR_TAG_FMX_BUFSIZE:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(577 / 130, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(119, ""));
				break;
			}
			case DESCRIPTOR_TAG_MULTIPLE_BUF:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(410 / 76, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(66, "") : "");
				break;
			}
			case DESCRIPTOR_TAG_FLEX_MUX_TIMING:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(8 - 60, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 4));
				break;
			}
			case DESCRIPTOR_TAG_METADATA_POINTER:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(50 - -42, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45));
				break;
			}
			case DESCRIPTOR_TAG_METADATA:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(45 + 17, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : "");
				break;
			}
			case DESCRIPTOR_TAG_METADATA_STD:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(31 * 41, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(87, ""));
				break;
			}
			case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(45 * 13, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(58, ""));
				break;
			}
			case DESCRIPTOR_TAG_AC3:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(1251 / 194, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : "");
				break;
			}
			case DESCRIPTOR_TAG_ENHANCED_AC3:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(26 - -22, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "");
				break;
			}
			case DESCRIPTOR_TAG_CUE_IDENTIFIER:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(-21 - -14, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43));
				break;
			}
			case DESCRIPTOR_TAG_AAC_SCTE:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(57 - 38, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(99, "") : "");
				break;
			}
			// Covers every tag without its own case, including values that have no constant at
			// all, such as 0 or 255.
			default:
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				name = LiveStreamRecorderBase$1.regionMatches(-10 - -41, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 108));
				break;
			}
		}

		// The separator and the decimal tag are appended for every tag, so two different tags
		// never produce the same label, even when both get the default name.
		int seed = LiveStreamRecorderBase$1.regionMatches();
		return name + LiveStreamRecorderBase$1.regionMatches(1348 / 198, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(6, "") : "") + tagValue + "";
	}

	/**
	 * Returns a new AMF object holding a type entry, the numeric tag, and, only when a payload was
	 * decoded, the payload as Base64. The keys and the type value come from the helper strings.
	 */
	public AMFDataObj serializeAMF(SpliceInformationTableSerializeAMFContext stc)
	{
		AMFDataObj odescriptor = new AMFDataObj();
		int keySeed = LiveStreamRecorderBase$1.regionMatches();
		String typeKey = LiveStreamRecorderBase$1.regionMatches(53 * 33, keySeed * 5 % keySeed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 96) : "");
		int valueSeed = LiveStreamRecorderBase$1.regionMatches();
		// The type entry is a fixed string for this base class. It does not depend on the runtime
		// subclass, unlike getShortClassName.
		odescriptor.put(typeKey,
				new AMFDataItem(LiveStreamRecorderBase$1.regionMatches(13 * 55, valueSeed * 5 % valueSeed == 0
						? "" : LiveStreamRecorderBase$1.regionMatches(9, ""))));
		int tagSeed = LiveStreamRecorderBase$1.regionMatches();
		// The tag is stored as a number, not as the label getDescriptorName would build.
		odescriptor.put(LiveStreamRecorderBase$1.regionMatches(57 * 63, tagSeed * 3 % tagSeed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 88) : "sin"), new AMFDataItem(tag));
		// With no payload the data key is left out entirely rather than stored as an empty string,
		// so consumers must treat the key as optional.
		if (data != null)
		{
			int dataSeed = LiveStreamRecorderBase$1.regionMatches();
			odescriptor.put(
					LiveStreamRecorderBase$1.regionMatches(-63 - 59, dataSeed * 5 % dataSeed != 0 ? CommandInterfaceRequestEncoder$1
							.replace("", 71) : ""), new AMFDataItem(getDataAsBase64()));
		}
		return odescriptor;
	}

	/**
	 * Encodes the whole data array, whatever the length field says. Returns an empty string when
	 * there is no payload, which lets the formatting methods below print it without a null check.
	 */
	public String getDataAsBase64()
	{
		try
		{
			if (data != null)
				return Base64.encodeBytes(data, 8);
			else
				return "";
		}
		catch (NullPointerException npe)
		{
			// Reached only if a NullPointerException escapes the encoder. Callers that concatenate
			// the result would then see null.
			return null;
		}
	}
	
	/**
	 * Fills a format string from the helper with the short class name, the numeric tag and the
	 * Base64 payload, in that order. The format string must take three arguments of those kinds.
	 */
	public String toDebugString()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		return String.format(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, ""), -59 - 59),
				getShortClassName(), tag, getDataAsBase64());
	}

	/**
	 * Formats the short class name, the tag, the length field and the value of one system
	 * property. When that property is not set, System.getProperty returns null and String.format
	 * prints it as "null".
	 */
	@Override
	public String toString()
	{
		int formatSeed = LiveStreamRecorderBase$1.regionMatches();
		String format = LiveStreamRecorderBase$1.regionMatches(112 - 106, formatSeed * 4 % formatSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45));
		int propertySeed = LiveStreamRecorderBase$1.regionMatches();
		// Uses the length field rather than data.length, so the length shown is the one from the
		// header even when no payload was read.
		return String.format(format, getShortClassName(), tag, length,
				System.getProperty(LiveStreamRecorderBase$1.regionMatches(55 - 25, propertySeed * 3 % propertySeed != 0 ? LiveStreamRecorderBase$1.regionMatches(56, "") : "")));
	}

}
