/*
 * Starts the manager once for the whole class, then checks the rows, properties and files each
 * plug-in start task left behind. Most tests also rerun the task to show a second pass changes
 * none of the watched tables. Helpers read values through the plug-in context or straight through
 * JDBC. rows() renders whole tables as text, so rerunChangesNothing can compare a snapshot taken
 * before a run with one taken after. All tests share the database and install directory started in
 * start(), and several edit them further.
 */
package com.dranotix.officescanplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.MD5Crypt;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemSettingEditable;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.localtags.MainHeaderTag;
import com.dranotix.manager.webclient.localtags.StandardHeaderTag;
import com.dranotix.persistence1.Persistence1;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** What each start task changed after the manager start, and that running it again changes nothing more. */
public class StartTasksTest extends ManagerTestBase
{
	/**
	 * TBUIDs of the two profiles AddLocationAwarenessProfilesTask is expected to import, each
	 * exactly once.
	 */
	private static final String[] LA = { "083C3A5D-69A6-438B-A740-A5301AB9AC0A", "76BA4E11-1889-4049-A80E-3C427B54034C" };

	/**
	 * Runs once before all tests, so each test sees the state left by the start tasks and by
	 * whichever tests ran before it.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		startManager(StartTasksTest.class);
	}

	private static String prop(String key)
	{
		return Globals.getContext().getDatabaseProperty(key);
	}

	/**
	 * Returns one value per name, in the order given, taken only from rows not tied to a security
	 * profile.
	 */
	private static List<Object> settings(String... names) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		for (String name : names)
		{
			values.add(queryValue("SELECT Value FROM settings WHERE Name = ? AND SecurityProfileID IS NULL", name));
		}
		return values;
	}

	/**
	 * Casts through Number so a COUNT(*) result works whatever numeric type the driver returns for
	 * it.
	 */
	private static long count(String sql, Object... args) throws Exception
	{
		return ((Number) queryValue(sql, args)).longValue();
	}

	/**
	 * Compares port lists regardless of order, for example "4343,8080" equals "8080,4343". Spaces
	 * are kept, so "1, 2" would not equal "1,2".
	 */
	private static Set<String> csv(Object list)
	{
		return new HashSet<String>(Arrays.asList(((String) list).split(",")));
	}

	/**
	 * Looks a key up in the plug-in's own default resource bundle, the source of the expected
	 * localized names.
	 */
	private static String our(String key)
	{
		return Globals.getOurDefaultRM().getString(key);
	}

	/**
	 * Each row becomes its column values, each followed by '|', so Name A and Description B give
	 * "A|B|" and a null column prints as "null". Arguments bind by position from 1.
	 */
	private static List<String> query(String sql, Object... args) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection c = Persistence1.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					row.append(rs.getObject(i)).append('|');
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/**
	 * Orders by the first two columns so the same rows always render as the same text. Each
	 * table's list is followed by a newline.
	 */
	private static String rows(String... tables) throws Exception
	{
		String all = "";
		for (String table : tables)
		{
			all += query("SELECT * FROM " + table + " ORDER BY 1, 2") + "\n";
		}
		return all;
	}

	/**
	 * Snapshots the tables, runs the task directly through doRun and fails if any row differs. An
	 * exception from doRun fails the calling test.
	 */
	private static void rerunChangesNothing(PluginStartTask task, String... tables) throws Exception
	{
		String before = rows(tables);
		task.doRun();
		assertEquals(before, rows(tables));
	}

	@Test
	public void updateInstallPathRewritesADifferingNodeDirectory() throws Exception
	{
		// Pointing the node row at a stale directory and reloading the globals gives the task a
		// mismatch to correct.
		execute("UPDATE managernodes SET InstallDirectory = ?", new File(dir, "old").getPath());
		Core.reloadManagerGlobals();
		new UpdateInstallPathTask().doRun();
		assertEquals(installDir.getCanonicalPath(), queryValue("SELECT InstallDirectory FROM managernodes"));
		// The globals keep the directory with a trailing separator while the table stores it
		// without one.
		assertEquals(installDir.getCanonicalPath() + File.separator, ManagerGlobals.getInstallDirectory());
		rerunChangesNothing(new UpdateInstallPathTask(), "managernodes");
	}

	@Test
	public void overrideStringsResolvesManagerStringsThroughThePluginBundleFirst() throws Exception
	{
		// The title already resolves to the plug-in's string after start, and running the task
		// again must leave that lookup unchanged.
		ResourceManager rm = ManagerGlobals.getDefaultRM();
		assertEquals("OfficeScan Clients", rm.getString("screen.Hosts.title"));
		new OverrideStringsTask().doRun();
		assertEquals("OfficeScan Clients", rm.getString("screen.Hosts.title"));
	}

	@Test
	public void configureDSMSetsDisableFlagsAlertTypesGuidanceAndTheme() throws Exception
	{
		// After start, one disable flag is "true", one is "false" and the third is left unset, so
		// the null default comes back.
		assertEquals(Arrays.asList("true", "false", null), Arrays.asList(ManagerGlobals.getProperty("disable.signOut", null),
			ManagerGlobals.getProperty("disable.scheduledTaskType.9", null), ManagerGlobals.getProperty("disable.screen.Settings.fieldset.hostnames", null)));
		assertEquals(4, count("SELECT COUNT(*) FROM alerttypes WHERE Hidden"));
		assertEquals("false", queryValue("SELECT Value FROM administratorsettings WHERE UniqueKey = ?", "dashboard.showGuidanceMessage"));
		assertEquals("theme/tmgrey/", Administrator.THEME_PATH_NO_USER);
		assertTrue(ScheduledTask.ALLOW_ONLINE_TASKS_WITHOUT_CUSTOMER_ACCOUNT && StandardHeaderTag.isAlwaysHideStandardHeader() && MainHeaderTag.isShowHelp());
		assertFalse(ValidationUtilities.isStrictHostnameValidation());
		// All manager properties are captured too, because the rerun below could change them
		// without touching any table.
		String properties = ManagerGlobals.getProperties().toString();
		rerunChangesNothing(new ConfigureDSMTask(), "alerttypes", "administratorsettings");
		assertEquals(properties, ManagerGlobals.getProperties().toString());
	}

	@Test
	public void changeSystemSettingsSavesDefaultsOnceAndSyncsTimeoutProxyAndPrFromOsce() throws Exception
	{
		// Values the start pass saved. minutesToTimeout is stored as a decimal string.
		assertEquals(Arrays.asList("-1", "120960", "true", "60.0", "http://localhost:8089/pr", "false"), settings("activeSessionsAllowed",
			"automaticallyDeleteEventsOlderThanMinutes", "webserviceAPIEnabled", "minutesToTimeout", "prServerUrl", "updateProxyFlag"));
		// This marker records that the one-time default was applied, which is why an
		// administrator's later change to it survives the next run.
		assertEquals("true", prop("adjusted.activeSessionsAllowed"));
		assertFalse(ManagerGlobals.isVirtualizationVisible());
		rerunChangesNothing(new ChangeSystemSettingsTask(), "settings", "databaseproperties");

		// an administrator's change of a one-time default survives; timeout clamped to 10..480, 30 when unreadable
		Settings.saveSystemSetting(SystemSettingEditable.activeSessionsAllowed, 5);
		// Changes setting.0 and setting.6 in the data file; the run below must turn
		// updateProxyFlag on and store a timeout of 10.0.
		editOsceData("setting.0 = 000;0;;;;", "setting.0 = 001;1;localhost;3128;proxyuser;secret");
		editOsceData("setting.6 = 0160;1", "setting.6 = 0105;1");
		// A file under the old MIB name must not survive the run, and util/snmp.mib must exist
		// after it.
		File mib = new File(installDir, "util/DranoTix.mib");
		mib.getParentFile().mkdirs();
		Files.write(mib.toPath(), "MIB".getBytes("UTF-8"));
		new ChangeSystemSettingsTask().doRun();
		assertEquals(Arrays.asList("5", "10.0", "true"), settings("activeSessionsAllowed", "minutesToTimeout", "updateProxyFlag"));
		assertFalse(mib.exists());
		assertTrue(new File(installDir, "util/snmp.mib").exists());
		// Each row holds the current setting.6 text, its replacement and the expected stored
		// timeout. editOsceData replaces the exact current text, so each row's first value must
		// equal the previous row's second one and the order matters.
		String[][] timeouts = { { "0105", "01600", "480.0" }, { "01600", "01x", "30.0" } };
		for (String[] t : timeouts)
		{
			editOsceData("setting.6 = " + t[0] + ";1", "setting.6 = " + t[1] + ";1");
			new ChangeSystemSettingsTask().doRun();
			assertEquals(t[2], settings("minutesToTimeout").get(0));
		}
	}

	@Test
	public void convertSecurityUpdateTaskCreatesOneScheduledTask() throws Exception
	{
		PluginContext ctx = Globals.getContext();
		String old = "securityUpdateDownloadTask.";
		// Seeds the old properties the conversion reads. An enabled value written in capitals is
		// still accepted.
		ctx.setDatabaseProperty(old + "enabled", "TRUE");
		ctx.setDatabaseProperty(old + "hour", "3");
		ctx.setDatabaseProperty(old + "apply", "true");
		new ConvertSecurityUpdateTaskToScheduledTask().doRun();
		assertEquals("false", prop(old + "enabled"));
		// One future task: the name, type 6, hour 3 taken from the old hour property, and
		// frequency 2. Tasks whose NextRunTime is not in the future are ignored.
		assertEquals(Arrays.asList("Daily Download and Apply Security Update|6|3|2|"),
			query("SELECT Name, Type, HOUR(Time), Frequency FROM scheduledtasks WHERE NextRunTime > CURRENT_TIMESTAMP"));
		assertEquals(1, count("SELECT COUNT(*) FROM systemevents WHERE TargetType = ? AND Type = ?", "ScheduledTask", "CREATED"));
		rerunChangesNothing(new ConvertSecurityUpdateTaskToScheduledTask(), "scheduledtasks", "systemevents");
		// Re-enabling the old properties, now with apply false, must still add no second task or
		// event.
		ctx.setDatabaseProperty(old + "enabled", "true");
		ctx.setDatabaseProperty(old + "apply", "false");
		rerunChangesNothing(new ConvertSecurityUpdateTaskToScheduledTask(), "scheduledtasks", "systemevents");
	}

	@Test
	public void addPreferredFontsReturnsBeforeTheWindowsFontsFolderHere() throws Exception
	{
		// The plug-in does list report fonts. Yet the run sets no marker and reportFont stays
		// Arial, which shows the task stopped before applying them.
		assertFalse(our("configuration.fonts.reportFonts").isEmpty());
		new AddPreferredFontsTask().doRun();
		assertNull(prop("adjusted.addedPreferredFonts"));
		assertEquals("Arial", settings("reportFont").get(0));
	}

	@Test
	public void addLocationAwarenessProfilesImportsOnceAndSetsInterfacePatterns() throws Exception
	{
		String byTBUID = "SELECT COUNT(*) FROM securityprofiles WHERE TBUID = ?";
		for (String tbuid : LA)
		{
			assertEquals(1, count(byTBUID, tbuid));
			// Each imported profile carries the plug-in's localized exclusiveInterfacePatterns as
			// a profile-level setting.
			assertEquals(our("example.locationAwareness.exclusiveInterfacePatterns"), queryValue("SELECT s.Value FROM settings s"
				+ " JOIN securityprofiles p ON p.SecurityProfileID = s.SecurityProfileID WHERE p.TBUID = ? AND s.Name = ?", tbuid, "exclusiveInterfacePatterns"));
		}
		assertEquals(1, count("SELECT COUNT(*) FROM systemevents WHERE Type = ?", "SECURITY_PROFILES_IMPORTED"));
		assertEquals("true", prop("adjusted.addedLocationAwarenessProfiles"));
		assertEquals("true", prop("adjusted.updatedLocationAwarenessProfiles"));
		rerunChangesNothing(new AddLocationAwarenessProfilesTask(), "securityprofiles", "settings", "systemevents");

		// the map in the install directory re-points an imported profile's TBUID
		String mapped = "5D1C8E2A-0F3B-4A6D-9C7E-1B2A3F4D5E6F";
		// Each map line holds an old TBUID and a new one. Deleting both profiles and both adjusted
		// markers makes the next run import afresh, so LA[1] comes in under the mapped TBUID:
		// counts 1, 0 and 1.
		Files.write(new File(installDir, "Security_Update_Map.csv").toPath(), (LA[1] + "," + mapped + "\n").getBytes("UTF-8"));
		execute("DELETE FROM securityprofiles WHERE TBUID IN (?, ?)", LA[0], LA[1]);
		execute("DELETE FROM databaseproperties WHERE Name LIKE ?", "adjusted.%LocationAwarenessProfiles");
		new AddLocationAwarenessProfilesTask().doRun();
		assertEquals(Arrays.asList(1L, 0L, 1L), Arrays.asList(count(byTBUID, LA[0]), count(byTBUID, LA[1]), count(byTBUID, mapped)));
		assertEquals("true", prop("adjusted.updatedLocationAwarenessProfiles"));
		// Only the mapped profile is deleted. The map file stays in the install directory and
		// LA[1] stays absent.
		execute("DELETE FROM securityprofiles WHERE TBUID = ?", mapped);
	}

	@Test
	public void localizedUpdateProfilesAddsServerRuleOnceAndRollsBackOnFailure() throws Exception
	{
		String ports = "SELECT DestinationPorts FROM packetfilters WHERE Name = ?";
		String server = our("example.PacketFilter.OFFICESCANSERVER.Name");
		// Counts links between the profile with the given TBUID and the packet filter with the
		// given name; 1 means the server rule is attached exactly once.
		String links = "SELECT COUNT(*) FROM securityprofilepacketfilters l JOIN securityprofiles p ON p.SecurityProfileID = l.SecurityProfileID"
			+ " JOIN packetfilters f ON f.PacketFilterID = l.PacketFilterID WHERE p.TBUID = ? AND f.Name = ?";
		String portList = our("example.PortList." + LocalizedUpdateProfilesTask.GUID_DSM_PORT_LIST + ".Name");
		String[] tables = { "packetfilters", "securityprofilepacketfilters", "portlists" };
		// The stored ports are compared as sets because their order is not fixed.
		assertEquals(csv("8080,4343,8082,4345"), csv(queryValue(ports, server)));
		assertEquals(1, count(links, LocalizedUpdateProfilesTask.GUID_PROFILE, server));
		// The port list flagged UserEdited carries the localized name.
		assertEquals(portList, queryValue("SELECT Name FROM portlists WHERE UserEdited"));
		assertEquals("true", prop("updatedProfileAndCreatedFirewallRule"));
		rerunChangesNothing(new LocalizedUpdateProfilesTask(), "packetfilters", "securityprofilepacketfilters", "portlists", "systemevents");

		// a failure after the first writes rolls them all back and leaves the marker unset
		execute("UPDATE portlists SET Name = ?", "Manager");
		execute("DELETE FROM databaseproperties WHERE Name = ?", "updatedProfileAndCreatedFirewallRule");
		editOsceData("setting.2 = osce-server;8080;1;4343", "setting.2 = osce-server;8081;1;4343");
		// With systemevents renamed, the run fails when it records its event, after its earlier
		// writes. rerunChangesNothing then shows those writes were rolled back; the compared
		// tables leave out systemevents, and the finally restores it even when an assertion fails.
		execute("ALTER TABLE systemevents RENAME TO systemevents_off");
		try
		{
			rerunChangesNothing(new LocalizedUpdateProfilesTask(), tables);
		}
		finally
		{
			execute("ALTER TABLE systemevents_off RENAME TO systemevents");
		}
		assertNull(prop("updatedProfileAndCreatedFirewallRule"));
		// With the table back, one run applies everything: the localized name, the new port, and
		// still a single filter and link.
		new LocalizedUpdateProfilesTask().doRun();
		assertEquals(portList, queryValue("SELECT Name FROM portlists"));
		assertEquals(csv("8081,4343,8082,4345"), csv(queryValue(ports, server)));
		assertEquals(1, count(links, LocalizedUpdateProfilesTask.GUID_PROFILE, server));
		assertEquals(1, count("SELECT COUNT(*) FROM packetfilters WHERE Name = ?", server));
		assertEquals("true", prop("updatedProfileAndCreatedFirewallRule"));
	}

	@Test
	public void localizeExampleProfilesLocalizesExampleObjectsOnce() throws Exception
	{
		// Each row holds a table, the object type used in resource keys, and the TBUID of an
		// example object there.
		String[][] examples = { { "schedules", "Schedule", "C47E2A19-6D3B-4E81-9F5A-0B8C3D7E1A26" },
			{ "interfacetypes", "InterfaceType", "2D9C6B84-1E5F-4A37-8C0B-7F3A6E2D9C15" } };
		for (String[] e : examples)
		{
			String key = "example." + e[1] + "." + e[2];
			// Keys follow example.<Type>.<TBUID>.<Field>. The first row of the query must read
			// "Name|Description|" with the localized values.
			assertEquals(our(key + ".Name") + "|" + our(key + ".Description") + "|", query("SELECT Name, Description FROM " + e[0] + " WHERE TBUID = ?", e[2]).get(0));
		}
		assertEquals(our("example.InterfaceType." + examples[1][2] + ".Matches"), queryValue("SELECT Matches FROM interfacetypes"));
		// The marker holds a version. Lowering it to 1.4 makes the task localize again; afterwards
		// the tables must be unchanged and the marker back at 1.5.
		assertEquals("1.5", prop("adjusted.localizeExampleObjects"));
		Globals.getContext().setDatabaseProperty("adjusted.localizeExampleObjects", "1.4");
		rerunChangesNothing(new LocalizeExampleProfilesTask(), "securityprofiles", "packetfilters", "statefulfilters", "iplists", "schedules",
			"interfacetypes", "rulecontexts");
		assertEquals("1.5", prop("adjusted.localizeExampleObjects"));

		// a translated name another row already has (ignoring case) gets a unique variant
		String name = our("example.Schedule." + examples[0][2] + ".Name");
		// Renames every schedule to an English name and adds a row with the translation in
		// capitals. The translation then collides ignoring case, so the example schedule must get
		// "<name> (2)".
		execute("UPDATE schedules SET Name = ?", "Business Hours");
		execute("INSERT INTO schedules (Name) VALUES (?)", name.toUpperCase());
		execute("DELETE FROM databaseproperties WHERE Name = ?", "adjusted.localizeExampleObjects");
		new LocalizeExampleProfilesTask().doRun();
		assertEquals(name + " (2)", queryValue("SELECT Name FROM schedules WHERE TBUID = ?", examples[0][2]));
	}

	@Test
	public void localizeSampleHostAssetImportancesRenamesTheFourEnglishNames() throws Exception
	{
		// The four rows, in ID order, carry the localized critical, high, medium and low names.
		assertEquals(Arrays.asList(our("assetValues.critical") + "|", our("assetValues.high") + "|", our("assetValues.medium") + "|",
			our("assetValues.low") + "|"), query("SELECT Name FROM hostassetimportances ORDER BY HostAssetImportanceID"));
		assertEquals("true", prop("adjusted.localizeSampleHostAssetImportances"));
		// A new row named "critical" and a cleared marker: the rerun must leave that row alone and
		// still set the marker again.
		execute("INSERT INTO hostassetimportances (Name) VALUES (?)", "critical");
		execute("DELETE FROM databaseproperties WHERE Name = ?", "adjusted.localizeSampleHostAssetImportances");
		rerunChangesNothing(new LocalizeSampleHostAssetImportances(), "hostassetimportances");
		assertEquals("true", prop("adjusted.localizeSampleHostAssetImportances"));
	}

	@Test
	public void singleAdministratorAppliesDefaultsToEveryAdministrator() throws Exception
	{
		// Counts administrators that break a default: password expiry on, a language other than
		// en, a country other than US, or another theme. COALESCE makes a null language or country
		// count as different.
		String off = "SELECT COUNT(*) FROM administrators WHERE (NOT PasswordNeverExpires OR COALESCE(Language, '') <> ? OR COALESCE(Country, '') <> ?"
			+ " OR ThemePath <> ?)";
		assertEquals(0, count(off + " AND LOWER(Username) = ?", "en", "US", "theme/tmgrey/", "admin"));
		// The second administrator gets only a name and a role, and the task must bring it to
		// every default.
		execute("INSERT INTO administrators (Username, AdministratorRoleID) VALUES (?, 1)", "second");
		new SingleAdministratorTask().doRun();
		assertEquals(0, count(off, "en", "US", "theme/tmgrey/"));
		rerunChangesNothing(new SingleAdministratorTask(), "administrators");
	}

	@Test
	public void syncPasswordRehashesAnAdministratorOutOfSyncWithTheRegistry() throws Exception
	{
		// Changes both the stored hash and the case of the name; the task must still find the
		// account and re-hash it so the expected password authenticates again.
		execute("UPDATE administrators SET Username = ?, Password = ? WHERE Username = ?", "ADMIN", MD5Crypt.crypt("wrong"), "admin");
		new SyncPasswordTask().doRun();
		assertNotNull(Security.authenticate("admin", "Admin123!", AccessType.GUI).getSID());
		rerunChangesNothing(new SyncPasswordTask(), "administrators");
	}

	@Test
	public void syncWebServiceViewerCreatesRoleAndAccountForWebServiceOnly() throws Exception
	{
		String role = "WebServiceViewerRole";
		String password = "PASSWORD_PLACEHOLDER";
		// The role exists once, allowed for the web service but not the GUI, and has three rights
		// rows.
		assertEquals(1, count("SELECT COUNT(*) FROM administratorroles WHERE Name = ? AND AllowWebService AND NOT AllowGUI", role));
		assertEquals(3, count("SELECT COUNT(*) FROM administratorrolerights r JOIN administratorroles a ON a.AdministratorRoleID = r.AdministratorRoleID"
			+ " WHERE a.Name = ?", role));
		assertNotNull(Security.authenticate("WebServiceViewer", password, AccessType.WEB_SERVICE).getSID());
		rerunChangesNothing(new SyncWebServiceViewerTask(), "administrators", "administratorroles", "administratorrolerights");

		// an account found ignoring case is repaired in place, its name normalised
		execute("UPDATE administrators SET Username = ?, Password = ? WHERE Username = ?", "webserviceviewer", MD5Crypt.crypt("x"), "WebServiceViewer");
		// The lowercase name and wrong hash set above must leave a single row, renamed back, that
		// authenticates with the expected password.
		new SyncWebServiceViewerTask().doRun();
		assertEquals(Arrays.asList("WebServiceViewer|"), query("SELECT Username FROM administrators WHERE LOWER(Username) = ?", "webserviceviewer"));
		assertNotNull(Security.authenticate("WebServiceViewer", password, AccessType.WEB_SERVICE).getSID());
	}

	@Test
	public void overrideHelpUnpacksHelpAndRebuildsOnlyWhenChanged() throws Exception
	{
		File help = new File(installDir, "help/en_US");
		assertTrue(new File(help, "index.htm").isFile());
		assertTrue(new String(Files.readAllBytes(new File(help, "index.txt").toPath()), "UTF-8").contains("updates.htm\t"));
		// After start the help marker is set and the help version marker equals Plugin.VERSION.
		assertEquals(Arrays.asList("true", Plugin.VERSION), Arrays.asList(prop("adjusted.help"), prop("adjusted.helpVersion")));

		// the start pass found no folder and so stored no hash: the next pass stores it and rebuilds, removing old localized folders
		File oldLocalized = new File(help.getParentFile(), "help_de");
		// A leftover localized folder beside help/en_US, which the rebuild must delete.
		oldLocalized.mkdirs();
		new OverrideHelpTask().doRun();
		assertNotNull(prop("adjusted.help.hashValue"));
		assertFalse(oldLocalized.exists());
		// A file added to the unpacked help survives the rerun, showing that an unchanged hash
		// skips the rebuild.
		File added = new File(help, "added.htm");
		Files.write(added.toPath(), "<title>Added</title>".getBytes("UTF-8"));
		rerunChangesNothing(new OverrideHelpTask(), "databaseproperties");
		assertTrue(added.exists());

		// a changed help.zip whose rebuild fails keeps the old hash, so the next pass rebuilds
		Globals.getContext().setDatabaseProperty("adjusted.help.hashValue", "old");
		// A stored hash of "old" differs from the current one, so the task attempts a rebuild, and
		// a plain file in place of help/en_US makes that attempt fail.
		FileUtils.deleteDirectory(help);
		help.createNewFile();
		new OverrideHelpTask().doRun();
		assertEquals("old", prop("adjusted.help.hashValue"));
		// An empty directory in its place lets the retried rebuild succeed.
		help.delete();
		help.mkdir();
		new OverrideHelpTask().doRun();
		assertTrue(new File(help, "index.htm").isFile());
	}
}
