/* Stand-in for the manager's persistent class RuleContext (table rulecontexts). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class RuleContext extends PersistentObject
{
	public RuleContext()
	{
		super("rulecontexts", "RuleContextID");
	}
}
