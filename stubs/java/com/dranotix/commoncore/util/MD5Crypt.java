/* Stand-in for the manager's MD5-crypt password hashing (commons-codec Md5Crypt). */
package com.dranotix.commoncore.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.Md5Crypt;

public class MD5Crypt
{
	/** A "$1$salt$hash" string with a random salt. */
	public static String crypt(String password)
	{
		return Md5Crypt.md5Crypt(password.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean verify(String password, String cryptString)
	{
		if (password == null || cryptString == null)
		{
			return false;
		}
		try
		{
			return Md5Crypt.md5Crypt(password.getBytes(StandardCharsets.UTF_8), cryptString).equals(cryptString);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}
