/* Stand-in for the manager's started servlet: when the manager finished starting (0 until then). */
package com.dranotix.manager.webclient.initialization;

public class StartedServlet
{
	private static volatile long started = 0L;

	public static long getStarted()
	{
		return started;
	}

	public static void setStarted(long t)
	{
		started = t;
	}
}
