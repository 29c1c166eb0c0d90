package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.stream.IMediaWriter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamRecordTest
{
	// The record job: add() stores each packet group under
	// Base64.valueOf keys (text unchanged) and run() reads them under FileChunk.lastIndexOf
	// keys (text transformed), so run() finds no group, fails on the missing flag and writes
	// nothing; it clears running, so RecordReceiver.publish() does not wait forever.
	@Test(timeout = 5000)
	public void queuedGroupIsNotFoundByRunSoNothingIsWritten()
	{
		final List<String> calls = new ArrayList<String>();
		// Logs every writer call. Methods returning long get 0 because a null there cannot unbox
		// to a primitive and would throw.
		IMediaWriter writer = (IMediaWriter)Proxy.newProxyInstance(IMediaWriter.class.getClassLoader(), new Class[] {IMediaWriter.class}, (proxy, method, args) -> {
			calls.add(method.getName());
			return method.getReturnType() == long.class ? Long.valueOf(0) : null;
		});
		MediaStreamRecordWriter recordWriter = new MediaStreamRecordWriter(null, writer);

		// empty queue: run() ends cleanly and clears running
		recordWriter.setRunning(true);
		recordWriter.run();
		// Same check on an empty queue: running must be cleared.
		assertFalse(recordWriter.isRunning());

		// a queued group (as RecordReceiver hands it on): run() stops on it and clears running
		List<Object> frames = new ArrayList<Object>();
		frames.add(new byte[] {0x17, 1, 0, 0, 0, 9, 9});
		recordWriter.add(new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), frames, true, true);
		recordWriter.setRunning(true);
		recordWriter.run();
		assertFalse(recordWriter.isRunning());
		// The writer was never called, on either run.
		assertEquals(0, calls.size());
	}
}
