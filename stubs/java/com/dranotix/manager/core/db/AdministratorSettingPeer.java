/* Stand-in for the manager's peer (queries) of AdministratorSetting. */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.SQLException;
import java.util.List;

public class AdministratorSettingPeer
{
	public static List<AdministratorSetting> doSelect(Criteria crit) throws SQLException
	{
		return PersistentPeer.doSelect(AdministratorSetting.class, crit);
	}
}
