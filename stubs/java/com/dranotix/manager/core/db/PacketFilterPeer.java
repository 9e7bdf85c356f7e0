/* Stand-in for the manager's peer (queries) of PacketFilter. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class PacketFilterPeer
{
	public static List<PacketFilter> doSelect(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(PacketFilter.class, crit, c);
	}

	/** name, or name (2), name (3), ... : the first no firewall rule has (ignoring case). */
	public static String getUniqueName(String name, Connection c) throws SQLException
	{
		PacketFilter f = new PacketFilter();
		f.setName(name);
		return PersistentPeer.getUniqueNameForObject(f, "Name", true, c);
	}

	public static void doDelete(Where w) throws SQLException
	{
		PersistentPeer.withConnection(c -> {
			PersistentPeer.doDelete("packetfilters", w, c);
			return null;
		});
	}
}
