package com.dranotix.officescanplugin;

import com.dranotix.manager.Manager;
import com.dranotix.persistence1.Persistence1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;

/**
 * Starts the stand-in manager with the plug-in, as the launcher does, once per test class (each
 * test class runs in a JVM of its own). Its working files live in target/it/<test class>/: a copy
 * of the OSCE data file (its command log beside it), the registry values pointing at this folder,
 * the manager install directory and the OSCE server folder.
 */
public abstract class ManagerTestBase
{
	protected static Manager manager;
	protected static File dir;
	protected static File osceData;
	protected static File installDir;
	protected static File osceDir;

	/** Starts the manager; each extra pair is a manager property (key, value, key, value, ...). */
	protected static void startManager(Class<?> testClass, String... extra) throws Exception
	{
		dir = new File("target/it/" + testClass.getSimpleName()).getAbsoluteFile();
		FileUtils.deleteDirectory(dir);
		installDir = new File(dir, "manager");
		osceDir = new File(dir, "osce");
		osceDir.mkdirs();
		osceData = new File(dir, "osce.properties");
		Files.copy(new File("stubs/data/osce.properties").toPath(), osceData.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String registry = new String(Files.readAllBytes(new File("stubs/data/registry.properties").toPath()), "UTF-8")
			.replace("= run/osce", "= " + osceDir.getPath().replace("\\", "\\\\"))
			.replace("= run/manager/", "= " + installDir.getPath().replace("\\", "\\\\") + "/");
		File registryFile = new File(dir, "registry.properties");
		Files.write(registryFile.toPath(), registry.getBytes("UTF-8"));

		Properties p = new Properties();
		try (InputStream in = new FileInputStream("test.properties"))
		{
			p.load(in);
		}
		p.setProperty("installDirectory", installDir.getPath());
		p.setProperty("osce.dataFile", osceData.getPath());
		p.setProperty("registry.file", registryFile.getPath());
		for (int i = 0; i + 1 < extra.length; i += 2)
		{
			p.setProperty(extra[i], extra[i + 1]);
		}
		File props = new File(dir, "manager.properties");
		try (OutputStream out = new FileOutputStream(props))
		{
			p.store(out, null);
		}
		manager = Manager.start(props.getPath());
	}

	@AfterClass
	public static void stopManager()
	{
		Manager.stop();
	}

	/** The first column of the first row of a query, or null. */
	protected static Object queryValue(String sql, Object... args) throws Exception
	{
		try (Connection c = Persistence1.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** Runs an update statement with parameters. */
	protected static int execute(String sql, Object... args) throws Exception
	{
		try (Connection c = Persistence1.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** Replaces text in the test's copy of the OSCE data file (as an OSCE administrator's change would). */
	protected static void editOsceData(String from, String to) throws Exception
	{
		String s = new String(Files.readAllBytes(osceData.toPath()), "UTF-8");
		Files.write(osceData.toPath(), s.replace(from, to).getBytes("UTF-8"));
		osceData.setLastModified(System.currentTimeMillis() + 2000);
	}
}
