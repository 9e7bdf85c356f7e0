/* Stand-in for the manager's alert engine: a poke or inline update is only counted and timed. */
package com.dranotix.manager.core.alerts;

import java.util.concurrent.atomic.AtomicInteger;

public class Alerts
{
	private static final AtomicInteger pokes = new AtomicInteger();
	private static final AtomicInteger inlineUpdates = new AtomicInteger();
	private static volatile long lastTime;

	public static void poke()
	{
		pokes.incrementAndGet();
		lastTime = System.currentTimeMillis();
	}

	public static void inlineUpdate()
	{
		inlineUpdates.incrementAndGet();
		lastTime = System.currentTimeMillis();
	}

	public static int getPokeCount()
	{
		return pokes.get();
	}

	public static int getInlineUpdateCount()
	{
		return inlineUpdates.get();
	}

	/** Time (epoch ms) of the last poke or inline update, 0 when none. */
	public static long getLastTime()
	{
		return lastTime;
	}
}
