/* Stand-in for the manager's persistence layer: a table row kept as a map of column (property) values. */
package com.dranotix.persistence1;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class PersistentObject
{
	private final String table;
	private final String keyColumn;
	/** Column values; H2 reports column names in upper case, so keys compare ignoring case. */
	private final Map<String, Object> properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private boolean isNew = true;

	protected PersistentObject(String table, String keyColumn)
	{
		this.table = table;
		this.keyColumn = keyColumn;
	}

	public String getTableName()
	{
		return table;
	}

	String getKeyColumn()
	{
		return keyColumn;
	}

	Object getKey()
	{
		return properties.get(keyColumn);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public String getPropertyAsString(String name)
	{
		Object v = properties.get(name);
		return (v == null) ? null : v.toString();
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public void setNew(boolean b)
	{
		isNew = b;
	}

	protected Integer getInteger(String name)
	{
		Object v = properties.get(name);
		if (v == null || v instanceof Integer)
		{
			return (Integer) v;
		}
		return (v instanceof Number) ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString());
	}

	/** The int value, 0 when null. */
	protected int getInt(String name)
	{
		Integer v = getInteger(name);
		return (v == null) ? 0 : v.intValue();
	}

	/** The boolean value, false when null. */
	protected boolean getBoolean(String name)
	{
		Object v = properties.get(name);
		return (v instanceof Boolean) ? ((Boolean) v).booleanValue() : (v != null && Boolean.parseBoolean(v.toString()));
	}

	protected Date getDate(String name)
	{
		return (Date) properties.get(name);
	}

	protected byte[] getBytes(String name)
	{
		return (byte[]) properties.get(name);
	}

	public void save() throws SQLException
	{
		Connection c = Persistence1.getConnection();
		try
		{
			save(c);
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}

	/** Inserts a new row (filling the generated key) or updates the columns this object holds. */
	public void save(Connection c) throws SQLException
	{
		List<String> columns = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : properties.entrySet())
		{
			if (!e.getKey().equalsIgnoreCase(keyColumn))
			{
				columns.add(PersistentPeer.identifier(e.getKey()));
				params.add(Where.bindable(null, e.getValue()));
			}
		}
		if (isNew)
		{
			String sql = columns.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
				: "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
			try (PreparedStatement p = c.prepareStatement(sql, new String[] { keyColumn }))
			{
				PersistentPeer.bind(p, params);
				p.executeUpdate();
				try (ResultSet rs = p.getGeneratedKeys())
				{
					if (rs.next())
					{
						properties.put(keyColumn, rs.getObject(1));
					}
				}
			}
			isNew = false;
		}
		else if (!columns.isEmpty())
		{
			params.add(getKey());
			PersistentPeer.execute(c, "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + keyColumn + " = ?", params);
		}
	}

	public void delete(Connection c) throws SQLException
	{
		List<Object> params = new ArrayList<Object>();
		params.add(getKey());
		PersistentPeer.execute(c, "DELETE FROM " + table + " WHERE " + keyColumn + " = ?", params);
	}

	public void auditCreated(Connection c, Object o) throws SQLException
	{
		audit(c, "CREATED");
	}

	public void auditUpdated(Connection c, Object o) throws SQLException
	{
		audit(c, "UPDATED");
	}

	public void auditDeleted(Connection c, Object o) throws SQLException
	{
		audit(c, "DELETED");
	}

	/** Writes a systemevents row naming this object. */
	private void audit(Connection c, String type) throws SQLException
	{
		List<Object> params = new ArrayList<Object>();
		params.add(new Timestamp(System.currentTimeMillis()));
		params.add(type);
		params.add(getClass().getSimpleName());
		params.add(getKey());
		params.add(getPropertyAsString("Name"));
		PersistentPeer.execute(c, "INSERT INTO systemevents (Time, Type, TargetType, TargetID, TargetName) VALUES (?, ?, ?, ?, ?)", params);
	}
}
