/* Stand-in for the manager's database-type descriptor: the H2 database used here. */
package com.dranotix.persistence1.db;

public class H2Instance extends DBInstance
{
	public int getMaximumPreparedStatementParameters()
	{
		return 1000;
	}
}
