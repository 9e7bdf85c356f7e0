/* Stand-in for the manager's standard (product) header tag: whether pages always hide it. */
package com.dranotix.manager.webclient.localtags;

public class StandardHeaderTag
{
	private static volatile boolean alwaysHideStandardHeader = false;

	public static boolean isAlwaysHideStandardHeader()
	{
		return alwaysHideStandardHeader;
	}

	public static void setAlwaysHideStandardHeader(boolean b)
	{
		alwaysHideStandardHeader = b;
	}
}
