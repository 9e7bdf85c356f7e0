/* Stand-in for the manager's zip helpers. */
package com.dranotix.commoncore.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtilities
{
	/** Buffer size used when a zip entry does not tell its uncompressed size. */
	public static final int DEFAULT_UNCOMPRESSED_BUFFER_SIZE = 64 * 1024 * 1024;

	/** The first file entry of the zip. */
	public static ZipFile unzip(byte[] zip) throws IOException
	{
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				if (!entry.isDirectory())
				{
					return new ZipFile(entry.getName(), in.readAllBytes());
				}
			}
		}
		throw new IOException("The zip holds no file");
	}

	public static class ZipFile
	{
		private final String fileName;
		private final byte[] file;

		public ZipFile(String fileName, byte[] file)
		{
			this.fileName = fileName;
			this.file = file;
		}

		public String getFileName()
		{
			return fileName;
		}

		public byte[] getFile()
		{
			return file;
		}
	}
}
