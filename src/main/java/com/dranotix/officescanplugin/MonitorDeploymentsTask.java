/*
 * Polls hosts in the deployment and undeployment states, reads each host's status report file
 * through HostUtilities, and records the action as succeeded, failed or timed out. Static maps
 * hold the time each host was first seen pending; runAction uses them for timeouts and prunes
 * hosts that left the state, the startCurrently methods reset them and the count methods read
 * their sizes. Deploy hosts whose report needs a follow-up are sent a command through an SrvSDK
 * notification session and lose their report only once that send succeeds. A static fastMode flag,
 * set by setFastModeOn and cleared by run when nothing is pending, picks the run interval.
 */
package com.dranotix.officescanplugin;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.general.AgentState;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.SrvSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Monitors hosts in the software deployment and undeployment states.
 */
public class MonitorDeploymentsTask extends PluginScheduledTask {
	protected static Log log = LogFactory.getLog(MonitorDeploymentsTask.class);
	private static final Criteria critHostsInSoftwareDeployment;
	private static final Criteria critHostsInSoftwareUndeployment;
	
	/**
	 * Static, so the interval choice is shared between every instance and the static
	 * setFastModeOn.
	 */
	private static AtomicBoolean fastMode = new AtomicBoolean(false);
	/**
	 * Host ID to the millisecond time first seen pending; entries go when the report is consumed
	 * or the host leaves the state, and the map size is what deployCount returns.
	 */
	private static Map<Integer, Long> deploymentInitiated = new HashMap<Integer, Long>();
	private static Map<Integer, Long> undeploymentInitiated = new HashMap<Integer, Long>();

	//Add required properties to be populated, and fields to sort by
	static {
		critHostsInSoftwareDeployment = new Criteria();
		critHostsInSoftwareDeployment.orderBy("LastModified", Types.Type.TIMESTAMP, false);
		critHostsInSoftwareDeployment.where("AgentDeploymentState", Integer.valueOf(2));
		addPropertiesToPopulateForHostSelectCriteria(critHostsInSoftwareDeployment);
		
		critHostsInSoftwareUndeployment = new Criteria();
		critHostsInSoftwareUndeployment.orderBy("LastModified", Types.Type.TIMESTAMP, false);
		critHostsInSoftwareUndeployment.where("AgentDeploymentState", Integer.valueOf(6));
		addPropertiesToPopulateForHostSelectCriteria(critHostsInSoftwareUndeployment);
	}
	/**
	 * Only these three fields are populated, and they are the only Host fields runAction and
	 * sendClientCommand read.
	 */
	private static void addPropertiesToPopulateForHostSelectCriteria(Criteria crit) {
		crit.addPropertyToPopulate("HostID");
		crit.addPropertyToPopulate("Hostname");
		crit.addPropertyToPopulate("ExternalID");
	}
	
	@Override
	public long getMSBetweenRuns() {
		// Both interval lengths come from settings; the fast one applies until a run finds no host
		// in either state.
		if (fastMode.get()) {
			return Globals.getLongSetting("officeScanPlugin.checkInDeployStateFaseModeMS");
		} else {
			return Globals.getLongSetting("officeScanPlugin.checkDeployStateMS");
		}
	}
	
	@Override
	public void run() throws Exception {
		log.debug("Looking for work...");
		
		List<Host> deployHosts;
		List<Host> undeployHosts;
		try {
			deployHosts = HostPeer.doSelectNoHidden(critHostsInSoftwareDeployment);
			undeployHosts = HostPeer.doSelectNoHidden(critHostsInSoftwareUndeployment);
		} catch (Exception ex) {
			log.error("Unable to look for hosts in the deployment/undeployment state. This is most likely due to a lack of database access. Nothing further can be done. We will try again automatically in 1 hour.", ex);
			// Returning here leaves the maps and fastMode untouched, so every timeout keeps
			// counting from its original first-seen time.
			return;
		}
		
		// check for any undeploy files which correspond to clients not in the undeployment state
		Map<String, File> unexpectedUndeployIdToFileMap = HostUtilities.getUnexpectedUndeployIniFiles(undeployHosts); 
		// Stray undeploy files are matched to hosts by ExternalID, case-insensitively and
		// including hidden hosts; matches join this run's undeploy pass, and files with no host
		// are deleted.
		if (unexpectedUndeployIdToFileMap.size() > 0) {
			log.debug("Found the undeploy files for the following ids, will attempt to process these clients as being undeployed: " + unexpectedUndeployIdToFileMap);
			for (String id : unexpectedUndeployIdToFileMap.keySet()) {
				List<Host> hosts = HostPeer.doSelectWithHidden(new Criteria(new Where("ExternalID", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, id)));
				if (hosts.size() > 0) {
					// add them to the undeployHosts list
					undeployHosts.addAll(hosts);
				} else {
					File ini = unexpectedUndeployIdToFileMap.get(id);
					log.info("Could not find host with id " + id + ": Deleting status report: " + ini.getAbsolutePath());
					ini.delete();
				}
			}
		}
		
		// Each action passes its own map, so a host's deploy and undeploy timers never share an
		// entry.
		runAction(deployHosts, HostUtilities.Action.DEPLOY, deploymentInitiated);
		runAction(undeployHosts, HostUtilities.Action.UNDEPLOY, undeploymentInitiated);		

		// Fast mode ends only when both lists, including hosts added from stray undeploy files,
		// are empty.
		if (deployHosts.size() == 0 && undeployHosts.size() == 0) {
			log.trace("Leaving frequent monitor mode");
			fastMode.set(false);
		}
	}
	
	/**
	 * Sends a notification command to the given hosts.
	 * @param hosts List of hosts to send client command
	 * @param successfulHost  List that receives the hosts notified successfully.
	 * @param notificationCommand command for plugin client
	 */
	private static void sendClientCommand(List<Host> hosts, 
			List<Host> successfulHost, 
			byte[] notificationCommand) {
		try {
			// One session carries the command to every host; a zero handle throws before any host
			// is added, and the outer catch logs it with no host marked successful.
			long sessionHandle = SrvSDK.createNotificationSession(
					"OSCE_ADDON_IDF", notificationCommand, 0);
			if (sessionHandle == 0) {
				throw new Exception("Invalid session handel (returned 0). Unable to continue...");
			}
			try {
				for (Host host : hosts) {
					String hostname = host.getHostname();
					String externalID = host.getExternalID();
					// A host the SDK rejects is logged and left out of successfulHost, so its
					// report stays and a later run notifies it again.
					int result = SrvSDK.addClientInNotificationSession(sessionHandle, externalID);
					if (result == SrvSDK.SRVSDK_SUCCESS) {
						log.debug(hostname + " (" + externalID + "): notify success...");
						successfulHost.add(host);
					} else {
						log.error(hostname + " (" + externalID + "): failed to addClientInNotificationSession result: " + result);
					}
				}
			} finally {
				// Close-and-send runs even when adding a client throws. If the send then reports
				// an error, no host counts as notified, so their reports stay for the next run.
				if (sessionHandle != 0) {
					int result = SrvSDK.closeNotificationSessionAndSendCommand(sessionHandle);
					if (result != SrvSDK.SRVSDK_SUCCESS) {
						successfulHost.clear();
						throw new Exception("closeNotificationSessionAndSendCommand returned a bad result code " + result + ". Unable to continue...");
					} else {
						log.debug("closeNotificationSessionAndSendCommand: " + sessionHandle + " result: " + result);
					}
				}
			}
		} catch (Throwable t) {
			// Catching Throwable keeps every failure here from reaching runAction, which only sees
			// whichever hosts remain in successfulHost.
			log.error("Throwable caught attempting createNotificationSession for hosts", t);
		}
	}
	

	/**
	 * hosts and action must be non-null. Each host is timed from its map entry and its report is
	 * read; it then waits, times out, fails, succeeds or is queued for notification. After the
	 * loop the queue is notified and entries for hosts absent from this call are pruned.
	 */
	private static void runAction(List<Host> hosts, HostUtilities.Action action, Map<Integer, Long> initiatedMap) {
		if (hosts == null || action == null) {
			throw new IllegalArgumentException("Invalid hosts/action");
		}

		long retryMaxMS = Globals.getLongSetting("officeScanPlugin.maxWaitTimeForRetryMS");
		Set<Integer> hostIDsWorkedOn = new HashSet<Integer>();
		if (hosts.size() == 0) {
			log.trace("0 hosts were found in the requested state : " + action.toString());
		}
		List<Host> notificationRequiredClient = new ArrayList<Host>();
		for (Host host : hosts) {
			Integer hostID = host.getHostID();
			String hostname = host.getHostname();
			String externalID = host.getExternalID();
			long now = System.currentTimeMillis();
			long initiated = 0;
			hostIDsWorkedOn.add(hostID);
			Long firstSeen = initiatedMap.get(hostID);
			// A first sighting starts the clock at now, so the elapsed time is zero and the host
			// cannot time out in that run.
			if (firstSeen == null) {
				initiatedMap.put(hostID, now);
				initiated = now;
			} else {
				initiated = firstSeen.longValue(); 
			}
	
			log.debug(hostname + " (" + externalID + ") checking for progress in: " + action.toString());
			File ini = null;
			if (action == HostUtilities.Action.DEPLOY) {
				ini = HostUtilities.getDeploymentIniFile(externalID);
			} else if (action == HostUtilities.Action.UNDEPLOY) {
				ini = HostUtilities.getUndeploymentIniFile(externalID);
			} else {
				log.error("Unexpected action=" + action);
				continue;
			}
			
			HostUtilities.Report report = HostUtilities.getReport(ini);
			if (report == null ) {
				log.debug(hostname + " (" + externalID + "): has not reported back, continuing to wait.");
				// Example: with retryMaxMS 600000 and a host first seen at T, no report at
				// T+600001 fails the action with the localized timeout text; the map entry is
				// kept, so any later run that still lists the host reaches this failure again.
				if (now - initiated > retryMaxMS) {
					log.warn(hostname + " (" + externalID + "): timed out on " + action.toString());
					HostUtilities.deployStateFailure(action, hostID, hostname, externalID,
						Globals.getOurDefaultRM().getString(action.getErrorPrefix() + "timeout"));
				}
				continue;
			}
			
			try {
				HostUtilities.validateReport(action, hostID, hostname, externalID, report);
				if (action == HostUtilities.Action.DEPLOY) {
					//IState 1000 or 1004: check whether the agent is present on the host now
					if (report.getIState() == HostUtilities.IDFSTATUS_SUCCESS ||
						report.getIState() == HostUtilities.IDFSTATUS_MSI_INSTALL_SUCCESS) {
						boolean deleteReport = true;
						// UNKNOWN is the fallback when the state query throws, so an error is
						// treated like a missing agent: retried until retryMaxMS passes, then
						// failed.
						AgentState as = AgentState.UNKNOWN;
						try {
							as = CommandProtocolSession.getAgentStateOnHost(hostname);
						} catch (Exception e) {
							log.warn("Error caught getting agent state on host " + hostname + ": " + e.getMessage(), e);
							// ignore any error and retry later
						}
						if (as == null || as.equals(AgentState.NO_AGENT) || as.equals(AgentState.UNKNOWN)) {
							if (now - initiated > retryMaxMS) {
								log.error(hostname + " (" + externalID + "): got no/unknown agent state, too much time has passed, failing the action.");
								HostUtilities.deployStateFailure(action, hostID, hostname, externalID,
									Globals.getOurDefaultRM().getString(action.getErrorPrefix() + "timeout"));
							} else {
								log.debug(hostname + " (" + externalID + "): got no/unknown agent state, will retry.");
								// Keeping the report and map entry lets the next run re-read the
								// same report and query the agent again.
								deleteReport = false;
							}
						} else {
							log.debug(hostname + " (" + externalID + "): got " + as.getState() + " agent state, deploy appears to be successful, will delete report and begin activate.");
							HostUtilities.deployStateSuccess(action, hostID, hostname, externalID, report);
						}
						try {
							if (deleteReport) {
								log.debug(hostname + " (" + externalID + "): Deleting status report: " + ini.getAbsolutePath());
								ini.delete();
								initiatedMap.remove(hostID);
							}
						} catch (Exception e) {
							log.error(hostname + " (" + externalID + "): error caught deleting status report, ignoring.", e);
						}
					} else {
						// States below 1000 fail with a localized message keyed by the status
						// error string; other states at or above 1000 are queued for notification
						// and keep their report until the send succeeds.
						if (report.getIState() < 1000) {
							log.error(hostname + " (" + externalID + "): fail the action with =" + HostUtilities.getStatusErrorString(report.getIState()));

							//-- Update Host's DeploymentState
							HostUtilities.deployStateFailure(action, hostID, hostname, externalID,
								Globals.getOurDefaultRM().getString(action.getErrorPrefix() + HostUtilities.getStatusErrorString(report.getIState())));
							try {
								//-- Delete the *.ini file
								ini.delete();
								initiatedMap.remove(host.getHostID());
							} catch (Exception e) {
							}
						} else {
							notificationRequiredClient.add(host);
						}
					}
				} else if (action == HostUtilities.Action.UNDEPLOY) {
					//Undeploy reported back: mark success and remove the report
					log.debug(hostname + " (" + externalID + "): deploy/undeploy successful, not noop (" + report.getIState() + "), continuing.");
					// Any report that passes validateReport counts as a successful undeploy,
					// whatever its IState.
					HostUtilities.deployStateSuccess(action, hostID, hostname, externalID, report);
					try {
						ini.delete();
						initiatedMap.remove(host.getHostID());
					} catch (Exception e) {
					//Ignore
					}
				}
			} catch (Exception ex) {
				// A report rejected by validateReport, or any later error, fails the action with
				// the exception message, and the report is consumed.
				log.warn(hostname + " (" + externalID + "): unsuccessful " + action.toString(), ex);
				HostUtilities.deployStateFailure(action, hostID, hostname, externalID, ex.getMessage());
				try {
					ini.delete();
					initiatedMap.remove(hostID);
				} catch (Exception e) {
				}
			}
		}
		
		//-- Now send notification to the hosts that require it
		List<Host> successfulHost = new ArrayList<Host>();
		byte[] notificationCommand;
		// The command byte depends only on the firewall-modification setting and is the same for
		// every host in the session.
		if (Globals.isAllowWindowsFirewallModification()){
			notificationCommand = new byte[]{2};
		} else {
			notificationCommand = new byte[]{3};
		}
		
		sendClientCommand(notificationRequiredClient, successfulHost, notificationCommand);
		
		for (Host host : successfulHost) {
			File ini = null;
			// Only the deploy branch queues hosts for notification, so the deployment report path
			// is the one to delete.
			ini = HostUtilities.getDeploymentIniFile(host.getExternalID());
			try {
				ini.delete();
				initiatedMap.remove(host.getHostID());
			} catch (Exception e) {
			}
		}
		
		Set<Integer> inInitiatedMap = new HashSet<Integer>();
		inInitiatedMap.addAll(initiatedMap.keySet()); //Used to protect us from ConcurrentModificationException
		// Hosts missing from this call's list have left the state, so their times are dropped and
		// a host that re-enters later starts a fresh timeout.
		for (Integer hostID : inInitiatedMap) {
			if (!hostIDsWorkedOn.contains(hostID)) {
				initiatedMap.remove(hostID);
			}
		}
	}

	/**
	 * Switches the monitor to the shorter interval between runs.
	 */
	public static void setFastModeOn() {
		log.trace("Entering frequent monitor mode");
		fastMode.set(true);
	}
	/**
	 * Updates the in-memory deploying currently mapping
	 * @param hostID
	 */
	public static void startCurrentlyDeploying(Integer hostID) {
		// Overwrites any existing entry, restarting the host's timeout clock for the next
		// runAction pass.
		deploymentInitiated.put(hostID, System.currentTimeMillis());
	}
	/**
	 * Updates the in-memory undeploying currently mapping
	 * @param hostID
	 */
	public static void startCurrentlyUndeploying(Integer hostID) {
		undeploymentInitiated.put(hostID, System.currentTimeMillis());
	}
	/**
	 * @return number of hosts currently deploying
	 */
	public static int deployCount() {
		// Counts map entries, which include hosts still waiting and entries the next run has yet
		// to prune.
		return deploymentInitiated.size(); 
	}
	/**
	 * 
	 * @return number of hosts currently undeploying
	 */
	public static int undeployCount() {
		return undeploymentInitiated.size();
	}
}
