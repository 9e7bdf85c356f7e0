/* Stand-in for the manager's peer (queries) of StatefulFilter. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.Connection;
import java.sql.SQLException;

public class StatefulFilterPeer
{
	public static void doDelete(Where w) throws SQLException
	{
		Connection c = Persistence1.getConnection();
		try
		{
			PersistentPeer.doDelete("statefulfilters", w, c);
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}
}
