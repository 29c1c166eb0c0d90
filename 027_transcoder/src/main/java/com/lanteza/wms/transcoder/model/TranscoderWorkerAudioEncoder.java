/*
 * Encodes one destination's audio: decoded frames or pass-through packets are queued under a lock
 * shared with the audio session, and run drains that queue one item at a time. init must come
 * first, because it resolves the session objects every later call uses. setupEncoder then creates
 * the native encoder and stores its handle, and initializeEncoder configures that handle and
 * captures the encoder headers. run feeds each decoded frame to the native encoder and sends each
 * output packet as AAC (codec 10) or Vorbis (codec 9), putting a codec-config packet first while
 * the destination asks for one. Output goes to the packet sorter when one exists, and otherwise
 * straight to the destination's publisher under the destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	/**
	 * Key used to look up this destination's encode session, sorter sender and destination
	 * session, and included in every log line.
	 */
	private String					destinationName					= null;
	private TranscoderStreamDestinationAudio	streamDestination				= null;
	private TranscoderSessionAudio				sessionAudio					= null;
	private TranscoderSessionDestination		sessionDestination				= null;
	private TranscoderVideoFrameSize			videoFrameSize					= null;

	private TranscoderWorkerAudioDecoder		audioDecoderWorker				= null;

	/**
	 * Stays -1 until setupEncoder gets a handle from audioEncoderAdd; every native encoder call
	 * passes it.
	 */
	private long					encoderHandle					= -1;

	/**
	 * FIFO of work items guarded by lock; each holder wraps either a decoded frame or an AMF
	 * pass-through packet, and run checks both fields independently.
	 */
	private List<TranscoderEncodeFrameHolder>	encodeFrameQueue				= new LinkedList<TranscoderEncodeFrameHolder>();
	
	/**
	 * Copied from the destination at init; setupEncoder and initializeEncoder read
	 * streamDestination directly instead, while run tests the disabled field.
	 */
	private boolean							passThrough						= false;
	private boolean							disabled						= false;
	/**
	 * Chooses the send path in run: 10 sends AAC, 9 sends Vorbis, and any other value sends none
	 * of the encoder output.
	 */
	private int								codecId							= -1;
	/**
	 * Concatenated encoder header packets behind a 3-byte prefix, built by initializeEncoder;
	 * sendVorbisCodecConfig uses it as the codec config when present.
	 */
	private byte[]							audioPrivateData				= null;
	private int								channels						= 0;
	/**
	 * Divisor in every timecode-to-milliseconds conversion; sendAACCodecConfig overwrites it with
	 * the rate found in the first ADTS frame.
	 */
	private int								sampleRate						= 0;
	private TranscoderSessionAudioEncode		sessionAudioEncode				= null;

	/**
	 * Limits the MP3 layer check in sendPassThroughPacket to the first pass-through packet that is
	 * not a codec-config packet.
	 */
	private boolean							firstPassThroughPending			= true;

	private ITranscoderWorkerSorterSender	sorterSender					= null;

	/*
	 * Constructor
	 */

	public TranscoderWorkerAudioEncoder()
	{
	}

	/*
	 * Common Methods
	 */


	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		String instanceType = JSON.concat("", 7 * 11);
		// The context string is a fixed prefix followed by the destination name.
		this.contextStr = instanceType + streamDestination.getDestination().getName() + "";
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);

		// Sharing the audio session's lock means the queue, isWorkWaiting and run's dequeue are
		// serialized with other holders of that session lock.
		this.lock = sessionAudio.getLock();
		
		passThrough	= streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codecId = streamDestination.getCodec();
		
		// Cached here; setupEncoder, logEncoderInfo and both codec-config senders use this
		// reference without looking it up again.
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}

	public void initializeEncoder(int channels, int sampleRate)
	{
		// only the parameter value calls update this; it is what the catch block reports
		long ret = 0;
		try
		{
			// Stored before the pass-through/disabled early return, so the send methods still have
			// the values in those modes.
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (streamDestination.isPassThrough()
					|| streamDestination.isDisable())
			{
				return;
			}

			// Each native setter that returns a nonzero status logs a warning and returns at once,
			// so later steps such as initialize and header capture are skipped.
			long status = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (status != 0)
			{
				String warnStr = Base64.endsWith(-4 - 57, "");
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + Base64.endsWith(53 - -20, "") + status);
				return;
			}
			status = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (status != 0)
			{
				String warnStr = JSON.concat("", 14 - 10);
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + Base64.endsWith(-8 - 62, "") + status);
				return;
			}
			status = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (status != 0)
			{
				String warnStr = Base64.endsWith(608 / 132, "");
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + Base64.endsWith(90 + 9, "") + status);
				return;
			}

			status = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (status != 0)
			{
				String warnStr = JSON.concat("", 54 + 59);
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + Base64.endsWith(44 - 13, "") + status);
				return;
			}

			Map<String, String> encodingParametersMap = streamDestination.getEncodingParameters();
			if (encodingParametersMap != null && encodingParametersMap.size() > 0)
			{
				// Free-form encoding parameters are resolved against the codec and implementation;
				// a failed set only warns and does not stop the sequence, unlike the fixed
				// setters.
				List<TranscoderNativeParameterValue> nativeParameterValueList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParametersMap, streamDestination.getCodec(), streamDestination.getImplementation());
				if (nativeParameterValueList != null && nativeParameterValueList.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParameterValues = new TranscoderNativeParameterValue[nativeParameterValueList.size()];
					nativeParameterValues = nativeParameterValueList.toArray(nativeParameterValues);
					ret = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, nativeParameterValues);
					doNativeLogging();

					if (ret != 0)
					{
						String warnStr = JSON.concat("", 60 - 44);
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + Base64.endsWith(35 - 3, "") + FLVUtils.audioCodecToString(streamDestination.getCodec()) + Base64.endsWith(898 / 222, "") + ret);
					}
				}
			}

			// Parameters are applied before the optional read-back below, so the logged values are
			// the ones the encoder accepted.
			status = nativeSession.audioEncoderApplyParameters(nativeObj, encoderHandle);
			doNativeLogging();
			if (status != 0)
			{
				String warnStr = Base64.endsWith(736 / 197, "");
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + JSON.concat("", 57 * 39) + status);
				return;
			}

			if (streamDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterValue> nativeParameterValueList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
				if (nativeParameterValueList != null && nativeParameterValueList.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParameterValues = new TranscoderNativeParameterValue[nativeParameterValueList.size()];
					nativeParameterValues = nativeParameterValueList.toArray(nativeParameterValues);
					ret = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, nativeParameterValues);
					doNativeLogging();
					if (ret != 0)
					{
						String warnStr = JSON.concat("", 115 - 106);
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + JSON.concat("", 412 / 75) + FLVUtils.audioCodecToString(streamDestination.getCodec()) + Base64.endsWith(464 / 71, "") + ret);
					}
					else
					{
						WMSLogger infoLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						String infoStr = Base64.endsWith(26 + 94, "");
						infoLogger.info(infoStr + destinationName + Base64.endsWith(103 - 14, ""));
						// Logs each parameter on two lines: its data type and description, then
						// its group and variable name with the value.
						for (int p = 0; p < nativeParameterValues.length; p++)
						{
							TranscoderNativeParameterHolder paramHolder = (TranscoderNativeParameterHolder) nativeParameterValues[p];
							infoStr = Base64.endsWith(6 - -48, "");
							infoLogger.info(infoStr + paramHolder.dataTypeToString() + JSON.concat("", 41 - 1) + paramHolder.getDescription());
							infoLogger.info(paramHolder.getGroupName() + "" + paramHolder.getVariableName() + Base64.endsWith(59 * 49, "") + paramHolder.valueToString());
						}
					}
				}
			}

			status = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (status != 0)
			{
				String warnStr = JSON.concat("", 7 * 29);
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + JSON.concat("", -59 - -1) + status);
				return;
			}

			List<TranscoderPacket> outPackets = new ArrayList<TranscoderPacket>();
			// Header packets are collected only after initialize succeeds; an empty list leaves
			// size 0, and no private data is built.
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, outPackets);
			doNativeLogging();
			
			int size = 0;
			for (TranscoderPacket packet : outPackets)
			{
				size += packet.len;
			}

			if (size > 0)
			{
				// Layout is byte 0 = 2, bytes 1 and 2 = low 8 bits of the first two header
				// lengths, then every header packet back to back from offset 3. Headers of 30, 60
				// and 3000 bytes give a 3093-byte array starting 2, 30, 60.
				audioPrivateData = new byte[size + 3];
				int o = 3;
				for (TranscoderPacket opacket : outPackets)
				{
					System.arraycopy(opacket.buffer, 0, audioPrivateData, o, (int) opacket.len);
					o += opacket.len;
				}

				audioPrivateData[0] = 2;
				audioPrivateData[1] = (byte) ((outPackets.get(0).len) & 0xFF);
				// With fewer than two header packets, get(1) throws and the outer catch logs it;
				// the field already holds the array, but the session is not updated.
				audioPrivateData[2] = (byte) ((outPackets.get(1).len) & 0xFF);

				synchronized (lock)
				{
					// The encode session is fetched again under the lock rather than taken from
					// the cached field, and a null result skips the update.
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(destinationName);
					if (sessionAudioEncode != null)
					{
						sessionAudioEncode.setAudioPrivateData(audioPrivateData);
						sessionAudioEncode.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}

		}
		catch (Exception e)
		{
			String warnStr = JSON.concat("", 9 * 33);
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + JSON.concat("", 68 + 119) + ret);
		}

	}

	public void setupEncoder()
	{
		long ret = 0;
		try
		{
			// Pass-through and disabled destinations get no native encoder, so encoderHandle stays
			// -1 for them.
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference handle = new TranscoderLongByReference();
				// The codec id is passed along with a zero argument; on success the handle arrives
				// through the by-reference holder.
				ret = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, handle);

				if (ret != 0)
				{
					String errStr = JSON.concat("", 32 - -25);
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(errStr + ret);
				}
				else
				{
					encoderHandle = handle.value;
					// Maps a prefix plus the new handle to the destination name so native log
					// output can be attributed to this destination.
					transcodingSession.addLogContextMap(JSON.concat("", 111 - 92) + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			String warnStr = Base64.endsWith(684 / 101, "");
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(warnStr + destinationName + JSON.concat("", 35 - 20) + ret);
		}
		
		// Runs after the try block whether or not a handle was created, so setup is marked and
		// announced in pass-through, disabled and failure cases too.
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
		
	}

	/**
	 * Builds one log line from the destination name and bitrate, adding codec, object type, sample
	 * rate and channels when codec info has been set.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = sessionAudioEncode.getCodecInfo();
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(JSON.concat("", 699 / 131) + destinationName + Base64.endsWith(39 - -25, ""));
		stringBuffer.append(Base64.endsWith(37 * 3, "") + streamDestination.getBitrate() + Base64.endsWith(-58 - -6, ""));
		if (mediaCodecInfoAudio != null)
		{
			stringBuffer.append(JSON.concat("", 13 - -60) + FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId()) + JSON.concat("", -22 - -34));
			// For codec ids 10 and 2 the object type is printed as an AAC profile name; any other
			// codec prints the raw number.
			stringBuffer.append(Base64.endsWith(114 - 85, "") + ((mediaCodecInfoAudio.getCodecId() == 10 || mediaCodecInfoAudio.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(mediaCodecInfoAudio.getAudioObjectType()) : "" + mediaCodecInfoAudio.getAudioObjectType()) + JSON.concat("", -11 - 11));
			stringBuffer.append(JSON.concat("", 126 - 88) + mediaCodecInfoAudio.getAudioSampleFrequency() + JSON.concat("", 57 - -53));
			stringBuffer.append(Base64.endsWith(474 / 71, "") + mediaCodecInfoAudio.getAudioChannels());
		}

		// The line is written only when getAndSetLogStop returns false.
		if (!streamDestination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + stringBuffer.toString() + "", null, Base64.endsWith(41 - 32, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// Enqueue and runIfNeeded happen inside one synchronized block, so the queue change and
		// the scheduling check see the same state.
		synchronized (lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker reports no work even with items still queued.
			if (!active)
				return false;
			
			return (encodeFrameQueue.size()>0);
		}
	}


	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				// Type 8 is the FLV audio tag type; the packet's data and absolute timecode are
				// passed through unchanged.
				TranscoderPacketSorterHolder wrapper = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode());
				wrapper.addFragment(packet.getData(), 0, packet.getSize());
				sorter.addAudioPacket(destinationName, wrapper);
			}
			else
			{
				// Without a sorter the packet goes directly to the publisher under the destination
				// lock; a missing publisher drops it silently, yet true is still returned.
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			
			ret = true;
			
			if (firstPassThroughPending && !FLVUtils.isAudioCodecConfig(packet))
			{
				// FLV sound format 2 is MP3; when the first real packet reports a layer below 3, a
				// warning is logged, and the flag is cleared for every codec.
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int layer = FLVUtils.getAudioMP3Layer(packet);
					if (layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(112 + 32,"") + destinationName + Base64.endsWith(46 + 69,"") + layer + Base64.endsWith(39 * 59, ""));
					}
				}

				firstPassThroughPending = false;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 1033 / 197) + destinationName + Base64.endsWith(31 * 61, "") + e.toString());
		}
		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	public boolean sendAACFrame(TranscoderPacket packet, byte[] extData)
	{
		boolean ret = false;
		try
		{
			// Packets of 7 bytes or fewer are ignored and return false, since nothing would remain
			// after the ADTS header.
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte[] header = null;
				int offset = 0;
				int size = 0;

				if (extData == null)
				{
					// skip the 7-byte ADTS header and prepend the audio tag header
					size = (int) (packet.len - 7);
					offset = 7;
					extData = packet.buffer;

					header = new byte[2];
					// 0xAF is the FLV audio tag byte for AAC; the second byte 1 marks raw frame
					// data, where 0 (used by sendAACCodecConfig) marks the sequence header.
					header[0] = (byte) 0xAF;
					header[1] = 0x01;
				}
				else
				{
					// With caller-supplied data the whole array is sent as is, and no tag header
					// is added.
					offset = 0;
					size = extData.length;
				}

				// Converts a sample-count timecode to milliseconds, truncating. A timecode of 1024
				// at 48000 Hz gives (10240005)/(480000) = 21. A sampleRate of 0 throws, and the
				// outer catch turns that into false.
				long time = (packet.timecode * 10000L + 5) / (sampleRate * 10);

				try
				{
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder wrapper = new TranscoderPacketSorterHolder(sorterSender, 8, time);
						if (header != null)
							wrapper.addFragment(header, 0, header.length);
						wrapper.addFragment(extData, offset, size);
						sorter.addAudioPacket(destinationName, wrapper);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int) (packet.len - 7 + (header == null ? 0 : header.length)), time);
								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
								publisher.addAudioDataInc(extData, offset, size);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(76 + 88, "") + destinationName + JSON.concat("", 19 - -3) + e.toString());
				}
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 353 / 54) + destinationName + Base64.endsWith(563 / 93, "") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}

	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] extData)
	{
		boolean ret = false;
		try
		{
			// Unlike AAC, there is no header to strip; the whole buffer array goes out, sized by
			// its array length.
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] header = null;
				if (extData == null)
				{
					extData = packet.buffer;
					header = new byte[2];
					// Frame packets get the tag header 0x90 0x01; the config packet instead
					// carries 0x9F 0x00 in its own first two bytes.
					header[0] = (byte) 0x90;
					header[1] = 0x01;
				}

				long time = (packet.timecode * (long) 10000 + 5) / (sampleRate * (long) 10);

				try
				{
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder wrapper = new TranscoderPacketSorterHolder(sorterSender, 8, time);
						if (header != null)
							wrapper.addFragment(header, 0, header.length);
						wrapper.addFragment(extData, 0, extData.length);
						sorter.addAudioPacket(destinationName, wrapper);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(extData.length + (header == null ? 0 : header.length), time);
								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
								publisher.addAudioDataInc(extData, 0, extData.length);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", -54 - 28) + destinationName + Base64.endsWith(119 - 63, "") + e.toString());
				}
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 47 * 21) + destinationName + Base64.endsWith(1048/ 178, "") + e.toString());
		}
		return ret;
	}

	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{

			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			// Codec id 9 matches the Vorbis branch in run; channels and sample rate come from
			// initializeEncoder.
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(channels);
			codecInfoAudio.setAudioSampleFrequency(sampleRate);

			if (this.audioPrivateData != null)
			{
				codecInfoAudio.setCodecConfig(audioPrivateData);
			}
			
			long time = (packet.timecode * (long) 10000 + 5) / (sampleRate * (long) 10);

			// The codec info is stored, then pushed to the destination with the converted
			// timecode, then announced, and only after that logged and sent.
			sessionAudioEncode.setCodecInfo(codecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(time, codecInfoAudio);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
			
			logEncoderInfo();

			byte[] extData = WebMUtils.audioCodecConfigToWebMTrack(codecInfoAudio, 0, 2);

			// The first two bytes of the returned WebM track data are overwritten with the tag
			// header, so sendVorbisFrame gets extData and adds none.
			extData[0] = (byte) 0x9F;
			extData[1] = 0x00;

			// True is returned even if this send reports false.
			sendVorbisFrame(packet, extData);

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", -36 - 11) + destinationName + Base64.endsWith(-61 - -24, "") + e.toString());
		}
		return ret;
	}

	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null)
			{
				// Returns false when the buffer is null or no ADTS frame decodes at offset 0; run
				// then keeps the config request set and drops that packet.
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);

				if (aacFrame != null)
				{
					// Later AAC timecode conversions use the rate read from the stream rather than
					// the one given to initializeEncoder.
					sampleRate = aacFrame.getSampleRate();

					byte[] codecconfig = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecconfig, 0);

					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setAudioChannels(channels);
					codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfoAudio.setCodecConfig(codecconfig);
					
					long time = (packet.timecode * (long) 10000 + 5) / (sampleRate * (long) 10);

					sessionAudioEncode.setCodecInfo(codecInfoAudio);
					sessionDestination.updateEncodeCodecInfoAudio(time, codecInfoAudio);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);

					logEncoderInfo();

					// The sequence-header tag is 0xAF, 0x00 and then the 2-byte config, 4 bytes in
					// total; passed as extData, it goes out without the ADTS strip.
					byte[] extData = new byte[2 + codecconfig.length];
					extData[0] = (byte) 0xAF;
					extData[1] = (byte) 0x00;
					System.arraycopy(codecconfig, 0, extData, 2, codecconfig.length);

					sendAACFrame(packet, extData);

					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 52 + 121) + destinationName + JSON.concat("", 58 - -28) + e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	public void setPublishCodec(int codecId)
	{
		// Sets the publisher stream's audio codec id under the destination lock; with no publisher
		// it does nothing.
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codecId);
		}
	}

	public void run()
	{
		int processedItems = 0;
		// Read once per run; each decoder frame number is reduced modulo this count. A decoder
		// frame of 130 with 64 total frames passes index 2 to the native call.
		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

		TranscoderEncodeFrameHolder currentFrame = null;

		while (true)
		{
			try
			{
				currentFrame = null;
				
				synchronized (lock)
				{
					boolean shutdown = false;
					// After more than maxCycleCount items, or on an empty queue or inactive state,
					// run clears isRunning and calls runIfNeeded under the lock before returning.
					if (!active || processedItems > maxCycleCount)
					{
						shutdown = true;
					}
					else if (encodeFrameQueue.size() > 0)
					{
						processedItems++;
						currentFrame = encodeFrameQueue.remove(0);
					}
					else
					{
						shutdown = true;
					}

					if (shutdown)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (currentFrame.encoderNextFrame != null)
				{
					if (!disabled)
					{
						try
						{
							incFrameCount();
							List<TranscoderPacket> outPackets = new ArrayList<TranscoderPacket>();
							// A decoder frame count of 0 makes this throw; the inner catch logs it
							// and the frame is still marked done below.
							long decoderNextFrame = currentFrame.encoderNextFrame.decoderNextFrame % decoderTotalFrames;

							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, decoderNextFrame, outPackets);
							doNativeLogging();
							
							for (TranscoderPacket opkt : outPackets)
							{
								// While the destination still wants codec config, the packet first
								// goes through the config sender; on success the same packet is
								// then also sent as a normal frame.
								boolean sendPublisherCodecInfo = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendPublisherCodecInfo)
								{
									setPublishCodec(codecId);
									switch (codecId)
									{
										case 10:
											{
											if (sendAACCodecConfig(opkt))
												sendPublisherCodecInfo = false;
											}
											break;
	
										case 9:
											if (sendVorbisCodecConfig(opkt))
												sendPublisherCodecInfo = false;
											break;
	
										default:
											sendPublisherCodecInfo = false;
											break;
									}
									// The flag is written back every time, so a failed config
									// attempt is retried on the next output packet.
									sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherCodecInfo);
								}
	
								if (!sendPublisherCodecInfo)
								{
									switch (codecId)
									{
										case 10:
											sendAACFrame(opkt);
											break;
	
										case 9:
											sendVorbisFrame(opkt);
											break;
												
										default:break;
										
									}
								}
							}
	
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 12 - -58) + destinationName + Base64.endsWith(470 / 132, "") + e.toString());
						}
					}
					// Runs for disabled destinations and failed encodes too, using the unreduced
					// frame number, so the decoder is told the frame is finished either way.
					audioDecoderWorker.markEncoderFrameDone(currentFrame.encoderNextFrame.decoderNextFrame);
				}

				if (currentFrame.packet != null)
				{
					sendPassThroughPacket(currentFrame.packet);
				}

				// Called after every dequeued item, whether it was an encoded frame or a
				// pass-through packet.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Errors are logged and the loop goes on to the next item instead of ending the
				// worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 3 + 92) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		// Returns the value captured at init.
		return passThrough;
	}
}
