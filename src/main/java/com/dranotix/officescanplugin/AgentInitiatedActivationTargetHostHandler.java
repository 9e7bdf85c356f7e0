/*
 * Listens for static events whose source is an agent-initiated activation info object. It fills
 * the info's targetHost with the database host whose ExternalID matches the idfguid header the
 * agent sent. The lookup ignores case and excludes hidden hosts. When nothing matches, it calls
 * the plugin's host synchronization and queries once more. If the header is missing or the second
 * query is still empty, it logs a warning and returns without assigning targetHost.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.StaticEvent;
import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterSessionForAgentInitiated;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for setting the "targetHost" in
 * {@link HostUpdaterSessionForAgentInitiated.AgentInitiatedActivationTargetHostInfo} when a hosts checks in
 * 
 */
public class AgentInitiatedActivationTargetHostHandler implements StaticEventListener
{
    protected static final Log log = LogFactory.getLog(AgentInitiatedActivationTargetHostHandler.class);

    /**
     * Key looked up in the info's userHeaders map to get the agent's GUID.
     */
    public static final String PARM_IDFGUID = "idfguid";

    public AgentInitiatedActivationTargetHostHandler()
    {
    }

    @Override
    public void eventFired(StaticEvent e) throws Exception
    {
        // Events with a null source or a source of any other type fall through and do nothing.
        if(e.getSource() != null &&
           e.getSource() instanceof HostUpdaterSessionForAgentInitiated.AgentInitiatedActivationTargetHostInfo)
        {
            HostUpdaterSessionForAgentInitiated.AgentInitiatedActivationTargetHostInfo aiathi = (HostUpdaterSessionForAgentInitiated.AgentInitiatedActivationTargetHostInfo) e.getSource();
            if (log.isDebugEnabled())
                log.debug("Agent Initiated Activation event fired, will attempt to looking host based on the following parameters host info: " + aiathi.toString());

            String guid = aiathi.userHeaders.get(PARM_IDFGUID);
            if(guid == null)
            {
                log.warn("Could not get IDF guid from host, complete information passed from host: " + aiathi.toString());
                return;
            }

            Criteria crit = new Criteria().where("ExternalID", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, guid);
            List<Host> hosts = HostPeer.doSelectNoHidden(crit);
            if(hosts.size() == 0)
            {
                // The same criteria are reused for the single retry after the synchronization call
                // returns.
                Plugin.runHostSynchronizeWithNoActivationTaskNow();

                hosts = HostPeer.doSelectNoHidden(crit);
                if(hosts.size() == 0)
                {
                    log.warn("Did not find host with GUID in db, likely need to sync and retry, GUID: " + guid + ", complete information passed from host: " + aiathi.toString());
                    return;
                }
            }
            // When several hosts share the GUID, the first one returned by the query is taken.
            aiathi.targetHost = hosts.get(0);
            if (log.isDebugEnabled())
                log.debug("Found host id " + aiathi.targetHost.getHostID() + " with hostname '" + aiathi.targetHost.getHostname() + "' from GUID '" + guid + "', complete information passed from host: " + aiathi.toString());
        }
    }

}
