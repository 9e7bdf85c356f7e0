/* Stand-in for the manager's peer (queries) of SecurityProfilePacketFilter. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class SecurityProfilePacketFilterPeer
{
	public static List<SecurityProfilePacketFilter> doSelect(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(SecurityProfilePacketFilter.class, crit, c);
	}
}
