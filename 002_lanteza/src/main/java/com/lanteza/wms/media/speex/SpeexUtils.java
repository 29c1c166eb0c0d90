package com.lanteza.wms.media.speex;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
    public static final int	SPEEX_MODES_NARROWBAND = 0;
    public static final int	SPEEX_MODES_WIDEBAND = 1;
    public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
    
    public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
    public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
    public static final int SPEEX_CHANNELS_MONO = 1;

	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;
	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;
	
	public static final int INBAND_SKIP_TABLE[] = {
	};

	public static final int WB_SKIP_TABLE[] = {
	};
	
	public static final int NB_SKIP_TABLE[] = {
	};

    public static final int	VALIDFRAMERESULT_ERROR = -1;
    public static final int VALIDFRAMERESULT_OK = 0;
    public static final int VALIDFRAMERESULT_GOODFRAME = 1; //Packet contained valid frame(s)
    public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2; //End of content

    public static int validateFrame(IBitReader br)
    {
		if(br.remaining() < 5)
			return -1;
		
		int framesFound = 0;
		
		while(br.remaining() >= 5)
		{
			int sbConsecutiveSubmodes = 0;
			int sbSubmodes = 0;
			int hasSbDecoder = 0;

			// wideband data
			while(br.remaining() >= 4)
			{
				// wideband data
				hasSbDecoder = br.getInt(1);
				if(hasSbDecoder == 0)
					break;	// No more data for this frame
				
				int submode = br.getInt(SB_SUBMODE_BITS);
				int needs = WB_SKIP_TABLE[submode];
				if(needs < 0)
					return -1;	// We didn't expect a submode this large
					
				needs -= (1 + SB_SUBMODE_BITS);
				if(br.remaining() < needs)
					return -1;	// Fragmented Data?
					
				br.skip(needs);	// skip rest of the frame
				sbConsecutiveSubmodes++;
				if(sbConsecutiveSubmodes > 2)
					return -1;	// more than 2 consecutive submodes is illegal

				if(br.remaining() < 1)
					break;	// No more data for this frame
					
				hasSbDecoder = br.peekInt(1);
				if(hasSbDecoder == 0)
					break;	// No more data for this frame
			}
			if(framesFound > 0)
			{
				// a frame was already found before this sideband data
				return 1;
			}
			
			if(br.remaining() < 4)
				return -1;	// invalid data
				
			// narrowband data
			int submode = br.getInt(NB_SUBMODE_BITS);
			if(submode == 15)
			{
				// The end of the Speex stream is reached
				return 2;
			}
			else if(submode == 14)//IN-BAND MESSAGE
			{
				if(br.remaining() < 4)
					return -1;
				
				submode = br.getInt(4);
				int needs = INBAND_SKIP_TABLE[submode];
				if(br.remaining() < needs)
					return -1;
				
				br.skip(needs);
			}
			else if(submode == 13)//USER IN BAND
			{
				if(br.remaining() < 5)
					return -1;
				
				submode = br.getInt(5);
				int needs = submode << 3;
				if(br.remaining() < needs)
					return -1;
				
				br.skip(needs);
			}
			else if(submode > 8)//ILLEGAL MODE IN NARROWBAND!
				return -1;
			else
			{
				int needs = NB_SKIP_TABLE[submode];
				needs -= (1 + NB_SUBMODE_BITS);
				if(br.remaining() < needs)
					return -1;	// Fragmented Data?
					
				br.skip(needs);	// skip rest of the frame
				
				framesFound++;
				
				if(br.remaining() < 1)
					return 1;	// This could be ok if we just have padding
					
				hasSbDecoder = br.peekInt(1);
				if(hasSbDecoder == 0)	// No need to keep processing, I think this is just padding
					return 1;
			}
		}
			
		return 0;
	}
	
	public static boolean validatePacket(byte[] data, int offset, int length)
	{
		try
		{
			IBitReader br = new BitReaderFast(data, offset, length);

			int framesOK = 0;
			boolean sequenceEnd = false;
			while(true)
			{
				if(br.remaining() < 43)
				{
					if(br.remaining() > 8)
						return false;	// missing data
					
					break;			
				}
				
				int success = validateFrame(br);
				if(success == -1)
					return false;	// invalid data found mid processing, fail out totally
				
				if(success == VALIDFRAMERESULT_ENDSEQUENCE)
					sequenceEnd = true;
				else if(success == VALIDFRAMERESULT_GOODFRAME)
					framesOK++;
			}
			
			if(framesOK > 0)
				return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error((new StringBuilder()).append(com.lanteza.util.JSON.concat("", 57 * 37)).append(e.toString()).toString());
			e.printStackTrace();
		}
		
		return true;
	}
}
