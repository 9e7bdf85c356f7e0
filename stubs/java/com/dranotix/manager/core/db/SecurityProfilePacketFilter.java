/* Stand-in for the manager's persistent class SecurityProfilePacketFilter (table securityprofilepacketfilters). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class SecurityProfilePacketFilter extends PersistentObject
{
	public SecurityProfilePacketFilter()
	{
		super("securityprofilepacketfilters", "SecurityProfilePacketFilterID");
	}

	public void setPacketFilterID(Integer id)
	{
		setProperty("PacketFilterID", id);
	}

	public void setSecurityProfileID(Integer id)
	{
		setProperty("SecurityProfileID", id);
	}
}
