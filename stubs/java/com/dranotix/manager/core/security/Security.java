/* Stand-in for the manager's security: administrator sign-in (MD5-crypt passwords) and in-memory client sessions. */
package com.dranotix.manager.core.security;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dranotix.commoncore.util.MD5Crypt;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.persistence1.Persistence1;

public class Security
{
	private static final Log log = LogFactory.getLog(Security.class);

	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, Entry> sessions = new ConcurrentHashMap<String, Entry>();

	/**
	 * Signs in an active administrator, name matched ignoring case, whose password verifies and
	 * whose role allows the access type; throws otherwise.
	 */
	public static ClientSession authenticate(String username, String password, AccessType type) throws Exception
	{
		Connection con = Persistence1.getConnection();
		try (PreparedStatement ps = con.prepareStatement("SELECT a.AdministratorID, a.Username, a.Password, r.AllowGUI, r.AllowWebService"
				+ " FROM administrators a JOIN administratorroles r ON r.AdministratorRoleID = a.AdministratorRoleID"
				+ " WHERE LOWER(a.Username) = LOWER(?) AND a.Active = TRUE"))
		{
			ps.setString(1, username);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					if (MD5Crypt.verify(password, rs.getString("Password")))
					{
						Entry e = new Entry(new ClientSession(newId(), newId(), rs.getInt("AdministratorID"), rs.getString("Username")),
								rs.getBoolean("AllowGUI"), rs.getBoolean("AllowWebService"));
						if (!e.allows(type))
						{
							throw new AccessTypeException("The role of " + username + " does not allow " + type);
						}
						sessions.put(e.session.getSID(), e);
						SystemEventPeer.saveSignIn(e.session.getAdministratorID(), e.session.getUsername());
						return e.session;
					}
				}
			}
		}
		finally
		{
			Persistence1.closeConnection(con);
		}
		throw new SecurityException("Invalid username or password");
	}

	public static ClientSession getClientSession(String sID, AccessType type) throws AccessTypeException, TimeoutException, CookieNotFoundException
	{
		return find(sID, type, true);
	}

	/** As getClientSession(sID, type) with the request's "sID" cookie; only a user-driven request counts as activity. */
	public static ClientSession getClientSession(HttpServletRequest request, HttpServletResponse response, boolean userDriven, AccessType type)
			throws Exception
	{
		String sID = null;
		if (request.getCookies() != null)
		{
			for (Cookie c : request.getCookies())
			{
				if ("sID".equals(c.getName()))
				{
					sID = c.getValue();
				}
			}
		}
		if (sID == null)
		{
			throw new CookieNotFoundException("No sID cookie");
		}
		return find(sID, type, userDriven);
	}

	private static ClientSession find(String sID, AccessType type, boolean touch) throws AccessTypeException, TimeoutException, CookieNotFoundException
	{
		Entry e = (sID == null) ? null : sessions.get(sID);
		if (e == null)
		{
			throw new CookieNotFoundException("No session for sID " + sID);
		}
		long now = System.currentTimeMillis();
		if (now - e.lastAccess > timeoutMillis())
		{
			sessions.remove(sID);
			throw new TimeoutException("Session of " + e.session.getUsername() + " timed out");
		}
		if (!e.allows(type))
		{
			throw new AccessTypeException("The role of " + e.session.getUsername() + " does not allow " + type);
		}
		if (touch)
		{
			e.lastAccess = now;
		}
		return e.session;
	}

	/** System setting minutesToTimeout (may be fractional), default 30. */
	private static long timeoutMillis()
	{
		float minutes = 30;
		try
		{
			String v = Settings.loadSystemSettingValue("minutesToTimeout");
			if (v != null && v.trim().length() > 0)
			{
				minutes = Float.parseFloat(v.trim());
			}
		}
		catch (Exception ex)
		{
			log.warn("Unable to read minutesToTimeout, using 30", ex);
		}
		return (long) (minutes * 60000L);
	}

	private static String newId()
	{
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
		{
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}

	private static class Entry
	{
		final ClientSession session;
		final boolean allowGUI;
		final boolean allowWebService;
		volatile long lastAccess = System.currentTimeMillis();

		Entry(ClientSession session, boolean allowGUI, boolean allowWebService)
		{
			this.session = session;
			this.allowGUI = allowGUI;
			this.allowWebService = allowWebService;
		}

		boolean allows(AccessType type)
		{
			return (type == AccessType.GUI) ? allowGUI : allowWebService;
		}
	}
}
