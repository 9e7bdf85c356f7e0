/* Stand-in for the manager's peer (queries) of HostGroup. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class HostGroupPeer
{
	public static List<HostGroup> doSelect(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(HostGroup.class, crit, c);
	}

	public static int doCount(Criteria crit) throws SQLException
	{
		return PersistentPeer.withConnection(c -> PersistentPeer.doCount(HostGroup.class, crit, c));
	}
}
