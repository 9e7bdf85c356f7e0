/* Stand-in for the manager's wakeable thread: snooze sleeps up to ms or until wake(). */
package com.dranotix.commoncore.util.threads;

public class WakeableThread extends Thread
{
	private final Object lock = new Object();
	private boolean woken;

	public WakeableThread()
	{
		super();
	}

	/** Sleeps up to ms, or returns early when wake() is or was called since the last snooze. */
	public void snooze(long ms)
	{
		long deadline = System.currentTimeMillis() + ms;
		synchronized (lock)
		{
			try
			{
				long left = ms;
				while (!woken && left > 0)
				{
					lock.wait(left);
					left = deadline - System.currentTimeMillis();
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			woken = false;
		}
	}

	public void wake()
	{
		synchronized (lock)
		{
			woken = true;
			lock.notifyAll();
		}
	}
}
