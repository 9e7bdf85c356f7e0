/* Stand-in for the manager's persistent class AdministratorRoleRight (table administratorrolerights). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class AdministratorRoleRight extends PersistentObject
{
	public AdministratorRoleRight()
	{
		super("administratorrolerights", "AdministratorRoleRightID");
	}

	public void setRightID(Integer id)
	{
		setProperty("RightID", id);
	}

	public void setAdministratorRoleID(Integer id)
	{
		setProperty("AdministratorRoleID", id);
	}
}
