/* Stand-in for the security manager's plug-in API: the base class a plug-in extends. */
package com.pelsavio.ds.platform.plugin;

public abstract class AbstractPlugin
{
	protected PluginContext context;

	public AbstractPlugin()
	{
	}

	public void init(PluginContext context)
	{
		this.context = context;
	}

	public void stop()
	{
	}

	public abstract void start();

	public abstract void handleEvent(PluginEvent event);
}
