/* Stand-in for the manager's peer (queries) of SecurityProfile. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class SecurityProfilePeer
{
	public static List<SecurityProfile> doSelect(Criteria crit) throws SQLException
	{
		return PersistentPeer.doSelect(SecurityProfile.class, crit);
	}

	public static List<SecurityProfile> doSelect(Criteria crit, Connection c) throws SQLException
	{
		return PersistentPeer.doSelect(SecurityProfile.class, crit, c);
	}

	public static void doDelete(Where w) throws SQLException
	{
		PersistentPeer.withConnection(c -> {
			PersistentPeer.doDelete("securityprofiles", w, c);
			return null;
		});
	}
}
