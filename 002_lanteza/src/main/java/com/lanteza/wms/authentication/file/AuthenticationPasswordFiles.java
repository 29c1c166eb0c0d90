/*
 * A process-wide cache holding one AuthenticationPasswordFile per absolute path, so callers that
 * name the same file share a single object. Lookups are synchronized, so each file is created only
 * once.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// one AuthenticationPasswordFile per path, shared by all authenticators
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public AuthenticationPasswordFile getPasswordFile(String path)
	{
		return getPasswordFile(new File(path));
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// A missing file gives null and is not cached, so a file created later is picked up on the
		// next call.
		if (!file.exists())
			return null;
		// The absolute path is the key, so relative and absolute names for the same file share one
		// entry.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
