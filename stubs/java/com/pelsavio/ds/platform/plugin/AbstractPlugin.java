/* Stand-in for the security manager's plug-in API: the base class a plug-in extends. */
package com.pelsavio.ds.platform.plugin;

public abstract class AbstractPlugin
{
	public void init(PluginContext context)
	{
	}

	public void stop()
	{
	}

	public abstract void start();
}
