/* Stand-in for the security manager's plug-in API: what the manager offers a plug-in (properties, database properties, jar resources, native libraries). */
package com.pelsavio.ds.platform.plugin;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.Persistence1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PluginContext
{
	private final ClassLoader pluginClassLoader;

	/**
	 * @param pluginClassLoader the class loader that loaded the plug-in; its jar resources are read through it
	 */
	public PluginContext(ClassLoader pluginClassLoader)
	{
		this.pluginClassLoader = pluginClassLoader;
	}

	public String getSystemProperty(String key)
	{
		return ManagerGlobals.getProperty(key, null);
	}

	public String getDatabaseProperty(String key)
	{
		Connection c = null;
		try
		{
			c = Persistence1.getConnection();
			PreparedStatement ps = c.prepareStatement("SELECT Value FROM databaseproperties WHERE Name = ?");
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			String value = rs.next() ? rs.getString(1) : null;
			ps.close();
			return value;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Unable to read database property " + key, e);
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}

	public void setDatabaseProperty(String key, String value)
	{
		Connection c = null;
		try
		{
			c = Persistence1.getConnection();
			PreparedStatement ps = c.prepareStatement("MERGE INTO databaseproperties (Name, Value) KEY(Name) VALUES (?, ?)");
			ps.setString(1, key);
			ps.setString(2, value);
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Unable to save database property " + key, e);
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}

	/**
	 * @return the bytes of the plug-in resource at the given path, or null when there is none
	 */
	public byte[] getBytesFromJar(String path)
	{
		try (InputStream in = pluginClassLoader.getResourceAsStream(path))
		{
			return in == null ? null : in.readAllBytes();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Copies the plug-in's native library to a temporary file and loads it.
	 */
	public void loadDLLFromJar(String path) throws IOException
	{
		byte[] b = getBytesFromJar(path);
		if (b == null)
		{
			throw new IOException("Native library not found in the plug-in: " + path);
		}
		File dir = Files.createTempDirectory("plugin-native").toFile();
		File f = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		Files.write(f.toPath(), b);
		dir.deleteOnExit();
		f.deleteOnExit();
		System.load(f.getAbsolutePath());
	}
}
