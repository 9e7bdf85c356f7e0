/* Stand-in for the manager's static event: a source, optionally cancelable by a listener. */
package com.dranotix.commoncore.util;

public class StaticEvent
{
	private final Object source;
	private final boolean cancelable;
	private boolean canceled;

	public StaticEvent(Object source, boolean cancelable)
	{
		this.source = source;
		this.cancelable = cancelable;
	}

	public Object getSource()
	{
		return source;
	}

	public boolean isCancelable()
	{
		return cancelable;
	}

	public void setCanceled(boolean canceled)
	{
		this.canceled = canceled;
	}

	public boolean isCanceled()
	{
		return canceled;
	}
}
