/*
 * Exercises the plug-in's web screens with real HTTP requests to the manager started for the
 * class, and its login over UDP on a port chosen at startup. The http helper sends one request
 * without following redirects and captures the status, headers, cookies and body in a Page. The
 * assert helpers check either a 200 page by its title or a 302 redirect by the end of its
 * Location. Tests change shared state: the licensed and initialised flags, developer mode, the
 * session timeout and the activation codes. reset restores all of it after each test, so every
 * test starts unlicensed and initialised with no activation code.
 */
package com.dranotix.officescanplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.initialization.InitializeServlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens through the stand-in web server with the plug-in's HTTPFilter in front, and the login over UDP. */
public class WebTest extends ManagerTestBase
{
	/**
	 * A free UDP port found at startup and handed to the manager as officeScanPlugin.port.
	 */
	private static int udpPort;
	/**
	 * The minutesToTimeout value read at startup, which reset and expired write back.
	 */
	private static String timeout;

	/**
	 * A snapshot of one response: cookies is empty when there was no Set-Cookie header, and bytes
	 * is empty when there was no body stream.
	 */
	private static class Page
	{
		int code;
		String location;
		String type;
		String cache;
		List<String> cookies;
		byte[] bytes;
		String body;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// Binding to port 0 lets the system choose a free port; the socket is closed again so the
		// manager can bind that port.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("localhost")))
		{
			udpPort = s.getLocalPort();
		}
		startManager(WebTest.class, "officeScanPlugin.port", String.valueOf(udpPort));
		timeout = Settings.loadSystemSettingValue("minutesToTimeout");
	}

	@After
	public void reset() throws Exception
	{
		// Runs after every test, so changes to the flags, properties, timeout and activation codes
		// do not leak into the next test.
		ManagerGlobals.setLicensedForTest(false);
		InitializeServlet.setInitialized(true);
		Core.setProperty("developerMode", "false");
		Settings.saveSystemSettingValue("minutesToTimeout", timeout);
		execute("DELETE FROM modulestatus");
		execute("DELETE FROM activationcodes");
	}

	private static Page http(String method, String path, String sID, String agent, String form) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + manager.getPort() + "/" + path).openConnection();
		// Redirects are not followed, so a 302 and its Location reach the Page.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (sID != null)
		{
			c.setRequestProperty("Cookie", "sID=" + sID);
		}
		if (agent != null)
		{
			c.setRequestProperty("User-Agent", agent);
		}
		if (form != null)
		{
			c.setDoOutput(true);
			// The caller must percent-encode the form itself; it is sent exactly as given.
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Page p = new Page();
		p.code = c.getResponseCode();
		p.location = c.getHeaderField("Location");
		p.type = c.getContentType();
		p.cache = c.getHeaderField("Cache-Control");
		p.cookies = c.getHeaderFields().getOrDefault("Set-Cookie", Collections.emptyList());
		// At 400 or above the body comes from the error stream, which can be null, hence the
		// empty-array case.
		try (InputStream in = p.code >= 400 ? c.getErrorStream() : c.getInputStream())
		{
			p.bytes = in == null ? new byte[0] : in.readAllBytes();
		}
		p.body = new String(p.bytes, StandardCharsets.UTF_8);
		return p;
	}

	private static Page get(String path, String sID) throws Exception
	{
		return http("GET", path, sID, null, null);
	}

	private static Page post(String path, String sID, String form) throws Exception
	{
		return http("POST", path, sID, null, form);
	}

	private static String signIn() throws Exception
	{
		return Security.authenticate("admin", "Admin123!", AccessType.GUI).getSID();
	}

	/** Requests path (%s = a fresh sID, also sent as cookie) after that session has timed out. */
	private static Page expired(String path) throws Exception
	{
		// Sets the timeout to 0.0001 minutes (6 ms) and waits 100 ms, so the fresh session is
		// already idle past its limit; the finally block restores the timeout even if the request
		// fails.
		String sID = signIn();
		Settings.saveSystemSettingValue("minutesToTimeout", "0.0001");
		Thread.sleep(100);
		try
		{
			// A path without %s is left unchanged by String.format, and the fresh sID then travels
			// only as the cookie.
			return get(String.format(path, sID), sID);
		}
		finally
		{
			Settings.saveSystemSettingValue("minutesToTimeout", timeout);
		}
	}

	private static String text(String key)
	{
		return Globals.getOurDefaultRM().getString(key);
	}

	private static void assertMessage(String key, Page p)
	{
		// A system-message page must return 200, contain the key's text, and have a title that
		// begins with systemMessage.title; the closing tag is not checked.
		assertEquals(p.body, 200, p.code);
		assertTrue(key + " in " + p.body, p.body.contains(text(key)) && p.body.contains("<title>" + text("systemMessage.title")));
	}

	private static void assertPage(String titleKey, Page p)
	{
		assertEquals(p.body, 200, p.code);
		// Unlike assertMessage, the whole title element must match.
		assertTrue(titleKey + " in " + p.body, p.body.contains("<title>" + text(titleKey) + "</title>"));
	}

	private static void assertRedirect(String target, Page p)
	{
		assertEquals(p.body, 302, p.code);
		// Because of the leading slash, target has to match a whole path segment and the rest of
		// the URL after it.
		assertTrue(p.location, p.location.endsWith("/" + target));
	}

	private static boolean hasCookie(Page p, String start)
	{
		return p.cookies.stream().anyMatch(c -> c.startsWith(start));
	}

	private static void addActivationCode() throws Exception
	{
		// A type-0 code without a licence profile, linked to module 1 through
		// MAX(ActivationCodeID).
		execute("INSERT INTO activationcodes (ActivationCode, VersionType) VALUES (?, 0)", "EI3BAA1234567890ABCDEFGHIJKLMNOPQRSTU");
		execute("INSERT INTO modulestatus (Module, ActivationCodeID) SELECT 1, MAX(ActivationCodeID) FROM activationcodes");
	}

	private static String udp(String message) throws Exception
	{
		byte[] out = message.getBytes(StandardCharsets.ISO_8859_1);
		try (DatagramSocket s = new DatagramSocket())
		{
			// Waits 2 s for each reply and resends on timeout; after the send with i = 10 (11
			// sends, up to about 22 s) the timeout is rethrown.
			s.setSoTimeout(2000);
			for (int i = 0;; i++)
			{
				s.send(new DatagramPacket(out, out.length, InetAddress.getByName("localhost"), udpPort));
				DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
				try
				{
					s.receive(in);
					// Only the received length is decoded, in ISO-8859-1 like the request; replies
					// longer than 1024 bytes are cut short.
					return new String(in.getData(), 0, in.getLength(), StandardCharsets.ISO_8859_1);
				}
				catch (SocketTimeoutException e)
				{
					if (i >= 10)
					{
						throw e;
					}
				}
			}
		}
	}

	@Test
	public void socketThreadRepliesWithUsableSIDOrZero() throws Exception
	{
		// A wrong password, a missing password and a bad percent-escape all get the reply 0, while
		// the uppercase user name with a percent-encoded password gets an sID that Transfer.screen
		// accepts.
		assertEquals("0", udp("username=admin&password=wrong"));
		assertEquals("0", udp("username=admin"));
		assertEquals("0", udp("username=admin&password=%zz"));
		String sID = udp("username=ADMIN&password=Admin123%21");
		assertTrue(sID, sID.length() > 1);
		assertRedirect("Application.screen?", get("Transfer.screen?sID=" + sID, null));
	}

	@Test
	public void osceSessionFromSocketIsCheckedAndItsCookiesRelayed() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		String sID = udp("username=admin&password=Admin123!&sessionID=14580&sessionKey=213603006623532");
		Page p = get("LicenseUpgradeInstructions.screen", sID);
		assertPage("licenseUpgrade.title", p);
		// A login carrying sessionID and sessionKey makes a user-driven page set session_id with
		// path /officescan and a LANG cookie.
		assertTrue(p.cookies.toString(), p.cookies.stream().anyMatch(c -> c.startsWith("session_id=213603006623532") && c.toLowerCase().contains("path=/officescan")));
		assertTrue(p.cookies.toString(), hasCookie(p, "LANG=en_US"));
		// not user driven: OSCE session not kept alive, no cookies
		p = get("LicenseUpgradeInstructions.screen?autoRefresh=true", sID);
		assertPage("licenseUpgrade.title", p);
		assertTrue(p.cookies.isEmpty());

		// Changing the login.14580 line in the OSCE data invalidates the OSCE session, so the page
		// shows transfer.invalid.
		editOsceData("login.14580 = 213603006623532", "login.14580 = 1");
		try
		{
			assertMessage("transfer.invalid", get("LicenseUpgradeInstructions.screen", sID));
			// With denyAdvancedSessions set to 1, the same socket login yields an sID that opens
			// the page; finally restores both the property and the login line.
			Core.setProperty("officeScanPlugin.denyAdvancedSessions", "1");
			String plain = udp("username=admin&password=Admin123!&sessionID=14580&sessionKey=213603006623532");
			assertPage("licenseUpgrade.title", get("LicenseUpgradeInstructions.screen", plain));
		}
		finally
		{
			Core.setProperty("officeScanPlugin.denyAdvancedSessions", "0");
			editOsceData("login.14580 = 1", "login.14580 = 213603006623532");
		}
	}

	@Test
	public void transferScreenSetsCookieAndRedirectsOrShowsError() throws Exception
	{
		String sID = signIn();
		Page p = get("Transfer.screen?sID=" + sID, null);
		assertRedirect("Application.screen?", p);
		// A valid sID is moved into a cookie; a missing or unknown sID gives transfer.exception,
		// and a timed-out one gives transfer.timeout.
		assertTrue(p.cookies.toString(), hasCookie(p, "sID=" + sID));
		assertMessage("transfer.exception", get("Transfer.screen", null));
		assertMessage("transfer.exception", get("Transfer.screen?sID=unknown", null));
		assertMessage("transfer.timeout", expired("Transfer.screen?sID=%s"));
	}

	@Test
	public void redirectScreenRoutesByTargetSeverityAndHostID() throws Exception
	{
		String sID = signIn();
		String r = "Redirect.screen?sID=" + sID + "&target=";
		Page p = get(r + "alertssummary", null);
		// Unlicensed, the target is not followed and a not-activated message is shown, yet the sID
		// cookie is still set.
		assertMessage("all.license.state.notActivated", p);
		assertTrue(hasCookie(p, "sID=" + sID));

		ManagerGlobals.setLicensedForTest(true);
		assertRedirect("AlertsSummary.screen?hostFilter=0", get(r + "AlertsSummary", null));
		String hosts = "Hosts.screen?all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryMergedHostLightIcon"
				+ "&searchType_0=EQUAL&searchQuery_0=i_16/";
		// Each severity maps to an icon colour in the hosts search; for example, Critical gives
		// i_16/red.gif and unmanaged gives i_16/blue.gif.
		String[][] severities = { { "Critical", "red" }, { "yellow", "yellow" }, { "managed", "green" }, { "grey", "grey" },
				{ "unmanaged", "blue" } };
		for (String[] s : severities)
		{
			assertRedirect(hosts + s[1] + ".gif", get(r + "hosts&severity=" + s[0], null));
		}
		// A missing or unknown severity, a hostID of 0 or non-numeric, an unknown target or a
		// missing target all give transfer.exception; a valid hostID such as 007 is passed through
		// as written.
		assertMessage("transfer.exception", get(r + "hosts", null));
		assertMessage("transfer.exception", get(r + "hosts&severity=purple", null));
		assertRedirect("Details.screen?hostID=007", get(r + "details&hostID=007", null));
		assertMessage("transfer.exception", get(r + "details&hostID=0", null));
		assertMessage("transfer.exception", get(r + "details&hostID=abc", null));
		assertMessage("transfer.exception", get(r + "dashboard", null));
		assertMessage("transfer.exception", get("Redirect.screen?sID=" + sID, null));
		assertMessage("transfer.exception", get("Redirect.screen?sID=unknown&target=hosts", null));
		assertMessage("transfer.timeout", expired("Redirect.screen?sID=%s&target=alertssummary"));
	}

	@Test
	public void signInScreenDeniesOrTimesOutOrPassesInDeveloperMode() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		// Licensed, SignIn.screen is refused; unlicensed in developer mode it serves its own
		// sign-in form, and session=timeout shows the timeout message.
		assertMessage("transfer.accessFromPluginManager", get("SignIn.screen", null));
		ManagerGlobals.setLicensedForTest(false);
		Core.setProperty("developerMode", "true");
		Page p = get("SignIn.screen", null);
		assertEquals(200, p.code);
		assertTrue(p.body, p.body.contains("<form method=\"post\" action=\"SignIn.screen\">"));
		assertMessage("transfer.timeout", get("SignIn.screen?session=timeout", null));
	}

	@Test
	public void activationCodeScreenShowsFormProgressEulaOrError() throws Exception
	{
		String sID = signIn();
		// An unknown cookie sID gives transfer.exception; a timed-out session gives
		// transfer.timeout.
		assertMessage("transfer.exception", get("ActivationCode.screen", "unknown"));
		assertMessage("transfer.timeout", expired("ActivationCode.screen"));
		Page p = get("ActivationCode.screen?AC-1=%3Cb%3E&AC-2=22", sID);
		assertPage("activationCode.title", p);
		// Query values come back HTML-escaped in the form fields, so %3Cb%3E shows as &lt;b&gt;,
		// and if (false) reflects the unlicensed state.
		assertTrue(p.body, p.body.contains("name=\"AC-1\" value=\"&lt;b&gt;\"") && p.body.contains("name=\"AC-2\" value=\"22\""));
		assertTrue(p.body.contains("if (false)"));
		// Posting the form moves to the progress page with the AC fields carried over as ac1, ac3
		// and so on.
		p = post("ActivationCode.screen", sID, "AC-1=EI&AC-3=ABCDE&canCancel=true");
		assertPage("activationProgress.title", p);
		assertTrue(p.body, p.body.contains("name=\"ac1\" value=\"EI\"") && p.body.contains("name=\"ac3\" value=\"ABCDE\""));
		// no activation code: the expiry check fails
		assertMessage("all.error.errorOnActivation", get("ActivationCode.screen?canCancel=true", sID));
		addActivationCode();
		// Once an activation code exists, the EULA comes first; when licensed and with the EULA
		// accepted, the form's script has if (true) and closes the window.
		assertPage("eula.title", get("ActivationCode.screen?canCancel=true", sID));
		ManagerGlobals.setLicensedForTest(true);
		p = get("ActivationCode.screen?canCancel=true&acceptedEULA=true", sID);
		assertPage("activationCode.title", p);
		assertTrue(p.body, p.body.contains("if (true)") && p.body.contains("window.close()"));
	}

	@Test
	public void activatingScreenShowsFailureWithBackLink() throws Exception
	{
		String sID = signIn();
		Page p = post("Activating.screen", sID, "ac1=EI&ac2=3B%26X&ac3=+ABCDE+&canCancel=true");
		assertPage("activationFailure.title", p);
		assertTrue(p.body, p.body.contains(text("activationFailure.badCode")));
		// The back link rebuilds all seven AC fields: & is re-encoded as %26, the spaces around
		// ABCDE are trimmed, absent fields are left empty, and acceptedEULA is false.
		assertTrue(p.body, p.body.contains("ActivationCode.screen?AC-1=EI&AC-2=3B%26X&AC-3=ABCDE&AC-4=&AC-5=&AC-6=&AC-7="
				+ "&canCancel=true&acceptedEULA=false"));
		assertTrue(p.body.contains("if (false)"));
		ManagerGlobals.setLicensedForTest(true);
		assertTrue(post("Activating.screen", sID, "ac1=EI&canCancel=true").body.contains("if (true)"));
	}

	@Test
	public void applicationScreenShowsMessageOrSyncsAndLightensManagerPage() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		String sID = signIn();
		// An empty displayUserMessage shows the user message page, whose continue link skips it
		// next time.
		Globals.getContext().setDatabaseProperty("displayUserMessage", "");
		Page p = get("Application.screen", sID);
		assertPage("userMessage.title", p);
		assertTrue(p.body.contains("value=\"Application.screen?doNotdisplayMessage=true\""));

		// The first sync creates the Branch Office group; after the OSCE data renames it, loading
		// the page leaves exactly one group with the new name.
		Plugin.runHostSynchronizeTaskNow();
		assertTrue(queryValue("SELECT HostGroupID FROM hostgroups WHERE Name = ?", "Branch Office") != null);
		editOsceData("| Branch Office |", "| Branch Office West |");
		p = get("Application.screen?doNotdisplayMessage=true", sID);
		assertEquals(200, p.code);
		// The manager page is served with no-store, and its grey #808080 is replaced by #AAAAAA
		// along with the replacement maker name.
		assertEquals("no-store", p.cache);
		assertTrue(p.body, p.body.contains("color: #AAAAAA") && !p.body.contains("#808080") && p.body.contains("Acme Labs"));
		assertEquals(1L, ((Number) queryValue("SELECT COUNT(*) FROM hostgroups WHERE Name = ?", "Branch Office West")).longValue());

		// Set to false, displayUserMessage skips the message page entirely.
		Globals.getContext().setDatabaseProperty("displayUserMessage", "false");
		assertTrue(get("Application.screen", sID).body.contains("color: #AAAAAA"));
	}

	@Test
	public void licensesScreenShowsLicenceStatusAndUpdatesOnline() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		addActivationCode();
		String sID = signIn();
		Page p = get("Licenses.screen", sID);
		assertPage("pluginConfig.title", p);
		// With a type-0 code present, the status reads activated and expired, and an online update
		// shows the disabled status icon.
		assertTrue(p.body, p.body.contains(text("pluginConfig.status.activatedAndExpired")));
		p = post("Licenses.screen", sID, "command=UPDATEONLINE");
		assertPage("pluginConfig.title", p);
		assertTrue(p.body, p.body.contains("idf_icon_status_disabled.gif\">"));
	}

	@Test
	public void updateScreenRenders() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		Page p = get("Update.screen", signIn());
		assertPage("securityUpdates.title", p);
		// The updates heading must appear, and no double-underscore text may remain in the page.
		assertTrue(p.body, p.body.contains(text("updates.plugin.heading")) && !p.body.contains("__"));
	}

	@Test
	public void eventViewerLosesAdministratorAndRoleLinks() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		execute("INSERT INTO systemevents (Time, Type, Description, AdministratorID) SELECT CURRENT_TIMESTAMP, 'TEST', 'Signed in', "
				+ "AdministratorID FROM administrators WHERE Username = 'admin'");
		Page p = get("EventViewer.screen", signIn());
		assertEquals(200, p.code);
		// The administrator's name and role appear as plain cells, with links to neither
		// properties screen.
		assertTrue(p.body, p.body.contains("<td>admin</td><td>Full Access</td>"));
		assertFalse(p.body, p.body.contains("AdministratorProperties.screen?") || p.body.contains("AdministratorRoleProperties.screen?"));
	}

	@Test
	public void payloadFilterPropertiesNamesTheReplacementMaker() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		Page p = get("PayloadFilter2Properties.screen", signIn());
		assertEquals(200, p.code);
		// The page must name the replacement maker and must not name the maker replaced on the
		// manager page.
		assertTrue(p.body, p.body.contains("Globex Security") && !p.body.contains("Acme Labs"));
	}

	@Test
	public void userMessagePostbackStoresChoiceAndFollowsRelativeUrlsOnly() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		String sID = signIn();
		// A GET is refused; a POST with doNotDisplay stores false and redirects to the relative
		// continueURL.
		assertMessage("transfer.accessFromPluginManager", get("UserMessage.screen", sID));
		Page p = post("UserMessage.screen", sID, "continueURL=Application.screen%3FdoNotdisplayMessage%3Dtrue&doNotDisplay=true");
		assertRedirect("Application.screen?doNotdisplayMessage=true", p);
		assertEquals("false", Globals.getContext().getDatabaseProperty("displayUserMessage"));
		// A protocol-relative URL, a javascript: URL and an encoded newline are each refused, and
		// after these posts, which carry no doNotDisplay, the property reads true.
		for (String url : new String[] { "//localhost/x", "javascript:alert(1)", "a%0Ab" })
		{
			assertMessage("transfer.exception", post("UserMessage.screen", sID, "continueURL=" + url.replace("/", "%2F").replace(":", "%3A")));
		}
		assertEquals("true", Globals.getContext().getDatabaseProperty("displayUserMessage"));
	}

	@Test
	public void eulaErrorAndUpgradeInstructionsUseTheirTemplates() throws Exception
	{
		ManagerGlobals.setLicensedForTest(true);
		String sID = signIn();
		Page p = get("EULAError.screen", sID);
		assertPage("eulaError.title", p);
		// The EULA error page's script sends the browser to Licenses.screen.
		assertTrue(p.body.contains("window.location.href = 'Licenses.screen'"));
		assertPage("licenseUpgrade.title", get("LicenseUpgradeInstructions.screen", sID));
	}

	@Test
	public void styleSheetsAndImagesComeFromThePlugin() throws Exception
	{
		Page p = get("trend.css", null);
		assertTrue(p.type, p.type.startsWith("text/css"));
		// The style sheet must match the jar resource byte for byte, while the theme sheet is the
		// manager's own.
		assertArrayEquals(Globals.getContext().getBytesFromJar(Globals.RESOURCE_PATH + "trend.css"), p.bytes);
		p = get("theme/tmgrey/style.css", null);
		assertTrue(p.type, p.type.startsWith("text/css"));
		assertTrue(p.body, p.body.startsWith("/* Stand-in for the manager's grey theme style sheet. */"));
		// images/i_16/ maps to i_16/ under the resource path, idf_dot.gif is served from any
		// folder, and an unknown image folder gets 404.
		p = get("images/i_16/manager.gif", null);
		assertEquals("image/gif", p.type);
		assertArrayEquals(Globals.getContext().getBytesFromJar(Globals.RESOURCE_PATH + "i_16/manager.gif"), p.bytes);
		assertArrayEquals(Globals.getContext().getBytesFromJar(Globals.RESOURCE_PATH + "idf_dot.gif"), get("any/where/idf_dot.gif", null).bytes);
		assertEquals(404, get("images/x/manager.gif", null).code);
	}

	@Test
	public void screensRefusedBeforeInitialisedFromOldIEOrWhenUnlicensed() throws Exception
	{
		String sID = signIn();
		// Without an activation code, Application.screen redirects to the activation form.
		assertRedirect("ActivationCode.screen?", get("Application.screen", sID));
		// MSIE 5.5 is refused and MSIE 6.0 passes; when uninitialised, failedToStart is shown
		// before the browser check, even for MSIE 5.0.
		assertMessage("all.minIEVersionError", http("GET", "Transfer.screen?sID=" + sID, null, "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)", null));
		assertRedirect("Application.screen?", http("GET", "Transfer.screen?sID=" + sID, null, "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)", null));
		InitializeServlet.setInitialized(false);
		assertMessage("all.failedToStart", get("Transfer.screen?sID=" + sID, null));
		assertMessage("all.failedToStart", http("GET", "Application.screen", sID, "Mozilla/4.0 (compatible; MSIE 5.0)", null));
	}
}
