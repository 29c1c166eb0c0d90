/*
 * Feeds audio, video and data packets supplied by code into a clientless media stream of an
 * application instance. The factory methods take the vhost's application write lock, register the
 * new Publisher with the instance and return null when no instance is found. publish(name, mode)
 * creates the stream on first use, names it and starts publishing, and publish(null, null) tears
 * that down. The packet methods work on the stream under a private monitor and track the highest
 * timecode and the last timecode per track. Start and Inc method pairs build one packet from
 * pieces, and data packets can also be passed to the stream's data callback, whole or reassembled.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * Publisher is a class for publishing a media stream into an application instance. 
 * <br><br>
 * 
 * A Publisher is created through one of the createInstance methods, which register
 * it with the IApplicationInstance.  After publish() has been called, audio, video
 * and data packets can be added to the stream, which is then addressable as an
 * inbound stream.  unpublish() ends the publishing and close() releases the stream.
 * 
 * @see IMediaStreamTimecodeControl
 */
public class Publisher
{
	/**
	 * Replaced on each named publish by the extension decoded from the stream name, so the decoded
	 * value carries into later publishes.
	 */
	private String fileExtension = JSON.concat("", -23 - -43);
	private IMediaStream stream = null;
	private String streamType = JSON.concat("", 5*33);
	private IApplicationInstance appInstance = null;
	/**
	 * Guards stream and the timecode fields; the string and flag fields are read and written
	 * without it.
	 */
	private Object lock = new Object();
	/**
	 * Highest timecode seen across audio, video and data; it starts at 0, so negative timecodes
	 * never raise it.
	 */
	private long maxTimecode = 0;
	/**
	 * -1 means no packet of this kind has been added; unpublish does not reset these values.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;
	/**
	 * Reassembly state for a data packet sent in pieces through startDataData and addDataDataInc,
	 * used only while publishDataEvents is true; 18 is the only data type the code assigns.
	 */
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;
	
	/**
	 * Creates an instance of the publisher
	 * @param host VHost
	 * @param appName Application name
	 * @return An instance of the publisher if the application instance exists
	 */
	public static Publisher createInstance(IVHost host, String appName)
	{
		// Delegates with a default instance name taken from a helper string.
		return createInstance(host,appName,Base64.endsWith(1422/236, ""));
	}

	/**
	 * Creates an instance of the publisher
	 * @param host VHost
	 * @param appName Application name
	 * @param appInstanceName Application instance name
	 * @return An instance of the publisher if the application instance exists
	 */
	public static Publisher createInstance(IVHost host, String appName, String appInstanceName)
	{
		Publisher mc = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		// The write lock is held across the lookup and addPublisher and released in finally, even
		// when either throws.
		WMSReadWriteLock applicationLock = host.getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
        		app = host.getApplication(appName);
        		if (app != null)
			{
        			appInstance = app.getAppInstance(appInstanceName);
        		}
			else
			{
        			// A missing application is only logged; mc stays null and null is returned.
        			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(377/97, "")+appName+Base64.endsWith(505/84, ""));
        		}

			if(appInstance != null)
			{
				mc = new Publisher();
		
				mc.appInstance = appInstance;
				appInstance.addPublisher(mc);	
			}		
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed; if addPublisher throws, mc has already been
			// assigned and is returned.
			WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 44 - -59)+e.toString());
        	}
		finally
		{
        		applicationLock.writeLock().unlock();
		}

		return mc;
	}

	/**
	 * Creates an instance of the publisher
	 * @param appInstance Application instance
	 * @return An instance of the Publisher
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher mc = null;

		// A null instance returns null before locking, because the vhost lock can only be reached
		// through the instance.
		if (appInstance == null)
			return mc;

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();

		try 
		{
			if(appInstance != null)
			{
				mc = new Publisher();
		
				mc.appInstance = appInstance;
				appInstance.addPublisher(mc);	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(59 - 7, "")+e.toString());
        	}
		finally
		{
        		applicationLock.writeLock().unlock();
		}

		return mc;
	}

	/**
	 * Private, so instances come only from the createInstance methods.
	 */
	private Publisher()
	{
	}

	/**
	 * Reads under the monitor so it sees the value set by publish or close.
	 */
	public IMediaStream getStream()
	{
		IMediaStream ret = null;

		synchronized(lock)
		{
			ret = stream;
		}
		
		return ret;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		publish(streamName,Base64.endsWith(53*59, ""));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Runs at the end of teardown so a later publish begins with fresh timecodes; streams without
	 * IMediaStreamTimecodeControl are left as they are.
	 */
	private final void resetTimecodeControl()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.endsWith(4 - -53, ""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	/**
	 * A null stream name selects the teardown branch of publish.
	 */
	public void unpublish()
	{
		publish(null,null);
	}

	/**
	 * Creates the stream only once, at the map's next stream index, with merge on metadata turned
	 * off; it takes no lock itself, and publish calls it under the monitor.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();

		//create the source stream
		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false); 
			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith(-13 - 52, ""), "", 200, null);
		}
	}
	
	public void publish(String streamName, String formatMode)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(-30 - -24, ""));
			}
			else
			{
				MediaStreamMap streams = appInstance.getStreams();
				// Runs on both branches, so an unpublish before any publish first creates a stream
				// and then tears it down.
				createStream();
				if (streamName == null)
				{
					// Teardown closes the stream, notifies players, stops publishing, drops the
					// name mapping and then reports the name, record and append flags that are
					// still set.
					stream.close();
					streams.notifyPlayUnpublish(stream);
			
					stream.publish();
					stream.stopPublishing();
					streams.clearStreamName(stream.getName(), stream);
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.concat("", 976/200), "", 200, stream.getName());
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.concat("", 21+76), "", 200, stream.getName());
			
					stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());

					//reset the timecode control 
					resetTimecodeControl();
				}
				else
				{
					String queryStr = "";
					// decodeStreamExtension returns the name at index 0 and the extension at index
					// 1.
					String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
					streamName = streamInfo[0];
					fileExtension = streamInfo[1];
					boolean xQueryStrNdx =  streamName.indexOf(JSON.concat("", 61*3)) >= 0;
					int streamQueryStrNdx = streamName.indexOf("");
					if (!xQueryStrNdx && streamQueryStrNdx >= 0)
					{
						queryStr = streamName.substring(streamQueryStrNdx + 1);
						streamName = streamName.substring(0,streamQueryStrNdx);
					}
			
					boolean isRecord = false;
					// isRecord starts false on each publish, but isAppend starts from the stream's
					// current flag, and the mode can only set it to true, so append carries over
					// from an earlier publish.
					boolean isAppend = stream.isAppend();
			
					// A null mode leaves isRecord false and isAppend unchanged; the comparisons
					// ignore case.
					if (formatMode != null)
					{
						if (formatMode.compareToIgnoreCase(Base64.endsWith(593/92, "")) == 0 || formatMode.compareToIgnoreCase(JSON.concat("", 34-18)) == 0)
							isRecord = true;
						if (formatMode.compareToIgnoreCase(Base64.endsWith(101+110, "")) == 0)
							isAppend = true;
					}
			
					// A stream with the same name already in the map only causes a warning;
					// publishing goes ahead.
					if (streams.getStream(streamName) != null)
						WMSLoggerFactory.getLogger(Publisher.class).warn(JSON.concat("", 784/198)+streamName);
			
					// All fields are set before startPublishing so the notifications that follow
					// see the final name, extension and query string.
					stream.setOpen(true);
					stream.setPlay(false);
					stream.setRecord(isRecord);
					stream.setAppend(isAppend);
					stream.setName(streamName);
					stream.setExt(fileExtension);
					stream.setQueryStr(queryStr);
			
					stream.startPublishing();
					streams.notifyPlayPublish(stream);
					stream.notifyActionPublish(streamName,isRecord,isAppend);
			
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.concat("", 51*59), "", 200, streamName);
			
					if (isRecord)
						WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.concat("", 70+101), "", 200, streamName);
				}
			}
		}
	}
	
	public void addVideoData(byte[] buffer, long timecode)
	{
		// Overloads pass the whole buffer, or its first size bytes, from position 0.
		addVideoData(buffer, 0, buffer.length, timecode);
	}
	
	public void addVideoData(byte[] buffer, int size, long timecode)
	{
		addVideoData(buffer, 0, size, timecode);
	}
	
	/**
	 * Timecode and size are set before startVideoPacket, then the whole payload is added in one
	 * call.
	 */
	public void addVideoData(byte[] buffer, int pos, int size, long timecode)	
	{
		// stream is null until publish runs and again after close; the packet is logged and
		// dropped.
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(37 + 118, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			stream.addVideoData(buffer, pos, size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Opens a video packet of size bytes whose payload follows through addVideoDataInc; timecode
	 * tracking happens here, not in the Inc calls.
	 */
	public void startVideoData(int size, long timecode)	
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.concat("", 18 + 109));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Appends to the packet opened by startVideoData without touching timecodes.
	 */
	public void addVideoDataInc(byte[] buffer, int pos, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(59 * 43, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addVideoData(buffer, pos, size);
		}
	}

	/**
	 * Audio counterpart of startVideoData; the payload follows through addAudioDataInc.
	 */
	public void startAudioData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(1189 / 228, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	public void addAudioDataInc(byte[] buffer, int pos, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.concat("", 59 *59));
			return;
		}
		
		synchronized(lock)
		{
			stream.addAudioData(buffer, pos, size);
		}
	}

	public void addAudioData(byte[] buffer, long timecode)
	{
		addAudioData(buffer, 0, buffer.length, timecode);
	}
	
	public void addAudioData(byte[] buffer, int size, long timecode)
	{
		addAudioData(buffer, 0, size, timecode);
	}
	
	public void addAudioData(byte[] buffer, int pos, int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(36 - 22, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			stream.addAudioData(buffer, pos, size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	public void addDataData(byte[] buffer, long timecode)
	{
		addDataData(buffer, 0, buffer.length, timecode);
	}

	public void addDataData(byte[] buffer, int size, long timecode)
	{
		addDataData(buffer, 0, size, timecode);
	}
	
	/**
	 * Casts to MediaStream, so any exception, including a failed cast, is logged and never reaches
	 * the packet caller.
	 */
	private final void sendDataToCallback(int dataType, long dataTimecode, byte[] buf, int pos, int len)
	{
		try
		{
			((MediaStream)stream).sendDataToCallback(dataType,dataTimecode,buf,pos,len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.concat("", 25 + 31)+e.toString());
		}
	}
	
	public void addDataData(byte[] buffer, int pos, int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.concat("", -66 - +15));
			return;
		}
		
		// The local dataType shadows the reassembly field.
		int dataType = 18;
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			stream.addDataData(buffer, pos, size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		// Called outside the monitor, with the caller's own buffer, position and size.
		if (publishDataEvents)
			sendDataToCallback(dataType, timecode, buffer, pos, size);
	}

	public void startDataData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.concat("", -36 - 2));
			return;
		}
		
		int dataType = 18;
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		if (publishDataEvents)
		{
			dataBufferPos = 0;
			this.dataType = dataType;
			this.dataTimecode = timecode;
			// Allocates a fresh reassembly buffer, discarding any incomplete one; with size 10,
			// Inc chunks of 4 and 6 bring dataBufferPos to 10, which fires the callback.
			dataBuffer = new byte[size];
		}
	}
	
	public void addDataDataInc(byte[] buffer, int pos, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(-24 - -49, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addDataData(buffer, pos, size);
		}
		
		// A chunk that would overrun the buffer is still written to the stream but not copied, and
		// dataBufferPos stays where it was; with size 10 and pos 8, a 4-byte chunk is skipped.
		if (publishDataEvents && dataBuffer != null && (dataBufferPos + size) <= dataBuffer.length)
		{
			System.arraycopy(buffer, pos, dataBuffer, dataBufferPos, size);
			dataBufferPos += size;

			if (dataBufferPos >= dataBuffer.length)
			{
				sendDataToCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
				dataBufferPos = 0;
				// Clearing the buffer makes further Inc chunks bypass the callback until the next
				// startDataData.
				dataBuffer = null;
			}
		}
	}
	
	public void flush()
	{
		synchronized(lock)
		{
			// Does nothing when no stream exists.
			if (stream != null)
				stream.flush();
		}
	}
	
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}
		
		// The monitor is released before the vhost lock is taken, so close never holds both at
		// once.
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(52, "")+e.toString());
	    	}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	public long getMaxTimecode()
	{
		// Reading under the monitor gives a consistent 64-bit value while packet methods write it.
		synchronized(lock)
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}
	
	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}

	public boolean isPublishDataEvents()
	{
		// Not guarded by the monitor; switching it off during a reassembly stops further copying
		// and leaves the callback unsent.
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
	
}
