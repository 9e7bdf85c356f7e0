/* Stand-in for the platform's plug-in resource factory: a plug-in override bundle first, then the requested one. */
package com.pelsavio.ds.platform.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.dranotix.commoncore.resources.ResourceManagerFactory;

public class PluginResourceManagerFactory implements ResourceManagerFactory
{
	private final HashMap<String, String> overrides;

	public PluginResourceManagerFactory(HashMap<String, String> overrides)
	{
		this.overrides = overrides;
	}

	public List<String> getBundleNames(String baseName)
	{
		List<String> names = new ArrayList<String>();
		String override = overrides.get(baseName);
		if (override != null)
		{
			names.add(override);
		}
		names.add(baseName);
		return names;
	}
}
