/*
 * Drives agent deployment and undeployment through the running manager. Manager commands set each
 * host's deployment state and have sessions started, and the command log beside the OSCE data file
 * records what was sent. MonitorDeploymentsTask then turns the .ini status reports in the install
 * directory into states, host errors and deleted files. All tests share one manager, the six
 * synchronized clients and the plug-in's schedule thread, which is found by name at start-up. Each
 * test therefore runs the commands it needs first, and it waits until a pass of that thread has
 * finished before asserting.
 */
package com.dranotix.officescanplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranotix.commoncore.util.threads.WakeableThread;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.HostDeployAgentSoftwareCommand;
import com.dranotix.manager.core.command.HostUndeployAgentSoftwareCommand;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.util.StatusUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Agent software deployment through the OSCE server and the clients' status reports. */
public class DeploymentTest extends ManagerTestBase
{
	/**
	 * Host error descriptions are a message key, a '|' and the message text; TIMEOUT and INITIATE
	 * append their texts to this prefix.
	 */
	private static final String DEPLOY_ERROR = "all.systemEvents.descriptions.hostErrors.AgentSoftwareDeploymentError|";
	private static final String TIMEOUT = DEPLOY_ERROR + "The client did not report the result of the client plug-in deployment in time.";
	private static final String INITIATE = DEPLOY_ERROR + "The deployment of the client plug-in could not be started on the OfficeScan server.";
	/**
	 * The monitor tests set this property to 0 and remove it in a finally block, so later tests
	 * see the default wait again.
	 */
	private static final String MAX_WAIT = "officeScanPlugin.maxWaitTimeForRetryMS";
	/**
	 * Set once in start. It is used both to wake the thread and to read its stack in inSnooze.
	 */
	private static WakeableThread schedule;

	@BeforeClass
	public static void start() throws Exception
	{
		// The extra key/value pairs are manager properties: no sleep before talking to the agent,
		// an hour for the check-in property, and the ACTIVATED agent state for branch-pos01.
		startManager(DeploymentTest.class, "officeScanPlugin.sleepBeforeTalkingToAgentMS", "0",
			"officeScanPlugin.checkInDeployStateFaseModeMS", "3600000", "agentState.branch-pos01", "ACTIVATED");
		// If no live thread has this name, schedule stays null and the wake below throws a
		// NullPointerException.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if ("OSPScheduleThread".equals(t.getName()) && t.isAlive())
			{
				schedule = (WakeableThread) t;
			}
		}
		// the schedule thread's first pass (woken early from its start-up minute) synchronizes the hosts
		waitFor(() ->
		{
			schedule.wake();
			// Waking the thread on every poll cuts its start-up wait short. The condition counts
			// the six clients that share the GUID prefix.
			return ((Number) queryValue("SELECT COUNT(*) FROM hosts WHERE ExternalID LIKE '0A7E93C4-%'")).intValue() == 6;
		});
	}

	private static String guid(int client)
	{
		// The digit is appended to the fixed prefix, so client 4 gives a GUID ending in 1E04. Only
		// digits 0 to 9 keep the GUID at full length.
		return "0A7E93C4-1D2B-4C5E-9F60-7A8B9C0D1E0" + client;
	}

	private static int host(int client) throws Exception
	{
		// If no host has that GUID, queryValue returns null and the cast followed by intValue
		// throws.
		return ((Number) queryValue("SELECT HostID FROM hosts WHERE ExternalID = ?", guid(client))).intValue();
	}

	private static int state(int hostID) throws Exception
	{
		return ((Number) queryValue("SELECT AgentDeploymentState FROM hosts WHERE HostID = ?", hostID)).intValue();
	}

	private static String error(int hostID, int type) throws Exception
	{
		// Returns null when the host has no active error of that type. The numeric types are the
		// ones the assertions compare.
		return (String) queryValue("SELECT Description FROM activehosterrors WHERE HostID = ? AND Type = ?", hostID, type);
	}

	private static String commands() throws Exception
	{
		File log = new File(osceData.getPath() + ".commands.log");
		// Returns an empty string before anything is logged. Callers keep the earlier length so
		// they look only at lines added since.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
	}

	/** The status report a client writes into the install directory. */
	private static File report(int client, String action, String text) throws Exception
	{
		// The name is the lower-cased GUID, an underscore and the action, for example
		// "…1e04_deploy.ini" for client 4. FileUtils creates any missing parent folders.
		File f = new File(installDir, "Client/status/" + guid(client).toLowerCase() + "_" + action + ".ini");
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	private static boolean inSnooze()
	{
		// The thread counts as idle when a method named snooze is on its stack. The stack is a
		// snapshot, so the answer can change right after.
		for (StackTraceElement e : schedule.getStackTrace())
		{
			if (e.getMethodName().equals("snooze"))
			{
				return true;
			}
		}
		return false;
	}

	/** Waits until the condition holds and the schedule thread has finished its pass. */
	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		// Both the condition and the idle check must hold in the same round; a condition that
		// holds while a pass is still running keeps the loop going.
		while (!(done.call() && inSnooze()))
		{
			if (System.currentTimeMillis() > end)
			{
				// After 30 seconds the test fails instead of hanging.
				fail("the schedule thread did not do the work in time");
			}
			Thread.sleep(50);
		}
	}

	private static List<Integer> ids(int... hostIDs)
	{
		List<Integer> l = new ArrayList<Integer>();
		for (int id : hostIDs)
		{
			l.add(id);
		}
		return l;
	}

	/** Runs a manager command; its listener has the schedule thread start the sessions soon. */
	private static void command(Command c, int inProgress, int... hostIDs) throws Exception
	{
		// Restores the client package download folder, which the first deploy test deletes, so
		// every later command can fetch the package.
		FileUtils.copyDirectory(new File("stubs/data/activeupdate/product/enu"), new File(osceDir, "Download/product/enu"));
		c.execute();
		// Every listed host must reach the inProgress state, and the schedule thread must have
		// finished its pass.
		waitFor(() ->
		{
			for (int id : hostIDs)
			{
				if (state(id) != inProgress)
				{
					return false;
				}
			}
			return true;
		});
	}

	private static void deploy(int... hostIDs) throws Exception
	{
		// Deploy commands are waited on until the hosts reach state 2.
		command(new HostDeployAgentSoftwareCommand(ids(hostIDs), null), 2, hostIDs);
	}

	private static void monitor()
	{
		// Runs one monitor pass synchronously on the test thread, without waiting for the schedule
		// thread.
		new MonitorDeploymentsTask().doRun();
	}

	/** Deploy: no client package (download refused) fails the host; then sessions per platform, a rejected GUID, the count. */
	@Test
	public void deployCommandStartsSessionsPerPlatform() throws Exception
	{
		int ws01 = host(1);
		int ws02 = host(2);
		int kiosk = host(6);
		// The counter and the log length are read first, so the assertions below compare only
		// changes made by this test.
		int deploying = StatusUtilities.getStatus().getDeploying();
		int logged = commands().length();
		// Without the Download folder the package cannot be fetched. The test expects a download
		// system event, the host back in state 0 with the INITIATE error, and no deploy line in
		// the log.
		FileUtils.deleteDirectory(new File(osceDir, "Download"));
		new HostDeployAgentSoftwareCommand(ids(ws01), null).execute();
		waitFor(() -> queryValue("SELECT Description FROM systemevents WHERE Type = 'AUTOMATIC_AGENTS_DOWNLOAD_FAILED'") != null);
		assertEquals("all.systemEvents.descriptions.automaticAgentsDownloadConnectingErrorWithMessage",
			queryValue("SELECT Description FROM systemevents WHERE Type = 'AUTOMATIC_AGENTS_DOWNLOAD_FAILED'"));
		assertEquals(0, state(ws01));
		assertEquals(INITIATE, error(ws01, 11));
		assertFalse(commands().substring(logged).contains("deploy "));

		// Commenting out client 6 in the OSCE data makes the kiosk unknown there. Its deployment
		// cannot start, so only ws01 and ws02 are waited for.
		editOsceData("client.6 =", "#client.6 =");
		command(new HostDeployAgentSoftwareCommand(ids(ws01, ws02, kiosk), null), 2, ws01, ws02);
		String log = commands();
		// Clients 1 and 2 appear on separate deploy lines with different platform and auid values,
		// one session per platform.
		assertTrue(log, log.contains("deploy platform=0 auid=527 clients=" + guid(1) + " payload=\n"));
		assertTrue(log, log.contains("deploy platform=1 auid=528 clients=" + guid(2) + " payload=\n"));
		assertEquals(0, state(kiosk));
		assertEquals(INITIATE, error(kiosk, 11));
		assertNull(error(ws01, 11));
		// Only the two started hosts add to the deploying count; the failed kiosk does not.
		assertEquals(deploying + 2, StatusUtilities.getStatus().getDeploying());
	}

	/** Undeploy: a notification session with command 1 and a code for the bootstrap and each host certificate, the host in state 6, the count. */
	@Test
	public void undeployCommandSendsNotification() throws Exception
	{
		int build = host(3);
		int undeploying = StatusUtilities.getStatus().getUndeploying();
		// Storing the bootstrap certificate resource as the host's certificate makes the
		// notification carry a code for it as well as for the host.
		execute("UPDATE hosts SET Certificate = ? WHERE HostID = ?", CredentialManager.class.getResourceAsStream("bootstrapCert.txt").readAllBytes(), build);
		command(new HostUndeployAgentSoftwareCommand(ids(build), null), 6, build);
		String log = commands();
		// Takes the hex text after the 01 command prefix up to the end of that line. It is then
		// decoded as ASCII and must read bootstrap:base64;GUID:base64 followed by a NUL.
		String payload = log.substring(log.indexOf("notify platform=all auid=- clients=" + guid(3) + " payload=01")).split("payload=01")[1].split("\n")[0];
		String codes = new String(Hex.decodeHex(payload), "ASCII");
		assertTrue(codes, codes.matches("bootstrap:[A-Za-z0-9+/=]+;" + guid(3) + ":[A-Za-z0-9+/=]+\0"));
		assertEquals(undeploying + 1, StatusUtilities.getStatus().getUndeploying());
	}

	/** Deployment reports: State 1000 with the agent present, a failure state, 1001 (notification 2, or 3 without firewall changes). */
	@Test
	public void monitorTurnsDeployReportsIntoResults() throws Exception
	{
		int laptop = host(4);
		int pos = host(5);
		deploy(laptop, pos);
		// ActivateAgent is cleared first so the assertion can show the State 1000 report setting
		// it back to TRUE.
		execute("UPDATE hosts SET ActivateAgent = FALSE WHERE HostID = ?", pos);
		// pos reports State 1000 with LastErrorNum 1, and laptop reports the failure State 7.
		File posReport = report(5, "deploy", "State=1000\nLastErrorNum=1\n");
		report(4, "deploy", "State=7\n");
		monitor();
		assertEquals(0, state(pos));
		assertEquals(Boolean.TRUE, queryValue("SELECT ActivateAgent FROM hosts WHERE HostID = ?", pos));
		assertNotNull(error(pos, 21));
		assertNull(error(pos, 11));
		// A report that was handled is deleted, so the next pass does not read it again.
		assertFalse(posReport.exists());
		assertEquals(0, state(laptop));
		assertEquals(DEPLOY_ERROR + "The deployment of the client plug-in failed: the installation failed (state 7, error 0)", error(laptop, 11));

		// Deploying again returns laptop to state 2, so its State 1001 report is taken as a
		// deployment result.
		deploy(laptop);
		File laptopReport = report(4, "deploy", "State=1001\n");
		monitor();
		assertTrue(commands().contains("notify platform=all auid=- clients=" + guid(4) + " payload=02\n"));
		assertFalse(laptopReport.exists());
		assertEquals(2, state(laptop));
		// With firewall changes disallowed, the notification for the same report ends in payload
		// 03 instead of 02. The finally block removes the property even if the pass throws.
		Core.setProperty("officeScanPlugin.AllowWindowsFirewallModification", "false");
		try
		{
			report(4, "deploy", "State=1001\n");
			monitor();
		}
		finally
		{
			ManagerGlobals.getProperties().remove("officeScanPlugin.AllowWindowsFirewallModification");
		}
		assertTrue(commands().contains("notify platform=all auid=- clients=" + guid(4) + " payload=03\n"));
	}

	/** Deployment reports: State 1000 without an agent waits until maxWaitTimeForRetryMS, then times out, as does a host with no report. */
	@Test
	public void monitorWaitsForAgentThenTimesOut() throws Exception
	{
		int laptop = host(4);
		int pos = host(5);
		deploy(laptop, pos);
		// laptop reports State 1000 while no agent is present, and pos writes no report. Under the
		// default wait neither host times out, and the report is kept.
		File laptopReport = report(4, "deploy", "State=1000\n");
		monitor();
		assertEquals(2, state(laptop));
		assertEquals(2, state(pos));
		assertTrue(laptopReport.exists());
		assertNull(error(laptop, 11));

		// A wait of 0 plus a 5 ms sleep lets both hosts' waits elapse, so this pass times out
		// laptop and pos alike and deletes laptop's report.
		Core.setProperty(MAX_WAIT, "0");
		try
		{
			Thread.sleep(5);
			monitor();
		}
		finally
		{
			ManagerGlobals.getProperties().remove(MAX_WAIT);
		}
		assertEquals(0, state(laptop));
		assertFalse(laptopReport.exists());
		assertEquals(TIMEOUT, error(laptop, 11));
		assertEquals(0, state(pos));
		assertEquals(TIMEOUT, error(pos, 11));
	}

	/** Undeploy reports: reports of an undeploying host and of one that is not undeploying; a report of no host is deleted; a failed report is consumed once. */
	@Test
	public void monitorTakesUndeployReports() throws Exception
	{
		int laptop = host(4);
		int pos = host(5);
		// Only laptop is put into the undeploying state 6; pos stays out of it, but its report is
		// still expected to be taken.
		command(new HostUndeployAgentSoftwareCommand(ids(laptop), null), 6, laptop);
		// Setting code 4 and ActivateAgent TRUE on both hosts makes the reports' effect, code 1
		// and FALSE, visible.
		execute("UPDATE hosts SET AgentStateCode = 4, ActivateAgent = TRUE WHERE HostID IN (?, ?)", laptop, pos);
		File laptopReport = report(4, "undeploy", "State=1003\n");
		File posReport = report(5, "undeploy", "State=1003\n");
		// This GUID ending in ff matches no synchronized client, yet its report is expected to be
		// deleted.
		File stray = new File(installDir, "Client/status/0a7e93c4-1d2b-4c5e-9f60-7a8b9c0d1eff_undeploy.ini");
		FileUtils.writeStringToFile(stray, "State=1003\n", "UTF-8");
		monitor();
		for (int id : new int[] { laptop, pos })
		{
			assertEquals(0, state(id));
			assertEquals(1, ((Number) queryValue("SELECT AgentStateCode FROM hosts WHERE HostID = ?", id)).intValue());
			assertEquals(Boolean.FALSE, queryValue("SELECT ActivateAgent FROM hosts WHERE HostID = ?", id));
		}
		assertFalse(laptopReport.exists());
		assertFalse(posReport.exists());
		assertFalse(stray.exists());

		// a failed undeploy report is consumed once
		command(new HostUndeployAgentSoftwareCommand(ids(laptop), null), 6, laptop);
		laptopReport = report(4, "undeploy", "State=11\n");
		monitor();
		assertNotNull(error(laptop, 12));
		assertFalse(laptopReport.exists());
		// Once the error is removed, a second pass must not recreate it; the report was consumed
		// by the first pass.
		execute("DELETE FROM activehosterrors WHERE HostID = ?", laptop);
		monitor();
		assertNull(error(laptop, 12));
	}

	/** Report parsing and validation, upgrade required. */
	@Test
	public void hostUtilitiesReadAndValidateReports() throws Exception
	{
		int kiosk = host(6);
		// A missing file and a file without a State line both give null. A State line without
		// LastErrorNum reads as error 0.
		assertNull(HostUtilities.getReport(new File(installDir, "Client/status/none_deploy.ini")));
		assertNull(HostUtilities.getReport(report(6, "test", "LastErrorNum=3\n")));
		assertEquals(0, HostUtilities.getReport(report(6, "test", "State=2\n")).getILastErrorNum());
		String[] expected = {
			"Another firewall product is installed on the client. Remove it and deploy again.",
			"The deployment of the client plug-in failed: the client does not meet the requirements (state 2, error 0)" };
		// Both reports carry State 2. LastErrorNum 3 maps to the specific firewall message, and 0
		// maps to the generic message that quotes the state and error.
		int[] lastErrors = { 3, 0 };
		for (int i = 0; i < 2; i++)
		{
			try
			{
				HostUtilities.validateReport(HostUtilities.Action.DEPLOY, kiosk, "branch-kiosk02", guid(6), new HostUtilities.Report(2, lastErrors[i]));
				fail("a prerequisite failure was accepted");
			}
			catch (Exception e)
			{
				assertEquals(expected[i], e.getMessage());
			}
		}
		// State 1002 passes validation. Marking the host as upgrade-required is then expected to
		// add a type 18 error with an empty description.
		HostUtilities.validateReport(HostUtilities.Action.DEPLOY, kiosk, "branch-kiosk02", guid(6), new HostUtilities.Report(1002, 0));
		HostUtilities.markHostAsUpgradeRequired(kiosk, "branch-kiosk02", guid(6));
		assertEquals("", error(kiosk, 18));

		// an expected host's undeploy report, named with its lower-cased ID, is not unexpected
		File undeployReport = report(6, "undeploy", "State=1003\n");
		try
		{
			assertFalse(HostUtilities.getUnexpectedUndeployIniFiles(Arrays.asList(HostPeer.retrieveByPK(kiosk))).containsKey(guid(6).toLowerCase()));
		}
		finally
		{
			// Deleted in finally so the report does not reach later monitor passes.
			undeployReport.delete();
		}
	}
}
