/* Stand-in for the manager's module status: a recalculation is only counted and timed (the licence state stays unlicensed). */
package com.dranotix.manager.core.util;

public class ModuleUtilities
{
	private static volatile int recalculations;
	private static volatile long lastRecalculation;

	public static synchronized void recalculateModuleStatus()
	{
		recalculations++;
		lastRecalculation = System.currentTimeMillis();
	}

	public static int getRecalculationCount()
	{
		return recalculations;
	}

	/** Time (epoch ms) of the last recalculation, 0 when none. */
	public static long getLastRecalculation()
	{
		return lastRecalculation;
	}
}
