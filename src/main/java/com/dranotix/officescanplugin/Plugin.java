/*
 * Plugin entry point. init hands the context to Globals. start runs the startup tasks one after
 * another, registers an HTTP filter, and starts a schedule thread holding three tasks and a socket
 * thread. stop sets the shutdown flag, then wakes and joins each thread. Static fields let other
 * code trigger host synchronization or SDK sessions once start has run.
 */
package com.dranotix.officescanplugin;

import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.platform.plugin.PluginEvent;
import com.pelsavio.ds.platform.plugin.PluginFilter;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Plugin extends AbstractPlugin
{
	// Plug-in version
	public static final String VERSION = "1.5.0";

    public static final String MAJOR_VERSION = "1.5";

	// Minimum client (host corresponding product) version
	public static final String MIN_ACCEPTABLE_CLIENT_VERSION = "1.3";

	protected static Log log = LogFactory.getLog(Plugin.class);

	private ScheduleThread scheduleThread = null;

	private SocketThread socketThread = null;

	private static HTTPFilter httpFilter = null;

	private static HostSynchronizeTask hostSynchronizeTask = null;
	private static StartSDKSessionsTask startSDKSessionsTask = null;
	private static MonitorDeploymentsTask monitorDeploymentsTask = null;
	
	public void init(PluginContext context)
	{
		super.init(context);
		// This must happen before start, because start tasks such as OverrideHelpTask read jar
		// resources through Globals.getContext().
		Globals.setContext(context);
	}

	public void start()
	{
        log.info("OfficeScan compatibility plug-in started");

		// runStartTask calls doRun on this thread, so each task finishes before the next begins,
		// in the order listed.
		runStartTask(new LoadNativeTask());
		runStartTask(new UpdateInstallPathTask());
		
		runStartTask(new OverrideStringsTask());
		runStartTask(new ConfigureDSMTask());
		runStartTask(new ChangeSystemSettingsTask());
		runStartTask(new ConvertSecurityUpdateTaskToScheduledTask());
		runStartTask(new AddPreferredFontsTask());
		runStartTask(new AddLocationAwarenessProfilesTask());
		
		runStartTask(new LocalizedUpdateProfilesTask());
        runStartTask(new LocalizeExampleProfilesTask());
        runStartTask(new LocalizeSampleHostAssetImportances());
        runStartTask(new SingleAdministratorTask());
        runStartTask(new RegisterListenersTask());
        runStartTask(new SyncPasswordTask());
        runStartTask(new SyncWebServiceViewerTask());
        runStartTask(new OverrideHelpTask());
		
		// Kept static so getHttpFilter can return it without an instance.
		httpFilter = new HTTPFilter();
		PluginFilter.addHTTPFilter(httpFilter);
		
		scheduleThread = new ScheduleThread();
		// Populate schedule thread
		hostSynchronizeTask = new HostSynchronizeTask();
		scheduleThread.add(hostSynchronizeTask);
		startSDKSessionsTask = new StartSDKSessionsTask();
		scheduleThread.add(startSDKSessionsTask);
		monitorDeploymentsTask = new MonitorDeploymentsTask();
		scheduleThread.add(monitorDeploymentsTask);
		scheduleThread.start();

		socketThread = new SocketThread();
		socketThread.start();
		
		log.info("OfficeScan compatibility plug-in completed initialization.");
	}

	@Override
	public void stop()
	{
		super.stop();
		System.err.println(new Date() + ": beginning shutdown of OfficeScanPlugin.");

		// Set before any wake() call, so the flag is already true when each thread is woken.
		Globals.setShutdown(true);

		// don't wait longer than 15 seconds per thread to shut down
		int timeout = 15000;

		if (scheduleThread != null)
		{
			System.err.println(new Date() + ": Shutting down OfficeScanPlugin shedule thread.");
			scheduleThread.wake();

			try
			{
				// join returns after at most 15 seconds even if the thread is still alive, so with
				// two threads stop waits about 30 seconds at most. The reference is cleared either
				// way.
				scheduleThread.join(timeout);
			}
			catch (Exception ex)
			{
				System.err.println(new Date() + ": Exception caught waiting for shut down of OfficeScanPlugin shedule thread: " + ex.getMessage());
				log.debug("Unable to join schedule thread");
			}
			scheduleThread = null;
		}

		if (socketThread != null) 
		{
			System.err.println(new Date() + ": Shutting down OfficeScanPlugin socket thread.");
			socketThread.wake();
			
			try
			{
				socketThread.join(timeout);
			}
			catch (Exception ex)
			{
				System.err.println(new Date() + ": Exception caught waiting for shut down of OfficeScanPlugin socket thread: " + ex.getMessage());
				log.debug("Unable to join socket thread");
			}
			socketThread = null;
		}

		System.err.println(new Date() + ": completed shutdown of OfficeScanPlugin.");
	}

	public void handleEvent(PluginEvent event)
	{
	}

	/**
	 * Run given start task.
	 * 
	 * @param task
	 *            start task.
	 */
	protected void runStartTask(PluginStartTask task)
	{
		task.doRun();
	}

	public static void runHostSynchronizeTaskNow()
	{
		if(hostSynchronizeTask != null)
		{
			hostSynchronizeTask.runNow();
		}
	}

	/**
	 * Calls synchronizeHosts directly on the caller's thread. Any exception is logged, not thrown.
	 */
	public static void runHostSynchronizeWithNoActivationTaskNow()
	{
		if(hostSynchronizeTask != null)
		{
			try{
				hostSynchronizeTask.synchronizeHosts();
			}catch(Exception e)
			{
				log.error("Error running synchronizeHosts with no activation.", e);
			}
		}
	}

	public static void runStartSDKSessionsTaskSoon()
	{
		if(startSDKSessionsTask != null)
		{
			startSDKSessionsTask.runSoon();
		}
	}

	public static HTTPFilter getHttpFilter()
	{
		return httpFilter;
	}
}
