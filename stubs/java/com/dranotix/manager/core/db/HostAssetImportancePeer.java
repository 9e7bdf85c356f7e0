/* Stand-in for the manager's peer (queries) of HostAssetImportance. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.SQLException;
import java.util.List;

public class HostAssetImportancePeer
{
	public static List<HostAssetImportance> doSelect(Criteria crit) throws SQLException
	{
		return PersistentPeer.doSelect(HostAssetImportance.class, crit);
	}
}
