/* Stand-in for the manager's peer (queries) of Administrator. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.SQLException;
import java.util.List;

public class AdministratorPeer
{
	public static List<Administrator> doSelect(Criteria crit) throws SQLException
	{
		return PersistentPeer.doSelect(Administrator.class, crit);
	}
}
