/* Stand-in for the manager's main page header tag: whether the header shows the help link. */
package com.dranotix.manager.webclient.localtags;

public class MainHeaderTag
{
	private static volatile boolean showHelp = false;

	public static boolean isShowHelp()
	{
		return showHelp;
	}

	public static void setShowHelp(boolean b)
	{
		showHelp = b;
	}
}
