/*
 * Builds caption SEI payloads from a packet's user data fragment. The two-argument converter
 * writes a start code, a marker byte, the fragment with a 0xFF inserted after its first byte, and
 * a closing 0xFF, leaving room at the front on request. The NAL unit method asks for three leading
 * bytes and fills them with a small header.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class SMPTE219MUtils {
	/**
	 * converts SMPTE-219M packet to CEA-608 raw SEI bytes
	 * @return the SEI bytes, or null if the packet carries no user data
	 */
    public static byte[] smpte219MPacketToSEIBytes(SMPTE219MPacket pkt) {
    	try
    	{
    		// Offset 0 means no leading space is reserved; an SMPTE219MUtilsException from the
    		// copy turns into a null result.
    		return smpte219MPacketToSEIBytes(pkt, 0);
    	}
    	catch (SMPTE219MUtilsException e) {
    		
    	}
    	return null;
    }
    
    public static byte[] smpte219MPacketToSEIBytes(SMPTE219MPacket pkt, int startOffs)
    {
    	byte[] data = null;

    	// A packet without user data yields null rather than an empty array.
    	if (pkt.user_data_type_structure != null)
        {
    		// Start code, two fixed bytes, the fragment and one trailing byte. The two fixed bytes
    		// are the 3 marker and the inserted 0xFF; the fragment's first byte is counted in
    		// getLen, so with a fragment length of 7 the bytes after the start code number 1 + 1 +
    		// 1 + 6 + 1 = 10.
    		int paylen = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 2 + pkt.user_data_type_structure.getLen() + 1;
    		data = new byte[startOffs + paylen];
    		
    		try
    		{
	            int offs = startOffs;
	            
	            System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, data, offs, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
	            offs += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
	
	            data[offs] = 3;
	            offs++;
	            
	            // first byte of the user data structure
	            data[offs] = pkt.user_data_type_structure.getBuffer()[pkt.user_data_type_structure.getOffset()];
	            offs++;
	
	            data[offs] = (byte)0xFF;
	            offs++;
	            
	            // Copies the rest of the fragment after the inserted 0xFF. A fragment of length 0
	            // gives a count of -1, which makes arraycopy throw and lands in the catch below.
	            System.arraycopy(pkt.user_data_type_structure.getBuffer(), pkt.user_data_type_structure.getOffset()+1, data, offs, pkt.user_data_type_structure.getLen()-1);
	            offs += pkt.user_data_type_structure.getLen()-1;
	            
	            data[offs] = (byte)0xFF;
	            offs++;
    		}
    		catch (Exception e) {
    	        WMSLogger logger = WMSLoggerFactory.getLogger(SMPTE219MUtils.CLASS);
    	        int replace = CommandInterfaceRequestEncoder$1.replace();
    	        logger.error(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0
    	                ? CommandInterfaceRequestEncoder$1.replace("", 1)
    	                : "", -29 - 54), e);
    		}
        }
    	
    	return data;
    }
    
	/**
	 * @return the SEI NAL unit bytes, or null if the packet carries no user data
	 */
    public static byte[] smpte219MPacketToSEINALUnit(SMPTE219MPacket pkt) {
    	
    	// The first three bytes stay zero from the conversion and are filled in here.
    	byte[] data = smpte219MPacketToSEIBytes(pkt, 3);	// reserve 3 bytes for SEI header
        
        if (data != null)
        {
	        try
	        {
	            int offs = 0;
	        	
	            // The three header bytes are 6, 4, and then the number of bytes that follow them.
	            data[offs] = (byte)6;
	            offs++;
	            
	            data[offs] = (byte)4;
	            offs++;
	            
	            // The byte cast keeps only the low eight bits, so 300 following bytes are stored
	            // as 44.
	            data[offs] = (byte)(data.length - 3);
	            offs++;
	        }
            catch (Exception e) {
    	        WMSLogger logger = WMSLoggerFactory.getLogger(SMPTE219MUtils.CLASS);
    	        int regionMatches = LiveStreamRecorderBase$1.regionMatches();
    	        logger.error(LiveStreamRecorderBase$1.regionMatches(92 - 29,
    	                regionMatches * 2 % regionMatches != 0
    	                ? LiveStreamRecorderBase$1.regionMatches(28, "")
    	                : ""),
    	                e);
    		}	        
        }
        
        return data;
    }

    /**
     * Used as the logger key by both methods' error paths.
     */
    static public final Class<SMPTE219MUtils> CLASS = SMPTE219MUtils.class;
    static public final String CLASSNAME = "";
}
