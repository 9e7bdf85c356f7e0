/*
 * Scheduled task that finds hosts whose AgentDeploymentState is 1 or 5 and pushes agent deployment
 * or undeployment to them through the SrvSDK session API. Each run selects the hosts, splits them
 * by state and hands each list to runAction. runAction first deletes stale report files and clears
 * active host errors, then opens a deployment session (state 1) or an authenticated notification
 * session (state 5). Hosts the SDK accepts are moved in batches to the action's in-progress state
 * and registered with MonitorDeploymentsTask, and the rest are reported through
 * HostUtilities.deployStateFailure. Success and failure are tracked in two sets of host IDs that
 * the session methods fill in place, starting with every host marked unsuccessful.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ByteBufferUtilities;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Transaction;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.SrvSDK;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartSDKSessionsTask extends PluginScheduledTask {
    protected static Log log = LogFactory.getLog(StartSDKSessionsTask.class);

    /**
     * Shared, prebuilt query that run passes to HostPeer.doSelectNoHidden on every cycle, so any
     * change made to it would carry into every later run.
     */
    private static final Criteria critHostsRequiringSoftwareDeploymentUndeployment = new Criteria();
    static {
        critHostsRequiringSoftwareDeploymentUndeployment.orderBy("LastModified", Types.Type.TIMESTAMP, false);
        critHostsRequiringSoftwareDeploymentUndeployment.where("AgentDeploymentState", Integer.valueOf(1));
        // The second condition is joined with OR, so a host matches when its state is either 1 or
        // 5; run later splits the hosts by the same two values.
        critHostsRequiringSoftwareDeploymentUndeployment.where(Where.OR, new Where("AgentDeploymentState", Integer.valueOf(5)));
        addPropertiesToPopulateForHostSelectCriteria(critHostsRequiringSoftwareDeploymentUndeployment);
    }

    /**
     * Error types that clearActiveHostErrors clears, in this array order and in one transaction,
     * before both deployment and undeployment.
     */
    private static final ActiveHostError.Type[] activeHostErrorsToClearOnDeployment = {
        ActiveHostError.Type.INSTALL, ActiveHostError.Type.ACTIVATE, ActiveHostError.Type.UPDATE_SECURITY_CONFIG, ActiveHostError.Type.GET_INTERFACES,
        ActiveHostError.Type.GET_AGENT_EVENTS, ActiveHostError.Type.GET_AGENT_STATUS_AND_EVENTS, ActiveHostError.Type.GET_LOGS,
        ActiveHostError.Type.AGENT_SOFTWARE_UPDATE, ActiveHostError.Type.DEACTIVATE, ActiveHostError.Type.DETECTION_ENGINE,
        ActiveHostError.Type.AGENT_SOFTWARE_DEPLOYMENT, ActiveHostError.Type.AGENT_SOFTWARE_UNDEPLOYMENT,
        ActiveHostError.Type.AGENT_HEARTBEAT_STATUS, ActiveHostError.Type.PACKET_DRIVER_OFFLINE, ActiveHostError.Type.PAYLOAD_DRIVER_OFFLINE,
        ActiveHostError.Type.AGENT_REPORTED_ERROR, ActiveHostError.Type.AGENT_OLD_VERSION_DETECTED,
        ActiveHostError.Type.AGENT_VERSION_UPGRADE_REQUIRED, ActiveHostError.Type.AGENT_UPVERSION_DETECTED,
        ActiveHostError.Type.AGENT_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY
    };

    /**
     * Limits the select to the fields this task reads from each Host: ID, name and ExternalID for
     * logging and SDK calls, deployment and error state for routing, and the certificate for
     * command authentication codes. clearActiveHostErrors reloads the full host by primary key
     * instead of using these partial objects.
     */
    private static void addPropertiesToPopulateForHostSelectCriteria(Criteria crit) {
        crit.addPropertyToPopulate("HostID");
        crit.addPropertyToPopulate("Hostname");
        crit.addPropertyToPopulate("ExternalID");
        crit.addPropertyToPopulate("AgentDeploymentState");
        crit.addPropertyToPopulate("ActiveErrorState");
        crit.addPropertyToPopulate("Certificate");
    }

    /**
     * Shared random source for the 64-byte cleartext of every command authentication code built in
     * getCac.
     */
    private static SecureRandom mySecureRand = new SecureRandom();

    static {
        // Runs once at class load and registers three ActiveUpdate entries. All three use the same
        // source (the OfficeScan Download folder), private destination folder, library folder
        // (Admin) and language ID, and differ only in the second and third numeric arguments.
        String activeUpdateLibraryPath = Globals.getOfficeScanPath().getAbsolutePath() + File.separator + "Admin";
        String defaultSource = Globals.getOfficeScanPath().getAbsolutePath() + File.separator + "Download";
        String destinationFolder = Globals.getPrivateActiveUpdateFolder().getAbsolutePath();
        int languageID = Globals.getActiveUpdateLanguageID();

        ActiveUpdateUtilities.updatePathInfo(1, 0x020f, 0x0001, defaultSource, destinationFolder, activeUpdateLibraryPath, languageID);
        ActiveUpdateUtilities.updatePathInfo(1, 0x0210, 0x1701, defaultSource, destinationFolder, activeUpdateLibraryPath, languageID);
        ActiveUpdateUtilities.updatePathInfo(1, 0x00be, 0x0001, defaultSource, destinationFolder, activeUpdateLibraryPath, languageID);
    }

    /**
     * Interval between runs, read from the officeScanPlugin.checkDeployStateMS setting on each
     * call.
     */
    @Override
    public long getMSBetweenRuns() {
        return Globals.getLongSetting("officeScanPlugin.checkDeployStateMS");
    }

    /**
     * Returns true when both the i386 and x86_64 client plugin zips exist under the Download
     * folder's ActiveUpdate relative path, or when they were missing and downloadClientPackage
     * returned without throwing; the files are not checked again after the download. A download
     * exception records an AUTOMATIC_AGENTS_DOWNLOAD_FAILED system event with the exception
     * message and returns false, which makes runAction skip the deployment session.
     */
    private boolean IsClientPluginExist () {
    	String strPath = Globals.getOfficeScanPath().getAbsolutePath() + File.separator + "Download" + File.separator;

    	boolean bNeedToUpdate = true;
    	String relativePath = ActiveUpdateUtilities.getAuRelativePath();

    	File fClientPackage_i386 = new File( strPath + relativePath +File.separator+ "IdfClientPlugin_i386.zip");
        File fClientPackage_x86_64 = new File( strPath + File.separator + relativePath + File.separator + "IdfClientPlugin_x86_64.zip");

    	// Missing either package triggers the download; e.g. i386 present and x86_64 absent gives
    	// bNeedToUpdate = true.
    	bNeedToUpdate = !( fClientPackage_i386.exists() && fClientPackage_x86_64.exists() );

    	log.debug("Checking for path: " + strPath + ", for i386:" + fClientPackage_i386.getAbsolutePath() + ", for x86_64:" + fClientPackage_x86_64.getAbsolutePath() + ", bNeedToUpdate=" + bNeedToUpdate);

    	boolean bExist = !bNeedToUpdate;

    	if(bNeedToUpdate) {
    		try {
	    		String destinationFolder = Globals.getOfficeScanPath().getAbsolutePath() + File.separator + "Download";
	    		ActiveUpdateUtilities.downloadClientPackage(destinationFolder);
	    		bExist = true;
    		} catch (Exception e) {
    			SystemEventPeer.saveEventLogOnException(SystemEvent.Type.AUTOMATIC_AGENTS_DOWNLOAD_FAILED, StartSDKSessionsTask.class, null, null,
    					"all.systemEvents.descriptions.automaticAgentsDownloadConnectingErrorWithMessage",
    					new Object[]{e.getLocalizedMessage()});
    		}
    	}

    	return bExist;
    }

    /**
     * If the select throws, the method logs and returns before any action runs, so no host is
     * touched and each keeps its state for the next run.
     */
    @Override
    public void run() throws Exception {
        log.debug("Looking for work...");

        List<Host> deployHosts = new ArrayList<Host>();
        List<Host> undeployHosts = new ArrayList<Host>();

        try {
            //
            // Find hosts requiring deployment or undeployment
            //
            List<Host> hosts = HostPeer.doSelectNoHidden(critHostsRequiringSoftwareDeploymentUndeployment);

            for (Host host : hosts) {
                // A host holds a single state value, so it lands in at most one of the two lists.
                if (host.getAgentDeploymentState() == 1) {
                    deployHosts.add(host);
                }
                if (host.getAgentDeploymentState() == 5) {
                    undeployHosts.add(host);
                }
            }
        } catch (Exception ex) {
            log.error("Unable to look for hosts in the deployment/undeployment state. " +
                      "This is most likely due to a lack of database access. Nothing " +
                      "further can be done. We will try again automatically in 1 hour.", ex);
            return;
        }

        //
        // Run any deployment/undeployment actions (if necessary)
        //
        runAction(deployHosts, HostUtilities.Action.DEPLOY);
        // Undeployment runs after deployment in the same cycle; an empty list only produces a
        // trace log in runAction.
        runAction(undeployHosts, HostUtilities.Action.UNDEPLOY);
    }

    /**
     * Preparation deletes old report files and clears active host errors for every host before the
     * client package check, so those side effects happen even when deployment is then skipped. An
     * action other than DEPLOY or UNDEPLOY skips preparation and throws IllegalArgumentException
     * if the list is non-empty; with an empty list it only logs.
     */
    private void runAction(List<Host> hosts, HostUtilities.Action action) {
        if ((hosts == null) || (action == null)) {
            throw new IllegalArgumentException("Invalid hosts/action");
        }

        if (action.equals(HostUtilities.Action.DEPLOY)) {
            prepareListForDeployment(hosts); // has side effects
        } else if (action.equals(HostUtilities.Action.UNDEPLOY)) {
            prepareListForUndeployment(hosts); // has side effects
        }

        //
        // Client Session
        //
        if (hosts.size() > 0) {
            Set<Integer> successfulHostIDs = new HashSet<Integer>();
            Set<Integer> unsuccessfulHostIDs = new HashSet<Integer>();

            // Every host ID starts in the unsuccessful set; the session methods move an ID to the
            // successful set only when the SDK accepts that client.
            reset(hosts, successfulHostIDs, unsuccessfulHostIDs);            
            log.debug("About to start work on " + hosts.size() + " hosts");

            //
            // Issue the requested commands
            //
            if (action.equals(HostUtilities.Action.DEPLOY)) {
            	//check if there is a client package existing before we deploy
            	if(IsClientPluginExist()) {
            		// Without the client packages every host stays in the unsuccessful set and is
            		// reported as a failure further down.
            		createDeploymentSession(hosts, successfulHostIDs, unsuccessfulHostIDs);
            	} else {
            		log.error("Unable to deploy because client package is missing.");
            	}
            } else if (action.equals(HostUtilities.Action.UNDEPLOY)) {
                // One-byte command; addCommandAuthenticationCodes embeds this byte in each
                // authentication code and returns it unchanged if building the codes fails.
                byte[] notificationCommand = {0x01};

                createNotificationSession(hosts, successfulHostIDs, unsuccessfulHostIDs, addCommandAuthenticationCodes(notificationCommand, hosts));
            } else {
                throw new IllegalArgumentException("Unsupported action: " + action.toString());
            }

            //
            // Change the state of the hosts
            //
            // A failed update of one batch is logged and the remaining
            // batches are still attempted.
            //
            if (successfulHostIDs.size() > 0) {
                List<Integer> successfulHostIDList = new ArrayList<Integer>();
                successfulHostIDList.addAll(successfulHostIDs);

                Values values = new Values();
                // Every successful host gets the same new state, the action's in-progress value.
                values.add("AgentDeploymentState", Types.INTEGER, action.getInProgressState());

                //
                // We need to limit the max number of host ids we
                // have per update query so that we do not exceed
                // the DBMS limit for the number of allowable
                // parameters
                //
                int maxIDsPerQuery = Persistence1.getDBInstance().getMaximumPreparedStatementParameters() - 1;
                int successfulHostCount = successfulHostIDList.size();
                // maxIDsPerQuery is one less than the DBMS parameter limit, leaving a parameter
                // for the state value. E.g. with a 1000-parameter limit it is 999, and 2500 IDs
                // are updated as slices [0,999), [999,1998) and [1998,2500).
                for (int i = 0; i < successfulHostCount; i = i + maxIDsPerQuery) {
                    // endArray clamps the last slice to the list size, since subList throws when
                    // the end index passes it.
                    int endArray = (successfulHostCount > i + maxIDsPerQuery) ? i + maxIDsPerQuery : successfulHostCount;
                    try {
                        HostPeer.doUpdate(values, new Where("HostID", Where.IN, Types.INTEGER, successfulHostIDList.subList(i, endArray).toArray()));
                    } catch (Exception ex) {
                        log.error("Unable change the state of the hosts. This is most likely" +
                                  " due to a lack of database access. Nothing further can be" +
                                  " done. We will likely attempt to issues a deployment again" +
                                  " the next time this task wakes up.", ex);
                    }
                }

                //
                // Make sure we wake up more quickly to watch for the
                // completion of the deployment/undeployment.
                //
                MonitorDeploymentsTask.setFastModeOn();
                // Monitoring starts for every ID in the successful set once all batch updates have
                // been tried, including IDs whose batch update threw and was only logged.
                for (Integer hostID : successfulHostIDs) {
                    if (action.equals(HostUtilities.Action.DEPLOY)) {
                        MonitorDeploymentsTask.startCurrentlyDeploying(hostID);
                    } else if (action.equals(HostUtilities.Action.UNDEPLOY)) {
                        MonitorDeploymentsTask.startCurrentlyUndeploying(hostID);
                    }
                }
            } // if we have any successes

            // Resource bundle used to build the failure reason text below.
            ResourceManager rm = Globals.getOurDefaultRM();

            //
            // Handle failures (if any)
            //
            if (unsuccessfulHostIDs.size() > 0) {
                // Walks the host list rather than the ID set so each failure can be reported with
                // its hostname and ExternalID.
                for (Host host : hosts) {
                    Integer hostID = host.getHostID();
                    String hostname = host.getHostname();
                    String externalID = host.getExternalID();

                    if (unsuccessfulHostIDs.contains(hostID)) {
                        // The reason is looked up under the action's error prefix followed by
                        // "initiate", so both actions share this code with different texts.
                        String reason = rm.getString(action.getErrorPrefix() + "initiate");

                        log.warn(hostname + " (" + externalID + "): Unsuccessful deployment: " + reason);
                        HostUtilities.deployStateFailure(action, hostID, hostname, externalID, reason);
                    }
                }
            }
        } else { // if hosts.size() > 0
            log.trace("0 hosts were found in the requested state : " + action.toString());
        } // if hosts.size() is 0
    }

    /**
     * Groups the hosts' ExternalIDs, used as client GUIDs, by platform through SrvSDK and opens
     * one deployment session per group. It then moves the host ID of every GUID the SDK accepted
     * from the unsuccessful set to the successful set.
     */
    private void createDeploymentSession(List<Host> hosts, Set<Integer> successfulHostIDs,
            Set<Integer> unsuccessfulHostIDs) {

        List<String> guids = new ArrayList<String>();
        // If two hosts share an ExternalID, the later host's ID overwrites the earlier one here,
        // so only that ID can be marked successful.
        Map<String, Integer> mapGuid2HostID = new HashMap<String, Integer>();
        for (Host host : hosts) {
            guids.add(host.getExternalID());
            mapGuid2HostID.put(host.getExternalID(), host.getHostID());
        }
        String[] arrGuids = guids.toArray(new String[guids.size()]);
        Map<Integer, String[]> mapPlatform2Guid = null;
        try {
            // If this throws, every GUID is put into a single group under key 0.
            mapPlatform2Guid = SrvSDK.separateClientGroupsByPlatform(arrGuids);
        } catch (Exception e) {
            log.warn("separateClientGroupsByPlatform failed, old PLM encountered message[" + e.getMessage() + "][" + e.getCause() + "][" + e.getStackTrace()[0].getLineNumber());
            mapPlatform2Guid = new HashMap<Integer, String[]>();
            mapPlatform2Guid.put(0, arrGuids);
        }
        // A null result is handled like a thrown one: a single group under key 0 holding every
        // GUID.
        if (mapPlatform2Guid == null) {
            mapPlatform2Guid = new HashMap<Integer, String[]>();
            mapPlatform2Guid.put(0, arrGuids);
        }

        // Groups are handled one after another, each with its own session; an exception from one
        // group propagates out of this method, and later groups are not attempted.
        for (Integer platform : mapPlatform2Guid.keySet()) {
            Set<String> successfulGuids = createDeploymentSessionByPlatform(platform, mapPlatform2Guid.get(platform));

            for (String guid : successfulGuids) {
                Integer hostID = mapGuid2HostID.get(guid);

                successfulHostIDs.add(hostID);
                unsuccessfulHostIDs.remove(hostID);
            }
        }

    }

	/**
	 * Creates one deploying session for the given GUIDs, tries to set its platform-specific client
	 * AUID, adds each GUID, and closes the session in the finally block whenever a non-zero handle
	 * was obtained. Returns the GUIDs whose add call returned SRVSDK_SUCCESS; a close failure is
	 * only logged and does not remove them.
	 */
	private Set<String> createDeploymentSessionByPlatform(Integer platform, String[] hosts) {
	    final int auid_idf_client_x86 = 527;
	    final int auid_idf_client_x64 = 528;
	    boolean bReplaced = false;
	    long sessionHandle = 0L;
	    Set<String> successfulGuids = new HashSet<String>();

	    try {
	        // A zero handle is only logged here; the finally block closes the session only for a
	        // non-zero handle.
	        sessionHandle = SrvSDK.createDeployingSession("OSCE_ADDON_IDF");
	        if (sessionHandle == 0L) {
	            log.error(new StringBuilder().append("unable to create session for platform[").append(
	                    platform).append("], AoSID[").append("OSCE_ADDON_IDF").append("]").toString());
	        } else {
	            log.info(new StringBuilder().append("create session for platform[").append(platform).append("] handle[").append(
	                    sessionHandle).append("] AoSID [").append("OSCE_ADDON_IDF")
	                    .append("]").toString());
	        }

	        // Keeps -1 when the platform matches neither X86 nor X64 or when the replace call
	        // throws; bReplaced is set only when this value equals SRVSDK_SUCCESS.
	        int result = -1;
	        try {
	            if (platform == SrvSDK.AOS_CLIENT_PLATFORM_X86) {
	                result = SrvSDK.replaceClientAUIDForDeployingSession(sessionHandle, auid_idf_client_x86);
	            } else if (platform == SrvSDK.AOS_CLIENT_PLATFORM_X64) {
	                result = SrvSDK.replaceClientAUIDForDeployingSession(sessionHandle, auid_idf_client_x64);
	            }
	        } catch (Throwable t) {
	            log.warn("failed to replace AUID for platform[" + platform + "], handle:["
                        + sessionHandle + "] maybe we run on an old PLM(before 2.0)");
	        }

	        if (result == SrvSDK.SRVSDK_SUCCESS) {
	            bReplaced = true;
	        } else {
	            log.error("failed to replace AUID for platform: " + platform + " result: " + result
	                                + " handle: " + sessionHandle);
	        }

	        // A failed add is logged and skipped, and the remaining GUIDs are still added.
	        for (String guid : hosts) {
	            result = SrvSDK.addClientInDeployingSession(sessionHandle, guid);

	            if (result == SrvSDK.SRVSDK_SUCCESS) {
	                log.info("add client for session: " + sessionHandle + " guid: " + guid);
	                successfulGuids.add(guid);
	            } else {
	                log.error("failed to addClientInDeployingSession guid: " + guid + " result: " + result);
	            }
	        }
	    } finally {
	        // bReplaced selects the close call: the platform-specific close when the AUID
	        // replacement succeeded, the plain close otherwise.
	        int result = -1;

	        if (sessionHandle != 0L) {
	        	if (bReplaced) {
	        		log.info("call closeDeployingSessionAndSendCommandByPlatform for platform: " + platform + " handle: " + sessionHandle);
	        		result = SrvSDK.closeDeployingSessionAndSendCommandByPlatform(sessionHandle, platform);
	        	} else {
	        		log.info("call closeDeployingSessionAndSendCommand for platform: " + platform + " handle: " + sessionHandle);
	        		result = SrvSDK.closeDeployingSessionAndSendCommand(sessionHandle);}

		        if (result != SrvSDK.SRVSDK_SUCCESS) {
		            log.error("call closeDeployingSessionAndSendCommand(ByPlatform) failed with " + result + "[" + platform + "," + sessionHandle + "]");
		        }
	        }
	    }

	    return successfulGuids;
	}

    /**
     * Opens one notification session carrying the authenticated command, adds each host's
     * ExternalID, and closes the session to send it. Hosts whose add succeeds are moved to the
     * successful set as the loop runs. Any Throwable, including a zero handle or a non-success
     * close result, resets both sets so that every host counts as unsuccessful.
     */
    private void createNotificationSession(List<Host> hosts, Set<Integer> successfulHostIDs,
            Set<Integer> unsuccessfulHostIDs, byte[] notificationCommand) {
        try {
            long sessionHandle = SrvSDK.createNotificationSession("OSCE_ADDON_IDF", notificationCommand, 0L);
            if (sessionHandle != 0L) {
                try {
                    for (Host host : hosts) {
                        Integer hostID = host.getHostID();
                        String hostname = host.getHostname();
                        String externalID = host.getExternalID();

                        int result = SrvSDK.addClientInNotificationSession(sessionHandle, externalID);

                        if (result == SrvSDK.SRVSDK_SUCCESS) {
                            log.debug(hostname + " (" + externalID + "): addClientInNotificationSession success");
                            successfulHostIDs.add(hostID);
                            unsuccessfulHostIDs.remove(hostID);
                        } else {
                            log.error(hostname + " (" + externalID + "): failed to addClientInNotificationSession result: " + result);
                        }
                    }
                } finally {

                    // An exception thrown here from the finally block replaces any exception from
                    // the add loop; the outer catch then resets every host to unsuccessful.
                    if (sessionHandle != 0L) {
                        int result = SrvSDK.closeNotificationSessionAndSendCommand(sessionHandle);

                        if (result != SrvSDK.SRVSDK_SUCCESS) {
                            throw new Exception("closeNotificationSessionAndSendCommand returned a bad result code " + result + ". Unable to continue...");
                        } else {
                            log.debug("closeNotificationSessionAndSendCommand: " + sessionHandle + " result: " + result);
                        }
                    }
                }
            } else {
                throw new Exception("Invalid session handel (returned 0). Unable to continue...");
            }
        } catch (Throwable t) {
            log.error("Throwable caught attempting createNotificationSession for hosts", t);
            reset(hosts, successfulHostIDs, unsuccessfulHostIDs);
        }
    }

    /**
     * Builds the notification payload: the command bytes, then an ASCII string of entries
     * "name:Base64(code)" joined by ';', then one 0 byte. The bootstrap certificate's entry is
     * named "bootstrap", and each host with a usable certificate gets an entry named by its
     * ExternalID. E.g. a one-byte command and a 30-character string give a 32-byte buffer. Any
     * exception while building returns the original command unchanged.
     */
    private static byte[] addCommandAuthenticationCodes(byte[] notificationCommand, List<Host> hosts) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            Certificate bootstrap = getBootstrapCert();
            byte commandCode = notificationCommand[0];
            StringBuffer sb = new StringBuffer();

            // Add the bootstrap certificate
            byte[] bootstrapCac = getCac(cipher, bootstrap, commandCode);

            if (bootstrapCac != null) {
                sb.append("bootstrap");
                sb.append(":");
                sb.append(new String(org.apache.commons.codec.binary.Base64.encodeBase64(bootstrapCac)));
            } else {
                log.warn("Unable to add the bootstrap certificate to the cac");
            }

            // Add the host certificates
            int c = 0;
            for (Host host : hosts) {
                String hostname = host.getHostname();
                String externalID = host.getExternalID();
                byte[] cert = host.getCertificate();

                if ((cert != null) && (cert.length > 0)) {
                    byte[] hostCac = getCac(cipher, KeyUtilities.certFromBytes(cert), commandCode);

                    if (hostCac != null) {
                        // A separator is written only when an entry already precedes this one, so
                        // the string never starts with ';', even when the bootstrap code is
                        // missing.
                        if ((c > 0) || (bootstrapCac != null)) {
                            sb.append(";");
                        }

                        sb.append(externalID);
                        sb.append(":");
                        sb.append(new String(org.apache.commons.codec.binary.Base64.encodeBase64(hostCac)));
                        c++;
                    } else {
                        log.warn(hostname + " (" + externalID + "): Unable to add the host certificate to the cac");
                    }
                } else {
                    log.debug(hostname + " (" + externalID + "): has no certificate to add to the cac, it is most likely not activated");
                }
            }

            String batchCacString = sb.toString();
            log.debug("batchCacString = " + batchCacString);

            byte[] batchCac = batchCacString.getBytes("ASCII");

            ByteBuffer out = ByteBuffer.allocate(notificationCommand.length + batchCac.length + 1);
            out.put(notificationCommand);
            out.put(batchCac);
            out.put(new byte[]{0});

            return ByteBufferUtilities.splice(out);
        } catch (Exception ex) {
            log.error("Unable to generate a command authentication code, tring to send this without the cac", ex);
        }

        return notificationCommand;
    }

    /**
     * Encrypts 64 random bytes, with the first byte replaced by the command code, under the
     * certificate's public key. The shared cipher is re-initialised on every call, so one instance
     * serves every certificate; with RSA PKCS1 the result is as long as the key, e.g. 256 bytes
     * for a 2048-bit key. Returns null for a null certificate or a failed encryption, and the
     * caller leaves that entry out.
     */
    private static byte[] getCac(Cipher cipher, Certificate cert, byte commandCode) {
        if (cert == null) {
            return null;
        }

        try {
            PublicKey key = cert.getPublicKey();
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] cleartextCAC = new byte[64];
            mySecureRand.nextBytes(cleartextCAC);
            cleartextCAC[0] = commandCode;

            return cipher.doFinal(cleartextCAC);
        } catch (Exception ex) {
            log.error("Unable to add a command authentication code", ex);
        }

        return null;
    }

    /**
     * Loads an X.509 certificate from the resource bootstrapCert.txt, located relative to the
     * runtime class of the CredentialManager instance. Returns null when the stream reports no
     * available bytes or when anything throws, and addCommandAuthenticationCodes then omits the
     * bootstrap entry.
     */
    private static Certificate getBootstrapCert() {
        if (log.isDebugEnabled()) {
            log.debug("getBootstrapCert()");
        }

        try {
            URL url = CredentialManager.getInstance().getClass().getResource("bootstrapCert.txt");
            InputStream inStream = (InputStream) url.getContent();
            Certificate cert = null;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            if (inStream.available() > 0) {
                cert = cf.generateCertificate(inStream);
            }

            return cert;
        } catch (Throwable t) {
            log.warn("Unable to include the bootstrap certificate", t);
        }

        return null;
    }

    /**
     * For each host, deletes a leftover deployment report file and clears the host's active errors
     * before any session is opened. delete returning false, as for an absent file, only skips the
     * log line. An exception other than SQLException from the clearing step propagates and stops
     * the loop.
     */
    private void prepareListForDeployment(List<Host> hosts) {
        for (Host host : hosts) {
            Integer hostID = host.getHostID();
            String hostname = host.getHostname();
            String externalID = host.getExternalID();
            int activeHostErrorState = host.getActiveErrorState();

            File deploymentIniFile = HostUtilities.getDeploymentIniFile(externalID);

            if (deploymentIniFile.delete()) {
                log.debug(hostname + " (" + externalID + "): Found a old deployment report file for and deleted it.");
            }

            clearActiveHostErrors(hostID, hostname, externalID, activeHostErrorState);
        }
    }

    /**
     * Same preparation as for deployment, but applied to each host's undeployment report file.
     */
    private void prepareListForUndeployment(List<Host> hosts) {
        for (Host host : hosts) {
            Integer hostID = host.getHostID();
            String hostname = host.getHostname();
            String externalID = host.getExternalID();
            int activeHostErrorState = host.getActiveErrorState();

            File undeploymentIniFile = HostUtilities.getUndeploymentIniFile(externalID);

            if (undeploymentIniFile.delete()) {
                log.debug(hostname + " (" + externalID + "): Found a old undeployment report file for and deleted it.");
            }

            clearActiveHostErrors(hostID, hostname, externalID, activeHostErrorState);
        }
    }

    /**
     * Empties both sets and puts every host's ID in the unsuccessful set; runAction calls it
     * before the sessions start, and createNotificationSession calls it to undo partial successes
     * after a failure.
     */
    private void reset(List<Host> hosts, Set<Integer> successfulHostIDs, Set<Integer> unsuccessfulHostIDs) {
        successfulHostIDs.clear();
        unsuccessfulHostIDs.clear();

        for (Host host : hosts) {
            Integer hostID = host.getHostID();

            unsuccessfulHostIDs.add(hostID);
        }
    }

    /**
     * Clears every type in activeHostErrorsToClearOnDeployment for one host in a single
     * transaction, reloading the host by ID on that connection, then commits and pokes the alert
     * system. Nothing is done when the cached error state equals the NEUTRAL value. On
     * SQLException the transaction is rolled back and the host keeps its errors; the failure is
     * logged but not rethrown, so the action still goes ahead.
     */
    private void clearActiveHostErrors(Integer hostID, 
        String hostname, String externalID, int activeHostErrorState) {

        if (activeHostErrorState != ActiveHostError.Type.NEUTRAL.getTypeValue()) {
            log.trace(hostname + " (" + externalID + "): clearing active host errors...");

            Connection connection = null;
            
            try {
                connection = Transaction.begin();
                Host host = HostPeer.retrieveByPK(hostID, connection);
                ActiveHostErrorUtilityObject aheUtilityObject = 
                    new ActiveHostErrorUtilityObject(
                        host, connection);

                for (ActiveHostError.Type aheType : activeHostErrorsToClearOnDeployment) {
                    aheUtilityObject.updateActiveHostErrorsOnSuccessAndUpdateHost(
                        aheType, null, null, null, null,
                        true, true);
                }
                  
                Transaction.commit(connection);
                // With the reference cleared after commit, a later catch would pass null rather
                // than the committed connection to safeRollback.
                connection = null;

                Alerts.poke();
            } catch (SQLException e) {
                Transaction.safeRollback(connection);
                connection = null;
                log.error(hostname + " (" + externalID + "): " +
                    "unable to clear the active host errors.");
            }
        } else {
            log.trace(hostname + " (" + externalID + "): no need to clear active host errors");
        }
    }
}
