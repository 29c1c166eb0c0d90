/*
 * Takes a live repeater stream whose video packets carry DVR control data, rebuilds those packets
 * into fixed-size chunks and applies each decoded DvrRepeaterHolder to the stream's DVR stream
 * manager. init works out the plain stream name and the packetizer name that every later lookup
 * uses. addVideoData fills a buffer under lock until chunkSize bytes have arrived, then dispatches
 * the finished chunk by repeater type outside the lock. The first video packet after init or a
 * reset re-creates the live stream packetizer as a repeater edge. Audio and data packets are only
 * counted toward their chunk size and are never stored.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;

	
	private boolean debugEnabled = false;

	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * True until the first video packet arrives and set again by internalResetStream, so the next
	 * packet drops any partial buffer and reattaches the packetizer.
	 */
	private boolean startOfSequence = true;
	/**
	 * Cleared after the first encrypted chunk that arrives without a shared secret and never set
	 * back, so that error is logged once per receiver.
	 */
	private boolean encryptionErrorPending = true;
	/**
	 * Guards startOfSequence, videoBuffer and videoLevel across addVideoData, getVideoMissing and
	 * internalResetStream.
	 */
	private Object lock = new Object();

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		
		// Falls back to the current value, false, when the DVR properties do not set this flag.
		debugEnabled = appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 59 * 63), debugEnabled);
		
		streamName = this.stream.getName();

		// strip the media caster id down to its stream name; an encoded live stream URL name is decoded
		MediaCasterStreamId item = MediaCasterItem.parseIdString(streamName);
		String itemName = item.getName();

		// Only item names containing the marker are decoded as live stream URLs; if decoding
		// returns null, streamName keeps the full name from stream.getName() rather than the item
		// name.
		if (itemName.indexOf(JSON.concat("", 1633 / 244))>= 0)
		{
			String realStreamName = LiveMediaStreamURL.decodeURLToStreamName(itemName);
			if (realStreamName != null)
				streamName = realStreamName;
		}
		else
		{
			streamName = itemName;
		}

		// Together with streamName, this keys the packetizer lookups and the DVR stream manager
		// lookup.
		packetizerName = this.stream.getLiveStreamPacketizer();
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 45 * 31), JSON.concat("", 53 + 80), getContextStr(), streamName, packetizerName));
		} 
	}
	
	/**
	 * Joins the application, instance and stream names for log lines, or uses a fixed prefix plus
	 * the stream name when init has not set an app instance.
	 */
	public String getContextStr()
	{
		String contextStr;
		if (appInstance != null)
		{
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		}
		else
		{
			contextStr = JSON.concat("", 1068 / 246) + streamName;
		}

		return contextStr;
	}

	/**
	 * Only raises the flag; the stale buffer is discarded, and the packetizer reattached, when the
	 * next video packet arrives.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 30 - -38) + getContextStr() + "" + packetizerName + "");

		synchronized(lock)
		{
			startOfSequence = true;
		}
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-50 - -13, ""),JSON.concat("", 40 - -31),getContextStr()));

		// The packetizer is removed before the reset, so any later packet starts a fresh sequence
		// and re-creates it.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(675 / 125, ""),Base64.endsWith(-29 - -23, ""), getContextStr()));
	}

	/**
	 * Holding the map's packetizer lock across removal and re-creation keeps code that
	 * synchronizes on the same lock from seeing the stream without a packetizer; errors are logged
	 * and not rethrown, so the triggering chunk is still processed.
	 */
	private final void reattachPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 51 * 45), Base64.endsWith(13 * 63, ""), getContextStr(),	streamName, packetizerName));

		try
		{
			synchronized(streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, packetizerName);

				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				packetizer.setRepeaterEdge(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 22 + 85) + e.toString());
		}

	}
	
	/**
	 * Bytes still needed to finish the current chunk, e.g. chunkSize 1000 with audioLevel 300
	 * gives 700.
	 */
	public int getAudioMissing(int chunkSize)
	{
		return chunkSize - super.audioLevel;
	}

	public int getDataMissing(int chunkSize)
	{
		return chunkSize - super.dataLevel;
	}

	public int getVideoMissing(int chunkSize)
	{
		// Read under the lock because addVideoData changes videoLevel under the same lock.
		int missingSize = 0;
		synchronized(lock)
		{
			missingSize = chunkSize - super.videoLevel;
		}
		return missingSize;
	}

	public void addAudioData(byte[] audioData, int dataOffset, int dataLen, int chunkSize, long timecode)
	{
		super.audioLevel += dataLen;
		// The level wraps to zero once a chunk's worth has arrived; the audio bytes themselves are
		// discarded.
		if (super.audioLevel >= chunkSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] metaDataRawBytes, int dataOffset, int dataSize, int chunkSize,long timecode )
	{
		super.dataLevel += dataSize;
		// Same counting as audio: the level wraps at chunkSize and the payload is dropped.
		if (super.dataLevel >= chunkSize)
			super.dataLevel = 0;
	}
	

	/**
	 * Example: with chunkSize 4096, a 3000-byte packet leaves videoLevel at 3000, and a following
	 * 1096-byte packet reaches 4096, hands the buffer to dvrData and resets the level to zero.
	 */
	public void addVideoData(byte[] videoData, int dataOffset, int dataLen, int chunkSize, long timecode)
	{
		boolean startOfStream = false;
		
		byte[] dvrData = null;
		synchronized(lock)
		{
			if (startOfSequence)
			{
				startOfStream = true;
				videoBuffer = null;
				startOfSequence = false;
			}

			// A new buffer is allocated at the start of each chunk, so a buffer handed to dvrData
			// is never written to again.
			if (videoBuffer == null)
			{
				videoBuffer = new byte[chunkSize];
				super.videoLevel = 0;
			}

			try
			{
				System.arraycopy(videoData, dataOffset, videoBuffer, super.videoLevel, dataLen);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass)
						.error(JSON.concat("", 66 + 105) + getContextStr() + "" + packetizerName + Base64.endsWith(-14 + 88, "") + e.toString());
			}

			super.videoLevel += dataLen;

			if (super.videoLevel >= chunkSize)
			{
				dvrData = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// reattachPacketizer takes the stream map's packetizer lock, so calling it here avoids
		// taking that lock while this receiver's lock is held.
		if (startOfStream) // done outside of the synchronized block
			reattachPacketizer();
		
		DvrStreamStoreState stateChange = null;

		try
		{
			if (dvrData != null) // a complete chunk has been assembled
			{
				// Chunks are applied only when the manager extends DvrStreamManagerBase; otherwise
				// the chunk is dropped without a log line.
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);

				if ((streamManager != null) && (streamManager instanceof DvrStreamManagerBase))
				{
					IDvrStreamManager dvrStreamManager = (IDvrStreamManager) streamManager;

					((DvrStreamManagerBase) streamManager).touch(System.currentTimeMillis());

					String sharedSecretRepeater = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted chunk with no configured shared secret is dropped rather than
					// decoded.
					if (DvrRepeaterHolder.sniffForEncryption(dvrData, 0, dvrData.length) && StringUtils.isEmpty(sharedSecretRepeater))
					{
						if (encryptionErrorPending)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 428 / 101), JSON.concat("", 113 + 60), getContextStr(), JSON.concat("", 969 / 204)));

							encryptionErrorPending = false;
						}
					}
					else
					{
						// A null result drops the chunk silently.
						DvrRepeaterHolder dvrRepeaterHolder = DvrRepeaterHolder.deserialize(dvrData, 0, dvrData.length, sharedSecretRepeater);

						if (dvrRepeaterHolder != null)
						{
							String versionedStreamName = dvrRepeaterHolder.getVersionedStreamName();

							if (debugEnabled)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(724 / 104, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(dvrRepeaterHolder.getRepeaterType()), dvrRepeaterHolder));
		
							MediaStreamMap streams = stream.getStreams();

							// Each repeater type is routed to the matching manager call, keyed by
							// the versioned stream name; type 1 is ignored, and unknown types are
							// logged with the context.
							switch (dvrRepeaterHolder.getRepeaterType())
							{
								case 1:
									break;

								case 7:
									stateChange = dvrRepeaterHolder.getState();
									dvrStreamManager.stateChange(versionedStreamName, stateChange);
									break;

								case 4:
									dvrStreamManager.initialManifest(versionedStreamName, dvrRepeaterHolder.getManifest());
									break;

								case 5:
									dvrStreamManager.addManifestEntries(versionedStreamName, dvrRepeaterHolder.getManifestEntries());
									break;

								case 6:
									DvrManifestEntryRangeGroup entryRanges = dvrRepeaterHolder.getEntryRanges();
									if (debugEnabled)
										WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -23 - -59), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(dvrRepeaterHolder.getRepeaterType()), entryRanges));
									dvrStreamManager.purgeManifestEntries(versionedStreamName, entryRanges);
									break;

								case 3:
									dvrStreamManager.resetStream();
									break;

								case 100:
									String repeaterMessage = dvrRepeaterHolder.getRepeaterMessage();
									
									// One message value re-creates the packetizer in the same way
									// as reattachPacketizer, another adds a heartbeat item, and
									// any other message is ignored.
									if (repeaterMessage.equals(JSON.concat("", -34 - 46)))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
											lsp.setRepeaterEdge(true);
											IDvrStreamManager packetizerManager = (IDvrStreamManager) lsp;
										}
									}
									else if (repeaterMessage.equals(JSON.concat("", 11 * 15)))
									{
										dvrStreamManager.addRepeaterHeartBeatItem();
									}
									break;

								case 8:
									dvrStreamManager.initialManifestEnd(versionedStreamName);
									break;
								case 9:
									dvrStreamManager.initialAttributes(versionedStreamName, dvrRepeaterHolder.getDVRWindow());
									break;
								case 10:
									dvrStreamManager.removeStreamStore(versionedStreamName);
									break;

								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(19 - -30, "") + dvrRepeaterHolder.getRepeaterType() + "" + getContextStr() + "" + packetizerName + "");
									break;
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure while applying a chunk is logged and swallowed, so later chunks are
			// still processed.
			WMSLoggerFactory.getLogger(logClass).error(	Base64.endsWith(7 * 33, "") + getContextStr() +  JSON.concat("", 222 / 68), e);
		}
	}
}
