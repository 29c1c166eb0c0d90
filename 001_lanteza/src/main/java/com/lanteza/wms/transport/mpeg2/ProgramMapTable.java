/*
 * Parses a single MPEG-2 Program Map Table section with table ID 2. It reads the program number,
 * the version, the PCR PID, the program-level descriptors and one StreamInfo per elementary
 * stream, keyed by PID. StreamInfo decodes the 5-byte stream header and its descriptors. It
 * classifies the stream as audio or video and maps it to integer codec codes, and stream type 0x06
 * is settled by looking at descriptors. The no-argument constructor together with toBin builds and
 * writes a header-only table into a ByteBuffer.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.MultiMap;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	public static final int INVALID = -1;
	public static final int NO_PCR_PID = 131071;
	public static final int PMT_TABLE_ID = 2;
	
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	
	/**
	 * Descriptors are keyed by tag, and get returns a list, so several descriptors that share one
	 * tag are all kept.
	 */
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	/**
	 * Streams are stored by PID in the order they were parsed; a repeated PID replaces the earlier
	 * StreamInfo.
	 */
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();
	
	public class StreamInfo
	{
		public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
		public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
		public static final int STREAMTYPE_VIDEO_H264 = 0x1B; 
		public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
		public static final int STREAMTYPE_VIDEO_HEVC = 0x24;
		
		public static final int STREAMTYPE_AUDIO_ADTS_AAC = 0x0F;
		public static final int STREAMTYPE_AUDIO_AAC_LOAS = 0x11;
		public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
		public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
		public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x81;
		public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x87;
		
		public static final int STREAMTYPE_CUEI = 0x86;
		
		//  use as a desriptor tag's stream type
		private static final int STREAMTYPE_PRIVATE_DATA = 0x06;	
		
		public int streamType = INVALID;
		public int PID = INVALID;
		
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();

		public StreamInfo() {
		}
		
		/**
		 * Reads from the section's current position: 1 byte of stream type, a 2-byte PID masked to
		 * 13 bits, and a 2-byte ES info length masked to 12 bits, then that many descriptor bytes;
		 * for example, a length of 6 consumes 11 bytes in total.
		 */
		public StreamInfo(MPEG2Section section)
		{
			streamType = section.read();
			PID = section.readInt(2, 0x1FFF);
			
			int ESInfoLength = section.readInt(2, 0xFFF);
			
			if (ESInfoLength>0) {
				byte[] ESInfoData = new byte[ESInfoLength];
				section.readBytes(ESInfoData, 0, ESInfoLength);
				
				ByteBuffer descriptorBuffer = ByteBuffer.wrap(ESInfoData);
				// Ends when the position reaches capacity, so it depends on decodeDescriptor
				// advancing the buffer each time; null results are dropped.
				while (descriptorBuffer.position() < descriptorBuffer.capacity() )
				{
					Descriptor descriptor = Descriptor.decodeDescriptor(descriptorBuffer);
					if (descriptor!=null)
						descriptors.put(descriptor.tag, descriptor);
				}
			}
		}
		
		/**
		 * True only when tags 28 and 46 are both present, the first tag-28 descriptor has
		 * audioType 0xFF and the first tag-46 descriptor has extensionType 0x71; each descriptor
		 * is cast to its class.
		 */
		private final boolean hasLoasAacConfig() {
			
			boolean result = false;
			if(descriptors.containsKey(28) && descriptors.containsKey(46)){
				int profileLevel = -1;
				int samplingFrequency = -1;
				int channelConfiguration = -1;
				
				MP4AudioDescriptor mp4Audio = (MP4AudioDescriptor)descriptors.get(28).get(0);
				MP4AudioExtensionLOAS loas = (MP4AudioExtensionLOAS)descriptors.get(46).get(0);
				
				profileLevel = mp4Audio.audioType;
				samplingFrequency = loas.extensionType;
				channelConfiguration = loas.classification;
				
				if(profileLevel==0xFF && samplingFrequency==0x71)
					result = true;

			}
			
			return result;
		}
		
		/**
		 * True if any descriptor with tag 106 or tag 122 is present.
		 */
		private final boolean hasAc3Descriptor(){
	
			try
			{
					if(descriptors.containsKey(106) || descriptors.containsKey(122))
						return true;
			}
			catch (ProgramMapTableException e)
			{
			}
			return false;
		}
		
		
		/**
		 * The six listed audio types always count as audio; type 0x06 counts only with an AC3
		 * descriptor, and any other type returns false.
		 */
		public boolean isAudioStreamType(){
			
			try
			{
				switch(streamType)
				{
					case STREAMTYPE_AUDIO_AAC_LOAS:
					case STREAMTYPE_AUDIO_ADTS_AAC:
					case STREAMTYPE_AUDIO_MP3_1:
					case STREAMTYPE_AUDIO_MP3_2:
					case STREAMTYPE_AUDIO_AC3_ATSC:
					case STREAMTYPE_AUDIO_EAC3_ATSC:
						return true;
					case STREAMTYPE_PRIVATE_DATA:		// check the descripor, could be AC3
						return hasAc3Descriptor(); 			
				}
					
			}
			catch(ProgramMapTableException e){
			}
			return false;
		}
		
		/**
		 * Returns -1 when nothing matches. For example, type 0x11 gives 13 when hasLoasAacConfig
		 * holds and 10 otherwise, and type 0x06 without an AC3 descriptor stays -1.
		 */
		public int getAudioCodec(){
			int codec = -1;
			switch(streamType){
				case STREAMTYPE_AUDIO_AAC_LOAS:
					if(hasLoasAacConfig()){
						codec = 13;
					}
					else
						codec = 10;
					break;
				case STREAMTYPE_AUDIO_ADTS_AAC:
					codec = 10;
					break;
				case STREAMTYPE_AUDIO_MP3_1:
				case STREAMTYPE_AUDIO_MP3_2:
					codec = 2;
					break;
				case STREAMTYPE_AUDIO_AC3_ATSC:
					codec = 1;
					break;
				case STREAMTYPE_PRIVATE_DATA:
					if(hasAc3Descriptor()){
						codec = 1;
					}
					break;
				case STREAMTYPE_AUDIO_EAC3_ATSC:
					codec = 1;
					break;
			}
			
			return codec;
		}
		
		/**
		 * True if any tag-5 descriptor, cast to RegistrationDescriptor, has a formatIdentifier
		 * equal to the constant.
		 */
		private final boolean hasHevcRegistration(){
			
			try
			{
				if(descriptors.containsKey(5)){
					for(Descriptor descriptor : descriptors.get(5))
					{
						if( ((RegistrationDescriptor)descriptor).formatIdentifier == 1212503619)
							return true;
					}
				}
			}
			catch (ProgramMapTableException e)
			{
			}
			return false;
		}
		
		/**
		 * The five listed video types always count as video; type 0x06 counts only with the
		 * matching registration descriptor.
		 */
		public boolean isVideoStreamType(){
		
			try
			{
				switch(streamType)
				{
					case STREAMTYPE_VIDEO_H264:
					case STREAMTYPE_VIDEO_HEVC:
					case STREAMTYPE_VIDEO_MPEG4:
					case STREAMTYPE_VIDEO1_MPEG2:
					case STREAMTYPE_VIDEO2_MPEG2:
						return true;
					case STREAMTYPE_PRIVATE_DATA:
						return hasHevcRegistration();
				}
			}
			catch(ProgramMapTableException e){
			}
			
			return false;
		}
		
		/**
		 * Returns -1 for types that do not match, and also for type 0x06 when hasHevcRegistration
		 * is false.
		 */
		public int getVideoCodec(){
			int codec = -1;
			try{
				switch(streamType)
				{
					case STREAMTYPE_VIDEO_H264:
						codec = 7;
						break;
					case STREAMTYPE_VIDEO_HEVC:
						codec = 12;
						break;
					case STREAMTYPE_VIDEO_MPEG4:
						codec = 10;
						break;
					case STREAMTYPE_VIDEO1_MPEG2:
					case STREAMTYPE_VIDEO2_MPEG2:
						codec = 11;
						break;
					case STREAMTYPE_PRIVATE_DATA:
						if(hasHevcRegistration())
							codec = 12;
						break;
				}
			}
			catch(ProgramMapTableException e){
				return 0;
			}
			return codec;
		}
		
		/**
		 * The video check runs before the audio check, so a type that passes both gets the video
		 * label; each descriptor is appended after a separator string.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String format = LiveStreamRecorderBase$1.regionMatches(27 - -47, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(76, "") : "");
			String kind;
			if (isVideoStreamType())
			{
				int kindSeed = LiveStreamRecorderBase$1.regionMatches();
				kind = LiveStreamRecorderBase$1.regionMatches(276 / 58, kindSeed * 5 % kindSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11));
			}
			else if (isAudioStreamType())
			{
				int kindSeed = LiveStreamRecorderBase$1.regionMatches();
				kind = LiveStreamRecorderBase$1.regionMatches(-59 - 47, kindSeed * 5 % kindSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(88, ""));
			}
			else
				kind = "";
			
			int nlSeed = LiveStreamRecorderBase$1.regionMatches();
			String nl = System.getProperty(LiveStreamRecorderBase$1.regionMatches(77 - 68, nlSeed * 5 % nlSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, "")));
			sb.append(String.format(format, streamType, PID, kind, nl));
			
			for(Integer key : descriptors.keySet())
			{
				for(Descriptor entry : descriptors.get(key))
				{
					int separatorSeed = LiveStreamRecorderBase$1.regionMatches();
					sb.append(LiveStreamRecorderBase$1.regionMatches(195 / 53, separatorSeed * 2 % separatorSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 42) : "\n\r") + entry.toString());
				}
			}
			
			return sb.toString();
		}
		
		/**
		 * Counts the 5 fixed header bytes that the StreamInfo constructor reads, plus each
		 * descriptor's binarySize.
		 */
		public int binarySize() {
			int size = 5;
			for(Integer key : descriptors.keySet()){
				for(Descriptor descriptor : descriptors.get(key)){
					size += descriptor.binarySize();
				}
			}
			return size;
		}
	}
	
	// construct a Section based on the data
	public ProgramMapTable(Map<Integer, MPEG2Section> sections) {

		// Only section 0 is read; a missing section 0 throws IllegalArgumentException.
		MPEG2Section section = sections.get(0);
		if( section == null )
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(61 * 25, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, "")));
		}
		
		// Any table ID other than 2 is rejected, and the ID found is appended to the message.
		if( section.getTableID() != PMT_TABLE_ID )
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String message = seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, "");
			throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(647 / 101, message)+section.getTableID());
		}

		
		// The program number comes from the section's table ID extension.
		programNo = section.getTableIDExtension();
		version = section.getVersion();
		// Skips the 8 bytes before the PCR PID field, the same skip ProgramAssociationTable uses
		// before its entries.
		section.skip(8);
		
	
		PCR_PID = section.readInt(2, 0x1FFF);
		
		// A 12-bit length; exactly that many bytes are taken out and decoded as program-level
		// descriptors.
		int sectionInfoLength = section.readInt(2, 0xFFF);
		
		if(sectionInfoLength>0){
			byte[] buf = new byte[sectionInfoLength];
			section.readBytes(buf, 0, sectionInfoLength);
	
			ByteBuffer descriptorBuffer = ByteBuffer.wrap(buf);
			while(descriptorBuffer.hasRemaining()){
				Descriptor descriptor = Descriptor.decodeDescriptor(descriptorBuffer);
				if (descriptor!=null)
					programDescriptors.put(descriptor.tag, descriptor);
			}
		}
		
		// Each stream entry needs at least its 5 fixed bytes, so a shorter remainder ends parsing
		// without being read.
		while(section.getAvailableData()>=5){
			StreamInfo streamInfo = new StreamInfo(section);
			streams.put(streamInfo.PID, streamInfo);
		}
	}

	/**
	 * Sets program number and version to 0 and leaves PCR_PID at INVALID; writing that with toBin
	 * puts 0x1F and 0xFF as the PID bytes.
	 */
	public ProgramMapTable() {
		programNo = 0;
		version = 0;
	}

	/**
	 * Writes 10 bytes: table ID 2, a 2-byte length with 0x80 in the top byte and length bits 8–9
	 * beside it, the program number high byte first, a version byte with the low current-next bit
	 * set, two zero section numbers, then the PCR PID. With binarySize 5 the length bytes are 0x80
	 * and 0x03, and version 3 becomes 0x07.
	 */
	public void toBin(ByteBuffer buffer) {
		
		try
		{
			buffer.put((byte) PMT_TABLE_ID);
	
			int tempLen = binarySize()-2;
			int header = 0x80 |((tempLen &0x300) >> 8);
			buffer.put((byte)(header & 0xff));
			buffer.put((byte)(tempLen & 0xff));
			
			buffer.put((byte)((programNo & 0xff00) >> 8));
			buffer.put((byte)(programNo & 0xff));
			
			int version_current_next_indicator = 0x01 | ((version & 0x1F) << 1);
			buffer.put((byte)(version_current_next_indicator & 0xff));
			buffer.put((byte)0);	// section_number
			buffer.put((byte)0);	// last_section_number
			
			buffer.put((byte)((PCR_PID & 0x1f00) >> 8));
			buffer.put((byte)(PCR_PID & 0xff));
		}
		catch(ProgramMapTableException e)
		{
		}
	}

	
	/**
	 * Returns a fixed 5 whatever the descriptors or streams hold; toBin subtracts 2 from it to get
	 * the length field.
	 */
	public int binarySize() {
		return 5;
	}

	
	/**
	 * Sums binarySize over every program-level descriptor, counting each one stored under each
	 * tag.
	 */
	private final int programDescriptorsSize() {
		
		try
		{
			int size = 0;
			for(Integer key : programDescriptors.keySet()){
				for(Descriptor descriptor : programDescriptors.get(key)){
					size += descriptor.binarySize();
				}
			}
		
			return size;
		}
		catch(ProgramMapTableException e)
		{
		}
		return 0;
	}
	
	/**
	 * Writes the version and PCR PID, then appends each stream's text after a tab, in PID
	 * insertion order.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		int seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(String.format(LiveStreamRecorderBase$1.regionMatches(45 + 19, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(19, "") : ""), version, PCR_PID));
		
		for(Map.Entry<Integer, StreamInfo> entry : streams.entrySet())
		{

			sb.append("\t" + entry.getValue().toString());
		}
		
		return sb.toString();
	}
}
