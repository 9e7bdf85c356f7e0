/* Stand-in for the manager's settings store: table settings (SecurityProfileID NULL = system setting). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Persistence1;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Settings
{
	public static Setting loadSystemSetting(SystemSettingKey key) throws SQLException
	{
		String v = load(key.name(), null);
		return new Setting(Setting.Scope.SYSTEM, v == null ? key.getDefault() : v);
	}

	public static int loadSystemSettingAsInt(SystemSettingKey key, int defaultValue) throws SQLException
	{
		String v = loadSystemSetting(key).getValueAsString();
		try
		{
			return Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean loadSystemSettingAsBoolean(SystemSettingKey key, boolean defaultValue) throws SQLException
	{
		String v = loadSystemSetting(key).getValueAsString().trim();
		return v.isEmpty() ? defaultValue : Boolean.parseBoolean(v);
	}

	/** The profile's own value, else the system value, else the default. */
	public static Setting loadSecurityProfileSetting(SystemSettingKey key, Integer securityProfileID) throws SQLException
	{
		String v = load(key.name(), securityProfileID);
		if (v == null)
		{
			v = load(key.name(), null);
		}
		return new Setting(Setting.Scope.SECURITYPROFILE, v == null ? key.getDefault() : v);
	}

	public static void saveSecurityProfileSetting(SystemSettingKey key, Integer securityProfileID, String value) throws SQLException
	{
		save(key.name(), securityProfileID, value, null);
	}

	public static void saveSystemSetting(SystemSettingKey key, String value) throws SQLException
	{
		save(key.name(), null, value, null);
	}

	public static void saveSystemSetting(SystemSettingKey key, String value, Connection c) throws SQLException
	{
		save(key.name(), null, value, c);
	}

	public static void saveSystemSetting(SystemSettingKey key, int value) throws SQLException
	{
		saveSystemSetting(key, String.valueOf(value));
	}

	public static void saveSystemSetting(SystemSettingKey key, boolean value) throws SQLException
	{
		saveSystemSetting(key, String.valueOf(value));
	}

	public static void saveSystemSetting(SystemSettingKey key, float value) throws SQLException
	{
		saveSystemSetting(key, String.valueOf(value));
	}

	/** For the other stand-ins: the stored value, else the default of a known key, else null. */
	public static String loadSystemSettingValue(String name)
	{
		try
		{
			String v = load(name, null);
			List<SystemSettingKey> keys = new ArrayList<SystemSettingKey>(Arrays.asList(SystemSettingEditable.values()));
			keys.addAll(Arrays.asList(SystemSettingHidden.values()));
			for (SystemSettingKey k : keys)
			{
				if (v == null && k.name().equals(name))
				{
					v = k.getDefault();
				}
			}
			return v;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Unable to load setting " + name, e);
		}
	}

	/** For the other stand-ins: stores a system setting (a null value removes it). */
	public static void saveSystemSettingValue(String name, String value)
	{
		try
		{
			save(name, null, value, null);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Unable to save setting " + name, e);
		}
	}

	private static String load(String name, Integer securityProfileID) throws SQLException
	{
		Connection c = Persistence1.getConnection();
		try (PreparedStatement p = c.prepareStatement("SELECT Value FROM settings WHERE Name = ? AND "
			+ (securityProfileID == null ? "SecurityProfileID IS NULL" : "SecurityProfileID = ?")))
		{
			p.setString(1, name);
			if (securityProfileID != null)
			{
				p.setInt(2, securityProfileID);
			}
			try (ResultSet rs = p.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}

	/** Sets the row for (name, profile) on c, or on a connection of its own when c is null; null removes it. */
	private static void save(String name, Integer securityProfileID, String value, Connection c) throws SQLException
	{
		Connection con = (c == null) ? Persistence1.getConnection() : c;
		String match = " WHERE Name = ? AND " + (securityProfileID == null ? "SecurityProfileID IS NULL" : "SecurityProfileID = ?");
		try (PreparedStatement p = con.prepareStatement(value == null ? "DELETE FROM settings" + match : "UPDATE settings SET Value = ?" + match))
		{
			int i = 1;
			if (value != null)
			{
				p.setString(i++, value);
			}
			p.setString(i++, name);
			if (securityProfileID != null)
			{
				p.setInt(i, securityProfileID);
			}
			if (p.executeUpdate() == 0 && value != null)
			{
				try (PreparedStatement ins = con.prepareStatement("INSERT INTO settings (Name, SecurityProfileID, Value) VALUES (?, ?, ?)"))
				{
					ins.setString(1, name);
					ins.setObject(2, securityProfileID);
					ins.setString(3, value);
					ins.executeUpdate();
				}
			}
		}
		finally
		{
			if (c == null)
			{
				Persistence1.closeConnection(con);
			}
		}
	}
}
