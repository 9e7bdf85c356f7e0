/* Stand-in for the manager's event log writer (rows of table systemevents). */
package com.dranotix.manager.core.db;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemEventPeer
{
	private static final Log log = LogFactory.getLog(SystemEventPeer.class);

	public static void saveEvent(SystemEvent.Type type) throws SQLException
	{
		saveEvent(type, null, null, null, null, null);
	}

	public static void saveEvent(SystemEvent.Type type, String descriptionKey, Object[] args) throws SQLException
	{
		saveEvent(type, null, null, null, descriptionKey, args);
	}

	/** Like saveEvent, but a failure is only logged. */
	public static void saveEventLogOnException(SystemEvent.Type type, String descriptionKey, Object[] args)
	{
		saveEventLogOnException(type, null, null, null, descriptionKey, args);
	}

	public static void saveEventLogOnException(SystemEvent.Type type, Class<?> targetClass, Integer targetID, String targetName,
		String descriptionKey, Object[] args)
	{
		try
		{
			saveEvent(type, targetClass, targetID, targetName, descriptionKey, args);
		}
		catch (Exception e)
		{
			log.error("Unable to record system event " + type, e);
		}
	}

	/** An administrator's sign-in, recorded with the administrator's ID. */
	public static void saveSignIn(Integer administratorID, String username) throws SQLException
	{
		saveEvent(SystemEvent.Type.ADMINISTRATOR_SIGNED_IN, Administrator.class, administratorID, username, null, null, administratorID);
	}

	private static void saveEvent(SystemEvent.Type type, Class<?> targetClass, Integer targetID, String targetName,
		String descriptionKey, Object[] args) throws SQLException
	{
		saveEvent(type, targetClass, targetID, targetName, descriptionKey, args, null);
	}

	/** The args are stored joined with "|". */
	private static void saveEvent(SystemEvent.Type type, Class<?> targetClass, Integer targetID, String targetName,
		String descriptionKey, Object[] args, Integer administratorID) throws SQLException
	{
		SystemEvent e = new SystemEvent();
		e.setProperty("Time", new Date());
		e.setProperty("Type", type.name());
		e.setProperty("TargetType", targetClass == null ? null : targetClass.getSimpleName());
		e.setProperty("TargetID", targetID);
		e.setProperty("TargetName", targetName);
		e.setProperty("Description", descriptionKey);
		e.setProperty("AdministratorID", administratorID);
		if (args != null)
		{
			StringBuilder joined = new StringBuilder();
			for (int i = 0; i < args.length; i++)
			{
				joined.append(i == 0 ? "" : "|").append(args[i]);
			}
			e.setProperty("Args", joined.toString());
		}
		e.save();
	}
}
