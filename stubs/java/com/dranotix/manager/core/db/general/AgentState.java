/* Stand-in for the manager's agent states (what an agent reports; the hosts.AgentStateCode values). */
package com.dranotix.manager.core.db.general;

public enum AgentState
{
	UNKNOWN(0),
	NO_AGENT(1),
	INSTALLED(2),
	NEUTRAL(3),
	ACTIVATED(4),
	HAS_DSM_CERT(5),
	OTHER_DSM_AGENT(6),
	/** Agent still starting up, installing, or activating: codes 100-199, 200-299, 300-399. */
	INITIALIZING(100),
	INSTALLING(200),
	ACTIVATING(300);

	private final int state;

	AgentState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}

	public static boolean isInInitialzationRange(int state)
	{
		return state >= 100 && state < 200;
	}

	public static boolean isInInstallationRange(int state)
	{
		return state >= 200 && state < 300;
	}

	public static boolean isInActivationRange(int state)
	{
		return state >= 300 && state < 400;
	}
}
