/* Stand-in for the manager's undeploy command: marks the hosts for agent undeployment (state 5) and fires its listeners. */
package com.dranotix.manager.core.command;

import java.util.List;

import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.StaticEventListenerList;
import com.dranotix.manager.core.db.ClientSession;

public class HostUndeployAgentSoftwareCommand extends Command
{
	private static final StaticEventListenerList listeners = new StaticEventListenerList();

	private final List<Integer> hostIDs;

	public HostUndeployAgentSoftwareCommand(List<Integer> hostIDs, ClientSession session)
	{
		// the session (who asked) is not recorded by the stand-in
		this.hostIDs = hostIDs;
	}

	public static void addUndeployAgentSoftwareListener(StaticEventListener l)
	{
		listeners.add(l);
	}

	@Override
	public void execute() throws Exception
	{
		HostDeployAgentSoftwareCommand.setAgentDeploymentState(hostIDs, 5);
		listeners.fire(this, false);
	}
}
