/*
 * A single-method callback that receives a File through onFile.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
