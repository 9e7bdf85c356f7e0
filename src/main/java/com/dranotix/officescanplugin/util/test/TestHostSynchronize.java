/*
 * JUnit tests that call HostSynchronizeTask.sync several times in a row on one database, and after
 * each call check the stored groups and hosts against the domain and client lists just passed in.
 * Each test method gets its own Core start and shutdown. Between calls, GUIDs stay fixed while
 * names swap, clients move between domains, and entries are added or dropped. Each round therefore
 * checks that sync matches records by external GUID and updates or removes them to fit the newest
 * list.
 */
package com.dranotix.officescanplugin.util.test;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.officescanplugin.HostSynchronizeTask;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.util.Client;
import com.pelsavio.util.Domain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import junit.framework.TestCase;

public class TestHostSynchronize extends TestCase {
	
	/**
	 * Core is started from test.properties in the working directory before each test method and
	 * shut down after it.
	 */
	protected void setUp() throws Exception {
		Core.startCommandLine(new File("test.properties").getAbsolutePath(), "test");
	}

	protected void tearDown() throws Exception {
		Core.shutdown();
	}
	
	public void testSyncDomains() throws Exception {
		List<Domain> domains = new ArrayList<Domain>();
		domains.add(new Domain("GUID_D_1", "A"));
		domains.add(new Domain("GUID_D_2", "B"));
		domains.add(new Domain("GUID_D_3", "C"));
		HostSynchronizeTask.sync(domains, new HashSet<Integer>());
		validate(domains);
		
		// A and B change places between GUID_D_1 and GUID_D_2, and GUID_D_4 is new, so a sync that
		// paired groups by name instead of by GUID would fail validate.
		List<Domain> domains1 = new ArrayList<Domain>();
		domains1.add(new Domain("GUID_D_1", "B"));
		domains1.add(new Domain("GUID_D_2", "A"));
		domains1.add(new Domain("GUID_D_3", "C"));
		domains1.add(new Domain("GUID_D_4", "D"));
		HostSynchronizeTask.sync(domains1, new HashSet<Integer>());
		validate(domains1);
		
		// GUID_D_1 and GUID_D_2 are left out here, so validate's total count requires exactly two
		// external groups.
		List<Domain> domains2 = new ArrayList<Domain>();
		domains2.add(new Domain("GUID_D_3", "C2"));
		domains2.add(new Domain("GUID_D_4", "D2"));
		HostSynchronizeTask.sync(domains2, new HashSet<Integer>());
		validate(domains2);
		
		// An empty list: validate then expects no external groups at all.
		List<Domain> domains3 = new ArrayList<Domain>();
		HostSynchronizeTask.sync(domains3, new HashSet<Integer>());
		validate(domains3);
	}
	

	public void testSyncClients() throws Exception {
		List<Domain> domains = new ArrayList<Domain>();
		domains.add(new Domain("GUID_D_1", "A"));
		domains.add(new Domain("GUID_D_2", "B"));
		domains.get(0).add(new Client("GUID_C_1", "A", "", "", 0));
		domains.get(1).add(new Client("GUID_C_2", "B", "", "", 0));
		HostSynchronizeTask.sync(domains, new HashSet<Integer>());
		validate(domains);
		
		// The two clients trade domains but keep their names.
		List<Domain> domains1 = new ArrayList<Domain>();
		domains1.add(new Domain("GUID_D_1", "A"));
		domains1.add(new Domain("GUID_D_2", "B"));
		domains1.get(1).add(new Client("GUID_C_1", "A", "", "", 0));
		domains1.get(0).add(new Client("GUID_C_2", "B", "", "", 0));
		HostSynchronizeTask.sync(domains1, new HashSet<Integer>());
		validate(domains1);
		
		// Both clients move into GUID_D_1 under new names, and GUID_C_3 appears for the first
		// time.
		List<Domain> domains2 = new ArrayList<Domain>();
		domains2.add(new Domain("GUID_D_1", "A"));
		domains2.add(new Domain("GUID_D_2", "B"));
		domains2.get(0).add(new Client("GUID_C_1", "A2", "", "", 0));
		domains2.get(0).add(new Client("GUID_C_2", "B2", "", "", 0));
		domains2.get(0).add(new Client("GUID_C_3", "C", "", "", 0));
		HostSynchronizeTask.sync(domains2, new HashSet<Integer>());
		validate(domains2);
		
		// GUID_C_1 and GUID_C_2 trade the names they held in the previous round.
		List<Domain> domains3 = new ArrayList<Domain>();
		domains3.add(new Domain("GUID_D_1", "A"));
		domains3.add(new Domain("GUID_D_2", "B"));
		domains3.get(0).add(new Client("GUID_C_1", "B2", "", "", 0));
		domains3.get(0).add(new Client("GUID_C_2", "A2", "", "", 0));
		HostSynchronizeTask.sync(domains3, new HashSet<Integer>());
		validate(domains3);
		
		// No clients are listed, and validate counts only groups in total, so this round checks
		// that the two groups still match.
		List<Domain> domains4 = new ArrayList<Domain>();
		domains4.add(new Domain("GUID_D_1", "A"));
		domains4.add(new Domain("GUID_D_2", "B"));
		HostSynchronizeTask.sync(domains4, new HashSet<Integer>());
		validate(domains4);
	}
	
	/**
	 * The first round stores four domains with two clients each. The later rounds reuse these
	 * GUIDs.
	 */
	public void testComplexSyncClients() throws Exception {
		List<Domain> domains = new ArrayList<Domain>();
		domains.add(new Domain("GUID_D_1", "A"));
		domains.add(new Domain("GUID_D_2", "B"));
		domains.add(new Domain("GUID_D_3", "C"));
		domains.add(new Domain("GUID_D_4", "D"));
		domains.get(0).add(new Client("GUID_C_1", "A", "", "", 0));
		domains.get(0).add(new Client("GUID_C_2", "B", "", "", 0));
		domains.get(1).add(new Client("GUID_C_3", "C", "", "", 0));
		domains.get(1).add(new Client("GUID_C_4", "D", "", "", 0));
		domains.get(2).add(new Client("GUID_C_5", "E", "", "", 0));
		domains.get(2).add(new Client("GUID_C_6", "F", "", "", 0));
		domains.get(3).add(new Client("GUID_C_7", "G", "", "", 0));
		domains.get(3).add(new Client("GUID_C_8", "H", "", "", 0));
		HostSynchronizeTask.sync(domains, new HashSet<Integer>());
		validate(domains);
		
		// The clients of the first two domains swap domains, and every client takes a name another
		// client held in the previous round.
		List<Domain> domains1 = new ArrayList<Domain>();
		domains1.add(new Domain("GUID_D_1", "A"));
		domains1.add(new Domain("GUID_D_2", "B"));
		domains1.add(new Domain("GUID_D_3", "C"));
		domains1.add(new Domain("GUID_D_4", "D"));
		domains1.get(1).add(new Client("GUID_C_1", "D", "", "", 0));
		domains1.get(1).add(new Client("GUID_C_2", "C", "", "", 0));
		domains1.get(0).add(new Client("GUID_C_3", "B", "", "", 0));
		domains1.get(0).add(new Client("GUID_C_4", "A", "", "", 0));
		domains1.get(2).add(new Client("GUID_C_5", "F", "", "", 0));
		domains1.get(2).add(new Client("GUID_C_6", "G", "", "", 0));
		domains1.get(3).add(new Client("GUID_C_7", "H", "", "", 0));
		domains1.get(3).add(new Client("GUID_C_8", "E", "", "", 0));
		HostSynchronizeTask.sync(domains1, new HashSet<Integer>());
		validate(domains1);
		
		// Domains are also renamed, the first three taking a name that another domain held before,
		// while clients stay in their domains and rename again.
		List<Domain> domains2 = new ArrayList<Domain>();
		domains2.add(new Domain("GUID_D_1", "B"));
		domains2.add(new Domain("GUID_D_2", "C"));
		domains2.add(new Domain("GUID_D_3", "D"));
		domains2.add(new Domain("GUID_D_4", "E"));
		domains2.get(1).add(new Client("GUID_C_1", "C", "", "", 0));
		domains2.get(1).add(new Client("GUID_C_2", "D", "", "", 0));
		domains2.get(0).add(new Client("GUID_C_3", "E", "", "", 0));
		domains2.get(0).add(new Client("GUID_C_4", "F", "", "", 0));
		domains2.get(2).add(new Client("GUID_C_5", "G", "", "", 0));
		domains2.get(2).add(new Client("GUID_C_6", "A", "", "", 0));
		domains2.get(3).add(new Client("GUID_C_7", "B", "", "", 0));
		domains2.get(3).add(new Client("GUID_C_8", "H", "", "", 0));
		HostSynchronizeTask.sync(domains2, new HashSet<Integer>());
		validate(domains2);
	}
	
	/**
	 * Passes only when each domain and client in the list matches exactly one stored external
	 * record and the number of external groups equals the list size.
	 */
	public void validate(List<Domain> domains) throws Exception {
		for (Domain d : domains) {
			// A count of 0 means the group is missing or has another name, and 2 or more means a
			// duplicate. Either way the test fails.
			if (1 != HostGroupPeer.doCount(new Criteria()
					.where("Externally", true)
					.where(Where.AND, new Where("ExternalID", d.getGuid()))
					.where(Where.AND, new Where("Name", d.getName())))) {
				fail("Group Match Not Found: " + d.getGuid());
			}			
			for (Client c : d.getClients()) {
				// Hosts are matched on Hostname and counted with doCountWithHidden.
				if (1 != HostPeer.doCountWithHidden(new Criteria()
						.where("Externally", true)
						.where(Where.AND, new Where("ExternalID", c.getGuid()))
						.where(Where.AND, new Where("Hostname", c.getName())))) {
					fail("Host Match Not Found: " + c.getGuid());
				}
			}
		}
		// This total catches groups left over from an earlier round that sync should have removed.
		if (HostGroupPeer.doCount(new Criteria()
				.where("Externally", true)) != domains.size()) {
			fail("Unexpected number of groups");
		}
	}
}
