/*
 * Decodes a two-byte caption control word into a screen position and a text style. The static
 * factory masks the command's word into a row part and a style part, maps each through a fixed
 * table, and returns a filled instance, or null when either part is not in its table.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea.CEACommand;

public class PreambleAddressCode
{
	/**
	 * Channel, row and column start at -1 so an instance not built by the factory shows an unset
	 * position; every instance the factory returns has all three set.
	 */
	public int 			channel = -1;
	public int 			row = -1;
	public int 			column = -1;
	/**
	 * Packed as alpha, red, green, blue bytes, so the red case 0xFFFF0000 has full alpha and red
	 * only.
	 */
	public long			color;
	public boolean		underline = false;
	public boolean		italics = false;

	public static PreambleAddressCode getPreambleAddressCode(CEACommand cmd) {
		try
		{
			PreambleAddressCode pac = new PreambleAddressCode();
			
			short wCmd = (short)(cmd.getCommandNoParity());
			// The mask keeps the row-selecting bits and drops both bit 11, which carries the
			// channel, and the low style bits; word 0x1170 gives 0x1160, which maps to row 2.
			short code1 = (short)(wCmd & (0x1760));
			// Keeps bit 6 and the low five bits, so 0x1170 gives 0x50 and 0x1176 gives 0x56.
			byte code2 = (byte)(wCmd & (0x5f));
			
			pac.row = -1;
	        // A row pattern outside the fifteen listed returns null, so callers never get a partly
	        // decoded result.
	        switch (code1)
	        {
	        	case 0x1140: pac.row = 1; break;
	        	case 0x1160: pac.row = 2; break;
	        	case 0x1240: pac.row = 3; break;
	        	case 0x1260: pac.row = 4; break;
	        	case 0x1540: pac.row = 5; break;
	        	case 0x1560: pac.row = 6; break;
	        	case 0x1640: pac.row = 7; break;
	        	case 0x1660: pac.row = 8; break;
	        	case 0x1740: pac.row = 9; break;
	        	case 0x1760: pac.row = 10; break;
	        	case 0x1040: pac.row = 11; break;
	        	case 0x1340: pac.row = 12; break;
	        	case 0x1360: pac.row = 13; break;
	        	case 0x1440: pac.row = 14; break;
	        	case 0x1460: pac.row = 15; break;
	        default: return null;
	        }

	        // Bit 3 of the high byte selects the channel, giving 0 or 1; a high byte of 0x19 gives
	        // 1.
	        pac.channel = (cmd.getHighByteNoParity() & 0x08) >> 3;
	        // These defaults matter for the indent codes, which set only column and underline and
	        // so keep white with no italics.
	        pac.color = 0xFFFFFFFF;
	        pac.italics = false;
	        pac.underline = false;
	        pac.column = 0;

	        // Codes 0x40 to 0x4F set a color or italics at column 0; codes 0x50 to 0x5F set column
	        // 4 * ((code - 0x50) / 2), so 0x56 gives 12. In both ranges an odd code turns on
	        // underline.
	        switch (code2)
	        {
	        	case 0x40: pac.column = 0; pac.color = 0xFFFFFFFF; break;                          /* WHITE */
	        	case 0x41: pac.column = 0; pac.color = 0xFFFFFFFF; pac.underline = true; break;    /* WHITE - UNDERLINE */
	        	case 0x42: pac.column = 0; pac.color = 0xFF00FF00; break;                          /* GREEN */
	        	case 0x43: pac.column = 0; pac.color = 0xFF00FF00; pac.underline = true; break;    /* GREEN - UNDERLINE */
	        	case 0x44: pac.column = 0; pac.color = 0xFF0000FF; pac.underline = false; break;   /* BLUE */
	        	case 0x45: pac.column = 0; pac.color = 0xFF0000FF; pac.underline = true; break;    /* BLUE - UNDERLINE */
	        	case 0x46: pac.column = 0; pac.color = 0xFF00FFFF; pac.underline = false; break;   /* CYAN */
	        	case 0x47: pac.column = 0; pac.color = 0xFF00FFFF; pac.underline = true; break;    /* CYAN - UNDERLINE */
	        	case 0x48: pac.column = 0; pac.color = 0xFFFF0000; pac.underline = false; break;   /* RED */
	        	case 0x49: pac.column = 0; pac.color = 0xFFFF0000; pac.underline = true; break;    /* RED - UNDERLINE */
	        	case 0x4A: pac.column = 0; pac.color = 0xFFFFFF00; pac.underline = false; break;   /* YELLOW */
	        	case 0x4B: pac.column = 0; pac.color = 0xFFFFFF00; pac.underline = true; break;    /* YELLOW - UNDERLINE */
	        	case 0x4C: pac.column = 0; pac.color = 0xFFFF00FF; pac.underline = false; break;   /* MAGENTA */
	        	case 0x4D: pac.column = 0; pac.color = 0xFFFF00FF; pac.underline = true; break;    /* MAGENTA - UNDERLINE */
	        	case 0x4E: pac.column = 0; pac.color = 0xFFFFFFFF; pac.underline = false; pac.italics = true; break; /* ITALICS */
	        	case 0x4F: pac.column = 0; pac.color = 0xFFFFFFFF; pac.underline = true; pac.italics = true; break;  /* ITALICS - UNDERLINE */
	        	case 0x50: pac.column = 0; pac.underline = false; break; /* INDENT 0 */
	        	case 0x51: pac.column = 0; pac.underline = true; break;  /* INDENT 0 - UNDERLINE */
	        	case 0x52: pac.column = 4; pac.underline = false; break;
	        	case 0x53: pac.column = 4; pac.underline = true; break;
	        	case 0x54: pac.column = 8; pac.underline = false; break;
	        	case 0x55: pac.column = 8; pac.underline = true; break;
	        	case 0x56: pac.column = 12; pac.underline = false; break;
	        	case 0x57: pac.column = 12; pac.underline = true; break;
	        	case 0x58: pac.column = 16; pac.underline = false; break;
	        	case 0x59: pac.column = 16; pac.underline = true; break;
	        	case 0x5A: pac.column = 20; pac.underline = false; break;
	        	case 0x5B: pac.column = 20; pac.underline = true; break;
	        	case 0x5C: pac.column = 24; pac.underline = false; break;
	        	case 0x5D: pac.column = 24; pac.underline = true; break;
	        	case 0x5E: pac.column = 28; pac.underline = false; break;
	        	case 0x5F: pac.column = 28; pac.underline = true; break;
	        // Since the mask clears bit 5, the only other values are 0x00 to 0x1F, and they return
	        // null.
	        default: return null;
	        }

	        return pac;

		}
		catch (PreambleAddressCodeException pace) {
    		
    	}
    	// Reached when a PreambleAddressCodeException was caught, so that case looks the same to
    	// callers as an unknown code.
    	return null;
	}
}
