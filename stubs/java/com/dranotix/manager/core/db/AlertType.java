/* Stand-in for the manager's alert types: which ones are hidden (table alerttypes). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Persistence1;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AlertType
{
	public static void hideAlertType(String key) throws SQLException
	{
		Connection c = Persistence1.getConnection();
		try (PreparedStatement p = c.prepareStatement("MERGE INTO alerttypes (UniqueKey, Hidden) KEY (UniqueKey) VALUES (?, TRUE)"))
		{
			p.setString(1, key);
			p.executeUpdate();
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}
}
