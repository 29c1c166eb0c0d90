package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrArtifactChunker;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkReader;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkWriter;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrChunkReaderFactory;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterFactory;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrStoreJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Object> persisted = new ArrayList<Object>();
	private DvrPersistedManifest manifest;

	/** A store that answers only what the manifest, persister and purge controller ask of it. */
	private IDvrStreamStore store(final int windowSeconds)
	{
		final WMSProperties props = new WMSProperties();
		// Boolean methods answer false and all other methods null. A primitive int method other
		// than the window size would fail on unboxing null.
		return (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamStore.class }, (p, m, a) -> {
			switch (m.getName())
			{
			case "getProperties": return props;
			case "getContextStr": case "getStreamName": return "app/_definst_/test";
			case "getDvrStorageWindowSeconds": return windowSeconds;
			case "getManifest": return manifest;
			// Each call builds a new chunker.
			case "getChunker": return new DvrArtifactChunker(null, 60);
			// The purge is passed on to the manifest so the entries really leave it.
			case "purgeEntries": manifest.purgeEntries((DvrManifestEntryRangeGroup)a[0]); return null;
			default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	private IDvrManifestPersister persister()
	{
		return (IDvrManifestPersister)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrManifestPersister.class }, (p, m, a) -> {
			// Records the argument of persistManifestRecord and only the name of every other call.
			persisted.add(m.getName().equals("persistManifestRecord") ? a[0] : m.getName());
			return null;
		});
	}

	private static DvrManifestEntry videoEntry(int index, long start, long stop)
	{
		return new DvrManifestChunkEntry(9, index, start, stop, start, 0, null);
	}

	// The purge keeps the window and, before its start, the manifest's retain count (its key is a
	// hidden name, so the default of 10 chunks holds): 30 one-second chunks, a 10 s window at 30 s.
	@Test
	public void recordedEntriesArePersistedAndPurgedOutsideTheWindow()
	{
		IDvrStreamStore store = store(10);
		manifest = new DvrPersistedManifest(store, persister());
		manifest.initialize();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 30; i++)
			entries.add(videoEntry(i, i * 1000L, (i + 1) * 1000L));
		manifest.addToManifest(entries);
		// One persistManifestRecord call carries all 30 entries as a single list.
		assertEquals(Arrays.asList((Object)entries), persisted);
		assertEquals(30, manifest.getRecordedEntries(9).size());

		// store flags change: the main manifest is rewritten, but not while refresh is disabled
		manifest.disableManifestRefresh(true);
		// With refresh disabled this refresh persists nothing. The next one writes the main
		// manifest once, so two items in all.
		manifest.refreshManifest();
		manifest.disableManifestRefresh(false);
		manifest.refreshManifest();
		assertEquals("persistMainManifest", persisted.get(persisted.size() - 1));
		assertEquals(2, persisted.size());

		// The controller is built from its class name, as the store's configuration would name it.
		DvrPurgeController purger = (DvrPurgeController)DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		purger.setCurrentDvrTime(30000);
		// 30000 - 10000 = 20000.
		assertEquals(20000, purger.getLastPurgeTime());
		// chunks 0-18 end before 20 s: the window starts at chunk 19, chunks 9-18 are retained
		assertEquals(21, manifest.getRecordedEntries(9).size());
		assertEquals(9, manifest.getRecordedEntries(9).get(0).getIndex());
		// The recorded entries start at the retained chunk 9, but the first entry is chunk 19, the
		// window's start.
		assertEquals(19000, manifest.getFirstEntry(9).getStartTimecode());
	}

	@Test
	public void chunkWrittenToTheStoreFolderReadsBack() throws Exception
	{
		DvrDefaultFileSystem fs = new DvrDefaultFileSystem();
		fs.init(null, tmp.getRoot().getAbsolutePath(), "app/stream");
		// init only names the folder, which does not exist until createFileSystem.
		assertFalse(fs.doesFileSystemExist());
		assertTrue(fs.createFileSystem());
		assertTrue(fs.createContainer("0000"));

		// (byte)i wraps every 256 values, so the 3000 bytes differ along the file and a misplaced
		// block would not compare equal.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(null, null, DvrDefaultChunkWriter.class.getName(), fs, "0000/chunk0");
		writer.open();
		writer.write(data, 0, data.length);
		writer.close();

		assertArrayEquals(new String[] { "0000" }, fs.listContainers());
		assertEquals(data.length, fs.getSize("0000/chunk0"));
		byte[] back = DvrChunkReaderUtils.readChunkFile(DvrChunkReaderFactory.createInstance(null, null, DvrDefaultChunkReader.class.getName(), fs, "0000/chunk0"));
		assertArrayEquals(data, back);

		// The chunk file is removed before its container.
		assertTrue(fs.delete("0000", "chunk0"));
		assertTrue(fs.delete("0000"));
		assertEquals(0, fs.listContainers().length);
	}

	// The chunk header's MP4 box names are hidden strings (""), which MP4FragmentWriter.stopAtom can't
	// write: the header fails (the error is logged) and the chunk is not made from the packets.
	@Test(expected = NullPointerException.class)
	public void videoPacketsMakeNoChunkWhileTheBoxNamesAreHidden()
	{
		DvrPacketHolder group = new DvrPacketHolder();
		group.setType(9);
		group.setCodec(7);
		AMFPacket packet = new AMFPacket(9, 0, 105);
		packet.getData()[0] = 0x17;
		packet.setAbsTimecode(1000);
		// 1000 ms in 90 kHz units is 90000.
		group.addHolder(new DvrPacketHolder(packet, 9, 7, false, 1000, 1000 * 90));
		new DvrPacketConverter().createDvrVideoChunk(5000, 1, 80, group);
	}

	// Reload after a restart, as DvrStreamManagerBase.loadArchivedStore runs it. The persister's text
	// writer class, the chunk group folder and the manifest names are hidden (""): no manifest file is
	// written, and the main manifest's name is the store folder itself, which the persister deletes
	// while it is empty. The reader then finds no main manifest and loads nothing back.
	@Test
	public void persistedManifestReloadsNothingWhileTheManifestNamesAreHidden()
	{
		DvrDefaultFileSystem fs = new DvrDefaultFileSystem();
		fs.init(null, tmp.getRoot().getAbsolutePath(), "app/stream");
		assertTrue(fs.createFileSystem());
		IDvrStreamStore store = store(10);
		DvrManifestPersister persister = new DvrManifestPersister();
		persister.init(null, fs, store);
		manifest = new DvrPersistedManifest(store, persister);
		manifest.initialize();
		manifest.addToManifest(Arrays.asList(videoEntry(0, 0, 1000), videoEntry(1, 1000, 2000)));
		// Adding entries makes no container in the file system.
		assertEquals(0, fs.listContainers().length);
		manifest.refreshManifest();
		assertFalse(fs.doesFileSystemExist());

		DvrManifestReader reader = new DvrManifestReader(fs, null);
		assertFalse(reader.loadManifestFromFileSystem());
		assertNull(reader.getMainManifestInfo());
		assertTrue(reader.getManifest().getRecordedEntries(9).isEmpty());
		// Only the reload is empty. The in-memory manifest still holds both entries.
		assertEquals(2, manifest.getRecordedEntries(9).size());
	}
}
