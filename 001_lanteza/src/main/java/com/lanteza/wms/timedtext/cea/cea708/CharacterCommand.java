package com.lanteza.wms.timedtext.cea.cea708;

/**
 * Encodes one character as a command of one, two or three bytes. The constructor first maps
 * certain Unicode symbols to single-byte codes. A mapped character is emitted as 0x10 followed by
 * its code, a character above 0xFF as 0x18 followed by its two bytes, and anything else as a
 * single byte. Every mapped result fits in one byte, so no character is both mapped and wide.
 */
public class CharacterCommand implements CEA708Command
{
	private final Character character;
	private final boolean wasMapped;
	private final boolean isWide;
	
	public CharacterCommand(Character character)
	{
		this.character = mapCharacter(character);
		this.wasMapped = !this.character.equals(character) && character != '\u266A'; // the music note is 0x7F of the basic set
		this.isWide = ((this.character & 0xFFFF) == this.character && ((this.character & 0xFF) != this.character));
	}
	
	private final Character mapCharacter(Character character)
	{
		char mappedChar = character;
		// Characters not listed in the switch come back unchanged.
		switch (character)
		{
			case '\u23D0':
				mappedChar = 'z';
				break;
			case '\u215B':
				mappedChar = 'v';
				break;
			case '\u215C':
				mappedChar = 'w';
				break;
			case '\u215D':
				mappedChar = 'x';
				break;
			case '\u215E':
				mappedChar = 'y';
				break;
			case '\u2120':
				mappedChar = '=';
				break;
			case '\u33C4':
				mappedChar = '\u00A0';
				break;
			case '\u266A':
				mappedChar = 0x7F;
				break;
			case '\u2308':
				mappedChar = 0x7F;
				break;
			case '\u2309':
				mappedChar = '{';
				break;
			case '\u23AF':
				mappedChar = '}';
				break;
			case '\u230A':
				mappedChar = '|';
				break;
			case '\u230B':
				mappedChar = '~';
				break;
			case '\u2022':
				mappedChar = '5';
				break;
			case '\u2588':
				mappedChar = '0';
				break;
			case '\u2026':
				mappedChar = '%';
				break;
			case '\u2122':
				mappedChar = '9';
				break;
			case '\u0160':
				mappedChar = '*';
				break;
			case '\u0152':
				mappedChar = ',';
				break;
			case '\u0153':
				mappedChar = '<';
				break;
			case '\u2019':
				mappedChar = '2';
				break;
			case '\u2018':
				mappedChar = '1';
				break;
			case '\u201C':
				mappedChar = '3';
				break;
			case '\u201D':
				mappedChar = '4';
				break;
			case '\u0161':
				mappedChar = ':';
				break;
			case '\u0178':
				mappedChar = '?';
				break;
		}
		return mappedChar;
	}

	@Override
	public byte[] getCommandBytes()
	{
		byte[] bytes = new byte[getCommandSize()];
		if (wasMapped)
		{
			bytes[0] = (byte)0x10; // extended char
			bytes[1] = (byte)(character & 0xFF);
		}
		else if (isWide)
		{
			bytes[0] = (byte)0x18;
			bytes[1] = (byte)(character >> 8);
			bytes[2] = (byte)(character & 0xFF);
		}
		else
		{
			bytes[0] = (byte)(character & 0xFF);
		}
		
		return bytes;
	}

	@Override
	public int getCommandSize()
	{
		return isWide ? 3 : wasMapped ? 2 : 1;
	}
}
