/* Stand-in for the manager's persistent class Right (table rights). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class Right extends PersistentObject
{
	public Right()
	{
		super("rights", "RightID");
	}

	public Integer getRightID()
	{
		return getInteger("RightID");
	}
}
