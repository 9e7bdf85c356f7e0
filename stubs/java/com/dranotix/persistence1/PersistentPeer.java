/* Stand-in for the manager's persistence layer: selects, counts, updates and deletes built from Criteria/Where/Values. */
package com.dranotix.persistence1;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PersistentPeer
{
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** Work done on a connection. */
	public interface Work<T>
	{
		T run(Connection con) throws SQLException;
	}

	/** Runs the work on a connection of its own, closed afterwards. */
	public static <T> T withConnection(Work<T> work) throws SQLException
	{
		Connection con = Persistence1.getConnection();
		try
		{
			return work.run(con);
		}
		finally
		{
			Persistence1.closeConnection(con);
		}
	}

	public static <T> List<T> doSelect(Class<T> c, Criteria crit) throws SQLException
	{
		return withConnection(con -> doSelect(c, crit, con));
	}

	public static <T> List<T> doSelect(Class<T> c, Criteria crit, Connection con) throws SQLException
	{
		PersistentObject prototype = (PersistentObject) newInstance(c);
		StringBuilder sql = new StringBuilder("SELECT ");
		if (crit.getPropertiesToPopulate().isEmpty())
		{
			sql.append('*');
		}
		else
		{
			sql.append(identifier(prototype.getKeyColumn()));
			for (String p : crit.getPropertiesToPopulate())
			{
				sql.append(", ").append(identifier(p));
			}
		}
		sql.append(" FROM ").append(identifier(prototype.getTableName()));
		List<Object> params = new ArrayList<Object>();
		crit.appendWhere(sql, params);
		crit.appendOrderBy(sql);
		List<T> result = new ArrayList<T>();
		try (PreparedStatement p = con.prepareStatement(sql.toString()))
		{
			bind(p, params);
			try (ResultSet rs = p.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					T t = newInstance(c);
					PersistentObject o = (PersistentObject) t;
					for (int i = 1; i <= md.getColumnCount(); i++)
					{
						o.setProperty(md.getColumnLabel(i), read(rs.getObject(i)));
					}
					o.setNew(false);
					result.add(t);
				}
			}
		}
		return result;
	}

	public static int doCount(Class<?> c, Criteria crit, Connection con) throws SQLException
	{
		PersistentObject prototype = (PersistentObject) newInstance(c);
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(identifier(prototype.getTableName()));
		List<Object> params = new ArrayList<Object>();
		crit.appendWhere(sql, params);
		try (PreparedStatement p = con.prepareStatement(sql.toString()))
		{
			bind(p, params);
			try (ResultSet rs = p.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/** The row of class c with that key, or null. */
	public static <T> T retrieveByPK(Class<T> c, Object key, Connection con) throws SQLException
	{
		PersistentObject prototype = (PersistentObject) newInstance(c);
		List<T> list = doSelect(c, new Criteria().where(prototype.getKeyColumn(), key), con);
		return list.isEmpty() ? null : list.get(0);
	}

	public static void doDelete(String table, Where w, Connection con) throws SQLException
	{
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(identifier(table));
		List<Object> params = new ArrayList<Object>();
		new Criteria(w).appendWhere(sql, params);
		execute(con, sql.toString(), params);
	}

	public static void doUpdate(String table, Values v, Where w, Connection con) throws SQLException
	{
		StringBuilder sql = new StringBuilder("UPDATE ").append(identifier(table)).append(" SET ");
		List<Object> params = new ArrayList<Object>();
		v.appendTo(sql, params);
		new Criteria(w).appendWhere(sql, params);
		execute(con, sql.toString(), params);
	}

	/**
	 * The object's current value of property, changed to "value (2)", "value (3)", ... while another
	 * row of its table already has it (compared ignoring case when ignoreCase).
	 */
	public static String getUniqueNameForObject(PersistentObject o, String property, boolean ignoreCase, Connection con) throws SQLException
	{
		String base = o.getPropertyAsString(property);
		if (base == null)
		{
			return null;
		}
		String name = base;
		for (int n = 2; ; n++)
		{
			Criteria crit = ignoreCase ? new Criteria().where(property, Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, name)
				: new Criteria().where(property, name);
			crit.addPropertyToPopulate(o.getKeyColumn());
			boolean taken = false;
			for (Object other : doSelect(o.getClass(), crit, con))
			{
				Object key = ((PersistentObject) other).getKey();
				taken |= (o.getKey() == null || !o.getKey().toString().equals(String.valueOf(key)));
			}
			if (!taken)
			{
				return name;
			}
			name = base + " (" + n + ")";
		}
	}

	static String identifier(String name)
	{
		if (name == null || !IDENTIFIER.matcher(name).matches())
		{
			throw new IllegalArgumentException("Not a table or column name: " + name);
		}
		return name;
	}

	static void bind(PreparedStatement p, List<Object> params) throws SQLException
	{
		for (int i = 0; i < params.size(); i++)
		{
			p.setObject(i + 1, params.get(i));
		}
	}

	static int execute(Connection con, String sql, List<Object> params) throws SQLException
	{
		try (PreparedStatement p = con.prepareStatement(sql))
		{
			bind(p, params);
			return p.executeUpdate();
		}
	}

	private static Object read(Object v) throws SQLException
	{
		if (v instanceof Blob)
		{
			Blob b = (Blob) v;
			return b.getBytes(1, (int) b.length());
		}
		if (v instanceof Clob)
		{
			Clob c = (Clob) v;
			return c.getSubString(1, (int) c.length());
		}
		return v;
	}

	/** A new, empty object of the class (its no-argument constructor). */
	public static <T> T newInstance(Class<T> c)
	{
		try
		{
			return c.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot create " + c.getName(), e);
		}
	}
}
