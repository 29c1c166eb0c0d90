package com.lanteza.wms.authentication.file;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class AuthenticationPasswordFileToolTest
{
	// the tool's options are built when the class loads; it opens only a password file that exists
	@Test
	public void toolLoadsAndOpensOnlyAnExistingPasswordFile() throws Exception
	{
		File file = File.createTempFile("passwords", ".txt");
		file.deleteOnExit();
		assertNotNull(AuthenticationPasswordFileTool.createFromFile(file));
		file.delete();
		try
		{
			AuthenticationPasswordFileTool.createFromFile(file);
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	// the file holds one user a line in whitespace-split columns: a password with a space is refused, not written
	@Test
	public void addUserRefusesAPasswordWithASpace() throws Exception
	{
		File file = File.createTempFile("passwords", ".txt");
		file.deleteOnExit();
		assertFalse(AuthenticationPasswordFileTool.createFromFile(file).addUser("bob", "my secret", null, Arrays.asList("admin"), null));
		assertEquals(0, file.length());
	}
}
