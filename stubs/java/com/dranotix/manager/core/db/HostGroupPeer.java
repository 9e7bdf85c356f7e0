/* Stand-in for the manager's peer (queries) of HostGroup. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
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
		Connection c = Persistence1.getConnection();
		try
		{
			return PersistentPeer.doCount(HostGroup.class, crit, c);
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}
}
