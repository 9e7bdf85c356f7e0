/* Stand-in for the manager's peer (queries) of Right. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class RightPeer
{
	public static List<Right> doSelect(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(Right.class, crit, c);
	}
}
