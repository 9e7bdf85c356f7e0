/* Stand-in for the manager's persistent class PortList (table portlists). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class PortList extends PersistentObject
{
	public PortList()
	{
		super("portlists", "PortListID");
	}

	public Integer getPortListID()
	{
		return getInteger("PortListID");
	}

	public String getName()
	{
		return getPropertyAsString("Name");
	}

	public void setName(String name)
	{
		setProperty("Name", name);
	}

	public void setDescription(String description)
	{
		setProperty("Description", description);
	}

	public void setUserEdited(boolean b)
	{
		setProperty("UserEdited", b);
	}
}
