/* Stand-in for the manager's scheduler: a poke is only counted per job scheduler type. */
package com.dranotix.manager.core.scheduler;

import java.util.EnumMap;
import java.util.Map;

import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;

public class Scheduler
{
	private static final Map<JobScheduler.Type, Integer> pokes = new EnumMap<JobScheduler.Type, Integer>(JobScheduler.Type.class);

	public static synchronized void poke(JobScheduler.Type type, Object argument)
	{
		pokes.merge(type, 1, Integer::sum);
	}

	public static synchronized int getPokeCount(JobScheduler.Type type)
	{
		return pokes.getOrDefault(type, 0);
	}
}
