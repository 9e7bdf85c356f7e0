/* Stand-in for the security manager's launcher: starts the manager (core, web server, scheduler) with the plug-in in it. */
package com.dranotix.manager;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.scheduler.jobschedulers.ScheduledTaskJobScheduler;
import com.dranotix.manager.webclient.WebServer;
import com.dranotix.manager.webclient.initialization.InitializeServlet;
import com.dranotix.manager.webclient.initialization.StartedServlet;
import com.dranotix.officescanplugin.Plugin;
import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.platform.plugin.PluginFilter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Manager
{
	private static final Log log = LogFactory.getLog(Manager.class);

	private static Manager current = null;

	private WebServer webServer = null;

	private AbstractPlugin plugin = null;

	/**
	 * @param args args[0]: the manager properties file
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: Manager <manager properties file>");
			System.exit(2);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(Manager::stop, "ManagerShutdown"));
		try
		{
			start(args[0]);
		}
		catch (Exception e)
		{
			log.error("The manager failed to start", e);
			System.exit(1);
		}
	}

	/**
	 * Starts the manager and the plug-in in it; the web server keeps running until stop().
	 */
	public static synchronized Manager start(String propertiesPath) throws Exception
	{
		Manager m = new Manager();
		current = m;
		Core.startCommandLine(propertiesPath, "manager");
		seedInstallDirectory();

		m.webServer = new WebServer(Integer.parseInt(ManagerGlobals.getProperty("web.port", "4119")));
		m.webServer.start();

		PluginContext context = new PluginContext(Plugin.class.getClassLoader());
		m.plugin = new Plugin();
		m.plugin.init(context);
		m.plugin.start();

		ScheduledTaskJobScheduler.startThread();
		StartedServlet.setStarted(System.currentTimeMillis());
		InitializeServlet.setInitialized(true);
		System.out.println("Manager started on http://localhost:" + m.webServer.getPort() + "/");
		return m;
	}

	/**
	 * Stops the plug-in, the scheduler, the web server and the core; does nothing when not started.
	 */
	public static synchronized void stop()
	{
		Manager m = current;
		if (m == null)
		{
			return;
		}
		current = null;
		ManagerGlobals.setShuttingDown(true);
		InitializeServlet.setInitialized(false);
		StartedServlet.setStarted(0L);
		ScheduledTaskJobScheduler.stopThread();
		if (m.plugin != null)
		{
			m.plugin.stop();
		}
		PluginFilter.getFilters().clear();
		if (m.webServer != null)
		{
			try
			{
				m.webServer.stop();
			}
			catch (Exception e)
			{
				log.warn("Unable to stop the web server", e);
			}
		}
		Core.shutdown();
	}

	/** The port the web server listens on. */
	public int getPort()
	{
		return webServer.getPort();
	}

	/**
	 * Copies the files of the folder named by property install.seed into the install directory,
	 * where they are absent.
	 */
	private static void seedInstallDirectory() throws IOException
	{
		String seed = ManagerGlobals.getProperty("install.seed", null);
		if (seed == null || seed.length() == 0)
		{
			return;
		}
		Path from = Paths.get(seed);
		if (!Files.isDirectory(from))
		{
			log.warn("The install seed folder " + from.toAbsolutePath() + " does not exist");
			return;
		}
		Path to = Paths.get(ManagerGlobals.getInstallDirectory());
		List<Path> files;
		try (Stream<Path> s = Files.walk(from))
		{
			files = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path f : files)
		{
			Path target = to.resolve(from.relativize(f).toString());
			if (!Files.exists(target))
			{
				Files.createDirectories(target.getParent());
				Files.copy(f, target);
			}
		}
	}
}
