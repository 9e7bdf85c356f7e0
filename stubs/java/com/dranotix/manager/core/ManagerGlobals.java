/* Stand-in for the manager's global state: manager properties, locale, resources, licence state (unlicensed). */
package com.dranotix.manager.core;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.ManagerNode;

public class ManagerGlobals
{
	private static final String STRINGS = "com.dranotix.manager.core.Strings";

	private static volatile Properties properties = new Properties();
	private static volatile Locale defaultLocale = Locale.US;
	private static volatile boolean shuttingDown;
	private static volatile boolean licensedForTest;
	private static volatile boolean virtualizationVisible = true;

	static void setProperties(Properties p)
	{
		properties = p;
		String locale = p.getProperty("locale", "en_US");
		String[] parts = locale.split("_");
		defaultLocale = (parts.length > 1) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public static String getProperty(String key, String def)
	{
		return properties.getProperty(key, def);
	}

	public static Properties getProperties()
	{
		return properties;
	}

	public static Locale getDefaultLocale()
	{
		return defaultLocale;
	}

	public static ResourceManager getDefaultRM()
	{
		return ResourceManager.getInstance(defaultLocale, STRINGS);
	}

	public static Integer getManagerNodeID()
	{
		return 1;
	}

	/** The manager node's install directory, else the installDirectory property; absolute, ending with a separator. */
	public static String getInstallDirectory()
	{
		ManagerNode node = Core.getManagerNode();
		String dir = (node != null) ? node.getInstallDirectory() : null;
		if (dir == null || dir.length() == 0)
		{
			dir = getProperty("installDirectory", ".");
		}
		dir = new File(dir).getAbsolutePath();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	public static String getRealPath(String path)
	{
		return getInstallDirectory() + path;
	}

	public static boolean isDeveloperMode()
	{
		return Boolean.parseBoolean(getProperty("developerMode", "false"));
	}

	public static boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public static void setShuttingDown(boolean b)
	{
		shuttingDown = b;
	}

	public static void setVirtualizationVisible(boolean b)
	{
		virtualizationVisible = b;
	}

	public static boolean isVirtualizationVisible()
	{
		return virtualizationVisible;
	}

	/** The licence state stays unlicensed unless a test sets it. */
	public static boolean isDPILicensed()
	{
		return licensedForTest;
	}

	public static boolean isFirewallLicensed()
	{
		return licensedForTest;
	}

	public static void setLicensedForTest(boolean b)
	{
		licensedForTest = b;
	}

	/** The stand-in holds no licence key. */
	public static String getLicense()
	{
		return null;
	}
}
