/* Stand-in for the manager's example-profile map: re-points security profiles from old TBUIDs to new ones. */
package com.dranotix.manager.core.configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dranotix.persistence1.Persistence1;

public class ExampleProfileMapReader
{
	private static final Log log = LogFactory.getLog(ExampleProfileMapReader.class);

	/**
	 * Reads a UTF-8 CSV of lines "oldTBUID,newTBUID" (blank lines and lines starting with # are
	 * skipped) and gives every security profile whose TBUID is oldTBUID the TBUID newTBUID.
	 */
	public static void applyMap(File csv) throws Exception
	{
		Connection con = Persistence1.getConnection();
		try (PreparedStatement ps = con.prepareStatement("UPDATE securityprofiles SET TBUID = ? WHERE TBUID = ?"))
		{
			for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
				{
					continue;
				}
				String[] fields = line.split(",");
				if (fields.length < 2)
				{
					log.warn("Skipping map line without two fields: " + line);
					continue;
				}
				ps.setString(1, fields[1].trim());
				ps.setString(2, fields[0].trim());
				int n = ps.executeUpdate();
				log.debug("Mapped " + n + " security profile(s) from " + fields[0].trim() + " to " + fields[1].trim());
			}
		}
		finally
		{
			Persistence1.closeConnection(con);
		}
	}
}
