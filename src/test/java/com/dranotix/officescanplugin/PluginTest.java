/*
 * Starts the plug-in through the shared test base and checks that the start tasks left their
 * marks. It then checks that the only registered HTTP filter is the plug-in's own and that its two
 * named worker threads are alive. Finally it stops the manager and waits for both threads to end.
 */
package com.dranotix.officescanplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.SrvSDK;
import com.pelsavio.ds.platform.plugin.PluginFilter;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/** The plug-in started the way the launcher starts it, and stopped. */
public class PluginTest extends ManagerTestBase
{
	/**
	 * Scans every thread in the JVM for a live one with exactly this name and returns null when
	 * none matches.
	 */
	private static Thread thread(String name)
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (name.equals(t.getName()) && t.isAlive())
			{
				return t;
			}
		}
		return null;
	}

	@Test
	public void startRunsTasksRegistersFilterAndThreadsAndStopEndsThem() throws Exception
	{
		startManager(PluginTest.class);
		// the last start task (OverrideHelpTask) and an early one (ChangeSystemSettingsTask) ran
		assertEquals("true", Globals.getContext().getDatabaseProperty("adjusted.help"));
		assertEquals("true", Globals.getContext().getDatabaseProperty("adjusted.activeSessionsAllowed"));
		assertTrue(new File(installDir, "LA_Security_Objects.xml").exists());
		Properties osce = new Properties();
		osce.load(new StringReader(Files.readString(osceData.toPath())));
		assertEquals(osce.getProperty("setting.6"), SrvSDK.getOSCESetting(6));
		assertEquals(1, PluginFilter.getFilters().size());
		assertTrue(PluginFilter.getFilters().get(0) == Plugin.getHttpFilter());
		Thread schedule = thread("OSPScheduleThread");
		Thread socket = thread("OSPSocketThread");
		assertNotNull(schedule);
		assertNotNull(socket);

		stopManager();
		// Each join waits at most 20 seconds, so a thread that ignores the stop fails the isAlive
		// checks instead of hanging the test.
		schedule.join(20000);
		socket.join(20000);
		assertFalse(schedule.isAlive());
		assertFalse(socket.isAlive());
	}
}
