/*
 * Builds the full domain tree with each domain's clients by calling the native SDK. It first lists
 * domains with parent GUIDs and falls back to the parentless listing if that fails, collecting
 * them into an insertion-ordered map keyed by GUID. Domains whose parent is absent are removed
 * repeatedly until none remain. Then each surviving domain's clients are fetched. A shared
 * client-to-domain map keeps each client in only the domain that reported it last. Any non-success
 * code throws, and the domains are returned in map order.
 */
package com.pelsavio.util;

import com.pelsavio.SrvSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @desc Uses the OSCE SDK to find out domains and the clients assigned to them.
 * 
 */
public abstract class DomainUtilities {
	protected static Log log = LogFactory.getLog(DomainUtilities.class);
	/**
	 * Parent GUID that marks a top-level domain; domains with this parent are never treated as
	 * orphans.
	 */
	public static final String OFFICESCAN_NULL_GUID = "00000000-0000-0000-0000-000000000000";


	/**
	 * @desc Call OSCE SDK to find out domains and clients
	 */
	public static List<Domain> getDomainsAndClients() throws Exception {
		
		
		// Insertion order keeps the returned list in the order the SDK reported domains; a
		// repeated GUID replaces the earlier entry in place.
		LinkedHashMap<String, Domain> domains_map = new LinkedHashMap<String, Domain>();
		
		// Client GUID to the GUID of the domain currently holding that client, shared by all
		// ClientCallback instances.
		HashMap<String, String> client_domain_map = new HashMap<String, String>();
				

		
		// Parent-aware listing first; if it fails, the parentless listing is tried, and its
		// domains all get the null parent.
		int ret = SrvSDK.getOSCEDomainsM(new DomainCallbackM(domains_map));

		//for getting new sdk domains.
		
		if(ret != SrvSDK.SRVSDK_SUCCESS)
		{
			ret = SrvSDK.getOSCEDomains(new DomainCallback(domains_map));
		}
		
		if (ret != SrvSDK.SRVSDK_SUCCESS)
			throw new Exception("Failed to get domains result code: " + ret + " domains size: " + domains_map.size());
		
		// Filtering before the client loop means orphan domains are never asked for clients.
		filterOrphanDomains(domains_map);
		
		Iterator<Map.Entry<String, Domain>> domainLookups = domains_map.entrySet().iterator();

		
		//for getting new sdk clients.
		while (domainLookups.hasNext()) {
			Map.Entry<String, Domain> entry = domainLookups.next();
			Domain domain = entry.getValue();
			// The callback adds clients to this domain and may remove them from domains visited
			// earlier, through the shared maps.
			ret = SrvSDK.getOSCEClients(new ClientCallback(domain, domains_map, client_domain_map), domain.getGuid());
			// The first failing domain aborts the whole call; clients gathered so far are
			// discarded.
			if (ret != SrvSDK.SRVSDK_SUCCESS)
				throw new Exception("Failed to get clients - result code: " + ret + " for domain: " + domain.getName() + " clients size: " + domain.getClients().size());
		}
	
		// Copies the values so the caller gets a list detached from the map.
		return new ArrayList<Domain>(domains_map.values());
		
		
	}
	/**
	 * Removes domains whose parent domain is missing, repeating until none are left.
	 * @param domains_map
	 */
	private static void filterOrphanDomains(Map<String, Domain> domains_map) {
		
		// Removing a domain can orphan its children, so passes repeat until one removes nothing.
		// Example with map order C then B, B's parent absent and C's parent B: pass 1 keeps C and
		// removes B; pass 2 removes C; pass 3 removes nothing and stops.
		boolean moreRemoveNeed=true;
		while(moreRemoveNeed)
		{
			moreRemoveNeed=false;
		Iterator<Map.Entry<String, Domain>> domainLookups = domains_map.entrySet().iterator();

		while(domainLookups.hasNext())
			{
				Domain d= domainLookups.next().getValue();
				String parentGUID = d.getParentguid();
				if(!parentGUID.equals(OFFICESCAN_NULL_GUID)&&!domains_map.containsKey(parentGUID))
				{
				// Removing through the iterator avoids ConcurrentModificationException during the
				// scan.
				domainLookups.remove();
				moreRemoveNeed=true;
				String sLog = "Removing Orphan domain, " +
						"domainName: " + d.getName() + ", " +
						"domainGUID: " + d.getGuid() + ", " +
						"parentGUID: " + parentGUID;
				log.warn(sLog);
				}
			}
			
		
		}
	}
	/**
	 * @desc New Callback to retrive domain parent GUID as well
	 */
	static class DomainCallbackM implements SrvSDK.DomainMDataCallBack {

		/**
		 * Shared with getDomainsAndClients; each add writes into the caller's map.
		 */
		private LinkedHashMap<String, Domain> domains = null;

		public DomainCallbackM(LinkedHashMap<String, Domain> domains) {
			this.domains = domains;
		}
		
		public boolean add(String guid, String name,String parent_guid) throws Exception {
			domains.put(guid, new Domain(guid, name,parent_guid));
			return true;
		}
	}
	
	/**
	 * @desc interface to get domain data from OSCE SDK
	 */
	static class DomainCallback implements SrvSDK.DomainDataCallBack {

		private LinkedHashMap<String, Domain> domains = null;

		public DomainCallback(LinkedHashMap<String, Domain> domains) {
			this.domains = domains;
		}
		
		public boolean add(String guid, String name) throws Exception {
			domains.put(guid, new Domain(guid, name));
			return true;
		}
	}
	
	static class ClientCallback implements SrvSDK.ClientDataCallBack {

		private Domain domain = null;
		private LinkedHashMap<String, Domain> domains = null;
		private HashMap<String, String> clientToDomainMap;

		public ClientCallback(Domain domain, LinkedHashMap<String, Domain> domains, HashMap<String, String> clientToDomainMap) {
			this.domain = domain;
			this.domains = domains;
			this.clientToDomainMap = clientToDomainMap;
		}

		public boolean add(String guid, String name, String ipv4, String ipv6, int connectivity) throws Exception {
						

			// The client is added here before the duplicate check. If the client was already seen,
			// even in this same domain, the older entry is removed: for a GUID seen under D1 then
			// D2 it ends in D2 only, and for one reported twice under D the first copy is removed,
			// leaving one.
			domain.add(new Client(guid, name, ipv4, ipv6, connectivity));
			

			// Only allow a client to be associated with one domain
			if (clientToDomainMap.containsKey(guid)) {
				// The stored domain GUID always comes from a domain already in the map, since
				// clients are only fetched for domains that survived filtering.
				Domain d = domains.get(clientToDomainMap.get(guid));
				
				d.removeClient(guid);
				if (log.isTraceEnabled())
					log.trace("Removing client: " + name + " from Domain: " + d.getName());
			}
			
			// Records this domain as the client's current owner, overwriting any earlier one.
			clientToDomainMap.put(guid, domain.getGuid());
			
			return true;
		}
		
		
	}	
	
}
