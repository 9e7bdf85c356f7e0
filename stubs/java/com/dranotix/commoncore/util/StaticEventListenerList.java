/* Stand-in for the manager's static event listener list: fires one event to each listener in order. */
package com.dranotix.commoncore.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaticEventListenerList
{
	private static final Log log = LogFactory.getLog(StaticEventListenerList.class);

	private final List<StaticEventListener> listeners = new CopyOnWriteArrayList<StaticEventListener>();

	public void add(StaticEventListener l)
	{
		listeners.add(l);
	}

	/** Fires a new event; true when a listener canceled it (no further listener is then called). */
	public boolean fire(Object source, boolean cancelable)
	{
		StaticEvent e = new StaticEvent(source, cancelable);
		for (StaticEventListener l : listeners)
		{
			try
			{
				l.eventFired(e);
			}
			catch (Exception ex)
			{
				log.error("Event listener " + l + " threw an exception", ex);
			}
			if (cancelable && e.isCanceled())
			{
				return true;
			}
		}
		return false;
	}
}
