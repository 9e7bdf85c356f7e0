/* Stand-in for the manager's agent-initiated activation: fires the target-host listeners with the request's headers. */
package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import java.util.Map;
import java.util.TreeMap;

import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.StaticEventListenerList;
import com.dranotix.manager.core.db.Host;

public class HostUpdaterSessionForAgentInitiated
{
	private static final StaticEventListenerList listeners = new StaticEventListenerList();

	public static void addAiaTargetHostListenerListList(StaticEventListener l)
	{
		listeners.add(l);
	}

	/** Fires the listeners with the headers (names case-insensitive); a listener may set targetHost. */
	public static AgentInitiatedActivationTargetHostInfo activate(Map<String, String> headers)
	{
		AgentInitiatedActivationTargetHostInfo info = new AgentInitiatedActivationTargetHostInfo(headers);
		listeners.fire(info, false);
		return info;
	}

	public static class AgentInitiatedActivationTargetHostInfo
	{
		public Map<String, String> userHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public Host targetHost;

		AgentInitiatedActivationTargetHostInfo(Map<String, String> headers)
		{
			userHeaders.putAll(headers);
		}

		@Override
		public String toString()
		{
			return "headers=" + userHeaders + ", targetHost=" + (targetHost == null ? null : targetHost.getHostID());
		}
	}
}
