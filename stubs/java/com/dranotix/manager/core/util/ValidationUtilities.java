/* Stand-in for the manager's validation settings. */
package com.dranotix.manager.core.util;

public class ValidationUtilities
{
	private static volatile boolean strictHostnameValidation = true;

	public static void setStrictHostnameValidation(boolean b)
	{
		strictHostnameValidation = b;
	}

	public static boolean isStrictHostnameValidation()
	{
		return strictHostnameValidation;
	}
}
