/*
 * Start task that connects the plugin to host and scheduler events. Agent deploy and undeploy
 * commands request the SDK-sessions task, the status listener fills in deploying and undeploying
 * counts from MonitorDeploymentsTask, and a hosts-screen sync triggers host synchronization. Three
 * scheduled-task interceptors and an agent-initiated-activation handler are also registered.
 * Registration happens each time run() is called.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.StaticEvent;
import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.manager.core.command.HostDeployAgentSoftwareCommand;
import com.dranotix.manager.core.command.HostUndeployAgentSoftwareCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.ScheduledTaskJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterSessionForAgentInitiated;
import com.dranotix.manager.core.util.Status;
import com.dranotix.manager.core.util.StatusUtilities;
import com.dranotix.manager.webclient.screens.HostsBean;

/**
 * Registers listeners for IDF's plugin.
 */
public class RegisterListenersTask extends PluginStartTask {

	/**
	 * The backup interceptor is added first of the three, and it can cancel the scheduled-task
	 * event it handles.
	 */
	@Override
	public void run() throws Exception {

		/**
		 * Listeners to handle synchronize threads
		 */
		HostDeployAgentSoftwareCommand.addDeployAgentSoftwareListener(new StaticEventListener() {
			// Deploy and undeploy share this reaction, so both changes lead to the same
			// SDK-sessions request.
			public void eventFired(StaticEvent e) throws Exception {
				Plugin.runStartSDKSessionsTaskSoon();
			}
		});

		HostUndeployAgentSoftwareCommand.addUndeployAgentSoftwareListener(new StaticEventListener() {
			public void eventFired(StaticEvent e) throws Exception {
				Plugin.runStartSDKSessionsTaskSoon();
			}
		});

		StatusUtilities.addPreTextStatusListenerList(new StaticEventListener() {
			public void eventFired(StaticEvent e) throws Exception {

				// Events whose source is not a Status are ignored.
				if (e.getSource() != null && e.getSource() instanceof Status) {
					Status s = (Status) e.getSource();
					s.setDeploying(MonitorDeploymentsTask.deployCount());
					s.setUndeploying(MonitorDeploymentsTask.undeployCount());
				}
			}
		});

		HostsBean.addSyncListener(new StaticEventListener() {
			public void eventFired(StaticEvent e) throws Exception {
				// Unlike the deploy listeners, a sync request asks for the host synchronization
				// task now rather than soon.
				Plugin.runHostSynchronizeTaskNow();
			}
		});

		/**
		 * Register listener to enable backups to SQL Server
		 */
		ScheduledTaskJobScheduler.addScheduledTaskInterceptorListener(new ScheduledTaskBackupHandler());

		/**
		 * Register listener to announce new security updates
		 */
		ScheduledTaskJobScheduler.addScheduledTaskInterceptorListener(new ScheduledTaskSecurityUpdateHandler());

		/**
		 * Register listener to announce new client plugin downloads
		 */
		ScheduledTaskJobScheduler.addScheduledTaskInterceptorListener(new ScheduledTaskDownloadClientPluginsHandler());
		
		/**
		 * Register listener to assist with agent-initiated activation
		 */
		HostUpdaterSessionForAgentInitiated.addAiaTargetHostListenerListList(new AgentInitiatedActivationTargetHostHandler());
		
	}

}
