/* Stand-in for the manager's persistent class ManagerNode (table managernodes). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class ManagerNode extends PersistentObject
{
	public ManagerNode()
	{
		super("managernodes", "ManagerNodeID");
	}

	public String getInstallDirectory()
	{
		return getPropertyAsString("InstallDirectory");
	}

	public void setInstallDirectory(String dir)
	{
		setProperty("InstallDirectory", dir);
	}
}
