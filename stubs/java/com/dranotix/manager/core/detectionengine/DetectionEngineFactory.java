/* Stand-in for the manager's detection engine: there is no engine to reload, so a refresh does nothing. */
package com.dranotix.manager.core.detectionengine;

public class DetectionEngineFactory
{
	public static void refresh(boolean force)
	{
	}
}
