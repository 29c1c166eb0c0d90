/*
 * Checks PlaylistCursor's state with no stream around it: the interrupt and hit-end flags bounded
 * by enterReader and leaveReader, the remembered codec configs, and timecode tracking with
 * fast-play scaling.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.FastPlaySettings;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void interruptStopsOnlyTheRunningPassAndNeverBlocksTheNextOne()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setInterruptPlay(); // a seek while no pass runs
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.getWriteResults().setHitEnd(true);
		cursor.setInterruptPlay(); // a seek during the pass
		// A seek breaks the loop only between enterReader and leaveReader.
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader(); // the pass after a seek does not see the old end
		assertFalse(cursor.getWriteResults().isHitEnd());
	}

	@Test
	public void codecConfigIsSentAgainOnlyWhenItChangesOrWasCleared()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// The first call stores the config and returns false. Only a byte-equal repeat gives true,
		// and a different config replaces the stored one.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		cursor.setLastVideoCodecConfig(null); // a new item starts
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		assertFalse(cursor.compareAndSetAudioCodecConfig(new byte[] {1, 3}));
	}

	@Test
	public void lastTimecodeFollowsEveryPacketTypeAndFastPlayScalesIt()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setLastTC(1000);
		cursor.setLastVideoTC(1400);
		cursor.setLastAudioTC(1300);
		// The result is 1400, not the 1300 set last: the largest of the three.
		assertEquals(1400, cursor.getLastTC());
		assertEquals(1400, cursor.getLastTCAdj());
		assertEquals(5000, cursor.calcTCAdj(5000));

		FastPlaySettings fastPlay = new FastPlaySettings();
		fastPlay.setMultiplier(4.0);
		fastPlay.setStartTC(1000);
		cursor.setFastPlaySettings(fastPlay);
		// Fast play gives start + |tc − start| / multiplier. For 5000 that is 1000 + 4000 / 4 =
		// 2000; for 0 it is 1000 + 1000 / 4 = 1250.
		assertEquals(2000, cursor.calcTCAdj(5000));
		assertEquals(1250, cursor.calcTCAdj(0)); // rewinding also moves the play time on
		cursor.setLastVideoFastTC(1000);
		cursor.incLastVideoFastTC(1000);
		// Under fast play the adjusted last time is the video fast time, 1000 + 1000.
		assertEquals(2000, cursor.getLastTCAdj());
	}
}
