/* Stand-in for the manager's persistent class SystemEvent (table systemevents: the event log). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class SystemEvent extends PersistentObject
{
	/** Stored by name in the Type column. */
	public enum Type
	{
		ADMINISTRATOR_SIGNED_IN, AGENT_SOFTWARE_DEPLOYED, AGENT_SOFTWARE_UNDEPLOYED,
		COMPONENT_UPDATE_FAILED, SECURITY_PROFILES_IMPORTED, BACKUP_FINISHED, BACKUP_FAILED,
		CHECK_NEW_SOFTWARE_FAILED, AUTOMATIC_AGENTS_DOWNLOAD_FAILED,
		VULNERABILITY_SHIELD_UPDATE_APPLY_SUCCESS, LICENSE_CHANGED,
		SCHEDULED_TASK_RUN
	}

	public SystemEvent()
	{
		super("systemevents", "SystemEventID");
	}
}
