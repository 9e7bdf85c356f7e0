/* Stand-in for the manager's status utilities: builds a Status after the pre-text listeners have filled it in. */
package com.dranotix.manager.core.util;

import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.StaticEventListenerList;

public class StatusUtilities
{
	private static final StaticEventListenerList preTextListeners = new StaticEventListenerList();

	public static void addPreTextStatusListenerList(StaticEventListener l)
	{
		preTextListeners.add(l);
	}

	/** A fresh Status, passed to the pre-text listeners to fill in. */
	public static Status getStatus()
	{
		Status s = new Status();
		preTextListeners.fire(s, false);
		return s;
	}
}
