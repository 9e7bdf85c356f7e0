/* Stand-in for the manager's peer (queries) of ManagerNode. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.sql.SQLException;

public class ManagerNodePeer
{
	public static ManagerNode retrieveByPK(Integer id) throws SQLException
	{
		Connection c = Persistence1.getConnection();
		try
		{
			return PersistentPeer.retrieveByPK(ManagerNode.class, id, c);
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}
}
