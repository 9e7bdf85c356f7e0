/* Stand-in for the manager's date helpers (java.text formats in the default locale; the ResourceManager is not used). */
package com.dranotix.commoncore.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import com.dranotix.commoncore.resources.ResourceManager;

public class DateUtilities
{
	public static String getDatetimeWithSeconds(ResourceManager rm, Date d)
	{
		return (d == null) ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(d);
	}

	public static String getDate(ResourceManager rm, Date d)
	{
		return (d == null) ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
	}

	public static String getDatetime(Date d)
	{
		return (d == null) ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(d);
	}

	/** The next local midnight, or d itself when it is a midnight. */
	public static Date roundUpToNearestDay(Date d)
	{
		if (d == null)
		{
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTime().before(d))
		{
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return c.getTime();
	}
}
