/*
 * Exercises the plug-in's update code against a manager started once for the class, with a licence
 * library that refuses its requests. Security-update and client-plugin packages are copied from
 * file-based update sources and then processed. Licence calls and scheduled-task handlers are
 * checked for how they report that refusal, and Update.screen postbacks are sent over HTTP. A test
 * that needs a package points OSCE setting 7 at a source through useSource; duplicate copies the
 * component, and a process method reads the copy. The static setting7 and sources counters are
 * shared by every test, so the source edits one test makes carry over into the next.
 */
package com.dranotix.officescanplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemSettingEditable;
import com.dranotix.manager.core.scheduler.jobschedulers.ScheduledTaskJobScheduler;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Security updates, client packages, licence, the scheduled-task handlers and the Update.screen download postbacks, behind the refusing licence library. */
public class UpdatesTest extends ManagerTestBase
{
	/**
	 * TBUID of the packet filter rule that the stock security update installs; its Name shows
	 * whether the update was applied or re-applied.
	 */
	private static final String DNS_RULE = "5A1D0C3E-7B2F-4C11-9E0A-1D2B3C4D5E6F";
	/**
	 * The stock update source as a file URL; duplicate always passes it as the base source
	 * argument, while useSource changes which source setting 7 names.
	 */
	private static final String STOCK = "file:stubs/data/activeupdate";
	/**
	 * The current value of OSCE setting 7 as last written; useSource replaces this exact line, so
	 * every change to setting 7 must go through useSource or the next edit finds nothing to
	 * replace.
	 */
	private static String setting7 = "1;" + STOCK + ";0;;";
	/**
	 * Counts the sources made by serve; it names the folder au<n> and sets the served version
	 * 2.0.<n>, so the third call serves version 2.0.3, above every earlier call.
	 */
	private static int sources;

	@BeforeClass
	public static void start() throws Exception
	{
		// Adds one activation code with a three-byte licence profile and links module 1 to it
		// through MAX(ActivationCodeID); the licence-state test checks that profile length of 3.
		startManager(UpdatesTest.class);
		execute("INSERT INTO activationcodes (ActivationCode, VersionType, LicenseProfile) VALUES ('AB-CD-EFGHIJ-KLMNO', 1, ?)", new byte[] { 1, 2, 3 });
		execute("INSERT INTO modulestatus (Module, ActivationCodeID) VALUES (1, SELECT MAX(ActivationCodeID) FROM activationcodes)");
	}

	private static String property(String name)
	{
		// Returns null for a property never set, which is how the tests show that a refused
		// download stored no check time.
		return Globals.getContext().getDatabaseProperty(name);
	}

	private static byte[] zip(String entry, String content) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Try-with-resources closes the ZipOutputStream before toByteArray, which writes the
		// archive's central directory; without it the bytes would not read back as a zip.
		try (ZipOutputStream z = new ZipOutputStream(b))
		{
			z.putNextEntry(new ZipEntry(entry));
			z.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return b.toByteArray();
	}

	private static void serve(String component, String path, byte[] file) throws Exception
	{
		// Each call makes a new folder, so sources never share files; the pre-increment makes the
		// first folder au1.
		File source = new File(dir, "au" + (++sources));
		// The path holds subfolders such as pattern/ or product/enu/, which must exist before the
		// write.
		new File(source, path).getParentFile().mkdirs();
		Files.write(new File(source, path).toPath(), file);
		// server.ini lists the single file and its version for the component; for example, the
		// second call serving 3.1207959568.1 writes version 2.0.2.
		String ini = component + ".files = " + path + "\n" + component + ".version = 2.0." + sources + "\n";
		Files.write(new File(source, "server.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
		useSource(source.toURI().toString());
	}

	private static void useSource(String source) throws Exception
	{
		// The old value is captured before setting7 changes, because editOsceData needs the exact
		// previous line to replace.
		String old = setting7;
		setting7 = "1;" + source + ";0;;";
		editOsceData("setting.7 = " + old, "setting.7 = " + setting7);
	}

	private static void duplicate(int klass, int type, String destination) throws Exception
	{
		// Copies component klass/type from the update source named in setting 7 into destination,
		// using the OSCE Admin folder and with the third and last arguments fixed at 1.
		ActiveUpdateUtilities.duplicate(klass, type, 1, STOCK, destination, osceDir + "/Admin", 1);
	}

	private static Integer securityUpdate(boolean apply, boolean override) throws Exception
	{
		// Copies component 3/1207959568 into the private update folder, reads the copied pattern
		// zip and hands its bytes to the processor; the result is the stored update's ID, or null
		// when nothing was stored.
		File destination = Globals.getPrivateActiveUpdateFolder();
		duplicate(3, 1207959568, destination.getPath());
		byte[] zip = Files.readAllBytes(new File(destination, "pattern/IdfSecurityUpdate.zip").toPath());
		return OnlineSecurityUpdateUtilities.processActiveUpdateSecurityUpdateFile(zip, apply, override);
	}

	private static void serveSecurityUpdate(String version, String available) throws Exception
	{
		// The single .update entry holds two header lines and then a SecurityUpdate element with
		// the requested version and available attributes.
		serve("3.1207959568.1", "pattern/IdfSecurityUpdate.zip", zip("IdfSecurityUpdate.update",
			"IDFSU1\ntest\n<SecurityUpdate version=\"" + version + "\" available=\"" + available + "\"/>"));
	}

	private static boolean clientPlugin(String version32, String version64) throws Exception
	{
		// With null versions no new source is served, so the source already in setting 7 is copied
		// again unchanged.
		if (version32 != null)
		{
			serve("1.190.1.1", "product/enu/IdfClientPlugin.zip", zip("version.properties", "versionI386=" + version32 + "\nversionX86_64=" + version64 + "\n"));
		}
		// Component 1/190 is copied into the OfficeScan Download folder, and the processor's
		// boolean tells whether a stored version changed.
		String download = new File(Globals.getOfficeScanPath(), "Download").getPath();
		duplicate(1, 190, download);
		return ClientPluginDownloadUtilities.processActiveUpdateClientPluginFile(download);
	}

	private static int host(String name, byte[] certificate, String version, String type, int state) throws Exception
	{
		execute("INSERT INTO hosts (Hostname, Certificate, AgentReportedVersion, AgentReportedHostType, AgentDeploymentState) VALUES (?, ?, ?, ?, ?)",
			name, certificate, version, type, state);
		// The ID is looked up by Hostname, so host names must be unique across all tests that
		// share the database.
		return (Integer) queryValue("SELECT HostID FROM hosts WHERE Hostname = ?", name);
	}

	private static long events(String type, Integer targetID, String args) throws Exception
	{
		String sql = "SELECT COUNT(*) FROM systemevents WHERE Type = ? AND Args LIKE ?";
		// Args is matched with LIKE %args%, so an empty args matches any non-null Args, and a % or
		// _ inside args acts as a wildcard.
		return (Long) (targetID == null ? queryValue(sql, type, "%" + args + "%") : queryValue(sql + " AND TargetID = ?", type, "%" + args + "%", targetID));
	}

	// downloadNow refused by the licence; behind it, the ActiveUpdate download applied, stored, skipped and re-applied
	@Test
	public void securityUpdateAppliedAndStoredOnceSkippedWhenNotNewerAndReappliedOnOverride() throws Exception
	{
		try
		{
			// downloadNow must throw the licence library's expiry message, and the refusal must
			// leave the last-check time unset.
			OnlineSecurityUpdateUtilities.downloadNow(true, false);
			fail("the licence library refuses");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("license has expired"));
		}
		assertNull(property(OnlineSecurityUpdateUtilities.PROPERTY_LAST_UPDATE_CHECK_MS));

		// Earlier tests may have moved setting 7, so the stock source is selected again before the
		// first download.
		useSource(STOCK);
		// The first apply stores version 1.5.101 as applied, records it as installed, creates the
		// DNS rule and logs one success event whose Args contain 1.5.101|2|0.
		Integer id = securityUpdate(true, false);
		assertNotNull(id);
		assertEquals("1.5.101", queryValue("SELECT Version FROM vulnerabilityshieldupdates WHERE VulnerabilityShieldUpdateID = ?", id));
		assertEquals(Boolean.TRUE, queryValue("SELECT Applied FROM vulnerabilityshieldupdates WHERE VulnerabilityShieldUpdateID = ?", id));
		assertEquals("1.5.101", Settings.loadSystemSettingValue("installedVSUVersion"));
		assertEquals("Sample Update Rule: Allow DNS Responses", queryValue("SELECT Name FROM packetfilters WHERE TBUID = ?", DNS_RULE));
		assertEquals(1L, events("VULNERABILITY_SHIELD_UPDATE_APPLY_SUCCESS", null, "1.5.101|2|0"));

		// The same package again is not newer, so nothing is stored and null is returned.
		assertNull(securityUpdate(true, false));
		execute("UPDATE packetfilters SET Name = 'changed' WHERE TBUID = ?", DNS_RULE);
		// The override re-applies the same update: the same ID comes back, the renamed rule gets
		// its name back, and there is still only one row.
		assertEquals(id, securityUpdate(true, true));
		assertEquals("Sample Update Rule: Allow DNS Responses", queryValue("SELECT Name FROM packetfilters WHERE TBUID = ?", DNS_RULE));
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM vulnerabilityshieldupdates"));

		// A new source carrying the same version 1.5.101 is still refused, so the check compares
		// versions and not sources.
		serveSecurityUpdate("1.5.101", "2026-01-01T00:00:00Z");
		assertNull(securityUpdate(true, false));
		serveSecurityUpdate("1.5.102", "2026-01-01T00:00:00Z");
		// A newer 1.5.102 processed with apply false is stored but marked not applied, and the
		// installed version stays 1.5.101.
		Integer tested = securityUpdate(false, false);
		assertEquals(Boolean.FALSE, queryValue("SELECT Applied FROM vulnerabilityshieldupdates WHERE VulnerabilityShieldUpdateID = ?", tested));
		assertEquals("1.5.101", Settings.loadSystemSettingValue("installedVSUVersion"));
	}

	// downloadNow refused by the licence; behind it, package versions stored only when newer; hosts counted
	@Test
	public void clientPluginVersionsStoredOnlyWhenNewerAndHostsCountedAgainstThem() throws Exception
	{
		try
		{
			ClientPluginDownloadUtilities.downloadNow();
			fail("the licence library refuses");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("license has expired"));
		}
		assertNull(property(ClientPluginDownloadUtilities.PROPERTY_LAST_CLIENTPLUGIN_CHECK_MS));
		// dir holds no package, so processing it reports no change.
		assertFalse(ClientPluginDownloadUtilities.processActiveUpdateClientPluginFile(dir.getPath()));
		useSource(STOCK);

		// The stock package stores 1.5.0.1200 for both architectures; processing it a second time
		// changes nothing and returns false.
		assertTrue(clientPlugin(null, null));
		assertEquals("1.5.0.1200", property(ClientPluginDownloadUtilities.PROPERTY_LAST_32BITVERSION));
		assertEquals("1.5.0.1200", property(ClientPluginDownloadUtilities.PROPERTY_LAST_64BITVERSION));
		assertFalse(clientPlugin(null, null));
		// Only the 64-bit version is newer, which is enough for true; the next call raises only
		// the 32-bit version.
		assertTrue(clientPlugin("1.5.0.1200", "1.5.0.1300"));
		assertEquals("1.5.0.1300", property(ClientPluginDownloadUtilities.PROPERTY_LAST_64BITVERSION));
		assertTrue(clientPlugin("1.5.1.0", "1.5.0.1300"));
		assertEquals("1.5.1.0", property(ClientPluginDownloadUtilities.PROPERTY_LAST_32BITVERSION));
		assertFalse(clientPlugin("1.6.x", "1.5.0.1300"));
		assertEquals("1.5.1.0", property(ClientPluginDownloadUtilities.PROPERTY_LAST_32BITVERSION));

		// Five hosts: four carry a certificate and count as managed, while cp-unmanaged has none.
		byte[] cert = { 1 };
		int old32 = host("cp-old32", cert, "1.5.0.1200", "Windows x86", 0);
		host("cp-current64", cert, "1.5.0.1300", "Windows x64", 0);
		int unknown = host("cp-unknown", cert, "unknown", "Windows x86", 4);
		host("cp-deploying64", cert, "1.5.0.1000", "Windows x64", 2);
		host("cp-unmanaged", null, "1.0.0.1", "Windows x86", 0);
		assertEquals(4, ClientPluginDownloadUtilities.getNumberManagedClientPlugins());
		assertEquals(1, ClientPluginDownloadUtilities.getCurrentManagedClientPlugins("1.5.1.0", "1.5.0.1300"));
		// The expected list holds old32 and unknown, the latter in deployment state 4, but not
		// cp-deploying64; that host, in state 2, is what makes anyClientPluginsDeploying true.
		assertEquals(Arrays.asList(old32, unknown), ClientPluginDownloadUtilities.getNonCurrentHostIDs());
		assertTrue(ClientPluginDownloadUtilities.anyClientPluginsDeploying());

		// the three components duplicated from two sources in turn, the second newer: each one arrives
		File newer = new File(dir, "au-newer");
		// The copy of the stock source has every 1.5.0.1200 in server.ini raised to 1.5.0.1400,
		// and its x86_64 and version.properties packages are replaced to match.
		FileUtils.copyDirectory(new File("stubs/data/activeupdate"), newer);
		File ini = new File(newer, "server.ini");
		Files.write(ini.toPath(), new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).replace("1.5.0.1200", "1.5.0.1400").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(newer, "product/enu/IdfClientPlugin_x86_64.zip").toPath(), zip("x86_64", "1.5.0.1400"));
		Files.write(new File(newer, "product/enu/IdfClientPlugin.zip").toPath(), zip("version.properties", "versionI386=1.5.0.1300\nversionX86_64=1.5.0.1400\n"));
		File download = new File(dir, "download");
		// The stock source is copied first and the newer copy second, into the same download
		// folder, so the later copies overwrite the earlier ones.
		for (String source : new String[] { STOCK, newer.toURI().toString() })
		{
			useSource(source);
			for (int[] c : new int[][] { { 527, 1 }, { 528, 5889 }, { 190, 1 } })
			{
				ActiveUpdateUtilities.duplicate(1, c[0], c[1], STOCK, download.getPath(), osceDir + "/Admin", 1);
			}
		}
		// The download folder then reports the newer 64-bit version 1.5.0.1400.
		assertTrue(ClientPluginDownloadUtilities.processActiveUpdateClientPluginFile(download.getPath()));
		assertEquals("1.5.0.1400", property(ClientPluginDownloadUtilities.PROPERTY_LAST_64BITVERSION));
	}

	// The refusing licence library's result returned and each error code mapped to a resolvable key
	@Test
	public void onlineLicenseUpdateRefusedAndEachErrorCodeMapped() throws Exception
	{
		// The refusing library returns 0xE0010030, which maps to the PR_ERROR_LF_INVALID key.
		int result = OnlineLicenseUpdate.doUpdate(PluginLicenseUtilities.getActivationCode());
		assertEquals(0xE0010030, result);
		assertEquals("all.error.updateFailed.PR_ERROR_LF_INVALID", OnlineLicenseUpdate.getErrorResourceKey(result));
		// The attempt records a check time but no successful update time.
		assertNotNull(property(OnlineLicenseUpdate.PROPERTY_LAST_UPDATE_CHECK_MS));
		assertNull(property(OnlineLicenseUpdate.PROPERTY_LAST_UPDATE_MS));
		// doUpdateLicenses reports failure yet still stamps licenseInfoLastUpdated.
		assertFalse(OnlineLicenseUpdate.doUpdateLicenses());
		assertTrue(Settings.loadSystemSettingValue("licenseInfoLastUpdated").length() > 0);
		try
		{
			// The scheduler check throws with the code written as lowercase hex, 0xe0010030.
			OnlineLicenseUpdate.canRunUpdateFromScheduler();
			fail("the licence library refuses");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("0xe0010030"));
		}

		ResourceManager rm = Globals.getOurDefaultRM();
		// Each listed code must map to its own key, and each key must be found by the resource
		// manager.
		Object[][] codes = { { 0xE0010001, "PR_ERROR_INVALID_PARAMETER" }, { 0xE0010057, "PR_ERROR_SRV_RETURN_NORECORD" },
			{ 0xE0010058, "PR_ERROR_SRV_RETURN_ERROR" }, { 0x60010021, "PR_STATE_AC_VER_TRIAL" }, { 0x60010102, "PR_STATE_LF_NON_ACTIVATED" } };
		for (Object[] c : codes)
		{
			String key = OnlineLicenseUpdate.getErrorResourceKey((Integer) c[0]);
			assertEquals("all.error.updateFailed." + c[1], key);
			assertNotNull(key, rm.getString(key, true));
		}
		// An unmapped code such as -1 falls back to the bare base key.
		assertEquals("all.error.updateFailed", OnlineLicenseUpdate.getErrorResourceKey(-1));
	}

	// Expiry, grace and status from the refusing PR; OSCE settings 3 and 0 parsed and saved
	@Test
	public void licenceStateFromRefusingPRAndOscePrAndProxySettingsSaved() throws Exception
	{
		// With the refusing library there is no expiry date and no grace period, both past-expiry
		// checks are true, the status reads Unknown, and reactivate returns -1.
		assertNull(PluginLicenseUtilities.getExpirationDate());
		assertEquals(0, PluginLicenseUtilities.getGracePeriod());
		assertTrue(PluginLicenseUtilities.isPastExpiry());
		assertTrue(PluginLicenseUtilities.isPastExpiryAndGrace());
		assertEquals("Unknown", PluginLicenseUtilities.getLicenseStatus(Globals.getOurDefaultRM()));
		assertEquals(-1, PluginLicenseUtilities.reactivate(new byte[] { 9 }));
		// This profile length of 3 is the three bytes inserted in start.
		assertEquals(3, PluginLicenseUtilities.getActivationCode().getLicenseProfile().length);

		// Setting 3 has the form 1[url]; syncing copies the bracketed URL into prServerUrl.
		editOsceData("setting.3 = 1[http://localhost:8089/pr]", "setting.3 = 1[http://localhost:8090/pr2]");
		assertTrue(PluginLicenseUtilities.syncOSCEPrSetting());
		assertEquals("http://localhost:8090/pr2", Settings.loadSystemSettingValue("prServerUrl"));
		// Empty brackets still sync successfully, but the earlier URL is kept.
		editOsceData("setting.3 = 1[http://localhost:8090/pr2]", "setting.3 = 1[]");
		assertTrue(PluginLicenseUtilities.syncOSCEPrSetting());
		assertEquals("http://localhost:8090/pr2", Settings.loadSystemSettingValue("prServerUrl"));
		// With the setting 3 line removed, the sync returns false.
		editOsceData("setting.3 = 1[]", "");
		assertFalse(PluginLicenseUtilities.syncOSCEPrSetting());

		// Setting 0 becomes 001;2;localhost;3128;proxyuser;secret, which the assertions read as
		// flag on, type 2, the host, port 3128, authentication on and the password.
		editOsceData("setting.0 = 000;0;;;;", "setting.0 = 001;2;localhost;3128;proxyuser;secret");
		assertTrue(PluginLicenseUtilities.syncOSCEProxySetting());
		assertTrue(Settings.loadSystemSettingAsBoolean(SystemSettingEditable.updateProxyFlag, false));
		assertEquals("localhost", Settings.loadSystemSetting(SystemSettingEditable.updateProxyHost).getValueAsString());
		assertEquals(3128, Settings.loadSystemSettingAsInt(SystemSettingEditable.updateProxyPort, 0));
		assertEquals(2, Settings.loadSystemSettingAsInt(SystemSettingEditable.updateProxyType, 0));
		assertTrue(Settings.loadSystemSettingAsBoolean(SystemSettingEditable.updateProxyAuth, false));
		assertEquals("secret", Settings.loadSystemSetting(SystemSettingEditable.updateProxyPass).getValueAsString());
		// Clearing the fields turns the flag off and sets the port to 0, but the stored user name
		// stays proxyuser.
		editOsceData("setting.0 = 001;2;localhost;3128;proxyuser;secret", "setting.0 = 000;;;;;");
		assertTrue(PluginLicenseUtilities.syncOSCEProxySetting());
		assertFalse(Settings.loadSystemSettingAsBoolean(SystemSettingEditable.updateProxyFlag, true));
		assertEquals(0, Settings.loadSystemSettingAsInt(SystemSettingEditable.updateProxyPort, -1));
		assertEquals("proxyuser", Settings.loadSystemSetting(SystemSettingEditable.updateProxyUser).getValueAsString());
		// A value with only two fields is rejected, and the next line puts back the original
		// setting 0 for the other tests.
		editOsceData("setting.0 = 000;;;;;", "setting.0 = 001;1");
		assertFalse(PluginLicenseUtilities.syncOSCEProxySetting());
		editOsceData("setting.0 = 001;1", "setting.0 = 000;0;;;;");
	}

	private static Integer task(int type) throws Exception
	{
		// Assumes exactly one scheduled task per type, as the insert in the task test creates.
		return (Integer) queryValue("SELECT ScheduledTaskID FROM scheduledtasks WHERE Type = ?", type);
	}

	// Each handler claims only its task types, cancels the event and records its failed download
	@Test
	public void dueTasksClaimedOnlyByTheirHandlersAndFailedDownloadsRecorded() throws Exception
	{
		// One task per type 1, 19, 20, 7 and 9, named task<type>, all due a minute ago, with the
		// backup folder as Path.
		execute("INSERT INTO scheduledtasks (Name, Type, NextRunTime, Path) SELECT 'task' || X, X, ?, ? FROM (VALUES 1, 19, 20, 7, 9) T(X)",
			new Timestamp(System.currentTimeMillis() - 60000), new File(dir, "backup").getPath());
		ScheduledTaskJobScheduler.runDueTasks();
		// The security-update and client-plugin handlers run on named threads; joining them for up
		// to 20 s makes sure their events exist before they are counted.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().startsWith("ScheduledTaskSecurityUpdateHandler") || t.getName().equals("ScheduledTaskDownloadClientPluginsHandler"))
			{
				t.join(20000);
			}
		}
		// Types 19, 20 and 7 each log their own failed-download event carrying the licence message
		// against their task and no SCHEDULED_TASK_RUN, while type 9 logs a normal run and a
		// finished backup of ManagerBackup.zip.
		assertEquals(1L, events("COMPONENT_UPDATE_FAILED", task(19), "license has expired"));
		assertEquals(1L, events("CHECK_NEW_SOFTWARE_FAILED", task(20), "license has expired"));
		assertEquals(1L, events("AUTOMATIC_AGENTS_DOWNLOAD_FAILED", task(7), "license has expired"));
		for (int type : new int[] { 19, 20, 7 })
		{
			assertEquals(0L, events("SCHEDULED_TASK_RUN", task(type), ""));
		}
		assertEquals(1L, events("SCHEDULED_TASK_RUN", task(9), "task9"));
		assertEquals(1L, events("BACKUP_FINISHED", null, "ManagerBackup.zip"));
	}

	private static String postUpdateScreen(String sID, String command) throws Exception
	{
		// Redirects are not followed, so any response other than 200 fails the assertion below.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + manager.getPort() + "/Update.screen").openConnection();
		c.setRequestMethod("POST");
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", "sID=" + sID);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			// The body is not URL-encoded, which works only because the commands are plain words.
			out.write(("command=" + command).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	// A licensed manager's download postbacks report the refused downloads; the deploy postback marks non-current hosts
	@Test
	public void updateScreenPostbacksReportRefusedDownloadsAndDeployToNonCurrentHosts() throws Exception
	{
		// The licensed flag is switched off again in finally, so a failure here cannot leave later
		// tests licensed.
		ManagerGlobals.setLicensedForTest(true);
		try
		{
			ResourceManager rm = Globals.getOurDefaultRM();
			String failed = rm.getString("pluginConfig.downloadFailed");
			String sID = Security.authenticate("admin", "Admin123!", AccessType.GUI).getSID();
			// Splitting on clientPluginDownloadForm gives the security-update part of the page in
			// page[0] and the client-plugin part in page[1].
			String[] page = postUpdateScreen(sID, "DOWNLOADSECURITYUPDATES").split("clientPluginDownloadForm");
			assertTrue(page[0].contains(failed));
			assertFalse(page[1].contains(failed));
			// After a security-update download, the failure shows only in the first part and the
			// client-plugin form is disabled; the next postback reverses this.
			assertTrue(page[1].contains("disabled=\"true\""));
			page = postUpdateScreen(sID, "DOWNLOADCLIENTPLUGINS").split("clientPluginDownloadForm");
			assertTrue(page[0].contains(rm.getString("pluginConfig.downloadDisabled")));
			assertTrue(page[1].contains(failed));
			// Neither refused postback stores a last-check time.
			assertNull(property(OnlineSecurityUpdateUtilities.PROPERTY_LAST_UPDATE_CHECK_MS));
			assertNull(property(ClientPluginDownloadUtilities.PROPERTY_LAST_CLIENTPLUGIN_CHECK_MS));

			Globals.getContext().setDatabaseProperty(ClientPluginDownloadUtilities.PROPERTY_LAST_32BITVERSION, "1.0.0.0");
			int old = host("deploy-old", new byte[] { 1 }, "0.9.0.1", "Windows x86", 0);
			postUpdateScreen(sID, "DEPLOYCLIENTPLUGINS");
			assertEquals(1, queryValue("SELECT AgentDeploymentState FROM hosts WHERE HostID = ?", old));
			// The host is deleted so that it does not join the host counts of other tests in this
			// class.
			execute("DELETE FROM hosts WHERE HostID = ?", old);
		}
		finally
		{
			ManagerGlobals.setLicensedForTest(false);
		}
	}
}
