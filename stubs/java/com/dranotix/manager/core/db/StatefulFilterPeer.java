/* Stand-in for the manager's peer (queries) of StatefulFilter. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;

public class StatefulFilterPeer
{
	public static void doDelete(Where w) throws SQLException
	{
		PersistentPeer.withConnection(c -> {
			PersistentPeer.doDelete("statefulfilters", w, c);
			return null;
		});
	}
}
