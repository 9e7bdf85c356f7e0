/* Stand-in for the manager's host states (the hosts.StateCode values). */
package com.dranotix.manager.core.db.general;

public enum HostState
{
	UNMANAGED(0);

	private final int state;

	HostState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}
}
