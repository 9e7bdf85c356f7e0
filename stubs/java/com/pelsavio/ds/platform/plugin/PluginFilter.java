/* Stand-in for the security manager's plug-in API: the list of plug-in HTTP filters the web server runs, in order. */
package com.pelsavio.ds.platform.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginFilter
{
	private static final List<AbstractHTTPFilter> filters = new CopyOnWriteArrayList<AbstractHTTPFilter>();

	public static void addHTTPFilter(AbstractHTTPFilter filter)
	{
		filters.add(filter);
	}

	public static List<AbstractHTTPFilter> getFilters()
	{
		return filters;
	}
}
