/* Stand-in for the manager's persistence layer: opens the H2 database (schema and seed from /schema.sql) and hands out JDBC connections. */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.H2Instance;
import com.dranotix.persistence1.db.SqlServerInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Persistence1
{
	private static final Log log = LogFactory.getLog(Persistence1.class);

	private static String url;
	private static String user;
	private static String password;
	private static DBInstance dbInstance;
	/** Held open while the database is open, so an in-memory database lives until close(). */
	private static Connection keeper;

	public static synchronized void open(String url, String user, String password) throws SQLException
	{
		close();
		Persistence1.url = url;
		Persistence1.user = (user == null) ? "" : user;
		Persistence1.password = (password == null) ? "" : password;
		dbInstance = url.startsWith("jdbc:sqlserver:") ? new SqlServerInstance() : new H2Instance();
		keeper = getConnection();
		boolean exists;
		try (ResultSet rs = keeper.getMetaData().getTables(null, null, "MANAGERNODES", null))
		{
			exists = rs.next();
		}
		if (!exists)
		{
			log.info("New database, creating the schema: " + url);
			runScript(keeper, "/schema.sql");
		}
	}

	public static synchronized void close()
	{
		closeConnection(keeper);
		keeper = null;
	}

	public static Connection getConnection() throws SQLException
	{
		if (url == null)
		{
			throw new SQLException("The database is not open");
		}
		Connection c = DriverManager.getConnection(url, user, password);
		if (dbInstance instanceof H2Instance)
		{
			try (Statement s = c.createStatement())
			{
				// the manager's tables have columns named Value
				s.execute("SET NON_KEYWORDS VALUE");
			}
		}
		c.setAutoCommit(true);
		return c;
	}

	public static void closeConnection(Connection c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (SQLException e)
			{
				log.debug("Unable to close a connection", e);
			}
		}
	}

	public static String getDatabaseName()
	{
		Connection c = null;
		try
		{
			c = getConnection();
			return c.getCatalog();
		}
		catch (SQLException e)
		{
			log.warn("Unable to get the database name", e);
			return null;
		}
		finally
		{
			closeConnection(c);
		}
	}

	public static DBInstance getDBInstance()
	{
		return dbInstance;
	}

	/** Runs the statements of a classpath script; a statement ends with a line ending in ';'. */
	private static void runScript(Connection c, String resource) throws SQLException
	{
		InputStream in = Persistence1.class.getResourceAsStream(resource);
		if (in == null)
		{
			throw new SQLException("Schema script not found on the classpath: " + resource);
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			Statement s = c.createStatement())
		{
			StringBuilder statement = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null)
			{
				String trimmed = line.trim();
				if (trimmed.startsWith("--") || trimmed.isEmpty())
				{
					continue;
				}
				statement.append(line).append('\n');
				if (trimmed.endsWith(";"))
				{
					s.execute(statement.substring(0, statement.lastIndexOf(";")));
					statement.setLength(0);
				}
			}
		}
		catch (IOException e)
		{
			throw new SQLException("Unable to read " + resource, e);
		}
	}
}
