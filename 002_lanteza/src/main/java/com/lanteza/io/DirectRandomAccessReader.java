/*
 * Reads bytes at arbitrary positions from a media file belonging to a media stream. init resolves
 * the file through the stream and records its absolute path. open then creates a read-only random
 * access handle on that path, and seek, getFilePointer and read act on that handle until close
 * drops it. Every access to the handle is synchronized on randomFileLock, so open, close, seek and
 * read on different threads never see a half-replaced handle. Most failures are logged and turned
 * into 0 or a no-op rather than thrown, and bytes read are added to optional stream and client I/O
 * counters.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards every use of randomFile; open, close, isOpen, seek, getFilePointer and read all
	 * synchronize on it.
	 */
	protected Object randomFileLock = new Object();
	/**
	 * Defaults to 1 and is only stored and returned by the direction accessors; read and seek here
	 * do not consult it.
	 */
	protected int direction = 1;
	/**
	 * Set after the first seek failure, so later seek failures on this instance are not logged
	 * again.
	 */
	protected boolean sentSeekError = false;
	
	/**
	 * Both counters are optional; when one is null, read skips counting for it.
	 */
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessReader()
	{
	}

    /**
     * Must run before open, exists, length or lastModified, since they use file or fullPath set
     * here. The file comes from the stream's lookup, which is given the stream's query string;
     * basePath is only stored.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
    	this.basePath = basePath;
    	this.mediaName = mediaName;
    	this.mediaExtension = mediaExtension;
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getFilePointer()
     */
    public long getFilePointer()
	{
    	try
    	{
    		synchronized (randomFileLock)
    		{
	    		// Returns 0 when no file is open, the same value as a pointer at the start of the
	    		// file.
	    		if(randomFile != null)
	    			return randomFile.getFilePointer();
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(17 - 1, "wtfU}ysGwptoyo$?")+e.toString());
    	}

    	return 0;
	}

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#seek(long)
     */
    public void seek(long pos) 
    {
    	try
    	{
    		// Negative positions are clamped to the start of the file.
    		if(pos < 0) pos = 0;

    		synchronized (randomFileLock)
    		{
	    		if(randomFile != null)
	    			randomFile.seek(pos);
    		}
    	}
    	catch(Exception e)
    	{
    		// Logs only the first failure per instance, with the exception text and the class,
    		// method, file and line of its top stack frame.
    		if(!sentSeekError)
    		{
    			String errorLoc = Base64.endsWith(-50 - -36, "'=?;9 6");
    			Throwable logE = e;
        		if(logE != null)
        		{
        			StackTraceElement stackTrace[] = logE.getStackTrace();
        			if(stackTrace != null && stackTrace.length>0)
        				errorLoc = stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
        			
        			errorLoc = logE.toString()+Base64.endsWith(473 / 121, "#,")+errorLoc+")";
        		}

        		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(49 * 55, "Ca{ohx_oat~\u007fRwvsdkK\u007fzxxl1sdgh_")+mediaName+","+errorLoc+JSON.concat("@$?", -4 + 65)+e.toString());
        		e.printStackTrace();
    			sentSeekError = true;
    		}
    	}

	}

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#read(byte[], int, int)
     */
    public int read(byte[] buffer, int offset, int size)
	{
    	try
    	{
    		long pos = 0;
    		long len = 0;
    		// Position and length are read together under the lock. When no file is open, len
    		// stays 0 and the method returns 0.
    		synchronized (randomFileLock)
    		{
	    		if(randomFile != null)
	    		{
	    			pos = randomFile.getFilePointer();
	    			len = randomFile.length();
	    		}
    		}

    		if(len <= 0)
    			return 0;
    		
    		int sz = 0;
    		int tmpSize = size;
    		int read = 0;

    		// Loops because one read may return fewer bytes than asked for. It stops when the
    		// buffer is full, when a read returns 0 or -1, or when the snapshot position plus
    		// bytes read reaches the length. Example: with pos 120, len 150 and size 100, the
    		// first read gives 30, so sz becomes 30; 120+30 is not below 150, so 30 is returned.
    		do
      		{
				read = 0;

        		// The lock is taken per chunk, so another thread may seek or close between chunks.
        		synchronized (randomFileLock)
        		{
		    		if(randomFile != null)
		    			read = randomFile.read(buffer,offset+sz,tmpSize);
        		}

				if(read <= 0)
        			break;

				sz += read;
				tmpSize -= read;
			}
			while(tmpSize > 0 && pos+sz < len);

    		// Only the bytes actually read are counted.
    		if(streamIOPerformanceCounter != null)
    			streamIOPerformanceCounter.incrementFileIn(sz);
    		if(clientIOPerformanceCounter != null)
    			clientIOPerformanceCounter.incrementFileIn(sz);
    		
    		return sz;
    	}
    	catch(Exception e)
    	{
    		// On an exception, the bytes already read are not reported; the caller gets 0, the
    		// same as for end of file or a closed reader.
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(111 - 60, "W}gstlK{uxrs^#\"'07\u0017#&,,8e>(/+jq")+e.toString());
    	}
    	
    	return 0;
	}

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#open()
     */
    public void open() throws IOException
    {
    	synchronized (randomFileLock)
		{
    		// Reopening closes the earlier handle first; close takes the same lock, which this
    		// thread already holds and can re-enter.
    		if(randomFile != null)
    			close();
    		// Opened read-only on the path saved by init.
    		randomFile = new WowzaRandomAccessFile(new File(fullPath),"r");
		}
	}

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#close()
     */
    public void close() throws IOException
	{
    	synchronized (randomFileLock)
		{
    		if(randomFile != null)
    			randomFile.close();
    		randomFile = null;
		}
	}

    public boolean isOpen()
    {
    	boolean ret = false;
    	synchronized (randomFileLock)
		{
    		ret = randomFile != null;
		}
    	return ret;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getDirecton()
     */
    public int getDirecton()
	{
    	return this.direction;
	}

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#setDirecton(int)
     */
    public void setDirecton(int direction)
	{
    	this.direction = direction;
	}

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getBasePath()
     */
    public String getBasePath()
	{
    	return this.basePath;
	}

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getMediaName()
     */
    public String getMediaName()
	{
    	return this.mediaName;
	}
    
    public String getMediaExtension()
	{
    	return this.mediaExtension;
	}
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#exists()
     */
    public boolean exists()
    {
    	// Uses the File set by init and has no try, so calling it before init throws.
    	return this.file.exists();
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#lastModified()
     */
    public long lastModified()
    {
    	try
    	{
    		return this.file.lastModified();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(13 - 56, "97$,\u00145?5;7:${b")+e.toString());
    	}
    	
    	return 0;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#length()
     */
    public long length()
    {
    	try
    	{
    		// Gives the length of the file on disk, not of the open handle. The result is 0 on any
    		// exception, and File.length also gives 0 for a missing file.
    		return this.file.length();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(81 + 12, "1;1'5*yd")+e.toString());
    	}
    	
    	return 0;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getPath()
     */
    public String getPath()
	{
    	return this.fullPath;
	}

	@Override
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.clientIOPerformanceCounter = ioPerformanceCounter;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.streamIOPerformanceCounter = ioPerformanceCounter;
	}

}
