/* Stand-in for the manager's alert engine: it has no alerts to recalculate, so a poke or inline update does nothing. */
package com.dranotix.manager.core.alerts;

public class Alerts
{
	public static void poke()
	{
	}

	public static void inlineUpdate()
	{
	}
}
