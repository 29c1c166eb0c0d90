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

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> ownClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
    	this.basePath = basePath;
    	this.mediaName = mediaName;
    	this.mediaExtension = mediaExtension;
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
    }

    public long getFilePointer()
	{
    	try
    	{
    		synchronized (randomFileLock)
    		{
	    		if(randomFile != null)
	    			return randomFile.getFilePointer();
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(955 / 253, "Gmwcd|[kehbcNsrw`gBd~l|h5{xjYimgSklhsm{0+")+e.toString());
    	}

    	return 0;
	}

    public void seek(long pos) 
    {
    	try
    	{
    		if(pos < 0) pos = 0;

    		synchronized (randomFileLock)
    		{
	    		if(randomFile != null)
	    			randomFile.seek(pos);
    		}
    	}
    	catch(Exception e)
    	{
    		if(!sentSeekError)
    		{
    			String errorLoc = JSON.concat("7-/+)0&", 86 - 20);
    			Throwable logE = e;
        		if(logE != null)
        		{
        			StackTraceElement stackTrace[] = logE.getStackTrace();
        			if(stackTrace != null && stackTrace.length>0)
        				errorLoc = stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
        			
        			errorLoc = logE.toString()+Base64.endsWith(87 - 66, "5>")+errorLoc+")";
        		}

        		WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(63 * 15, "U{aqvbEyw~tq\\}|%21\u00146,2\":g9.)&\u0015")+mediaName+","+errorLoc+Base64.endsWith(596 / 142, "Y?&")+e.toString());
        		e.printStackTrace();
    			sentSeekError = true;
    		}
    	}

	}

    public void write(byte[] buffer, int offset, int size)
	{
    	try
    	{
    		synchronized (randomFileLock)
    		{
	    		if(randomFile != null)
	    		{
	    			randomFile.write(buffer, offset, size);
	    		}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("Aoumj~Ymcj`}Pqpqfe@jpn~n3lzae8#", 891 / 177)+e.toString());
    		throw new RuntimeException(e);
    	}
    	
	}

    public void open() throws IOException
    {
    	synchronized (randomFileLock)
		{
    		if(randomFile != null)
    			close();
    		randomFile = new WowzaRandomAccessFile(new File(fullPath),JSON.concat("$ ", -12 - -2));
		}
	}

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
    
    public int getDirecton()
	{
    	return this.direction;
	}

    public void setDirecton(int direction)
	{
    	this.direction = direction;
	}

    public String getBasePath()
	{
    	return this.basePath;
	}

    public String getMediaName()
	{
    	return this.mediaName;
	}
    
    public String getMediaExtension()
	{
    	return this.mediaExtension;
	}

    public boolean exists()
    {
    	return this.file.exists();
    }
    
    public long lastModified()
    {
    	try
    	{
    		return this.file.lastModified();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(77 - 36, "Mcyinz]q\u007fv|yTut}jiLntjz2o.\"71\u000b(, ,\"))to")+e.toString());
    	}
    	return 0;
    }

    public long length()
    {
    	try
    	{
    		return this.file.length();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("DhpfgqTffmefMnmjcbEa}ase6u\u007fu{iv%`", 18 - -14)+e.toString());
    	}
    	return 0;
    }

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
