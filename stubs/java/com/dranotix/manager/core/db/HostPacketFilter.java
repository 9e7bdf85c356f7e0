/* Stand-in for the manager's persistent class HostPacketFilter (table hostpacketfilters). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class HostPacketFilter extends PersistentObject
{
	public HostPacketFilter()
	{
		super("hostpacketfilters", "HostPacketFilterID");
	}

	public void setPacketFilterID(Integer id)
	{
		setProperty("PacketFilterID", id);
	}

	public void setHostID(Integer id)
	{
		setProperty("HostID", id);
	}
}
