/* Stand-in for the manager's job scheduler kinds. */
package com.dranotix.manager.core.scheduler.jobschedulers;

public class JobScheduler
{
	public enum Type
	{
		HOST
	}
}
