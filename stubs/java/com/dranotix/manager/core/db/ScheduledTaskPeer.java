/* Stand-in for the manager's peer (queries) of ScheduledTask. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ScheduledTaskPeer
{
	public static List<ScheduledTask> doSelect(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(ScheduledTask.class, crit, c);
	}
}
