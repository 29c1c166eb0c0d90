/*
 * Models a descriptor whose body is a single audio type byte; built empty it uses tag 0x1c
 * (decimal 28) and body length 1. The ByteBuffer constructor hands the buffer to Descriptor.
 * decodeDescriptorData reads one unsigned byte into the public audioType field, which holds -1
 * until a byte is stored. toString formats the short class name, a name looked up for audioType
 * and the raw number, then appends a system property value. The name lookup rebuilds a 256-entry
 * table on every call, one slot per possible byte value, so each toString pays for the whole table
 * however audioType is set.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.nio.ByteBuffer;

/**
 * Subclass of Descriptor that overrides decodeDescriptorData and toString and uses the inherited
 * tag, length and getShortClassName. Its only state of its own is audioType, so any output that
 * differs between instances comes from that field and from what Descriptor holds.
 */
public class MP4AudioDescriptor extends Descriptor {


	/**
	 * Stays -1 until decodeDescriptorData stores a byte; after that it is in 0..255.
	 * getAudioTypeName tests for a negative value so that -1 yields null instead of an array
	 * index. The field is public, so any int can be written here: negatives give null, 0..255 give
	 * a table slot, and a value such as 256 makes the array read throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public int audioType = -1;

	/**
	 * Builds a descriptor for callers that fill in the value themselves rather than parse it: tag
	 * and length are set by hand and audioType keeps -1 until assigned.
	 */
	public MP4AudioDescriptor()
	{
		// 0x1c is decimal 28. It is written into the inherited tag field for this descriptor kind.
		tag = 0x1c;
		// A length of 1 matches the body decodeDescriptorData consumes: exactly one byte, the
		// audio type.
		length = 1;
	}

	/**
	 * Parsing constructor: all work is passed to the Descriptor constructor with the same buffer.
	 * Any reading of tag, length or body happens there.
	 */
	public MP4AudioDescriptor(ByteBuffer data)
	{
		// The buffer is passed on unchanged and nothing is read from it in this constructor, so
		// the buffer position afterwards is whatever the Descriptor constructor leaves.
		super(data);
	}

	/**
	 * Reads the one-byte body. ByteBuffer.get() takes the byte at the current position and
	 * advances the position by one. The caller must position the buffer at the body start, and
	 * exactly one byte is consumed whatever the length field says.
	 */
	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		// If the read throws the caught MP4AudioDescriptor$IOException type, the empty catch block
		// swallows it. audioType then keeps its earlier value, which is -1 on a fresh object, and
		// no error reaches the caller.
		try
		{
			// get() returns a signed byte from -128 to 127. The cast binds before &, so the byte
			// is first sign-extended to int and then & 0xff keeps the low eight bits, giving
			// 0..255. Example: byte 0xC8 reads as -56, widens to int -56, and -56 & 0xff is 200.
			// Without the mask, bytes 0x80 and above would stay negative, and getAudioTypeName
			// would return null for them.
			audioType = (int) data.get() & 0xff;
		}
		catch(MP4AudioDescriptor$IOException e)
		{
		}

	}

	/**
	 * Builds the text in two steps: a formatted part, then a system property value. Each call runs
	 * getAudioTypeName, which builds its full 256-slot table even when audioType is -1, so the
	 * cost does not depend on the stored value.
	 */
	@Override
	public String toString()
	{
		// The builder is local to this call. The formatted text goes in first and the property
		// value second.
		StringBuilder sb = new StringBuilder();
		// key is shared by the two statements below. Each one assigns it inside its own expression
		// before reading it, so no value carries over from the first statement to the second.
		int key;
		// The format string comes from LiveStreamRecorderBase$1.regionMatches with 201 (81+120)
		// and a selector string. Java evaluates left to right, so key is assigned from
		// LiveStreamRecorderBase$1.regionMatches() before key*5%key reads it. With key 6, 30 % 6 =
		// 0 picks the empty literal; a nonzero remainder picks
		// CommandInterfaceRequestEncoder$1.replace("",54). Key 0 throws ArithmeticException. The
		// format arguments follow in order: the short class name, the table name (null when
		// audioType is negative) and the raw audioType.
		sb.append(String.format(LiveStreamRecorderBase$1.regionMatches(81+120,(key = LiveStreamRecorderBase$1.regionMatches())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",54)), getShortClassName(), getAudioTypeName(audioType), audioType));
		// The property name comes from LiveStreamRecorderBase$1.regionMatches(8, selector), where
		// the selector uses multiplier 4 and falls back to
		// LiveStreamRecorderBase$1.regionMatches(112,""). System.getProperty returns null for an
		// unset key, and StringBuilder.append(String) then writes the four characters "null". A
		// null property name would make System.getProperty throw NullPointerException.
		sb.append(System.getProperty(LiveStreamRecorderBase$1.regionMatches(8,(key = LiveStreamRecorderBase$1.regionMatches())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(112,""))));
		// A new String is returned on every call, built from the local builder.
		return sb.toString();
	}

	/**
	 * Maps a type value to a name by filling a local String[256] and indexing it. The parameter
	 * shadows the field, and toString passes the field, so both hold the same number there. The
	 * array is made on every call and dropped afterwards; nothing is cached. Each call makes at
	 * least 512 calls into CommandInterfaceRequestEncoder$1: one for the key and one for the slot
	 * string, per slot.
	 */
	private final String getAudioTypeName(int audioType)
	{
		// 256 slots, one for each value of an unsigned byte, the 0..255 range decodeDescriptorData
		// produces. Every index from 0 to 255 is assigned below, so a lookup in that range never
		// reads a slot left unset.
		String[] audioTypeNames = new String[256];
		// each entry queries the decoder key once and uses it for the selector check
		int key;
		
 		// Every slot has this shape. CommandInterfaceRequestEncoder$1.replace() gives the int key,
 		// and key*N%key, with N from 2 to 5, picks the empty literal or a fallback string from one
 		// of the two classes. That string goes to CommandInterfaceRequestEncoder$1.replace along
 		// with an int constant. Here N is 4 and the constant 313/45 truncates to 6, because 45*6 =
 		// 270 and 45*7 = 315 exceeds 313.
 		audioTypeNames[0] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",76),313/45);
 		// The fallback here is LiveStreamRecorderBase$1.regionMatches(9,""), which takes the int
 		// first and the String second. CommandInterfaceRequestEncoder$1.replace takes the String
 		// first and the int second, and both orders appear throughout the table. The constant is
 		// 50-(-8) = 58, since subtracting a negative adds.
 		audioTypeNames[1] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(9,""),50-(-8));
 		// N is 5: with key 7, 7*5 = 35 and 35 % 7 = 0, so the empty literal is chosen. The
 		// constant is 25*9 = 225.
 		audioTypeNames[2] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(39,""),25*9);
 		// Constants can be negative: -28-55 = -83 is what CommandInterfaceRequestEncoder$1.replace
 		// receives for slot 3.
 		audioTypeNames[3] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(3,""),-28-55);
 		// N is 2 and the constant is -1-(-22) = 21. A key of 0 makes key*2%key a remainder by
 		// zero, which throws ArithmeticException. The array never gets returned in that case, so
 		// getAudioTypeName and toString fail as a whole.
 		audioTypeNames[4] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(120,""),-1-(-22));
 		audioTypeNames[5] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",126),-46-50);
 		audioTypeNames[6] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(11,""),11+36);
 		// Inner parentheses are evaluated first: 79-69 = 10, then 110+10 = 120.
 		audioTypeNames[7] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(33,""),110+(79-69));
 		// 684/224 truncates to 3, since 224*3 = 672 and 224*4 = 896; the remainder of 12 is
 		// dropped.
 		audioTypeNames[8] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",6),684/224);
 		audioTypeNames[9] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",116),9*25);
 		audioTypeNames[10] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",122),29+120);
 		audioTypeNames[11] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",22),-12-3);
 		// 752/123 is 6: 123*6 = 738 fits, while 123*7 = 861 does not.
 		audioTypeNames[12] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(89,""),752/123);
 		// 437/77 gives 5, because 77*5 = 385 and 77*6 = 462 is too large.
 		audioTypeNames[13] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(56,""),437/77);
 		audioTypeNames[14] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(86,""),11*45);
 		audioTypeNames[15] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(95,""),-6-(-26));
 		audioTypeNames[16] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(91,""),344/50);
 		// 777/204 gives 3: 204*3 = 612 fits and 204*4 = 816 does not.
 		audioTypeNames[17] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(18,""),777/204);
 		audioTypeNames[18] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",23),98-80);
 		// 1008/230 gives 4, from 230*4 = 920 against 230*5 = 1150.
 		audioTypeNames[19] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(46,""),1008/230);
 		// 34-50 = -16, another negative constant passed for slot 20.
 		audioTypeNames[20] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",72),34-50);
 		audioTypeNames[21] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",16),673/119);
 		// 851/128 is 6, because 128*6 = 768 and 128*7 = 896.
 		audioTypeNames[22] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(1,""),851/128);
 		audioTypeNames[23] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",52),737/116);
 		audioTypeNames[24] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(123,""),5*47);
 		audioTypeNames[25] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(76,""),241/53);
 		audioTypeNames[26] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",56),360/58);
 		audioTypeNames[27] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(54,""),-32-(-51));
 		audioTypeNames[28] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",95),273/63);
 		audioTypeNames[29] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(28,""),402/62);
 		// The selector uses int arithmetic, which wraps. With key 1,000,000,000 and N 5, the
 		// product 5,000,000,000 wraps to 705,032,704, and the remainder by key is 705,032,704
 		// rather than 0, so the fallback call runs. For any nonzero key whose product stays in int
 		// range, the remainder is 0. The constant here is 5*25 = 125.
 		audioTypeNames[30] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(73,""),5*25);
 		audioTypeNames[31] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(41,""),394/128);
 		audioTypeNames[32] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(48,""),17+94);
 		// Negative keys behave like positive ones: with key -6 and N 3, -18 % -6 = 0. Java's
 		// remainder takes the sign of the dividend, but zero is still zero. The constant is 7-45 =
 		// -38.
 		audioTypeNames[33] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(124,""),7-45);
 		// Constants can exceed the byte range: 51*39 = 1989 is passed as is.
 		audioTypeNames[34] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",37),51*39);
 		audioTypeNames[35] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",86),110-42);
 		audioTypeNames[36] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",49),23*39);
 		audioTypeNames[37] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",115),90-32);
 		audioTypeNames[38] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(44,""),63-32);
 		audioTypeNames[39] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",100),11+120);
 		audioTypeNames[40] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(20,""),61*13);
 		audioTypeNames[41] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(54,""),5*27);
 		audioTypeNames[42] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(83,""),-31-(-12));
 		// The parentheses add first: 38+7 = 45, then 90-45 = 45.
 		audioTypeNames[43] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",108),90-(38+7));
 		audioTypeNames[44] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(115,""),65+78);
 		audioTypeNames[45] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",64),37*49);
 		audioTypeNames[46] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(96,""),482/118);
 		audioTypeNames[47] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(84,""),97+28);
 		audioTypeNames[48] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",101),763/199);
 		// -44-(-17) = -27: subtracting -17 adds 17 to -44.
 		audioTypeNames[49] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(62,""),-44-(-17));
 		audioTypeNames[50] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",56),27*35);
 		audioTypeNames[51] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(101,""),35-60);
 		audioTypeNames[52] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(98,""),21*51);
 		audioTypeNames[53] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(52,""),68-38);
 		audioTypeNames[54] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",4),31*23);
 		audioTypeNames[55] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",47),38-11);
 		audioTypeNames[56] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",11),377/123);
 		audioTypeNames[57] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(36,""),22-(-32));
 		audioTypeNames[58] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(112,""),944/209);
 		audioTypeNames[59] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",115),248/70);
 		// 63*19 = 1197.
 		audioTypeNames[60] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",104),63*19);
 		audioTypeNames[61] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(65,""),-11-(-21));
 		audioTypeNames[62] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(34,""),945/225);
 		audioTypeNames[63] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(75,""),281/65);
 		audioTypeNames[64] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(108,""),89+38);
 		audioTypeNames[65] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",81),119+29);
 		audioTypeNames[66] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",52),13*33);
 		audioTypeNames[67] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(98,""),-50-(-3));
 		audioTypeNames[68] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(19,""),249/79);
 		audioTypeNames[69] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",118),51*53);
 		audioTypeNames[70] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(93,""),-66-41);
 		audioTypeNames[71] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(48,""),776/179);
 		audioTypeNames[72] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(118,""),61+28);
 		audioTypeNames[73] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",84),31*33);
 		audioTypeNames[74] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",24),43+44);
 		audioTypeNames[75] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",111),55*17);
 		// 706/155 gives 4, since 155*4 = 620 and 155*5 = 775.
 		audioTypeNames[76] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(30,""),706/155);
 		audioTypeNames[77] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",24),121+(77-34));
 		audioTypeNames[78] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",45),-22-(-58));
 		audioTypeNames[79] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",34),41*19);
 		audioTypeNames[80] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(64,""),-18-36);
 		audioTypeNames[81] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",71),231/40);
 		audioTypeNames[82] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",107),21-47);
 		audioTypeNames[83] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(123,""),-33-11);
 		audioTypeNames[84] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",1),47*49);
 		audioTypeNames[85] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",78),61*17);
 		audioTypeNames[86] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(107,""),19-(-39));
 		audioTypeNames[87] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(65,""),-21-45);
 		audioTypeNames[88] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(21,""),-40-(-61));
 		audioTypeNames[89] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",85),45*29);
 		audioTypeNames[90] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",84),-12-62);
 		audioTypeNames[91] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(11,""),22-(-20));
 		audioTypeNames[92] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(44,""),-50-(-10));
 		audioTypeNames[93] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(16,""),22+3);
 		// Nested addition: 84+37 = 121, then 63+121 = 184.
 		audioTypeNames[94] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(119,""),63+(84+37));
 		audioTypeNames[95] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",38),239/57);
 		audioTypeNames[96] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(118,""),247/52);
 		audioTypeNames[97] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",60),672/109);
 		audioTypeNames[98] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(58,""),-13-39);
 		audioTypeNames[99] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(12,""),19*9);
 		audioTypeNames[100] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",81),33+110);
 		audioTypeNames[101] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(12,""),-32-49);
 		audioTypeNames[102] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(88,""),35*33);
 		audioTypeNames[103] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",85),754/118);
 		// 37-40 = -3 is the constant for slot 104.
 		audioTypeNames[104] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",16),37-40);
 		audioTypeNames[105] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(64,""),50+121);
 		audioTypeNames[106] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",70),-11-12);
 		audioTypeNames[107] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",66),50-52);
 		// -49-(-60) = 11.
 		audioTypeNames[108] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",21),-49-(-60));
 		audioTypeNames[109] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",59),-43-14);
 		audioTypeNames[110] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(78,""),-55-47);
 		audioTypeNames[111] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",79),9+122);
 		audioTypeNames[112] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",110),123+101);
 		audioTypeNames[113] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",16),729/214);
 		audioTypeNames[114] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(112,""),883/169);
 		audioTypeNames[115] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",77),611/91);
 		audioTypeNames[116] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(67,""),37*59);
 		audioTypeNames[117] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",92),21+85);
 		audioTypeNames[118] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",87),69-52);
 		audioTypeNames[119] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",114),305/82);
 		audioTypeNames[120] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",109),501/166);
 		audioTypeNames[121] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(84,""),11+28);
 		// 63*45 = 2835.
 		audioTypeNames[122] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",126),63*45);
 		audioTypeNames[123] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(102,""),3+108);
 		audioTypeNames[124] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",27),31-42);
 		audioTypeNames[125] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",10),263/63);
 		audioTypeNames[126] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(123,""),-35-(-41));
 		audioTypeNames[127] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",114),64+124);
 		audioTypeNames[128] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(33,""),49*45);
 		audioTypeNames[129] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",69),3-(-57));
 		// 1565/226 truncates to 6: 226*6 = 1356 and 226*7 = 1582 exceeds 1565.
 		audioTypeNames[130] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",119),1565/226);
 		audioTypeNames[131] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(99,""),512/142);
 		audioTypeNames[132] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(83,""),55+18);
 		// -43-50 = -93.
 		audioTypeNames[133] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",124),-43-50);
 		audioTypeNames[134] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(44,""),21*37);
 		audioTypeNames[135] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(124,""),104-46);
 		audioTypeNames[136] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(114,""),133/42);
 		audioTypeNames[137] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",56),27*25);
 		audioTypeNames[138] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",124),37*9);
 		audioTypeNames[139] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",108),9*3);
 		audioTypeNames[140] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",22),56-(-47));
 		audioTypeNames[141] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",57),-63-59);
 		audioTypeNames[142] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",119),55*23);
 		audioTypeNames[143] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",70),7*17);
 		audioTypeNames[144] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",25),61*47);
 		audioTypeNames[145] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",115),79-21);
 		audioTypeNames[146] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(62,""),77+119);
 		audioTypeNames[147] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",57),53+26);
 		audioTypeNames[148] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",43),857/194);
 		audioTypeNames[149] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",89),49-45);
 		audioTypeNames[150] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(95,""),30-55);
 		audioTypeNames[151] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(50,""),35*31);
 		// 864/209 is 4: 209*4 = 836 fits and 209*5 = 1045 does not.
 		audioTypeNames[152] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",44),864/209);
 		audioTypeNames[153] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",58),328/103);
 		audioTypeNames[154] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(112,""),936/162);
 		audioTypeNames[155] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(91,""),246/65);
 		audioTypeNames[156] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",75),25*19);
 		audioTypeNames[157] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(9,""),15-(-57));
 		audioTypeNames[158] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",29),4+24);
 		audioTypeNames[159] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(74,""),88-83);
 		audioTypeNames[160] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(74,""),-57-(-42));
 		audioTypeNames[161] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",31),465/81);
 		// Inner subtraction first: 6-51 = -45, and 84+(-45) = 39.
 		audioTypeNames[162] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",38),84+(6-51));
 		audioTypeNames[163] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(45,""),-36-19);
 		audioTypeNames[164] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(42,""),27*27);
 		audioTypeNames[165] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",69),-35-(-53));
 		audioTypeNames[166] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",70),15*21);
 		audioTypeNames[167] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(76,""),29*27);
 		// 347/76 gives 4, because 76*4 = 304 and 76*5 = 380.
 		audioTypeNames[168] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(125,""),347/76);
 		audioTypeNames[169] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(54,""),47*7);
 		audioTypeNames[170] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(22,""),-19-(-58));
 		audioTypeNames[171] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(101,""),5*27);
 		audioTypeNames[172] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(7,""),970/163);
 		audioTypeNames[173] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(14,""),28+7);
 		audioTypeNames[174] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(3,""),17*25);
 		audioTypeNames[175] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(83,""),-37-(-44));
 		audioTypeNames[176] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",106),18-53);
 		audioTypeNames[177] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",24),464/86);
 		audioTypeNames[178] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",66),47+84);
 		audioTypeNames[179] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(90,""),-22-(-6));
 		audioTypeNames[180] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",24),5-(-58));
 		audioTypeNames[181] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",33),711/204);
 		audioTypeNames[182] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",23),441/100);
 		audioTypeNames[183] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",32),51+104);
 		audioTypeNames[184] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(75,""),-38-28);
 		audioTypeNames[185] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",96),267/40);
 		audioTypeNames[186] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(118,""),38-26);
 		audioTypeNames[187] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",53),430/95);
 		audioTypeNames[188] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",47),5*3);
 		audioTypeNames[189] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(73,""),253/39);
 		audioTypeNames[190] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",17),887/149);
 		audioTypeNames[191] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(116,""),9*27);
 		// 565/156 is 3: 156*3 = 468 fits and 156*4 = 624 does not.
 		audioTypeNames[192] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(23,""),565/156);
 		// 1018/180 is 5, from 180*5 = 900 against 180*6 = 1080.
 		audioTypeNames[193] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",103),1018/180);
 		audioTypeNames[194] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(106,""),43*63);
 		audioTypeNames[195] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",110),469/131);
 		audioTypeNames[196] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(2,""),-20-(-57));
 		audioTypeNames[197] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",106),111+11);
 		audioTypeNames[198] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",78),7*15);
 		audioTypeNames[199] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(20,""),41*35);
 		audioTypeNames[200] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(69,""),39*23);
 		audioTypeNames[201] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",118),9*55);
 		audioTypeNames[202] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(44,""),41*3);
 		// 49*57 = 2793.
 		audioTypeNames[203] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",110),49*57);
 		audioTypeNames[204] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",100),905/183);
 		audioTypeNames[205] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",110),-49-(-30));
 		audioTypeNames[206] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(69,""),27*61);
 		audioTypeNames[207] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",101),379/75);
 		audioTypeNames[208] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(21,""),311/51);
 		audioTypeNames[209] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",92),-45-4);
 		audioTypeNames[210] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(97,""),1230/213);
 		audioTypeNames[211] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",119),33*55);
 		audioTypeNames[212] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(7,""),452/88);
 		audioTypeNames[213] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",23),-4-19);
 		audioTypeNames[214] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",67),286/48);
 		audioTypeNames[215] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(9,""),22+73);
 		audioTypeNames[216] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(46,""),694/224);
 		audioTypeNames[217] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(40,""),714/130);
 		audioTypeNames[218] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",15),272/44);
 		audioTypeNames[219] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(81,""),112+42);
 		audioTypeNames[220] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",122),580/172);
 		audioTypeNames[221] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",13),99-3);
 		// 1487/242 is 6: 242*6 = 1452 fits and 242*7 = 1694 does not.
 		audioTypeNames[222] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",124),1487/242);
 		audioTypeNames[223] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(24,""),567/87);
 		audioTypeNames[224] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",48),55+79);
 		audioTypeNames[225] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(96,""),63*33);
 		audioTypeNames[226] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",123),400/106);
 		audioTypeNames[227] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(70,""),-12-(-33));
 		audioTypeNames[228] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(113,""),12-1);
 		audioTypeNames[229] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(8,""),7*3);
 		audioTypeNames[230] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(64,""),269/56);
 		audioTypeNames[231] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",37),14-(-2));
 		audioTypeNames[232] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",60),479/113);
 		audioTypeNames[233] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(105,""),11*53);
 		audioTypeNames[234] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",43),492/122);
 		audioTypeNames[235] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(25,""),-8-62);
 		audioTypeNames[236] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",82),120+80);
 		audioTypeNames[237] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(121,""),979/212);
 		audioTypeNames[238] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",118),74-51);
 		audioTypeNames[239] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",21),35-(-40));
 		audioTypeNames[240] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(65,""),-56-(-60));
 		audioTypeNames[241] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",109),80-55);
 		audioTypeNames[242] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(79,""),-3-(-21));
 		audioTypeNames[243] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":LiveStreamRecorderBase$1.regionMatches(121,""),63*3);
 		audioTypeNames[244] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(52,""),394/66);
 		audioTypeNames[245] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",94),18+114);
 		// 57*43 = 2451.
 		audioTypeNames[246] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",21),57*43);
 		audioTypeNames[247] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("",8),77-48);
 		audioTypeNames[248] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",100),483/130);
 		audioTypeNames[249] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("",118),55*49);
 		audioTypeNames[250] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",59),96+3);
 		// 30-60 = -30.
 		audioTypeNames[251] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("",35),30-60);
 		audioTypeNames[252] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(88,""),19*3);
 		// 1084/194 gives 5, since 194*5 = 970 and 194*6 = 1164.
 		audioTypeNames[253] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(105,""),1084/194);
 		audioTypeNames[254] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",44),-17-(-44));
 		// Slot 255 is the highest value decodeDescriptorData can store. Its constant is -23-19 =
 		// -42.
 		audioTypeNames[255] = CommandInterfaceRequestEncoder$1.replace((key = CommandInterfaceRequestEncoder$1.replace())*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("",1),-23-19);
 		
		// Negative values, including the initial -1, return null without indexing the array; any
		// value from 0 to 255 returns its slot. The whole table is built before this test, so even
		// a null result costs all 256 slot computations. A value above 255 reaches the array read
		// and throws ArrayIndexOutOfBoundsException.
		return audioType < 0 ? null : audioTypeNames[audioType];
	}
}
