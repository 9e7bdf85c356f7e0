/* Stand-in for the manager's peer (queries) of Host; hidden hosts (Hidden = TRUE) are left out unless asked for. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class HostPeer
{
	public static List<Host> doSelectNoHidden(Criteria crit) throws SQLException
	{
		return PersistentPeer.doSelect(Host.class, crit.withWhere(new Where("Hidden", Boolean.FALSE)));
	}

	public static List<Host> doSelectWithHidden(Criteria crit) throws SQLException
	{
		return PersistentPeer.doSelect(Host.class, crit);
	}

	public static List<Host> doSelectWithHidden(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(Host.class, crit, c);
	}

	public static int doCountWithHidden(Criteria crit) throws SQLException
	{
		return PersistentPeer.withConnection(c -> doCountWithHidden(crit, c));
	}

	public static int doCountWithHidden(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doCount(Host.class, crit, c);
	}

	public static Host retrieveByPK(Integer id) throws SQLException
	{
		return PersistentPeer.withConnection(c -> retrieveByPK(id, c));
	}

	public static Host retrieveByPK(Integer id, Connection c) throws SQLException
	{
		return PersistentPeer.retrieveByPK(Host.class, id, c);
	}

	public static void doUpdate(Values v, Where w) throws SQLException
	{
		PersistentPeer.withConnection(c -> {
			PersistentPeer.doUpdate("hosts", v, w, c);
			return null;
		});
	}
}
