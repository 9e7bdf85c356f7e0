/* Stand-in for the manager's persistent class SecurityProfile (table securityprofiles). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class SecurityProfile extends PersistentObject
{
	public SecurityProfile()
	{
		super("securityprofiles", "SecurityProfileID");
	}

	public String getName()
	{
		return getPropertyAsString("Name");
	}

	public Integer getSecurityProfileID()
	{
		return getInteger("SecurityProfileID");
	}
}
