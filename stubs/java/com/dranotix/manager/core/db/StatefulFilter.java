/* Stand-in for the manager's persistent class StatefulFilter (table statefulfilters). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class StatefulFilter extends PersistentObject
{
	public StatefulFilter()
	{
		super("statefulfilters", "StatefulFilterID");
	}
}
