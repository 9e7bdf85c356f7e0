/* Stand-in for the manager's peer (queries) of ActivationCode. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ActivationCodePeer
{
	public static List<ActivationCode> doSelect(Criteria crit) throws SQLException
	{
		return PersistentPeer.doSelect(ActivationCode.class, crit);
	}

	public static List<ActivationCode> doSelect(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(ActivationCode.class, crit, c);
	}

	public static ActivationCode retrieveByPK(Integer id) throws SQLException
	{
		return PersistentPeer.withConnection(c -> PersistentPeer.retrieveByPK(ActivationCode.class, id, c));
	}
}
