/* Stand-in for the manager's persistence layer: a transaction is a connection with autocommit off. */
package com.dranotix.persistence1;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Transaction
{
	private static final Log log = LogFactory.getLog(Transaction.class);

	public static Connection begin() throws SQLException
	{
		Connection c = Persistence1.getConnection();
		c.setAutoCommit(false);
		return c;
	}

	/** Commits and closes; on failure the connection stays open for safeRollback. */
	public static void commit(Connection c) throws SQLException
	{
		c.commit();
		c.close();
	}

	public static void safeRollback(Connection c)
	{
		if (c == null)
		{
			return;
		}
		try
		{
			if (!c.isClosed())
			{
				c.rollback();
			}
		}
		catch (SQLException e)
		{
			log.warn("Rollback failed", e);
		}
		Persistence1.closeConnection(c);
	}
}
