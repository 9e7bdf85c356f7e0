/* Stand-in for the manager's persistent class ScheduledTask (table scheduledtasks). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

import java.util.Calendar;
import java.util.Date;

public class ScheduledTask extends PersistentObject
{
	/** Set by the plug-in; the stand-in manager has no customer accounts to check. */
	public static boolean ALLOW_ONLINE_TASKS_WITHOUT_CUSTOMER_ACCOUNT = false;

	public ScheduledTask()
	{
		super("scheduledtasks", "ScheduledTaskID");
	}

	public Integer getScheduledTaskID()
	{
		return getInteger("ScheduledTaskID");
	}

	public String getName()
	{
		return getPropertyAsString("Name");
	}

	public void setName(String name)
	{
		setProperty("Name", name);
	}

	public Integer getType()
	{
		return getInteger("Type");
	}

	public void setType(int type)
	{
		setProperty("Type", type);
	}

	public void setFrequency(int frequency)
	{
		setProperty("Frequency", frequency);
	}

	public void setTime(Date time)
	{
		setProperty("Time", time);
	}

	public void setSchedule(String schedule)
	{
		setProperty("Schedule", schedule);
	}

	public String getPath()
	{
		return getPropertyAsString("Path");
	}

	public boolean getAutoApplyDSRU()
	{
		return getBoolean("AutoApplyDSRU");
	}

	public Date getNextRunTime()
	{
		return getDate("NextRunTime");
	}

	public void setLastRunTime(Date d)
	{
		setProperty("LastRunTime", d);
	}

	/**
	 * The first time after now on the task's schedule: Frequency 1 = hourly, 2 = daily, 3 = weekly,
	 * counted from Time (hour and minute, and for weekly the day of the week); anything else = not again.
	 */
	public void setNextRunTime()
	{
		int frequency = getInt("Frequency");
		if (frequency < 1 || frequency > 3)
		{
			setProperty("NextRunTime", null);
			return;
		}
		int field = new int[] { Calendar.HOUR_OF_DAY, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR }[frequency - 1];
		long period = new long[] { 3600000L, 86400000L, 604800000L }[frequency - 1];
		long now = System.currentTimeMillis();
		Calendar next = Calendar.getInstance();
		next.setTime(getDate("Time") == null ? new Date(now) : getDate("Time"));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// whole periods first, then step to the first run after now
		next.add(field, (int) ((now - next.getTimeInMillis()) / period));
		while (next.getTimeInMillis() > now)
		{
			next.add(field, -1);
		}
		while (next.getTimeInMillis() <= now)
		{
			next.add(field, 1);
		}
		setProperty("NextRunTime", next.getTime());
	}
}
