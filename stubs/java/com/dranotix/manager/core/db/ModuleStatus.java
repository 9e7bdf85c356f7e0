/* Stand-in for the manager's persistent class ModuleStatus (table modulestatus). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class ModuleStatus extends PersistentObject
{
	public ModuleStatus()
	{
		super("modulestatus", "ModuleStatusID");
	}

	public Integer getActivationCodeID()
	{
		return getInteger("ActivationCodeID");
	}
}
