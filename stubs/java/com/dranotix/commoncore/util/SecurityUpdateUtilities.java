/* Stand-in for the maker's security update container: "IDFSU<n>\n" + comment + "\n" + payload, not encrypted. */
package com.dranotix.commoncore.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SecurityUpdateUtilities
{
	/** Reads a format-n container. */
	public static SecurityUpdateWrapper decrypt(byte[] b, int n)
	{
		byte[] header = header(n);
		if (b.length < header.length || !Arrays.equals(Arrays.copyOf(b, header.length), header))
		{
			throw new IllegalArgumentException("Not a format " + n + " security update");
		}
		int end = header.length;
		while (end < b.length && b[end] != '\n')
		{
			end++;
		}
		if (end == b.length)
		{
			throw new IllegalArgumentException("Security update has no end of comment");
		}
		String comment = new String(b, header.length, end - header.length, StandardCharsets.UTF_8);
		return new SecurityUpdateWrapper(Arrays.copyOfRange(b, end + 1, b.length), comment);
	}

	/** Writes a format-n container. */
	public static byte[] encrypt(SecurityUpdateWrapper w, int n)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header(n));
		out.writeBytes(w.getComment().getBytes(StandardCharsets.UTF_8));
		out.write('\n');
		out.writeBytes(w.getBytes());
		return out.toByteArray();
	}

	private static byte[] header(int n)
	{
		return ("IDFSU" + n + "\n").getBytes(StandardCharsets.US_ASCII);
	}

	public static class SecurityUpdateWrapper
	{
		private final byte[] bytes;
		private final String comment;

		public SecurityUpdateWrapper(byte[] bytes, String comment)
		{
			this.bytes = bytes;
			this.comment = comment;
		}

		public byte[] getBytes()
		{
			return bytes;
		}

		public String getComment()
		{
			return comment;
		}
	}
}
