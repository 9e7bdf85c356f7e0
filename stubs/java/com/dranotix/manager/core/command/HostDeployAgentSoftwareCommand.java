/* Stand-in for the manager's deploy command: marks the hosts for agent deployment (state 1) and fires its listeners. */
package com.dranotix.manager.core.command;

import java.sql.SQLException;
import java.util.List;

import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.StaticEventListenerList;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;

public class HostDeployAgentSoftwareCommand extends Command
{
	private static final StaticEventListenerList listeners = new StaticEventListenerList();

	private final List<Integer> hostIDs;

	public HostDeployAgentSoftwareCommand(List<Integer> hostIDs, ClientSession session)
	{
		// the session (who asked) is not recorded by the stand-in
		this.hostIDs = hostIDs;
	}

	public static void addDeployAgentSoftwareListener(StaticEventListener l)
	{
		listeners.add(l);
	}

	@Override
	public void execute() throws Exception
	{
		setAgentDeploymentState(hostIDs, 1);
		listeners.fire(this, false);
	}

	/** Sets AgentDeploymentState of the given hosts (none: no change). */
	static void setAgentDeploymentState(List<Integer> hostIDs, int state) throws SQLException
	{
		if (hostIDs == null || hostIDs.isEmpty())
		{
			return;
		}
		Values v = new Values();
		v.add("AgentDeploymentState", Types.INTEGER, state);
		HostPeer.doUpdate(v, new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()));
	}
}
