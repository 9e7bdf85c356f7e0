/* Stand-in for the manager's persistent class HostAssetImportance (table hostassetimportances). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class HostAssetImportance extends PersistentObject
{
	public HostAssetImportance()
	{
		super("hostassetimportances", "HostAssetImportanceID");
	}

	public String getName()
	{
		return getPropertyAsString("Name");
	}

	public void setName(String name)
	{
		setProperty("Name", name);
	}
}
