/* Stand-in for the manager's database-type descriptor: SQL Server (chosen for jdbc:sqlserver: URLs). */
package com.dranotix.persistence1.db;

public class SqlServerInstance extends DBInstance
{
	public int getMaximumPreparedStatementParameters()
	{
		return 2100;
	}
}
