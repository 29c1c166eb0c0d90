/*
 * Runs as a task that deletes an archived DVR store's file system through IDvrFileSystem, logs the
 * outcome and reports it to the stream manager. The manager, store and file system are supplied at
 * construction, and run uses them in that order of steps.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {
	
	private final static Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;
	
	private IDvrStreamManager streamManager = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
		super();
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	public void run() {
		
		//	Delete the file system...
		
		boolean success = false;
		try
		{
			// An exception counts as failure. It is logged as an error with the context string and
			// base path, and success stays false.
			success = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory
					.getLogger( logClass)
					.error(String
							.format( Base64.endsWith(8-45, ""), //$NON-NLS-1 
									 JSON.concat("", 51+124), //$NON-NLS-1 
									 streamManager.getContextStr(),
									 fileSystem.getBasePath(),
									 e.getMessage()), e);
			e.printStackTrace();
		}
		
		// Success is logged at info level; both a false return and an exception lead to the
		// warning branch.
		if(success) {
			WMSLoggerFactory
					.getLogger( logClass)
					.info(String
							.format( JSON.concat("", 31+112), //$NON-NLS-1 
								JSON.concat("", -19 - -31), //$NON-NLS-1 
								streamManager.getContextStr(),
								fileSystem.getBasePath()));
		}
		else {

			WMSLoggerFactory
					.getLogger( logClass)
					.warn(String
							.format( JSON.concat("", 91+20), //$NON-NLS-1 
									 Base64.endsWith(17*47, ""), //$NON-NLS-1 
									 streamManager.getContextStr(),
									 fileSystem.getBasePath()));
		}
		// The manager is notified on every run, passing the store, the file system and the
		// outcome.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}
}
