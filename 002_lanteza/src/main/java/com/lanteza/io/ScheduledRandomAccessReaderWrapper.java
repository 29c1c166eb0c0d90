/*
 * Wraps an IRandomAccessReader so that callers read from an in-memory chunk while the next chunk
 * loads in the background on the virtual host's IOScheduler. One IORequest and one spare FileChunk
 * are reused throughout. The caller sets pendingChunk and queues the request, executeIORequest
 * fills the chunk on a pool thread and publishes it as readyChunk, and loadChunk waits on the
 * request object and then swaps the loaded buffer with chunkBuffer. read copies bytes out and
 * write passes them to an output stream. Both then call prefetchAhead in the current direction.
 * open must run before any read or write.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{

	public static final int DEFAULT_BUFFERSIZE = 65536;
	/**
	 * The default trigger is half the default buffer, 32768 bytes.
	 */
	public static final int DEFAULT_READAHEADTRIGGER = DEFAULT_BUFFERSIZE/2;
	public static final int BUFFERPADDING = 0;	
	
	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 prefetches forward; any other value prefetches backward.
	 */
	private int direction = 1;

	private IRandomAccessReader reader = null;
	private IMediaStream mediaStream = null;
	private long fileLength = 0;
	
	private IORequest ioRequest = null;
	private FileChunk readChunk = null;

	private byte[] chunkBuffer = null;
	private int chunkLength = 0;
	/**
	 * -1 means no chunk is installed yet. read and write then wait for the load queued by open.
	 */
	private long chunkPos = -1;
	/**
	 * Set once a prefetch has been issued for the current chunk, which stops further prefetches
	 * until loadChunk installs a new chunk. A change of direction clears it.
	 */
	private boolean chunkStale = false;
	
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	
	private IOScheduler ioScheduler = null;
	private boolean running = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader reader, int bufferSize, int triggerSize)
	{
		this.reader = reader;
		this.mediaStream = mediaStream;
		fileLength = reader.length();
		ioRequest = new IORequest(this);
		if (mediaStream != null)
			ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();
		
		this.bufferSize = bufferSize;
		readAheadTrigger = triggerSize;
		
		// Only readChunk is filled by the background read. Its byte array changes on every swap in
		// loadChunk.
		readChunk = new FileChunk(0, this.bufferSize+BUFFERPADDING);
		readChunk.allocate();
		
		chunkBuffer = new byte[this.bufferSize+BUFFERPADDING];
	    
	}

	/**
	 * Sets running first; otherwise executeIORequest returns without reading. Then queues a load
	 * of the first chunk at position 0.
	 */
	public void open() throws IOException
	{
		running = true;
		
		// wait for the initial load to complete
		prepareChunk(-1);
		readChunk.setPos(0);
		pendingChunk = readChunk;
		ioScheduler.execute(ioRequest);

	}

	/**
	 * In any state other than 2, clearing running is enough, because a queued request does nothing
	 * when it runs. In state 2 it first blocks in prepareChunk on the request object, then clears
	 * running under the same lock.
	 */
	public void close()
	{
		boolean requestQueued = false;
		synchronized(ioRequest)
		{
			if (ioRequest.getState() != 2)
			{
				running = false;
				requestQueued = true;
			}
		}
		
		if (!requestQueued)
		{
			prepareChunk(-1);
			synchronized(ioRequest)
			{
				running = false;
			}
		}
	}

	/**
	 * Runs on a pool thread and reads up to the chunk's full buffer at its position. The chunk
	 * becomes readyChunk only when at least one byte arrived, so after a failure loadChunk sees a
	 * miss.
	 */
	public void executeIORequest()
	{
		if (!running)
			return;
		
		IRandomAccessReader reader = this.reader;
		if (reader == null)
			return;
		
		FileChunk c = pendingChunk;
		if (c != null)
		{
			int read = 0;
			byte[] buf = c.getBuffer();
			if (buf != null)
			{
				int nBytes = buf.length-BUFFERPADDING;
				
				try
				{
					reader.seek(c.getPos());
					read = reader.read(buf, 0, nBytes);
					c.setLength(read);

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.endsWith(-41 - 15, "") + e.toString());
					e.printStackTrace();
				}
			}
			
			if (read > 0)
			{
				readyChunk = c;
			}
		}
	}

	private final boolean prepareChunk(long pendingPos)
	{
		// If a position is given and the request is still queued (state 1), only the pending
		// chunk's position is moved and true is returned, so no second request is queued.
		// Otherwise it waits whenever the state is not 0 and returns false.
		if (pendingPos >= 0)
		{
			synchronized (ioRequest)
			{
				if (ioRequest.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(pendingPos);
					return true;
				}
			}
		}
		
		try
		{
			synchronized(ioRequest)
			{
				if (ioRequest.getState() != 0)
				{
					Client client = null;
					if (mediaStream != null)
						client = (Client)mediaStream.getClient();
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}

					try
					{
						// wait releases the monitor while blocked. The client's waiting counter
						// and touch calls bracket the wait.
						ioRequest.wait();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.endsWith(55 + 9, "") + e.toString());
					}
					
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.concat("", 64 - 18) + e.toString());
		}
		
		return false;
	}

	/**
	 * Makes at most two passes. Each pass takes readyChunk, hit or miss. On the first miss it
	 * queues a read, and a second miss logs and returns false.
	 */
	private final boolean loadChunk(long neededPos, int neededLen)
	{
		boolean loadAttempted = false;
		FileChunk c;
		while(true)
		{
			prepareChunk(-1);
			boolean hit = false;
			c = readyChunk;
			if (c != null)
			{
				// is the needed data in the chunk we got
				long cPos = c.getPos();
				long cLen = c.getLength();
				if (!(neededPos < cPos || neededPos >= (cPos+cLen)))
				{
					hit = true;
				}
				readyChunk = null;
			}
			
			// yup, it was here
			if (hit)
			{
				break;
			}

			// the chunk was already requested once and still misses, give up
			if (loadAttempted)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.concat("", 21 * 63) + reader.getMediaName() + JSON.concat("", 738 / 141) + neededPos + "" + neededLen);
				return false;
			}
			
			// no, we need to read it
			long loadPos = neededPos;
			// Example with bufferSize 65536 and chunkPos 131072. Needing 100000 loads from 65536.
			// Needing 200000 loads from 196608. Needing 300000, which lies past 196608+65536,
			// loads from 300000 itself.
			if (loadPos < chunkPos)
			{
				loadPos = chunkPos - bufferSize;
				if (neededPos < loadPos)
					loadPos = neededPos;
			}
			else
			{
				loadPos = chunkPos + bufferSize;
				if (neededPos >= (loadPos + bufferSize))
					loadPos = neededPos;
			}

			if (loadPos < 0)
			{
				loadPos = 0;
			}
			
			// Moves the chunk back so it ends at end of file; a file of length 100000 gives 34464.
			if ((loadPos+bufferSize) > fileLength)
			{
				loadPos = fileLength - bufferSize; 
			}
			
			readChunk.setPos(loadPos);
			pendingChunk = readChunk;
			ioScheduler.execute(ioRequest);
			loadAttempted = true;
		}
		
		chunkLength = c.getLength();
		chunkPos = c.getPos();

		// swap the loaded buffer with the current one
		byte[] tmpBuffer = chunkBuffer;
		chunkBuffer = c.getBuffer();
		c.setBuffer(tmpBuffer);
		
		chunkStale = false;
		
		return true;
	}
	
	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Going forward, once nextPos passes chunkPos + readAheadTrigger the next chunk is requested.
	 * For example, chunkPos 0 and trigger 32768 with a read ending at 40000 queue position 65536.
	 * Going backward, the preceding chunk is requested once nextPos is below that mark.
	 */
	private final void prefetchAhead(long nextPos)
	{
		long loadPos = -1;
		
		// figure out if we need to prefetch data
		if (direction == 1)
		{
			if (nextPos > (chunkPos + readAheadTrigger))
				loadPos = chunkPos + bufferSize - BUFFERPADDING;
		}
		else
		{
			if (nextPos < (chunkPos + readAheadTrigger))
				loadPos = chunkPos - bufferSize + BUFFERPADDING;
		}
		
		// if it looks like we should load data, load it
		if (loadPos != -1)
		{
			if (loadPos < 0)
				loadPos = 0;
			if ((loadPos+bufferSize) > fileLength)
			{
				loadPos = fileLength - bufferSize; 
				if (loadPos < 0)
					loadPos = 0;
			}
			// prepareChunk only moves a request that is still queued; otherwise a new one is
			// queued after the wait. chunkStale is set even when no load was needed.
			if (loadPos != chunkPos)
			{
				if (!prepareChunk(loadPos))
				{
					readChunk.setPos(loadPos);
					pendingChunk = readChunk;	// read this data, no need for copying
					ioScheduler.execute(ioRequest);
				}
			}
			chunkStale = true;
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}

	/**
	 * A change of direction clears chunkStale so a prefetch in the new direction is tried at once
	 * from the current file pointer.
	 */
	public void setDirecton(int direction)
	{
		boolean changed = false;
		if (this.direction != direction)
			changed = true;
		
		this.direction = direction;
		
		if (changed)
		{
			chunkStale = false;
		}
		
		if (!chunkStale)
			prefetchAhead(filePointer);
	}

	/**
	 * Only moves the pointer; the next read or write loads data as needed.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}

	public int write(IFasterByteArrayOutputStream src, int offset, int len, int type, int timecode)
	{
		// Works like read but hands chunk bytes to src.write. filePointer advances by the bytes
		// offered, while the total sums the values src.write returns. Returns -1 if there is no
		// reader, the file is empty or the pointer is at or past the end.
		if (reader != null && fileLength > 0 && filePointer < fileLength)
		{
			if (len == 0)
				return 0;
			
			if ((filePointer + len) > fileLength)
			{
				len = (int)(fileLength - filePointer);
			}
			
			int totalWritten = 0;
			
			if (chunkPos < 0)
			{
				// Waits for the initial load queued by open.
				prepareChunk(-1);
			}
			
			while(true)
			{
				// do we already have everything?
				if (chunkPos >= 0 && (filePointer >= chunkPos && (filePointer + len) <= (chunkPos+chunkLength)))
				{
					totalWritten += src.write(chunkBuffer, (int)(filePointer-chunkPos), len, offset, type, timecode);
					filePointer += len;							
					break;
				}

				// if the first part is here, copy the first part over
				if (filePointer >= chunkPos && (filePointer + 1) <= (chunkPos+chunkLength))
				{
					// Sends the rest of the current chunk, then loads the chunk holding the
					// remainder.
					int partialLen = (int) (chunkLength - (filePointer-chunkPos));
					int written = src.write(chunkBuffer, (int)(filePointer-chunkPos), partialLen, offset, type, timecode);
					totalWritten += written;
					filePointer += partialLen;
					len -= partialLen;
					offset += partialLen;
				}
				
				if (!loadChunk(filePointer, len))
				{
					if (totalWritten == 0)
						totalWritten = -1;
					break;
				}
				
		    }
			
			if (!chunkStale)
				prefetchAhead(filePointer);
			
		    return totalWritten;
			
		}			    		
		return -1;
	}
	
	public int read(byte[] dest, int offset, int len)
	{
		
		// Returns -1 if there is no reader, the file is empty, the pointer is at or past the end,
		// or nothing could be loaded.
		if (reader != null && fileLength > 0 && filePointer < fileLength)
		{
			if (len == 0)
				return 0;
			
			if ((filePointer + len) > fileLength)
			{
				len = (int)(fileLength - filePointer);
			}
			
			int totalRead = 0;
			int bytesLeft = len;
			
			if (chunkPos < 0)
			{
				prepareChunk(-1);
			}
			
			// copy the data from the source buffer into the dest buffer
			while(true)
			{
				// do we already have everything?
				if (chunkPos >= 0 && (filePointer >= chunkPos && (filePointer + len) <= (chunkPos+chunkLength)))
				{
					System.arraycopy(chunkBuffer, (int)(filePointer-chunkPos), dest, offset, len);
					filePointer += len;
					totalRead += len;							
					break;
				}

				// if the first part is here, copy the first part over
				if (filePointer >= chunkPos && (filePointer + 1) <= (chunkPos+chunkLength))
				{
					// Example: chunkPos 0, chunkLength 65536, filePointer 65000, len 1000. Here
					// 536 bytes are copied, then loadChunk fetches from 65536 for the remaining
					// 464.
					int partialLen = (int) (chunkLength - (filePointer-chunkPos));
					System.arraycopy(chunkBuffer, (int)(filePointer-chunkPos), dest, offset, partialLen);
					totalRead += partialLen;
					filePointer += partialLen;
					len -= partialLen;
					offset += partialLen;
				}
				
				// A failed load ends the call with the bytes copied so far, or -1 if there were
				// none.
				if (!loadChunk(filePointer, len))
				{
					if (totalRead == 0)
						totalRead = -1;
					break;
				}
				
		    }
			
			
			// Prefetches only if no prefetch has been issued since the last chunk was installed.
			if (!chunkStale)
				prefetchAhead(filePointer);
			
		    return totalRead;
			
		}			    		
		return -1;
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	/**
	 * Does nothing, because the wrapper takes its reader and stream from the constructor.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String fileName, String accessType)
	{
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long length()
	{
		return reader.length();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	
}
