package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveDecoder implements IMediaStreamH264SEINotify
{
	private final static Class<CEA608LiveDecoder> logClass = CEA608LiveDecoder.class;

	private boolean logRawAsSCC = false;
	private boolean logRaw608 = false;
	private int maximumWarnMessages = 20;
	private int warnMessageCount = 0;
	private int idleTimeToFlushDecoder = 250;
	private long lastCaptionTime = -1;

	private Set<ICEA608CaptionListener> captionListeners = new HashSet<ICEA608CaptionListener>();

	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	private IMediaStream stream = null;

	private SortedMap<Long, H264SEIMessages> seiMessagesByTime = new TreeMap<Long, H264SEIMessages>();

	public CEA608LiveDecoder(IMediaStream stream)
	{
		this.stream = stream;
		stream.addVideoH264SEIListener(this);
	}

	public void addCaptionListener(ICEA608CaptionListener captionListener)
	{
		synchronized (captionListeners)
		{
			captionListeners.add(captionListener);
		}
	}

	public void removeCaptionListener(ICEA608CaptionListener captionListener)
	{
		synchronized (captionListeners)
		{
			captionListeners.remove(captionListener);
		}
	}

	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		ArrayList<ICEA608CaptionListener> listenerList = null;

		synchronized (captionListeners)
		{
			listenerList = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}

		for (ICEA608CaptionListener captionListener : listenerList)
		{
			captionListener.onCaptionsAdded(this, captions);
		}
	}

	public void notifyXDSAdded(ArrayList<XDSCommand> xdsPackets)
	{
		ArrayList<ICEA608CaptionListener> listenerList = null;

		synchronized (captionListeners)
		{
			listenerList = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}

		for (ICEA608CaptionListener captionListener : listenerList)
		{
			captionListener.onXDSAdded(this, xdsPackets);
		}
	}
	
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages)
	{
		//ignore data that is not h.264
		if (FLVUtils.getVideoCodec(packet) != 7)
			return;

		try
		{
			// store the time at which this message was found
			long timecode = packet.getAbsTimecode();
			long messageTime = timecode;
			
			byte[] pBytes = packet.getData();

			//add the composition offset from the third to fifth bytes so we know when to display this message
			if (pBytes.length >= 5)
				messageTime += BufferUtils.byteArrayToLong(pBytes, 2, 3);
			
			//store any caption messages that we find - we want to wait and submit them to the CEA608 parser at the correct time.
			if (seiMessages.getMessageCount() > 0)
			{
				for (int i = 0; i < seiMessages.getMessageCount(); i++)
				{
					H264SEIMessage message = seiMessages.getMessage(i);
					
					if (CEA608SEIMessageUtils.isCEA608Caption(message))
					{
						//remember the frame time of the last caption seen
						lastCaptionTime = timecode;

						addSEIMessage(messageTime, message);
					}
				}
			}
			
			//submit all pending SEI caption messages that are at or before the current frame timecode
			flushPendingMessages(timecode);
			
			timecode = packet.getAbsTimecode();

			//flush out the parser once no caption has arrived for the idle time - any pending partial instructions can now be submitted
			if (lastCaptionTime + idleTimeToFlushDecoder <= timecode)
			{
				parser.flush();
			}
			

			//hand any pending captions and XDS data to the captionListeners
			if (parser.hasPendingCaption())
			{
				notifyCaptionsAdded(parser.getPendingCaptions());
			}

			if (parser.hasPendingXDSData())
			{
				notifyXDSAdded(parser.getPendingXDSData());
			}

		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith(69 + 119, "") + e.toString(), e);
			e.printStackTrace();
		}

	}

	private final void addSEIMessage(long time, H264SEIMessage seiMessage)
	{
		H264SEIMessages seiMessages = seiMessagesByTime.get(time);
		
		if (seiMessages == null)
		{
			seiMessages = new H264SEIMessages();
			seiMessagesByTime.put(time, seiMessages);
		}
		
		seiMessages.addMessage(seiMessage);
	}

	private final void flushPendingMessages(long time)
	{
		if (seiMessagesByTime.isEmpty())
			return;
		
		Set<Long> keySet = seiMessagesByTime.keySet();
		
		ArrayList<Long> timesToRemove = new ArrayList<Long>();
		
		//collect the keys first so the map is not changed while iterating over it
		for (Long messageTime : keySet)
		{
			if (messageTime > time)
				break;
			
			timesToRemove.add(messageTime);
		}
		
		for (Long messageTime : timesToRemove)
		{
			if (messageTime > time)
				break;
			
			H264SEIMessages seiMessages = seiMessagesByTime.remove(messageTime);
			
			if (seiMessages.isEmpty())
			{
				continue;
			}
			
			
			int nMessageCount = seiMessages.getMessageCount();
			
			for (int i = 0; i < nMessageCount; i++)
			{
				H264SEIMessage seiMessage = seiMessages.getMessage(i);
				decodeCEA608Message(messageTime, seiMessage);
			}
		}
	}

	private final WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(logClass);
	}

	private final void decodeCEA608Message(long currentFrameTimecode, H264SEIMessage seiMessage)
	{
		boolean shouldParse = true;

		try
		{
			byte[] pBytes = seiMessage.getPayloadBuffer();
			int nPayloadLen = pBytes.length;
			int offset = seiMessage.getPayloadOffset();

			boolean bProcessFlag = false;
			boolean bEM = false;
			int nCCCount = 0;

			if (logRaw608)
				getLogger().info(String.format(JSON.concat("", -36 - -61), stream.getContextStr(), DebugUtils.formatBytesInSingleRow(pBytes, offset, nPayloadLen)));

			// the payload needs at least 10 bytes: a 7 byte header, the user data type code,
			// the flags/count byte and the em_data byte
			if (offset + 9 + 1 > nPayloadLen)
			{
				//mark that the packet cannot be parsed
				shouldParse = false;
			}
			else
			{
				//country code and provider code
				offset += 3;
				
				//user code
				offset += 4;

				//user data type code
				offset++;

				// Get cc_count0 and check the process flag (bit 6)
				byte ccCount = pBytes[offset++];

				bProcessFlag = (ccCount & 0x40) > 0;
				bEM = (ccCount & 0x20) > 0;

				nCCCount = ccCount & 0x1F;

				//skip the em_data byte and check that all cc_data entries fit in the payload
				if (bProcessFlag)
				{
					//em_data byte
					offset++;

					// read all of the entries
					if (offset + (nCCCount * 3) > nPayloadLen)
					{
						shouldParse = false;
					}
				}
			}
			
			
			if (shouldParse && bProcessFlag)
			{
				ArrayList<CEA608Command> ccCommands = new ArrayList<CEA608Command>();

				// each cc_data entry is a flags byte followed by two data bytes
				for (int i = 0; i < nCCCount; i++)
				{
					byte ccByte1 = pBytes[offset++];

					boolean bValid = (ccByte1 & 0x04) > 0;
					short type = (short) (ccByte1 & 0x03);

					if (bValid)
					{
						byte nHigh = pBytes[offset++];
						byte nLow = pBytes[offset++];

						short nCommand = (short) ((((short) ((nHigh << 8) & 0xFF00)) | ((short) (nLow & 0xFF))));

						ccCommands.add(new CEA608Command(type, nCommand));
					}
					else
						offset += 2;
				}

				if (shouldParse)
				{
					if (!ccCommands.isEmpty())
					{

						// Add the ccCommands from this message to the parser
						// start and end time are both the message time
						TimedTextCEA608 timedTextCEA608 = new TimedTextCEA608(currentFrameTimecode, currentFrameTimecode, ccCommands.toArray(new CEA608Command[ccCommands.size()]));

						if (this.logRawAsSCC && timedTextCEA608.hasParseableCommands())
							getLogger().info(String.format(Base64.endsWith(126 - 3, ""), stream.getContextStr(), timedTextCEA608.getSCCRepresentation()));

						parser.processNext(timedTextCEA608);
					}
				}
				else
				{
					//limit the number of warnings that are logged
					if (maximumWarnMessages <= 0 || warnMessageCount < maximumWarnMessages)
					{
						getLogger().warn(String.format(JSON.concat("", 29 + 13), JSON.concat("", 404 / 134), stream.getContextStr(), DebugUtils.formatBytes(pBytes, seiMessage.getPayloadOffset(), seiMessage.getPayloadLen(), false)));
						
						warnMessageCount++;
					}
				}
			}

		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith(290 / 59, "") + e.toString(), e);
			e.printStackTrace();
		}

	}

	public int getIdleTimeToFlushDecoder()
	{
		return idleTimeToFlushDecoder;
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public boolean isLogRaw608AsSCC()
	{
		return logRawAsSCC;
	}

	public void setLogRaw608AsSCC(boolean logRawAsSCC)
	{
		this.logRawAsSCC = logRawAsSCC;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}

	public int getMaximumWarnMessages()
	{
		return this.maximumWarnMessages;
	}

	public boolean isLogRaw608()
	{
		return logRaw608;
	}

	public void setLogRaw608AsRaw(boolean logRaw608)
	{
		this.logRaw608 = logRaw608;
	}

	public void setEnableField1(boolean enable)
	{
		if (parser == null)
			return;

		parser.setFieldEnabled((short) 0, enable);
		return;
	}

	public boolean isField1Enabled()
	{
		if (parser == null)
			return false;

		return parser.isFieldEnabled((short) 0);
	}

	public void setEnableField2(boolean enable)
	{
		if (parser == null)
			return;

		parser.setFieldEnabled((short) 1, enable);
		return;
	}

	public boolean isField2Enabled()
	{
		if (parser == null)
			return false;

		return parser.isFieldEnabled((short) 1);
	}

	public void setVerboseLogging(boolean enable)
	{
		if (parser == null)
			return;

		parser.setDebugVerboseParsing(enable);
		return;
	}

	public boolean isVerboseLogging()
	{
		if (parser == null)
			return false;

		return parser.isDebugVerboseParsing();
	}

	public void setXDSParsingEnabled(boolean enabled)
	{
		if (parser == null)
			return;

		parser.setXDSParsingEnabled(enabled);
		return;
	}

	public boolean isXDSParsingEnabled()
	{
		if (parser == null)
			return false;

		return parser.isXDSParsingEnabled();
	}

	public IMediaStream getStream()
	{
		return stream;
	}
}
