/*
 * Holds one client's GUID, name, IPv4 and IPv6 addresses and connectivity code; fields are set
 * only in the constructor and the class offers only getters.
 */
package com.pelsavio.util;

public class Client {

	private String guid;
	private String name;
	private String ipv4;
	private String ipv6;
	private int connectivity;
	
	public Client(String guid, String name, String ipv4, String ipv6, int connectivity)	{
		this.guid = guid;
		this.name = name;
		this.ipv4 = ipv4;
		this.ipv6 = ipv6;
		this.connectivity = connectivity;
	}

	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public String getIpv4() {
		return ipv4;
	}

	public String getIpv6() {
		return ipv6;
	}

	public int getConnectivity() {
		return connectivity;
	}
	
}
