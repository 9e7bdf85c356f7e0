/* Stand-in for the manager's agent protocol: the agent state of a host comes from the manager property agentState.<hostname>. */
package com.dranotix.manager.core.protocol.session;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.general.AgentState;

public class CommandProtocolSession
{
	/** The AgentState named by agentState.<hostname> (default NO_AGENT); an unknown name throws IllegalArgumentException. */
	public static AgentState getAgentStateOnHost(String hostname)
	{
		return AgentState.valueOf(ManagerGlobals.getProperty("agentState." + hostname, "NO_AGENT").trim());
	}
}
