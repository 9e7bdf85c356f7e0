/* Stand-in for the manager's hosts screen bean: the "Synchronize" command fires the sync listeners. */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.StaticEventListenerList;

public class HostsBean
{
	private static final StaticEventListenerList syncListeners = new StaticEventListenerList();

	public static void addSyncListener(StaticEventListener l)
	{
		syncListeners.add(l);
	}

	public static void sync()
	{
		syncListeners.fire(HostsBean.class, false);
	}
}
