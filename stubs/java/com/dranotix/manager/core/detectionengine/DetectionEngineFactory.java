/* Stand-in for the manager's detection engine: a refresh is only counted and timed. */
package com.dranotix.manager.core.detectionengine;

public class DetectionEngineFactory
{
	private static volatile long lastRefresh;
	private static volatile int refreshCount;

	public static synchronized void refresh(boolean force)
	{
		lastRefresh = System.currentTimeMillis();
		refreshCount++;
	}

	/** Time (epoch ms) of the last refresh, 0 when none. */
	public static long getLastRefresh()
	{
		return lastRefresh;
	}

	public static int getRefreshCount()
	{
		return refreshCount;
	}
}
