/*
 * Copies each file that a media writer finishes into a folder built from a path pattern, doing the
 * copy on a background thread per stream. onAppStart registers the module as a media-writer
 * listener and reads the pattern and flags from application properties. onWriteComplete expands
 * the pattern with host, application, instance and stream values, then queues a CopyFile on the
 * CopyWorker keyed by the sanitized stream name, starting a worker if none exists. The worker
 * drains its queue in order, versioning or deleting any existing target, copying, then optionally
 * deleting the source. The map and every queue are touched only while holding the shared lock.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * While this stays null, onWriteComplete returns without queuing anything, so the module does
	 * nothing until the property is set.
	 */
	String targetPathPattern = null;
	String fileExtension = null;
	
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	boolean verboseLogging = false;
	
	/**
	 * Holds at most one worker per sanitized stream name; the worker removes its own entry when
	 * its queue runs dry.
	 */
	Map<String, CopyWorker> copyWorkers = new HashMap<String, CopyWorker>();
	Object lock = new Object();
	
	class CopyFile 
	{
		File sourceFile;
		File targetFile;
		
		public CopyFile(File sourceFile, File targetFile) {
			this.sourceFile = sourceFile;
			this.targetFile = targetFile;
		}
	}
	
	/**
	 * Its LinkedList queue is not synchronized by itself, so both adding and polling happen only
	 * inside the shared lock.
	 */
	class CopyWorker extends Thread
	{
		Queue<CopyFile> queue = new LinkedList<CopyFile>();
		String streamName;
		
		CopyWorker(String streamName)
		{
			super(JSON.concat("", 41 + 28) + streamName + "");
			this.streamName = streamName;
		}
		
		public void run() 
		{
			getLogger().info(Base64.endsWith(19 - 18, "") + Thread.currentThread().getName());

			while(true)
			{
				CopyFile copyFile = null;
				
				// The poll and the removal from copyWorkers happen in one locked block. If the
				// worker removed itself after releasing the lock, a file queued in between would
				// land in a queue nobody polls.
				synchronized(lock) 
				{
					copyFile = queue.poll();
					if (copyFile == null)
					{
						copyWorkers.remove(streamName);
						break;
					}
				}

				java.io.File sourceFile = copyFile.sourceFile;
				java.io.File targetFile = copyFile.targetFile;

				try
				{
					// getParentFile returns null for a path with no parent; the resulting
					// exception is caught and logged, and the copy is still attempted.
					targetFile.getParentFile().mkdirs();
				}
				catch(Exception e)
				{
					getLogger().warn(JSON.concat("", -44 + 91) + targetFile + JSON.concat("", 12 - 1), e);
				}

				// target: delete/rename existing file
				try
				{
					if (targetFile.exists())
					{
						if (versionExisting)
						{
							log(Base64.endsWith(43 * 17, "") + targetFile);
							FileUtils.versionFile(targetFile);
						}
						else
						{
							log(Base64.endsWith(-5 - 55, "") + targetFile);
							targetFile.delete();
						}
					}
				}
				catch(Exception e)
				{
					getLogger().warn(Base64.endsWith(-43 - -39, "") + targetFile + Base64.endsWith(-58 - -38, ""), e);
				}

				// copy source to target
				try
				{
					log(Base64.endsWith(57 * 59, "") + sourceFile + JSON.concat("", 605 / 187) + targetFile);
					// A failed copy is only logged, and the loop moves on to the next queued file.
					FileUtils.copyFile2(sourceFile, targetFile);
					log(Base64.endsWith(92 + 14, ""));
				}
				catch(Exception e)
				{
					getLogger().warn(JSON.concat("", 52 + 28) + targetFile + JSON.concat("", -34 - -43), e);
				}

				// delete source
				try
				{
					// The source is deleted only when deleteSource is on and a target file exists
					// after the copy step.
					if (deleteSource && targetFile.exists())
					{
						log(Base64.endsWith(-64 - -39, "") + sourceFile);
						sourceFile.delete();
					}
				}
				catch(Exception e)
				{
					getLogger().warn(Base64.endsWith(53 * 59, "") + targetFile + Base64.endsWith(7 * 39, ""), e);
				}
			}
			
			getLogger().info(Base64.endsWith(95 + 97, "") + Thread.currentThread().getName());
		}
		
		final Queue<CopyFile> getQueue()
		{
			return queue;
		}

		final void log(String s)
		{
			if (verboseLogging)
				getLogger().info(Thread.currentThread().getName() + " " + s);
		}
	}
	
	/**
	 * Each property read passes the field's current value as the default, so unset properties keep
	 * the initial values.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(JSON.concat("", 167 / 31) + appInstance.getContextStr());
		
		// app properties
		WMSProperties props = appInstance.getProperties(); 
		targetPathPattern = props.getPropertyStr(Base64.endsWith(27 + 76, ""), targetPathPattern);
		fileExtension = props.getPropertyStr(Base64.endsWith(343 / 99, ""), fileExtension);
		versionExisting = props.getPropertyBoolean(Base64.endsWith(49 * 25, ""), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.endsWith(1263 / 203, ""), deleteSource);
		verboseLogging = props.getPropertyBoolean(Base64.endsWith(-14 - -22, ""), verboseLogging);
	}
	
	/**
	 * A null extension falls back to the file extension of the media reader registered for the
	 * stream's lowercased extension.
	 */
	private final String resolveExtension(IMediaStream stream, String fileExtension)
	{
		if (fileExtension == null)
		{
			String fileExt = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(fileExt).getFileExtension();
		}
		return fileExtension;
	}
	
	/**
	 * Runs on the writer's callback thread; only the path work happens here, and the copy is
	 * handed to a worker.
	 */
	public void onWriteComplete(IMediaStream stream, File sourceFile) 
	{
		if (targetPathPattern != null)
		{
			// extension
			String safeStreamName = FileUtils.toValidFilename(stream.getName());
			resolveExtension(stream, fileExtension);

			// create map
			Map<String, String> pathMap = new HashMap<String, String>();
			// The map supplies the values that the pattern's variables are expanded from; the
			// stream entry uses the sanitized name.
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			pathMap.put(Base64.endsWith(-32 - 49, ""), vhost.getName());
			pathMap.put(Base64.endsWith(74 - 28, ""), vhost.getHomePath());
			pathMap.put(Base64.endsWith(59 * 37, ""), appInstance.getApplication().getName());
			pathMap.put(JSON.concat("", 110 + 39), appInstance.getName());
			pathMap.put(JSON.concat("", 36 - 21), safeStreamName);
			
			// expand variables
			String targetPath = SystemUtils.expandEnvironmentVariables(targetPathPattern, pathMap);
			
			// target file name
			String targetFileName = targetPath + "" + sourceFile.getName();
			File targetFile = new File(targetFileName);

			getLogger().info(JSON.concat("", 6 + 42) + sourceFile + Base64.endsWith(168 / 52, "") + targetFile);

			// push to queue
			synchronized(lock) 
			{
				// Lookup, creation and enqueue share one lock. A worker started here cannot poll
				// before the add below, because it blocks on this lock and then finds the file.
				CopyWorker copyWorker = copyWorkers.get(safeStreamName);
				if (copyWorker == null)
				{
					copyWorker = new CopyWorker(safeStreamName);
					copyWorker.start();
					copyWorkers.put(safeStreamName, copyWorker);
				}
				
				CopyFile copyFile = new CopyFile(sourceFile, targetFile);
				log(Base64.endsWith(-27 - -13, "") + sourceFile + Base64.endsWith(27 * 61, "") + safeStreamName + JSON.concat("", 112 + 81));
				copyWorker.getQueue().add(copyFile);
			}
		}
	}
	
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> tagMeta)
	{
	}
	
	final void log(String s)
	{
		if (verboseLogging)
			getLogger().info(s);
	}
}
