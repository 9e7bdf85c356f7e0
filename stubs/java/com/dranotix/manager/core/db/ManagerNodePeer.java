/* Stand-in for the manager's peer (queries) of ManagerNode. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentPeer;

import java.sql.SQLException;

public class ManagerNodePeer
{
	public static ManagerNode retrieveByPK(Integer id) throws SQLException
	{
		return PersistentPeer.withConnection(c -> PersistentPeer.retrieveByPK(ManagerNode.class, id, c));
	}
}
