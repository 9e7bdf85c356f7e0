/* Stand-in for the manager's module status: the licence state stays unlicensed, so there is nothing to recalculate. */
package com.dranotix.manager.core.util;

public class ModuleUtilities
{
	public static void recalculateModuleStatus()
	{
	}
}
