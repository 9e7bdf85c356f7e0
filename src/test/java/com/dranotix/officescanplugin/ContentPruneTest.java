/*
 * Checks that pruning security objects from an XML file deletes the matching database rows. Rows
 * are seeded in the securityprofiles, packetfilters and statefulfilters tables, a SecurityObjects
 * document is written into the class's working folder, and row counts per TBUID are compared
 * afterwards. Profiles are expected to go by TBUID alone. Packet and stateful filters go only when
 * their forServerOnly attribute is the lower-case "true".
 */
package com.dranotix.officescanplugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** ContentHandler.pruneSecurityObjects against the manager's database. */
public class ContentPruneTest extends ManagerTestBase
{
	@BeforeClass
	public static void start() throws Exception
	{
		// No extra properties are needed, so the manager starts with only the working folder named
		// after this class.
		startManager(ContentPruneTest.class);
	}

	/**
	 * The table name is spliced into the SQL text, so only the fixed table names used in this
	 * class are passed; the TBUID is a bound parameter.
	 */
	private static long count(String table, String tbuid) throws Exception
	{
		return ((Number) queryValue("SELECT COUNT(*) FROM " + table + " WHERE TBUID = ?", tbuid)).longValue();
	}

	/**
	 * Wraps body in an XML declaration and a SecurityObjects root element, then writes it as UTF-8
	 * into the class's folder, replacing any earlier file of that name.
	 */
	private static File xml(String name, String body) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SecurityObjects>" + body + "</SecurityObjects>").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void profilesDeletedByTbuidAndFiltersOnlyWhenForServerOnly() throws Exception
	{
		// P-3, F-4 and S-3 are not named in the first file, so they show that objects left out of
		// it stay.
		for (String t : new String[] { "P-1", "P-3" })
		{
			execute("INSERT INTO securityprofiles (TBUID, Name) VALUES (?, ?)", t, "Profile " + t);
		}
		for (String t : new String[] { "F-1", "F-3", "F-4" })
		{
			execute("INSERT INTO packetfilters (TBUID, Name) VALUES (?, ?)", t, "Rule " + t);
		}
		for (String t : new String[] { "S-1", "S-2", "S-3" })
		{
			execute("INSERT INTO statefulfilters (TBUID, Name) VALUES (?, ?)", t, "Stateful " + t);
		}
		// The profile without a TBUID must not stop the prune. F-3's upper-case TRUE is expected
		// not to count as server-only, and S-2 is marked false.
		new ContentHandler().pruneSecurityObjects(xml("objects.xml",
			"<SecurityProfiles><SecurityProfile><TBUID>P-1</TBUID><Name>a</Name></SecurityProfile>"
			+ "<SecurityProfile><Name>no TBUID</Name></SecurityProfile></SecurityProfiles>"
			+ "<PacketFilters><PacketFilter forServerOnly=\"true\"><TBUID>F-1</TBUID></PacketFilter>"
			+ "<PacketFilter forServerOnly=\"TRUE\"><TBUID>F-3</TBUID></PacketFilter></PacketFilters>"
			+ "<StatefulFilters><StatefulFilter forServerOnly=\"true\"><TBUID>S-1</TBUID></StatefulFilter>"
			+ "<StatefulFilter forServerOnly=\"false\"><TBUID>S-2</TBUID></StatefulFilter></StatefulFilters>"));
		assertEquals(0, count("securityprofiles", "P-1"));
		assertEquals(1, count("securityprofiles", "P-3"));
		// This row was not inserted by the test; it must survive, so the prune cannot be removing
		// every row that is absent from the file.
		assertEquals(1, count("securityprofiles", "0CDDFFC1-5B9D-B8EE-E291-1654225FCDA2"));
		assertEquals(0, count("packetfilters", "F-1"));
		assertEquals(1, count("packetfilters", "F-3"));
		assertEquals(1, count("packetfilters", "F-4"));
		assertEquals(0, count("statefulfilters", "S-1"));
		assertEquals(1, count("statefulfilters", "S-2"));
		assertEquals(1, count("statefulfilters", "S-3"));

		// a file listing no objects of a kind deletes none of that kind
		new ContentHandler().pruneSecurityObjects(xml("profiles.xml",
			"<SecurityProfiles><SecurityProfile><TBUID>P-3</TBUID></SecurityProfile></SecurityProfiles>"));
		assertEquals(0, count("securityprofiles", "P-3"));
		assertEquals(1, count("packetfilters", "F-4"));
		assertEquals(1, count("statefulfilters", "S-3"));
		// A packet filter this test did not insert must also survive a file that lists only
		// profiles.
		assertEquals(1, count("packetfilters", "11D56577-0ED5-CA57-893A-D19DC83231D5"));
	}
}
