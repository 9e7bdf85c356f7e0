/* Stand-in for the manager's peer (queries) of AdministratorRole. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.SQLException;
import java.util.List;

public class AdministratorRolePeer
{
	public static List<AdministratorRole> doSelect(Criteria crit) throws SQLException
	{
		return PersistentPeer.doSelect(AdministratorRole.class, crit);
	}
}
