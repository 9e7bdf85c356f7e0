/*
 * Checks that mirroring the OSCE data file keeps the manager's host groups and hosts in step with
 * the server's domains and clients. Names, parents and group membership follow GUIDs, port rules
 * are created once per port and shared, and removals depend on a property. Domains whose parent
 * chain breaks are dropped. Each test edits the class's copy of the data file with editOsceData
 * and then starts a synchronization itself; the schedule thread is used only at start-up to wait
 * for the first mirror. Tests share one database and add lines with their own GUID numbers, so
 * their hosts do not collide. The agent-initiated GUID lookup and the registry helper's error
 * messages are covered as well.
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
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterSessionForAgentInitiated;
import com.dranotix.manager.webclient.screens.HostsBean;
import com.pelsavio.Registry;
import com.pelsavio.util.Client;
import com.pelsavio.util.Domain;
import com.pelsavio.util.DomainUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Host synchronization, agent-initiated activation lookup, domain enumeration, registry errors. */
public class HostSynchronizeTest extends ManagerTestBase
{
	/**
	 * ROOT is the parent GUID of top-level domains in the data file. WS, D and C are prefixes
	 * completed by appending digits, as in C + "10".
	 */
	private static final String ROOT = "00000000-0000-0000-0000-000000000000";
	private static final String HQ = "6F1C2A10-3B4D-4E5F-8A9B-0C1D2E3F4A51";
	private static final String ENG = "6F1C2A10-3B4D-4E5F-8A9B-0C1D2E3F4A52";
	private static final String WS = "0A7E93C4-1D2B-4C5E-9F60-7A8B9C0D1E0";
	private static final String D = "5A000000-0000-0000-0000-0000000000";
	private static final String C = "5C000000-0000-0000-0000-0000000000";

	@BeforeClass
	public static void start() throws Exception
	{
		// Preset agent states for two synchronized hosts; their effect is checked through
		// ActivateAgent and AgentStateCode in the first test.
		startManager(HostSynchronizeTest.class, "agentState.hq-ws01", "ACTIVATED", "agentState.eng-build01", "OTHER_DSM_AGENT");
		// the schedule thread's first pass after start (woken from its one-minute wait) mirrors the OSCE data
		WakeableThread schedule = null;
		// Keeps the last thread with the schedule thread's name. If there is none, schedule stays
		// null and the wake below throws.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			schedule = "OSPScheduleThread".equals(t.getName()) ? (WakeableThread) t : schedule;
		}
		// Polls for up to about a minute (600 rounds of 100 ms), waking the thread each round,
		// until client 6 has been mirrored.
		for (int i = 0; i < 600 && host("HostID", WS + "6") == null; i++)
		{
			schedule.wake();
			Thread.sleep(100);
		}
		assertNotNull(host("HostID", WS + "6"));
	}

	/**
	 * Returns the first value that is neither null nor Boolean FALSE. After about a minute it
	 * returns null, which then fails the caller's assertEquals.
	 */
	private static Object waitFor(String sql, Object... args) throws Exception
	{
		for (int i = 0; i < 600; i++)
		{
			Object v = queryValue(sql, args);
			if (v != null && !Boolean.FALSE.equals(v))
			{
				return v;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static int count(String sql, Object... args) throws Exception
	{
		return ((Number) queryValue(sql, args)).intValue();
	}

	private static Object group(String column, String guid) throws Exception
	{
		// Only rows flagged Externally are the ones the sync manages. The column name is spliced
		// into the SQL, so callers pass fixed names only.
		return queryValue("SELECT " + column + " FROM hostgroups WHERE Externally = TRUE AND ExternalID = ?", guid);
	}

	private static Object host(String column, String guid) throws Exception
	{
		return queryValue("SELECT " + column + " FROM hosts WHERE Externally = TRUE AND ExternalID = ?", guid);
	}

	private static int rules(String guid, String port) throws Exception
	{
		// Counts the assignments of a port's incoming and outgoing rules to one host, so 2 means
		// the host has both.
		return count("SELECT COUNT(*) FROM hostpacketfilters hp JOIN hosts h ON h.HostID = hp.HostID JOIN packetfilters p"
			+ " ON p.PacketFilterID = hp.PacketFilterID WHERE h.ExternalID = ? AND p.TBUID IN (?, ?)", guid,
			"IDF-INCOMING-" + port, "IDF-OUTGOING-" + port);
	}

	@Test
	public void syncMirrorsDomainsClientsParentsPortRulesAndChecksNewAgents() throws Exception
	{
		// This sync runs after the start-up mirror, so the counts below also show that a repeated
		// sync adds no duplicates.
		HostsBean.sync();
		Object hq = group("HostGroupID", HQ);
		assertEquals("Headquarters", group("Name", HQ));
		assertNull(group("ParentHostGroupID", HQ));
		assertEquals(hq, group("ParentHostGroupID", ENG));
		assertEquals("Engineering", group("Name", ENG));
		assertEquals(hq, host("HostGroupID", WS + "1"));
		assertEquals("hq-ws01", host("Hostname", WS + "1"));
		assertEquals(group("HostGroupID", ENG), host("HostGroupID", WS + "3"));
		// no duplicates after a second sync; one rule pair per port, assigned; none without a port; new agents checked
		assertEquals(6, count("SELECT COUNT(*) FROM hosts WHERE ExternalID LIKE ?", WS + "%"));
		assertEquals(1, count("SELECT COUNT(*) FROM packetfilters WHERE TBUID = 'IDF-INCOMING-21112'"));
		assertEquals(1, count("SELECT COUNT(*) FROM packetfilters WHERE TBUID = 'IDF-OUTGOING-21112'"));
		// The incoming rule carries the port as its destination and the outgoing rule as its
		// source.
		assertEquals("21112", queryValue("SELECT DestinationPorts FROM packetfilters WHERE TBUID = 'IDF-INCOMING-21112'"));
		assertEquals("21112", queryValue("SELECT SourcePorts FROM packetfilters WHERE TBUID = 'IDF-OUTGOING-21112'"));
		assertEquals(2, rules(WS + "1", "21112"));
		assertEquals(Boolean.TRUE, host("HostLevelConfiguration", WS + "1"));
		assertEquals("branch-kiosk02", host("Hostname", WS + "6"));
		assertEquals(0, count("SELECT COUNT(*) FROM hostpacketfilters hp JOIN hosts h ON h.HostID = hp.HostID WHERE h.ExternalID = ?", WS + "6"));
		assertEquals(Boolean.FALSE, host("HostLevelConfiguration", WS + "6"));
		// The new-agent check runs after the sync, so its results are polled. The second query
		// returns a value only once the code equals 6.
		assertEquals(Boolean.TRUE, waitFor("SELECT ActivateAgent FROM hosts WHERE ExternalID = ?", WS + "1"));
		assertEquals(6, waitFor("SELECT AgentStateCode FROM hosts WHERE ExternalID = ? AND AgentStateCode = 6", WS + "3"));
		assertEquals(Boolean.FALSE, host("ActivateAgent", WS + "2"));
		// A positive poke count shows the sync asked the host scheduler to run.
		assertTrue(Scheduler.getPokeCount(JobScheduler.Type.HOST) > 0);
	}

	@Test
	public void renamesMovesAndReinstallsFollowGuidAndPortRulesAreReused() throws Exception
	{
		// Inserts new lines before client.1 by replacing that line's prefix with the new lines
		// followed by the same prefix. The other tests add lines the same way.
		editOsceData("client.1 = ", "domain.10 = " + D + "10 | Sales | " + ROOT + "\n"
			+ "domain.11 = " + D + "11 | Sales West | " + D + "10\n"
			+ "client.10 = " + C + "10 | " + D + "10 | sales-ws01 | 127.0.0.20:21200 | | 1 | 0\n"
			+ "client.11 = " + C + "11 | " + D + "10 | sales-ws02 | 127.0.0.21:21200 | | 1 | 0\nclient.1 = ");
		Plugin.runHostSynchronizeTaskNow();
		Object g10 = group("HostGroupID", D + "10");
		Object g11 = group("HostGroupID", D + "11");
		assertEquals(g10, group("ParentHostGroupID", D + "11"));
		Object h10 = host("HostID", C + "10");
		Object h11 = host("HostID", C + "11");
		assertEquals(g10, host("HostGroupID", C + "10"));

		// Renames domain 10, moves domain 11 under HQ, renames client 10 and moves it into domain
		// 11, gives client 11 a new GUID under the same name, and adds client 13 on the same port.
		editOsceData(D + "10 | Sales |", D + "10 | Sales East |");
		editOsceData("Sales West | " + D + "10", "Sales West | " + HQ);
		editOsceData(C + "10 | " + D + "10 | sales-ws01 |", C + "10 | " + D + "11 | sales-ws01b |");
		editOsceData(C + "11 |", C + "12 |");
		editOsceData("client.1 = ", "client.13 = " + C + "13 | " + D + "11 | sales-ws03 | 127.0.0.22:21200 | | 1 | 0\nclient.1 = ");
		HostsBean.sync();
		assertEquals(g10, group("HostGroupID", D + "10"));
		assertEquals("Sales East", group("Name", D + "10"));
		assertEquals(g11, group("HostGroupID", D + "11"));
		assertEquals(group("HostGroupID", HQ), group("ParentHostGroupID", D + "11"));
		assertEquals(h10, host("HostID", C + "10"));
		assertEquals("sales-ws01b", host("Hostname", C + "10"));
		assertEquals(g11, host("HostGroupID", C + "10"));
		// a client reinstalled under a new GUID with the same name takes over its host
		assertEquals(h11, host("HostID", C + "12"));
		assertNull(host("HostID", C + "11"));
		// Client 13 shares port 21200 with the earlier clients, so it is assigned the existing
		// rule pair instead of getting a new one.
		assertEquals(1, count("SELECT COUNT(*) FROM packetfilters WHERE TBUID = 'IDF-INCOMING-21200'"));
		assertEquals(1, count("SELECT COUNT(*) FROM packetfilters WHERE TBUID = 'IDF-OUTGOING-21200'"));
		assertEquals(2, rules(C + "13", "21200"));
		// a domain moved to the top level loses its parent group
		editOsceData("Sales West | " + HQ, "Sales West | " + ROOT);
		HostsBean.sync();
		assertNull(group("ParentHostGroupID", D + "11"));
	}

	@Test
	public void removedDomainsGoWhenEmptyRemovedClientsOnlyWhenPropertySetOrphansDropped() throws Exception
	{
		// These lines are kept in variables so the exact same text can be removed later.
		String temp = "domain.20 = " + D + "20 | Temp | " + ROOT + "\n";
		String empty = "domain.21 = " + D + "21 | Empty | " + ROOT + "\n";
		String client = "client.20 = " + C + "20 | " + D + "20 | temp-ws01 | 127.0.0.30:21300 | | 1 | 0\n";
		// Domain 22 names the parent D29, which no line defines, so neither domain 22 nor its
		// client is mirrored.
		editOsceData("client.1 = ", temp + empty + "domain.22 = " + D + "22 | Orphan | " + D + "29\n" + client
			+ "client.22 = " + C + "22 | " + D + "22 | orphan-ws01 | 127.0.0.31:21300 | | 1 | 0\nclient.1 = ");
		HostsBean.sync();
		assertNotNull(group("HostGroupID", D + "21"));
		assertNotNull(host("HostID", C + "20"));
		assertNull(group("HostGroupID", D + "22"));
		assertNull(host("HostID", C + "22"));

		// After the lines are removed, the empty domain 21 is expected to go. Client 20 and its
		// group stay while the delete property is unset.
		editOsceData(temp, "");
		editOsceData(empty, "");
		editOsceData(client, "");
		HostsBean.sync();
		assertNull(group("HostGroupID", D + "21"));
		assertEquals(group("HostGroupID", D + "20"), host("HostGroupID", C + "20"));
		assertNotNull(group("HostGroupID", D + "20"));

		// The finally block sets the property back to false so the later tests keep removed hosts.
		Core.setProperty(Globals.PROPERTY_DELETE_REMOVED_HOSTS, "true");
		try
		{
			HostsBean.sync();
		}
		finally
		{
			Core.setProperty(Globals.PROPERTY_DELETE_REMOVED_HOSTS, "false");
		}
		assertNull(host("HostID", C + "20"));
		assertNull(group("HostGroupID", D + "20"));
	}

	@Test
	public void getDomainsAndClientsDropsOrphanChainsAndKeepsADuplicateClientInTheLastDomain() throws Exception
	{
		// Domain 40 comes before its parent 41 in the file. Domains 42 and 43 form a chain ending
		// at the undefined D49, and GUID C41 is listed twice, once in domain 41 and once in domain
		// 40.
		editOsceData("client.1 = ", "domain.40 = " + D + "40 | Enumerated Child | " + D + "41\n"
			+ "domain.41 = " + D + "41 | Enumerated Parent | " + ROOT + "\n"
			+ "domain.42 = " + D + "42 | Enumerated Orphan Grandchild | " + D + "43\n"
			+ "domain.43 = " + D + "43 | Enumerated Orphan Child | " + D + "49\n"
			+ "client.40 = " + C + "40 | " + D + "40 | c7-ws01 | 127.0.0.40:21400 | ::1 | 3 | 1\n"
			+ "client.41 = " + C + "41 | " + D + "41 | c7-dup | 127.0.0.41:21400 | | 1 | 0\n"
			+ "client.42 = " + C + "41 | " + D + "40 | c7-dup | 127.0.0.41:21400 | | 1 | 0\nclient.1 = ");
		Map<String, Domain> byGuid = new HashMap<String, Domain>();
		List<Domain> domains = DomainUtilities.getDomainsAndClients();
		for (Domain d : domains)
		{
			byGuid.put(d.getGuid(), d);
		}
		assertEquals(HQ, byGuid.get(ENG).getParentguid());
		assertEquals("Enumerated Child", byGuid.get(D + "40").getName());
		assertEquals(D + "41", byGuid.get(D + "40").getParentguid());
		// The child domain is expected before its parent in the returned list.
		assertTrue(domains.indexOf(byGuid.get(D + "40")) < domains.indexOf(byGuid.get(D + "41")));
		assertFalse(byGuid.containsKey(D + "42"));
		assertFalse(byGuid.containsKey(D + "43"));
		List<Client> child = byGuid.get(D + "40").getClients();
		assertEquals(1, child.size());
		Client c = child.get(0);
		assertEquals(C + "40", c.getGuid());
		assertEquals("c7-ws01", c.getName());
		// The repeated GUID is expected only once, under domain 41, and domain 40 keeps just its
		// own client.
		assertEquals(1, byGuid.get(D + "41").getClients().size());
		assertEquals(C + "41", byGuid.get(D + "41").getClients().get(0).getGuid());
	}

	@Test
	public void agentInitiatedActivationFindsHostByGuidSyncingOnceOnAMiss() throws Exception
	{
		Map<String, String> headers = new HashMap<String, String>();
		// The header value is lower-cased, while the stored ExternalID is upper-case, so the
		// lookup must ignore case.
		headers.put("idfguid", (WS + "1").toLowerCase());
		assertEquals(WS + "1", HostUpdaterSessionForAgentInitiated.activate(headers).targetHost.getExternalID());

		// Client C30 exists only in the file, so activate must synchronize once to find it.
		editOsceData("client.1 = ", "client.30 = " + C + "30 | " + HQ + " | aia-ws01 | 127.0.0.50:21112 | | 1 | 0\nclient.1 = ");
		headers.put("idfguid", C + "30");
		assertEquals("aia-ws01", HostUpdaterSessionForAgentInitiated.activate(headers).targetHost.getHostname());

		headers.put("idfguid", C + "39");
		// An unknown GUID and a missing header both give a null target host.
		assertNull(HostUpdaterSessionForAgentInitiated.activate(headers).targetHost);
		assertNull(HostUpdaterSessionForAgentInitiated.activate(new HashMap<String, String>()).targetHost);
		// a hidden host is not a target, and the sync it triggers does not create it again
		execute("UPDATE hosts SET Hidden = TRUE WHERE ExternalID = ?", WS + "2");
		headers.put("idfguid", WS + "2");
		assertNull(HostUpdaterSessionForAgentInitiated.activate(headers).targetHost);
		assertEquals(1, count("SELECT COUNT(*) FROM hosts WHERE ExternalID = ?", WS + "2"));
	}

	@Test
	public void registryErrorsAreTheOnesTestAPIsExpects() throws Exception
	{
		// Each case holds the root key as a decimal int, the key path, the value name and the
		// expected message prefix.
		String[][] cases = { { "-2147483646", null, null, "subkey" }, { "-1", "", null, "Windows error 6" },
			{ "-2147483647", "Key that is not there", null, "Windows error 2" },
			{ "-2147483646", "SYSTEM\\CurrentControlSet\\Services\\Tcpip", "Start", "Windows error 1630" } };
		for (String[] c : cases)
		{
			try
			{
				Registry.getStringValue(Integer.parseInt(c[0]), c[1], c[2]);
				fail("no error for " + c[1]);
			}
			catch (RuntimeException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith(c[3]));
				// Only the null key path is expected to raise IllegalArgumentException; the other
				// cases raise other runtime exceptions.
				assertEquals(c[1] == null, e instanceof IllegalArgumentException);
			}
		}
	}
}
