/*
 * Mirrors an external list of domains and clients, fetched through
 * DomainUtilities.getDomainsAndClients, into the HostGroup and Host tables, matching rows by
 * external GUID. run calls synchronizeHosts. That first runs sync, which creates, renames or moves
 * groups and hosts in one transaction, gives each new host two packet filters for its port, and
 * then deletes rows whose GUIDs are gone. Next, syncHierarchyOfDomains sets each group's parent in
 * a second transaction. IDs of hosts created during the pass are collected into a set and handed
 * to a daemon NewHostThread, which probes each new host for an existing agent. A hostname scheme,
 * read once from a setting when the class loads, decides both how host names are written and how
 * they are compared.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPacketFilter;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.PacketFilter;
import com.dranotix.manager.core.db.PacketFilterPeer;
import com.dranotix.manager.core.db.general.AgentState;
import com.dranotix.manager.core.db.general.HostState;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Transaction;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.util.Client;
import com.pelsavio.util.Domain;
import com.pelsavio.util.DomainUtilities;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostSynchronizeTask extends PluginScheduledTask
{
    static protected Log log = LogFactory.getLog(HostSynchronizeTask.class);
    /**
     * Prefix shared by every packet filter this class manages. sync uses it as a SQL LIKE prefix
     * ("IDF-%") to load them all, and the two constants below extend it into per-port keys such as
     * "IDF-INCOMING-12345".
     */
    public static final String OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_LIKE = "IDF-";
    private static final String OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_INCOMING = OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_LIKE + "INCOMING-";
    private static final String OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_OUTGOING = OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_LIKE + "OUTGOING-";
    
    /**
     * The two scheme values below are compared by ==. Scheme 1 stores the client name as hostname.
     * Scheme 2 stores the client IP as hostname and the client name as display name.
     */
    private static int HSS_HOSTNAME_CLIENTNAME = 1;
    private static int HSS_HOSTNAME_IP_DISPLAYNAME_CLIENTNAME = 2;
    private static int hostnameSyncScheme = HSS_HOSTNAME_CLIENTNAME;
    /**
     * Running total, kept for the life of the class, of milliseconds spent in addClients renaming
     * or regrouping existing hosts; it is only reported in trace output and is never reset.
     */
    private static long totalHostMoveTime = 0;

    static {
        // Runs once, when the class loads, so a later change to this setting does not take effect
        // until the class is loaded again. Only a value that Boolean.valueOf reads as true selects
        // scheme 2; a missing or other value keeps scheme 1.
        String hostnameIsIPSetting = Globals.getSetting("hssHostnameIPDisplaynameClientname");
        if(hostnameIsIPSetting!=null && Boolean.valueOf(hostnameIsIPSetting)) {
            hostnameSyncScheme = HSS_HOSTNAME_IP_DISPLAYNAME_CLIENTNAME;
            log.info("Host Synchronization will use IPs as hostname, clientname as displayname.");
        } else {
            log.debug("Host Synchronization will use clientnames as hostname.");
        }
    }
    
    @Override
    public long getMSBetweenRuns()
    {
        // Interval between scheduled runs, read from a setting on each call rather than cached.
        return Globals.getLongSetting("officeScanPlugin.synchronizeHostsMS");
    }

    @Override
    public void run() throws Exception {
        // A null result means synchronizeHosts saw shutdown and did nothing, so no follow-up
        // thread is started.
        Set<Integer> newHostIDs = synchronizeHosts();
        if(newHostIDs != null ) {
            spawnNewHostThread(newHostIDs);
        }
    }
    

    /**
     * Make sure we keep the office scan hosts up to date (their existence and names)
     *
     */
    public synchronized Set<Integer> synchronizeHosts() throws Exception {
        // Times the fetch of the external list and the sync phase separately, for the trace output
        // at the end.
        long startMillis = System.currentTimeMillis();

        // The external domain/client list is fetched before the shutdown check, so a shutdown that
        // begins during this possibly slow call is still caught before any database work.
        List<Domain> domains = DomainUtilities.getDomainsAndClients();
        // Filled by addClients with the IDs of hosts created in this pass. An empty set is
        // returned when nothing is new, and null only on shutdown.
        final Set<Integer> newHostIDs = new HashSet();
        long domainsMillis = System.currentTimeMillis();
        if(Globals.isShutdown()) //shutting down - dont do anything.
            return null;
        log.trace("Starting Synchronization");
        
        // Order matters: sync creates missing groups with a null parent and commits them.
        // syncHierarchyOfDomains then reloads all groups in its own transaction, so it can find
        // both a new child and a new parent by GUID and link them.
        sync(domains, newHostIDs);
        syncHierarchyOfDomains(domains);
        
        long syncMillis = System.currentTimeMillis();
        if (log.isTraceEnabled())
        {
            log.trace("getDomainsAndClients(): "+(domainsMillis-startMillis)+"ms");
            log.trace("sync(): "+(syncMillis-domainsMillis)+"ms");
            log.trace("Total: "+(syncMillis-startMillis)+"ms");
            log.trace("Total time spent moving hosts: "+totalHostMoveTime+"ms");
        }
        
        return newHostIDs;
    }

    
    private void spawnNewHostThread(Set<Integer> newHostIDs) {
        // An empty set starts no thread.
        if(newHostIDs.size() > 0 ) {
            log.debug(newHostIDs.size() + " new host(s) were added during this sync. Kicking off a async thread to check them for reactivation");
            NewHostThread t = new NewHostThread(newHostIDs);
            t.start();
        }
    }
    

    
    /**
     * Static and synchronized on the class, so overlapping runs cannot interleave. Additions and
     * updates share one transaction that is committed before any deletion. Each deletion then runs
     * in its own transaction, so one failed delete does not undo the rest.
     */
    public static synchronized void sync(List<Domain> domains, Set<Integer> newHostIDs) throws Exception
    {
        Connection connection = null;

        try
        {
            connection = Transaction.begin();

            // Loads every filter already created for client ports once, up front.
            // createAndAssignClientFilter searches and extends this list in memory, so clients
            // sharing a port reuse one pair of filters.
            List<PacketFilter> filterList = PacketFilterPeer.doSelect(new Criteria().where("TBUID", Where.LIKE, Types.VARCHAR, OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_LIKE+"%"), connection);

            Map<String,HostGroup> databaseDomainGUIDs = null;
            Map<String,Host> databaseClientGUIDs = null;
            {
                // Only externally sourced rows are loaded, so locally created groups and hosts are
                // never matched, renamed or removed here. Hosts are read including hidden ones, so
                // a hidden host still matches its GUID and is not created again.
                List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria().where("Externally", true), connection);
                List<Host> hosts = HostPeer.doSelectWithHidden(new Criteria().where("Externally", true), connection);

                // Both maps are keyed by external GUID. addDomains and ensureUniqueClientName
                // update them in place as rows are added or re-keyed, which keeps the removal step
                // below from deleting rows created or adopted in this same pass.
                databaseDomainGUIDs = new HashMap(hostGroups.size());
                databaseClientGUIDs = new HashMap(hosts.size());

                for (Host h : hosts)
                {
                    databaseClientGUIDs.put(h.getExternalID(), h);
                }

                for (HostGroup h : hostGroups)
                {
                    databaseDomainGUIDs.put(h.getExternalID(), h);
                }

                if (log.isTraceEnabled())
                {
                    log.trace("Database Domains: "+hostGroups.size());
                    log.trace("Database Clients: "+hosts.size());
                }
            }

            Set<String> osceDomainGUIDs = null;
            Set<String> osceClientGUIDs = null;
            {
                // These sets hold every GUID present in the external list. They are made
                // unmodifiable, and later steps use them to decide which database rows no longer
                // exist externally.
                Set<String> domainsThatExist = new HashSet(domains.size());
                Set<String> clientsThatExist = new HashSet();
                for (Domain d : domains)
                {
                    String domainGUID = d.getGuid();
                    domainsThatExist.add(domainGUID);

                    for (Client c : d.getClients())
                    {
                        String clientGUID = c.getGuid();
                        clientsThatExist.add(clientGUID);
                    }
                }
                osceDomainGUIDs = Collections.unmodifiableSet(domainsThatExist);
                osceClientGUIDs = Collections.unmodifiableSet(clientsThatExist);
            }

            if (log.isTraceEnabled())
            {
                log.trace("OSCE Domains: "+osceDomainGUIDs.size());
                log.trace("OSCE Clients: "+osceClientGUIDs.size());
            }
            
            addDomains(domains, databaseDomainGUIDs, databaseClientGUIDs, osceDomainGUIDs, osceClientGUIDs, filterList, newHostIDs, connection);


            // Commits all creations, renames, moves and filter assignments. The connection is then
            // nulled so the safeRollback in finally is passed null rather than the committed
            // connection.
            Transaction.commit(connection);
            connection = null;

            // Deleting hosts needs an explicit true setting. A missing setting parses as false,
            // which keeps hosts that have disappeared.
            if(Boolean.parseBoolean(Globals.getSetting("officeScanPlugin.hostSynchronizeTask.deleteRemovedHostsAndGroups"))) {
                // Clients are removed before domains, so a domain emptied here can already pass
                // the zero-host check in removeDomains during the same run.
                removeClients(databaseClientGUIDs.values(), osceClientGUIDs);
            }
            removeDomains(databaseDomainGUIDs.values(), osceDomainGUIDs);

        }
        catch (Exception ex)
        {
            log.error("Exception when synchronizing hosts", ex);
            throw ex;
        }
        finally
        {
            // Reached with a live connection only when an exception came before the commit; that
            // work is then rolled back after the error is logged and rethrown.
            Transaction.safeRollback(connection);
        }

        Alerts.inlineUpdate();
    }

    /**
     * sync the hierarchy tree of domains
     *
     */
    public static synchronized void syncHierarchyOfDomains(List<Domain> domains) throws Exception
    {
        Connection connection = null;

        try
        {
            connection = Transaction.begin();

            Map<String,HostGroup> databaseDomainGUIDs = null;
            {
                List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria().where("Externally", true), connection);
                databaseDomainGUIDs = new HashMap(hostGroups.size());
                for (HostGroup h : hostGroups)
                {
                    databaseDomainGUIDs.put(h.getExternalID(), h);
                }

                if (log.isTraceEnabled())
                {
                    log.trace("Database Domains: "+hostGroups.size());
                }
            }

            for (Domain d : domains)
            {
                String domainGUID = d.getGuid();
                String domainName = d.getName();
                String parentGUID = d.getParentguid();
                
                // A null or empty parent GUID leaves the group untouched and only logs an error.
                if(parentGUID != null && !parentGUID.equals("")) {
                    // This fixed GUID marks a top-level domain. Such a group gets a null parent,
                    // and its name is not updated on this path.
                    if(!parentGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        HostGroup hostGroup = databaseDomainGUIDs.get(domainGUID);
                        HostGroup parentHostGroup = databaseDomainGUIDs.get(parentGUID);
                        
                        // Both groups must already exist; one may be missing if sync failed to
                        // validate it. The link is then skipped for this run, and the IDs that
                        // were found are logged.
                        if (hostGroup==null || parentHostGroup==null)
                        {
                            log.error("Can not find hostGroup when sync the hierarchy tree of domains, domainName: "+domainName+" ,domainGUID: "+domainGUID+" , parentGUID: "+parentGUID);
                            if (hostGroup != null)
                                log.error("domain_id: "+hostGroup.getHostGroupID());
                            if (parentHostGroup != null)
                                log.error("parent_id: "+parentHostGroup.getHostGroupID());
                        }  else {
                            log.debug("Set: domainName: "+domainName+" ,domainGUID: "+domainGUID+" , parentGUID: "+parentGUID);
                            hostGroup.setParentHostGroupID(parentHostGroup.getHostGroupID());
                            hostGroup.setName(domainName);
                            hostGroup.save(connection);
                        }
                    }  else {
                          log.debug("Set: domainName: "+domainName+" ,domainGUID: "+domainGUID + " under ROOT.");
                          HostGroup hostGroup = databaseDomainGUIDs.get(domainGUID);
                          if (hostGroup != null) {
                              hostGroup.setParentHostGroupID(null);
                              hostGroup.save(connection);
                          }
                    }
                } else {
                    log.error("The parentGUID of domain is null or \"\" ,domainName: "+domainName+" ,domainGUID: "+domainGUID+" , parentGUID: "+parentGUID);
                }
            }

            Transaction.commit(connection);
            connection = null;
        }
        catch (Exception ex)
        {
            log.error("Exception when sync the hierarchy tree of domains", ex);
            throw ex;
        }
        finally
        {
            Transaction.safeRollback(connection);
        }

        Alerts.inlineUpdate();
    }


    /**
     * For each external domain, finds or creates its HostGroup, updates its name, and then hands
     * the domain's clients to addClients with that group's ID. A domain whose group cannot be
     * created is skipped with a warning, so its clients are not processed in this run.
     */
    private static void addDomains(List<Domain> domains, Map<String,HostGroup> databaseDomainGUIDs, Map<String,Host> databaseClientGUIDs, Set<String> osceDomainGUIDs, Set<String> osceClientGUIDs, List<PacketFilter> filterList, Set<Integer> newHostIDs, Connection connection) throws Exception
    {
        for (Domain d : domains)
        {
            String domainGUID = d.getGuid();
            String domainName = d.getName();
            Integer hostGroupID = null;

            if (log.isTraceEnabled())
                log.trace("Processing Domain: "+domainName);

            if (!databaseDomainGUIDs.containsKey(domainGUID))
            {
                //We don't have this domain. Try to create it
                try
                {
                    // Since becomes is always null here, every domain not found by GUID gets a new
                    // group, even if a group with the same name exists. Validation then decides
                    // whether that new group is accepted.
                    HostGroup becomes = null; // Domain name conflict resolution is not done, so a new HostGroup is always created
                    if (becomes == null)
                    {
                        log.trace("Domain not found: "+domainName+" ("+domainGUID+")");
                        HostGroup hostGroup = new HostGroup();
                        hostGroup.setName(domainName);
                        hostGroup.setExternal(true);
                        hostGroup.setExternalID(domainGUID);
                        // A new group starts at the root. syncHierarchyOfDomains links it to its
                        // parent later in the same run.
                        hostGroup.setParentHostGroupID(null);

                        hostGroup.validate(connection);
                        hostGroup.save(connection);
                        hostGroup.auditCreated(connection, null);
                        
                        // Recorded right away so removeDomains later sees this GUID as present and
                        // does not treat the new group as removed.
                        databaseDomainGUIDs.put(domainGUID, hostGroup);
                        hostGroupID = hostGroup.getHostGroupID();
                    }
                    else
                        hostGroupID = becomes.getHostGroupID();
                }
                catch (ValidationException ex)
                {
                    // A failed validation leaves hostGroupID null, so the check at the end of this
                    // loop skips this domain's clients.
                    log.warn("Domain validation failed: "+domainName+" ("+domainGUID+") "+ex.getMessage(ManagerGlobals.getDefaultRM()), ex);
                }
            }
            else
            {
                //This domain exists. Make sure the name hasn't changed
                HostGroup hostGroup = databaseDomainGUIDs.get(domainGUID);
                // hostGroupID is set before the rename is tried, so a failed rename still lets
                // this domain's clients sync into the existing group.
                hostGroupID = hostGroup.getHostGroupID();

                // The comparison is exact and case-sensitive, so a change in case alone still
                // causes a rename.
                if (!hostGroup.getName().equals(domainName))
                {
                    log.trace("Domain name has changed: "+domainName+" ("+domainGUID+")");

                    //Rename the HostGroup.
                    hostGroup.setName(domainName);
                    try
                    {
                        hostGroup.validate(connection);
                        hostGroup.save(connection);
                        hostGroup.auditUpdated(connection, null);
                        databaseDomainGUIDs.put(domainGUID, hostGroup);
                    }
                    catch (ValidationException ex)
                    {
                        log.warn("Domain validation failed: "+domainName+" ("+domainGUID+") "+ex.getMessage(ManagerGlobals.getDefaultRM()), ex);
                    }
                }
            }

            // Clients are handled right after their domain, inside the same transaction, so a new
            // host can point at a group created moments earlier.
            if (hostGroupID != null)
                addClients(d, databaseClientGUIDs, osceClientGUIDs, hostGroupID, filterList, newHostIDs, connection);
            else
                log.warn("Unable to get a valid id for Domain: "+domainName+" ("+domainGUID+")");
        }
    }

    /**
     * Finds other groups whose name matches domainName case-insensitively. For a new domain
     * (hostGroupID null), a same-named group whose GUID is gone from the external list is adopted
     * by moving it to the new GUID. Any other conflicting group is renamed out of the way. For
     * example, a conflicting "Sales" is tried as "Sales_1", then as "Sales_1 2" if that is taken.
     * It returns the adopted group, or null.
     */
    @Deprecated()
    private static HostGroup ensureUniqueDomainName(Map<String,HostGroup> databaseDomainGUIDs, Integer hostGroupID, String domainName, String domainGUID, Set<String> osceDomainGUIDs, Connection connection) throws Exception
    {
        HostGroup becomes = null;

        //Gather up all the domains with this name that aren't us.
        List<HostGroup> hostGroupsThatConflict = new ArrayList();
        for (HostGroup h : databaseDomainGUIDs.values())
        {
            if (h.getName().equalsIgnoreCase(domainName) && (hostGroupID == null || !h.getHostGroupID().equals(hostGroupID)))
            {
                hostGroupsThatConflict.add(h);
            }
        }

        //See if any of the conflicts have changed GUIDs
        for (HostGroup h : hostGroupsThatConflict)
        {
            // Adoption requires an exact-case name match, even though the conflict list above was
            // built case-insensitively, so a group that differs only in case is renamed instead.
            if (hostGroupID == null && domainName.equals(h.getName()) && !osceDomainGUIDs.contains(h.getExternalID()))
            {
                //Ok.. the name conflicts, but the GUID is gone, so assume it's just a replacement
                log.trace("Domain conflict found: "+domainName+" however the old one is now gone so we'll just assume it's identity");
                String oldGUID = h.getExternalID();
                h.setExternalID(domainGUID);
                h.save(connection);
                becomes = h;
                // The map is re-keyed from the old GUID to the new one, so removeDomains does not
                // delete the adopted group.
                databaseDomainGUIDs.put(domainGUID, h);
                databaseDomainGUIDs.remove(oldGUID);
            }
            else
            {
                //This other HostGroup is legitimate, we just need to get it out of the way
                log.trace("Domain conflict found: "+domainName+" moving other domain out of the way");
                String newName = getUniqueHostGroupName(h.getName()+"_1", connection);
                h.setName(newName);
                h.save(connection);
                h.auditUpdated(connection, null);
                databaseDomainGUIDs.put(h.getExternalID(), h);
            }
        }

        return becomes;
    }

    
    /**
     * Creates, renames or regroups the Host for each client of one domain, collecting new host IDs
     * into newHostIDs. It writes through the caller's transaction and map.
     */
    private static void addClients(Domain d, Map<String,Host> databaseClientGUIDs, Set<String> osceClientGUIDs, Integer hostGroupID, List<PacketFilter> filterList, Set<Integer> newHostIDs, Connection connection) throws Exception
    {
        for (Client c : d.getClients())
        {
            String clientGUID = c.getGuid();
            String clientName = c.getName();
            String hostIPAndClientPort = c.getIpv4();

            String clientPort = "";
            String clientIP = null;
            
            // The colon must be neither the first nor the last character. Otherwise clientIP stays
            // null and clientPort stays empty: under scheme 2 such a host is then named by its
            // client name, and no filters are created for it.
            if (hostIPAndClientPort.indexOf(":") > 0 && hostIPAndClientPort.indexOf(":") < (hostIPAndClientPort.length()-1)) {
                clientPort = hostIPAndClientPort.substring(hostIPAndClientPort.indexOf(":") + 1);
                clientIP = hostIPAndClientPort.substring(0, hostIPAndClientPort.indexOf(":"));
            } else { // The client port isn't defined so warn.
                log.warn("Client " + clientName + "'s wszClientIP4 field does not contain a valid Client Communication Port: " + hostIPAndClientPort);
            }

            if (log.isTraceEnabled())
            {
                log.trace("Processing client "+clientGUID+", name: "+clientName+", ipandport: "+hostIPAndClientPort+", ip: "+clientIP+", port: "+clientPort+", connectivity: "+c.getConnectivity());
            }

            if (!databaseClientGUIDs.containsKey(clientGUID))
            {
                //We don't have this client, try to create it
                try
                {
                    // Passing a null host ID lets a same-named host whose GUID has disappeared
                    // externally be adopted instead of creating a duplicate. An adopted host is
                    // not added to newHostIDs, so it is not probed by NewHostThread.
                    Host becomes = ensureUniqueClientName(databaseClientGUIDs, null, clientName, clientIP, clientGUID, hostGroupID, osceClientGUIDs, connection);
                    if(becomes == null)
                    {
                        log.trace("Client not found: "+clientName+" ("+clientGUID+")");
                        Host host = new Host();
                        setHostname(host, clientName, clientIP);
                        host.setExternal(true);
                        host.setExternalID(clientGUID);
                        host.setHostGroupID(hostGroupID);
                        host.setSecurityProfileID(null);

                        Date now = new Date();
                        host.setCreated(now);
                        host.setLastModified(now);

                        // Every new host gets a freshly generated agent GUID and starts unmanaged,
                        // with no agent and no activation requested. NewHostThread may later turn
                        // on activation.
                        host.setAgentGUID(new GUIDGenerator().toString());
                        host.setStateCode(HostState.UNMANAGED.getState());
                        host.setAgentStateCode(AgentState.NO_AGENT.getState());
                        host.setActivateAgent(false);
                        host.setRequiresUpdate(false);

                        host.validate(connection);
                        // The host is saved before its filters are created, because the filter
                        // assignment needs the database-assigned host ID.
                        host.save(connection);

                        if(clientPort.length() > 0){
                            // Create firewall rules for this client's communication port.
                            createAndAssignClientFilter(host, clientPort, filterList, connection);
                            // The flag is set and the host saved again only when a port was parsed
                            // from the address.
                            host.setHostLevelConfiguration(true);
                            host.save(connection);
                        }

                        host.auditCreated(connection, null);

                        databaseClientGUIDs.put(clientGUID, host);
                        // The ID is added only after a successful save, so hosts that fail
                        // validation are never probed.
                        newHostIDs.add(host.getHostID());
                    }
                }
                catch (ValidationException ex)
                {
                    log.warn("Client validation failed: "+clientName+" ("+clientGUID+") "+ex.getMessage(ManagerGlobals.getDefaultRM()), ex);
                }
            }
            else
            {
                //This client is already in the database.  Make sure the name hasn't changed
                Host host = databaseClientGUIDs.get(clientGUID);
                // A host counts as changed if its name (compared under the current scheme) or its
                // group differs. A null client name always compares as unequal, so such a host is
                // rewritten on every run.
                if(!hostnameEquals(host, clientName, clientIP) || !host.getHostGroupID().equals(hostGroupID))
                {
                    long moveStartMillis = System.currentTimeMillis();

                    log.trace("Client name/domain has changed: "+clientName+" ("+clientGUID+")");

                    //Rename the Host.
                    setHostname(host, clientName, clientIP);
                    host.setHostGroupID(hostGroupID);
                    try
                    {
                        // The host's own ID is passed, so it is left out of its own conflict
                        // search. With a non-null ID no conflicting host is adopted or changed,
                        // and the return value is ignored here.
                        ensureUniqueClientName(databaseClientGUIDs, host.getHostID(), clientName, clientIP, clientGUID, hostGroupID, osceClientGUIDs, connection);
                        host.validate(connection);
                        host.save(connection);
                        host.auditUpdated(connection, null);
                        databaseClientGUIDs.put(clientGUID, host);
                    }
                    catch (ValidationException ex)
                    {
                        log.warn("Client validation failed: "+clientName+" ("+clientGUID+") "+ex.getMessage(ManagerGlobals.getDefaultRM()), ex);
                    }
                    
                    long moveEndMillis = System.currentTimeMillis();
                    // Adds this update's elapsed time to the class-wide total reported by
                    // synchronizeHosts.
                    totalHostMoveTime += (moveEndMillis - moveStartMillis);
                }
            }
        }
    }


    /**
     * Collects the other hosts whose name matches under the current scheme. Only when hostID is
     * null, a conflicting host whose GUID no longer exists externally is adopted: it takes the new
     * GUID and group, is saved, and is re-keyed in the map. It returns the last host adopted, or
     * null when none was.
     */
    private static Host ensureUniqueClientName(Map<String,Host> databaseClientGUIDs, Integer hostID, String clientName, String clientIP, String clientGUID, Integer hostGroupID, Set<String> osceClientGUIDs, Connection connection) throws Exception
    {
        Host becomes = null;

        //Gather up all the Hosts with this name that aren't us.
        List<Host> hostsThatConflict = new ArrayList();
        for (Host h : databaseClientGUIDs.values())
        {
            // A non-null hostID leaves that host out, so a host never conflicts with itself.
            if (hostnameEquals(h, clientName, clientIP) && (hostID == null || !h.getHostID().equals(hostID)))
            {
                hostsThatConflict.add(h);
            }
        }

        //See if any of the conflicts have changed GUIDs
        for (Host h : hostsThatConflict)
        {
            if (hostID == null &&
                hostnameEquals(h, clientName, clientIP) &&
                !osceClientGUIDs.contains(h.getExternalID()))
            {
                //Ok.. the name conflicts, but the GUID is gone, so assume it's just a replacement
                log.trace("Client conflict found: "+clientName+" however the old one is now gone so we'll just assume it's identity");
                String oldGUID = h.getExternalID();
                h.setExternalID(clientGUID);
                h.setHostGroupID(hostGroupID);
                h.save(connection);
                becomes = h;
                // Re-keying keeps removeClients from deleting the adopted host, since its new GUID
                // is in the external set.
                databaseClientGUIDs.put(clientGUID, h);
                databaseClientGUIDs.remove(oldGUID);
            }
        }

        return becomes;
    }

    
    /**
     * Deletes every loaded external host whose GUID is missing from the external list, each in its
     * own transaction. A failed delete is logged and rolled back, and the loop goes on with the
     * next host.
     */
    private static void removeClients(Collection<Host> hosts, Set<String> osceClientGUIDs) throws Exception
    {
        for (Host h : hosts)
        {
            if (!osceClientGUIDs.contains(h.getExternalID()))
            {
                //TODO this client needs to be removed, or do we need to use the hidden column?
                
                Connection connection = null;
                try
                {
                    connection = Transaction.begin();

                    // The audit record is written in the same transaction as the delete, so both
                    // are committed or rolled back together.
                    h.auditDeleted(connection, null);
                    h.delete(connection);

                    Transaction.commit(connection);
                    connection = null;
                }
                catch (Exception ex)
                {
                    log.warn("Unable to delete client: "+h.getHostname()+" ("+h.getExternalID()+")");
                }
                finally
                {
                    Transaction.safeRollback(connection);
                }
            }
        }
    }


    /**
     * Deletes each external group whose GUID is missing from the external list, but only if it
     * holds no hosts (counting hidden ones). A group that still has hosts is kept and is checked
     * again on the next run.
     */
    private static void removeDomains(Collection<HostGroup> hostGroups, Set<String> osceDomainGUIDs) throws Exception
    {
        for (HostGroup group : hostGroups)
        {
            if (!osceDomainGUIDs.contains(group.getExternalID()))
            {
                //TODO this group needs to be removed, or do we need to use the hidden column?

                Connection connection = null;
                try
                {
                    connection = Transaction.begin();

                    // The count includes hidden hosts, so a group that still holds only hidden
                    // hosts is not deleted.
                    if (HostPeer.doCountWithHidden(new Criteria().where("HostGroupID", group.getHostGroupID()), connection) == 0)
                    {
                        //Only delete this Domain if there are no hosts in it
                        group.auditDeleted(connection, null);
                        group.delete(connection);
                    }

                    Transaction.commit(connection);
                    connection = null;
                }
                catch (Exception ex)
                {
                    log.warn("Unable to delete domain: "+group.getName()+" ("+group.getExternalID()+")");
                }
                finally
                {
                    Transaction.safeRollback(connection);
                }
            }
        }
    }
    
    
    /**
     * Ensures one incoming and one outgoing packet filter exist for this port, keyed as prefix
     * plus port, and assigns both to the host. A port that is empty, zero or not a number returns
     * early with a warning and assigns nothing.
     */
    private static void createAndAssignClientFilter( Host host, String clientPort, List<PacketFilter> filterList, Connection connection) throws SQLException{
        try{
            if(clientPort == null || clientPort.length() == 0 || Integer.parseInt(clientPort) == 0){
                log.warn("Client " + host.getHostname() + "'s wszClientIP4 field does not contain a valid Client Communication Port: " + clientPort + "\nAborting the creation of Client Firewall Rules." );
                return;
            }
        } catch (NumberFormatException e) {
            // The port is not an integer so just return
            log.warn("Client " + host.getHostname() + "'s wszClientIP4 field does not contain a valid Client Communication Port: " + clientPort + "\nAborting the creation of Client Firewall Rules." );
            return;
        }

        // Zero means not found. A filter ID found in filterList replaces it, and a zero left after
        // the search causes that filter to be created.
        Integer clientFilterIncomingID = 0;
        Integer clientFilterOutgoingID = 0;


        // The search covers filters loaded at the start of sync plus any this method appended
        // earlier in the same pass, so a port's filters are created at most once per run.
        for(PacketFilter f : filterList){
            if(f.getTBUID().equals(OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_INCOMING+clientPort))
                clientFilterIncomingID = f.getPacketFilterID();
            if(f.getTBUID().equals(OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_OUTGOING+clientPort))
                clientFilterOutgoingID = f.getPacketFilterID();
        }

        // We have checked if the firewall rules exist but we haven't found them.  Lets create them:
        if ( clientFilterIncomingID.intValue() == 0 ) {
            // We need to create this rule.
            log.debug("Creating a new OfficeScan Client Incoming rule for port " + clientPort);
            PacketFilter incomingFilter = new PacketFilter();
            // getUniqueName is given the localized base name plus the port, so filters created for
            // different ports get distinct display names.
            incomingFilter.setName( PacketFilterPeer.getUniqueName(Globals.getOurDefaultRM().getString("example.PacketFilter.OFFICESCANCLIENTINCOMING.Name") + " " + clientPort, connection));
            incomingFilter.setTBUID(OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_INCOMING+clientPort);
            incomingFilter.setFilterAction(3);
            incomingFilter.setPriority(4);
            incomingFilter.setPacketDirection(1);
            incomingFilter.setFrameType(1);
            incomingFilter.setFrame(2048);
            incomingFilter.setProtocol(6);
            incomingFilter.setProtocolType(4);
            incomingFilter.setSourceIPType(0);
            incomingFilter.setSourceMACType(0);
            incomingFilter.setSourcePortType(0);
            incomingFilter.setDestinationIPType(0);
            incomingFilter.setDestinationMACType(0);
            // The incoming filter matches this port as destination port, while the outgoing one
            // below matches it as source port.
            incomingFilter.setDestinationPortType(1);
            incomingFilter.setDestinationPorts(clientPort);
            incomingFilter.setAnyFlags(true);
            incomingFilter.save(connection);
            clientFilterIncomingID = incomingFilter.getPacketFilterID();
            incomingFilter.auditCreated(connection, null);
            // Appended so the next client with the same port finds this filter instead of creating
            // another.
            filterList.add(incomingFilter);
        }

        // We have checked if the firewall rules exist but we haven't found them.  Lets create them:
        if ( clientFilterOutgoingID.intValue() == 0 ) {
            // We need to create this rule.
            log.debug("Creating a new OfficeScan Client Outgoing rule for port " + clientPort);
            PacketFilter outgoingFilter = new PacketFilter();
            outgoingFilter.setName( PacketFilterPeer.getUniqueName(Globals.getOurDefaultRM().getString("example.PacketFilter.OFFICESCANCLIENTOUTGOING.Name") + " " + clientPort, connection));
            outgoingFilter.setTBUID(OFFICESCAN_CLIENT_FIREWALL_RULE_TBUID_OUTGOING+clientPort);
            outgoingFilter.setFilterAction(3);
            outgoingFilter.setPriority(4);
            outgoingFilter.setPacketDirection(2);
            outgoingFilter.setFrameType(1);
            outgoingFilter.setFrame(2048);
            outgoingFilter.setProtocol(6);
            outgoingFilter.setProtocolType(4);
            outgoingFilter.setSourceIPType(0);
            outgoingFilter.setSourceMACType(0);
            outgoingFilter.setSourcePortType(1);
            outgoingFilter.setSourcePorts(clientPort);
            outgoingFilter.setDestinationIPType(0);
            outgoingFilter.setDestinationMACType(0);
            outgoingFilter.setDestinationPortType(0);
            outgoingFilter.setAnyFlags(true);
            outgoingFilter.save(connection);
            clientFilterOutgoingID = outgoingFilter.getPacketFilterID();
            outgoingFilter.auditCreated(connection, null);
            filterList.add(outgoingFilter);
        }
        
        // Saves two assignment rows from one object. The first links the incoming filter to the
        // host; setNew(true) makes the second save another new row for the outgoing filter.
        HostPacketFilter hostPacketFilter = new HostPacketFilter();
        hostPacketFilter.setPacketFilterID(clientFilterIncomingID);
        hostPacketFilter.setHostID(host.getHostID());
        hostPacketFilter.save(connection);
        log.debug("Assigning firewall rule (ID = " + clientFilterIncomingID + ") to " + host.getHostname() + " host.");
        hostPacketFilter.setNew(true); // reuse the object to save a second assignment for the outgoing rule
        hostPacketFilter.setPacketFilterID(clientFilterOutgoingID);
        hostPacketFilter.save(connection);
        log.debug("Assigning firewall rule (ID = " + clientFilterOutgoingID + ") to " + host.getHostname() + " host.");
    }




    /**
     * Inner (non-static) thread started by spawnNewHostThread. It runs as a daemon, so it does not
     * keep the JVM alive. It works outside the sync transaction, saving each host on its own.
     */
    class NewHostThread extends Thread {

        private Set<Integer> ids;

        public NewHostThread(Set<Integer> ids) {
            this.ids = ids;
            this.setName("OSPNewHostThread");
            this.setPriority(Thread.NORM_PRIORITY);
            this.setDaemon(true);
        }

        @Override
        public void run() {
            // Set when at least one host is flagged for activation, so the scheduler is poked once
            // at the end rather than once per host.
            boolean poke = false;

            for(Integer id: ids) {
                try {
                    // Each host is fetched fresh by ID, because this thread runs after the sync
                    // transaction has committed.
                    Host host = HostPeer.retrieveByPK(id);
                    String hostname = host.getHostname();
                    log.debug("Attempting status check for host: " + hostname + " (" + id + ")");

                    AgentState agentStateQuery = CommandProtocolSession.getAgentStateOnHost(hostname);
                    log.trace(hostname + " - Agent state: " + agentStateQuery.getState());
                    // These four agent states are treated as worth an activation attempt. Any
                    // other state, apart from the one handled next, leaves the host as created.
                    if(AgentState.ACTIVATED.equals(agentStateQuery) ||
                            AgentState.NEUTRAL.equals(agentStateQuery) ||
                            AgentState.INSTALLED.equals(agentStateQuery) ||
                            AgentState.HAS_DSM_CERT.equals(agentStateQuery)) {
                        log.debug("Found a agent we likely can reactivate on: " + hostname + " setting it for an activation attempt");
                        poke = true;
                        host.setActivateAgent(true);
                        host.save();
                    } else if (AgentState.OTHER_DSM_AGENT.equals(agentStateQuery)) {
                            log.debug("Found a agent managed by another dsm : " + hostname + " updating its agent state");
                            host.setAgentStateCode(agentStateQuery.getState());
                            host.save();
                    } else {
                        log.debug("Agent not found or managed by another entity on: " + hostname + " leaving in the new state");
                    }
                } catch (Exception ex) {
                    log.debug("We were unable to check the agent state for a new host ID: " + id + " reason: " + ex.getMessage());
                }
            }

            // Poking the host job scheduler lets flagged hosts be picked up without waiting for
            // its next regular run.
            if(poke) {
                //Poke the agent reactivation job
                Scheduler.poke(JobScheduler.Type.HOST, null);
            }

        }
    }
    
    

    /**
     * Tries defaultName first, then adds " 2", " 3", and so on until no group has that name,
     * ignoring case. For example, if "Sales_1" and "Sales_1 2" exist, the loop returns "Sales_1
     * 3".
     */
    public static String getUniqueHostGroupName(String defaultName, Connection con) throws SQLException
    {
        String name = defaultName;
        int postCount = 2;
        boolean uniqueName = false;

        while (uniqueName == false)
        {
            Criteria crit = new Criteria();
            crit.setWhere(new Where("Name", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, name));

            if (HostGroupPeer.doSelect(crit, con).size() == 0)
                uniqueName = true;
            else
                name = defaultName + " " + postCount;
            // The counter advances on every pass, including the first, so the first suffix tried
            // is 2.
            postCount++;
        }

        return name;
    }
    
    /**
     * Under scheme 2 with a known IP, the IP becomes the hostname and the client name the display
     * name. Without an IP, this falls back to the client name and leaves the display name as it
     * was.
     */
    private static void setHostname(Host host, String clientName, String clientIP) {
        if(hostnameSyncScheme == HSS_HOSTNAME_IP_DISPLAYNAME_CLIENTNAME && clientIP != null) {
            host.setHostname(clientIP);
            host.setDisplayname(clientName);
        } else {
            host.setHostname(clientName);
        }
    }
    
    /**
     * Must match setHostname field by field; otherwise a host just written would compare unequal
     * on the next run and be rewritten each time. A null client name, or a null IP under scheme 2,
     * always returns false.
     */
    private static boolean hostnameEquals(Host host, String clientName, String clientIP) {
        if(clientName == null) {
            log.warn("Clientname is null, can't compare.");
            return false;
        }
        
        if(hostnameSyncScheme == HSS_HOSTNAME_IP_DISPLAYNAME_CLIENTNAME) {
            if(clientIP == null) {
                log.warn("Client IP is null, can't compare.");
                return false;
            } else {
                return clientIP.equals(host.getHostname())
                    && clientName.equals(host.getDisplayname());
            }
        } else {
            return clientName.equals(host.getHostname());
        }
       
    }
}
