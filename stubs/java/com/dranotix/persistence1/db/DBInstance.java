/* Stand-in for the manager's database-type descriptor (the kind of database behind Persistence1). */
package com.dranotix.persistence1.db;

public abstract class DBInstance
{
	public abstract int getMaximumPreparedStatementParameters();
}
