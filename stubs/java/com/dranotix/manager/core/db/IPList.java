/* Stand-in for the manager's persistent class IPList (table iplists). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class IPList extends PersistentObject
{
	public IPList()
	{
		super("iplists", "IPListID");
	}
}
