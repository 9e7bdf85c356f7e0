/* Stand-in for the manager's active host errors: activehosterrors rows of one host and its ActiveErrorState. */
package com.dranotix.manager.core.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.Host;

public class ActiveHostErrorUtilityObject
{
	private final Host host;
	private final Connection con;

	public ActiveHostErrorUtilityObject(Host host, Connection con)
	{
		this.host = host;
		this.con = con;
	}

	/**
	 * Replaces the host's error of this type with one described by descriptionKey and its args
	 * (stored as "key|arg|arg"), or by message when there is no key. The event and the
	 * event-logging flag are not used by the stand-in.
	 */
	public void updateActiveHostErrorsOnErrorAndUpdateHost(ActiveHostError.Type type, Object event, String descriptionKey, List<String> args,
			boolean logEvent, String message) throws SQLException
	{
		String description = (descriptionKey != null) ? descriptionKey : message;
		if (descriptionKey != null && args != null && !args.isEmpty())
		{
			description += "|" + String.join("|", args);
		}
		deleteErrors(type);
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO activehosterrors (HostID, Type, Description, Time) VALUES (?, ?, ?, ?)"))
		{
			ps.setInt(1, host.getHostID());
			ps.setInt(2, type.getTypeValue());
			ps.setString(3, description);
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		}
		updateHost();
	}

	/** Clears the host's error of this type; the other arguments are not used by the stand-in. */
	public void updateActiveHostErrorsOnSuccessAndUpdateHost(ActiveHostError.Type type, Object successEvent, Object p3, Object p4, Object p5,
			boolean p6, boolean p7) throws SQLException
	{
		deleteErrors(type);
		updateHost();
	}

	private void deleteErrors(ActiveHostError.Type type) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM activehosterrors WHERE HostID = ? AND Type = ?"))
		{
			ps.setInt(1, host.getHostID());
			ps.setInt(2, type.getTypeValue());
			ps.executeUpdate();
		}
	}

	/** ActiveErrorState := the highest remaining error type, or NEUTRAL's value when none remains. */
	private void updateHost() throws SQLException
	{
		int state = ActiveHostError.Type.NEUTRAL.getTypeValue();
		try (PreparedStatement ps = con.prepareStatement("SELECT MAX(Type) FROM activehosterrors WHERE HostID = ?"))
		{
			ps.setInt(1, host.getHostID());
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next() && rs.getObject(1) != null)
				{
					state = rs.getInt(1);
				}
			}
		}
		host.setProperty("ActiveErrorState", state);
		host.save(con);
	}
}
