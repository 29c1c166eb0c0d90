/*
 * Round-trips fragment atoms through the atom tree. MP4FragmentWriter writes mfhd, tfhd and the
 * duration uuid atom back to back into one buffer. AtomBytesToTree parses them into three
 * children, AtomDetailParser decodes each field, and AtomTreeToBytes must rebuild the exact bytes.
 * A hand-built trun shows that a per-sample record holds only the fields its flags select.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class AtomTreeTest
{
	// a fragment header as MP4FragmentWriter writes it reads back field for field and turns back into the same bytes
	@Test
	public void fragmentAtomsReadBackAndRewriteByteExact()
	{
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.sequenceNumber = 7;
		media.trackId = 2;
		// tfhd flag 0x08 means a default sample duration is present and 0x20 means default sample
		// flags are; with no default-size flag, the size reads back as -1.
		media.tfhdFlags = 0x08 | 0x20;
		media.tfhdDefaultSampleDuration = 3003;
		media.tfhdDefaultSampleFlags = 0x01010000;
		media.startTimecode = 90000L;
		media.duration = 20000000L;

		byte[] data = new byte[256];
		// Each writer puts its atom at pos and returns the position just after it, so the next
		// atom follows directly.
		int pos = MP4FragmentWriter.writeAtomMFHD(data, 0, context, media);
		pos = MP4FragmentWriter.writeAtomTFHD(data, pos, context, media);
		pos = MP4FragmentWriter.writeAtomUUIDDuration(data, pos, context, media);
		// Trimmed to the written length, so that the parser sees only the three atoms and no
		// trailing zeros.
		byte[] fragment = new byte[pos];
		System.arraycopy(data, 0, fragment, 0, pos);

		IAtom root = new AtomBytesToTree().bytesToAtoms(fragment);
		assertEquals(3, root.getAtoms().size());
		assertEquals(7, AtomDetailParser.parseMfhdAtom(root.getAtoms().get(0)).sequence);
		TfhdData tfhd = AtomDetailParser.parseTfhdAtom(root.getAtoms().get(1));
		assertEquals(2, tfhd.trackId);
		assertEquals(3003, tfhd.defaultSampleDuration);
		assertEquals(0x01010000, tfhd.defaultSampleFlags);
		assertEquals(-1, tfhd.defaultSampleSize);
		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(root.getAtoms().get(2));
		assertEquals(90000L, duration.startTime);
		assertEquals(20000000L, duration.duration);

		assertArrayEquals(fragment, new AtomTreeToBytes().toBytes(root));
	}

	// trun: the optional fields of each sample follow the flags
	@Test
	public void trunRecordsFollowTheFlags()
	{
		// Version 0 with flags 0x000b01: 0x001 data offset, 0x100 duration, 0x200 size and 0x800
		// composition offset, so each record is 12 bytes of duration, size and cts.
		byte[] trun = {0, 0, 0x0b, 0x01, 0, 0, 0, 2, 0, 0, 0, 100, // flags: data offset, duration, size, cts; 2 samples; offset 100
			0, 0, 0x0b, (byte) 0xb8, 0, 0, 0x10, 0, 0, 0, 0, 0,
			0, 0, 0x0b, (byte) 0xb8, 0, 0, 0x02, 0, 0, 0, 0x0b, (byte) 0xb8};
		Atom atom = new Atom("trun");
		atom.setData(trun);
		TrunData data = AtomDetailParser.parseTrunAtom(atom);
		assertEquals(100, data.dataOffset);
		// Flag 0x004 is absent, so no first-sample flags are read and the field stays -1.
		assertEquals(-1, data.firstSampleFlags);
		assertEquals(2, data.records.size());
		// The second record has 0x0bb8 = 3000 for duration and cts and 0x0200 = 512 for size.
		assertEquals(3000, data.records.get(1).duration);
		assertEquals(0x200, data.records.get(1).size);
		assertEquals(3000, data.records.get(1).ctts);
		// The length is the 8-byte atom header plus 36 data bytes, which is 44.
		assertEquals(8 + trun.length, atom.getAtomLength());
	}
}
