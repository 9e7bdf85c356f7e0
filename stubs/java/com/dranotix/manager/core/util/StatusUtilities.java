/* Stand-in for the manager's status utilities: builds a Status after the pre-text listeners have filled it in. */
package com.dranotix.manager.core.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.StaticEventListenerList;
import com.dranotix.persistence1.Persistence1;

public class StatusUtilities
{
	private static final Log log = LogFactory.getLog(StatusUtilities.class);

	private static final StaticEventListenerList preTextListeners = new StaticEventListenerList();

	public static void addPreTextStatusListenerList(StaticEventListener l)
	{
		preTextListeners.add(l);
	}

	/** A fresh Status with the count of hosts that are not hidden, passed to the pre-text listeners first. */
	public static Status getStatus()
	{
		Status s = new Status();
		Connection con = null;
		try
		{
			con = Persistence1.getConnection();
			try (Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM hosts WHERE COALESCE(Hidden, FALSE) = FALSE"))
			{
				rs.next();
				s.setHostCount(rs.getInt(1));
			}
		}
		catch (SQLException e)
		{
			log.error("Unable to count the hosts", e);
		}
		finally
		{
			Persistence1.closeConnection(con);
		}
		preTextListeners.fire(s, false);
		return s;
	}
}
