/* Stand-in for the manager's peer (queries) of PortList. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class PortListPeer
{
	public static List<PortList> doSelect(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(PortList.class, crit, c);
	}
}
