/* Stand-in for the manager's core start-up: manager properties, database, manager node and its folders. */
package com.dranotix.manager.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.persistence1.Persistence1;

public class Core
{
	private static final Log log = LogFactory.getLog(Core.class);

	private static volatile ManagerNode managerNode;

	/** Loads the manager properties, opens the database and records the install directory on manager node 1. */
	public static void startCommandLine(String propertiesPath, String name) throws Exception
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(propertiesPath))
		{
			p.load(in);
		}
		ManagerGlobals.setProperties(p);
		ManagerGlobals.setShuttingDown(false);
		Persistence1.open(p.getProperty("database.url"), p.getProperty("database.user", ""), p.getProperty("database.password", ""));

		ManagerNode node = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID());
		String installDirectory = p.getProperty("installDirectory");
		if ((node.getInstallDirectory() == null || node.getInstallDirectory().length() == 0) && installDirectory != null)
		{
			node.setInstallDirectory(new File(installDirectory).getAbsolutePath());
			node.save();
		}
		managerNode = node;
		new File(ManagerGlobals.getInstallDirectory(), "temp").mkdirs();
		log.info("Manager " + name + " started, install directory " + ManagerGlobals.getInstallDirectory());
	}

	public static void shutdown()
	{
		ManagerGlobals.setShuttingDown(true);
		Persistence1.close();
		managerNode = null;
	}

	public static void setProperty(String key, String value)
	{
		ManagerGlobals.getProperties().setProperty(key, value);
	}

	public static void setManagerNode(ManagerNode node)
	{
		managerNode = node;
	}

	public static ManagerNode getManagerNode()
	{
		return managerNode;
	}

	/** Re-reads the manager node from the database. */
	public static void reloadManagerGlobals() throws SQLException
	{
		managerNode = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID());
	}
}
