/* Stand-in for the manager's file helpers. */
package com.dranotix.commoncore.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtilities
{
	public static byte[] getFileContents(File f) throws IOException
	{
		return Files.readAllBytes(f.toPath());
	}
}
