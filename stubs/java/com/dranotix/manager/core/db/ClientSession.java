/* Stand-in for the manager's client session: a signed-in administrator's session ids (in memory only). */
package com.dranotix.manager.core.db;

public class ClientSession
{
	private final String sID;
	private final String rID;
	private final Integer administratorID;
	private final String username;

	public ClientSession(String sID, String rID, Integer administratorID, String username)
	{
		this.sID = sID;
		this.rID = rID;
		this.administratorID = administratorID;
		this.username = username;
	}

	public String getSID()
	{
		return sID;
	}

	public String getRID()
	{
		return rID;
	}

	public Integer getAdministratorID()
	{
		return administratorID;
	}

	public String getUsername()
	{
		return username;
	}
}
