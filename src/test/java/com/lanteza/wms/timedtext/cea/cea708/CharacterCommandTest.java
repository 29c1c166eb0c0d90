package com.lanteza.wms.timedtext.cea.cea708;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CharacterCommandTest
{
	// the music note is the basic set's 0x7F, not the extended set's 0x7F (a box corner)
	@Test
	public void musicNoteIsBasicSetCharacter()
	{
		assertArrayEquals(new byte[] {0x7F}, new CharacterCommand('\u266A').getCommandBytes());
	}
}
