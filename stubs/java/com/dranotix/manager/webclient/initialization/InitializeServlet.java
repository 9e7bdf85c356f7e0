/* Stand-in for the manager's initialization servlet: whether the manager has finished initializing. */
package com.dranotix.manager.webclient.initialization;

public class InitializeServlet
{
	private static volatile boolean initialized = false;

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static void setInitialized(boolean b)
	{
		initialized = b;
	}
}
