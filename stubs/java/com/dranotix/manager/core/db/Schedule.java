/* Stand-in for the manager's persistent class Schedule (table schedules). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class Schedule extends PersistentObject
{
	public Schedule()
	{
		super("schedules", "ScheduleID");
	}
}
