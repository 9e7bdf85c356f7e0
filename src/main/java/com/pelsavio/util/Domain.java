/*
 * Represents one domain by GUID, name and parent GUID, together with the mutable list of clients
 * assigned to it. DomainUtilities builds these from SDK callbacks, appends clients with add, and
 * uses removeClient to move a client out when it shows up again under another domain.
 */
package com.pelsavio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc Domain object
 */
public class Domain {

	
	private String guid;

	private String name;
	
	private String parentguid;

	private List<Client> clients;
	
	
	public Domain(String guid, String name)	{
		this.guid = guid;
		this.name = name;
		// Without a parent from the SDK, the domain is marked top-level with the all-zero GUID, so
		// orphan filtering never removes it.
		this.parentguid=DomainUtilities.OFFICESCAN_NULL_GUID;
		this.clients = new ArrayList<Client>();
	}
	
	public Domain(String guid, String name, String parent_guid)	{
		this.guid = guid;
		this.name = name;
		this.parentguid=parent_guid;
		this.clients = new ArrayList<Client>();
	}
	
	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public String getParentguid() {
		return parentguid;
	}

	/**
	 * Returns the internal list itself, so callers' changes affect this domain.
	 */
	public List<Client> getClients() {
		return clients;
	}
	
	/**
	 * Appends without a duplicate check; the same GUID can be added twice.
	 */
	public void add(Client client)
	{
		this.clients.add(client);
	}

	/**
	 * Removes only the first client whose GUID matches, and does nothing if none matches; a stored
	 * client with a null GUID makes the equals call throw.
	 */
	public void removeClient(String clientGUID) {
		
		int clientToRemove = -1;
		
		for (int x = 0; x < this.clients.size(); x++) {
			Client client = this.clients.get(x);
			
			if (client.getGuid().equals(clientGUID)) {
				clientToRemove = x;
				break;
			}
		}
		if (clientToRemove > -1) {
			this.clients.remove(clientToRemove);
		}
		
	}
	

}
