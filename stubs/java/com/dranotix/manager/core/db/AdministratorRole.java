/* Stand-in for the manager's persistent class AdministratorRole (table administratorroles). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class AdministratorRole extends PersistentObject
{
	public AdministratorRole()
	{
		super("administratorroles", "AdministratorRoleID");
	}

	public Integer getAdministratorRoleID()
	{
		return getInteger("AdministratorRoleID");
	}

	public void setName(String name)
	{
		setProperty("Name", name);
	}

	public void setDescription(String description)
	{
		setProperty("Description", description);
	}

	public void setAllowGUI(boolean b)
	{
		setProperty("AllowGUI", b);
	}

	public void setAllowWebService(boolean b)
	{
		setProperty("AllowWebService", b);
	}

	public void setAllHosts(boolean b)
	{
		setProperty("AllHosts", b);
	}

	public void setAllSecurityProfiles(boolean b)
	{
		setProperty("AllSecurityProfiles", b);
	}

	public void setDelegate(boolean b)
	{
		setProperty("Delegate", b);
	}

	public void setReadOnly(boolean b)
	{
		setProperty("ReadOnly", b);
	}
}
