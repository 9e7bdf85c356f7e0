/* Stand-in for the manager's screen servlet: renders a plain HTML page for any *.screen. */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.HostDeployAgentSoftwareCommand;
import com.dranotix.manager.core.command.HostUndeployAgentSoftwareCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.dranotix.manager.core.util.Status;
import com.dranotix.manager.core.util.StatusUtilities;
import com.dranotix.manager.webclient.localtags.MainHeaderTag;
import com.dranotix.manager.webclient.localtags.StandardHeaderTag;
import com.dranotix.manager.webclient.screens.HostsBean;
import com.dranotix.persistence1.Persistence1;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScreenServlet extends HttpServlet
{
	private static final Log log = LogFactory.getLog(ScreenServlet.class);

	private static final String DEFAULT_THEME = "theme/tmgrey/";

	/** Screens linked from the application page. */
	private static final String[] MENU = { "Hosts", "EventViewer", "Update", "Licenses", "PayloadFilter2Properties",
			"Administrators", "SystemInformation" };

	/**
	 * A request is user driven unless the page asked for it by itself (parameter autoRefresh=true).
	 */
	public static boolean userDriven(HttpServletRequest request, String screen)
	{
		return !"true".equals(request.getParameter("autoRefresh"));
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String uri = request.getRequestURI();
		String name = uri.substring(uri.lastIndexOf('/') + 1, uri.length() - ".screen".length());
		response.setContentType("text/html; charset=UTF-8");
		if (isDisabled("screen." + name))
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			PrintWriter out = response.getWriter();
			header(out, "Not Found", DEFAULT_THEME);
			out.println("<p>The screen " + escape(name) + " is not available.</p>");
			footer(out);
			return;
		}
		if (name.equals("SignIn"))
		{
			signIn(request, response);
			return;
		}
		ClientSession session;
		try
		{
			session = Security.getClientSession(request, response, userDriven(request, name), AccessType.GUI);
		}
		catch (TimeoutException e)
		{
			response.sendRedirect("SignIn.screen?session=timeout");
			return;
		}
		catch (Exception e)
		{
			log.debug("No session for " + name + ".screen", e);
			response.sendRedirect("SignIn.screen");
			return;
		}
		if (session == null)
		{
			response.sendRedirect("SignIn.screen");
			return;
		}
		PrintWriter out = response.getWriter();
		try
		{
			header(out, title(name), themePath(session));
			if (name.equals("Application"))
			{
				application(out);
			}
			else if (name.equals("EventViewer"))
			{
				eventViewer(out);
			}
			else if (name.equals("Hosts"))
			{
				hosts(request, out, session);
			}
			else if (name.equals("PayloadFilter2Properties"))
			{
				out.println("<p>Payload filter properties. Payload inspection engine by Acme Labs.</p>");
			}
			footer(out);
		}
		catch (SQLException e)
		{
			throw new ServletException(e);
		}
	}

	private static boolean isDisabled(String feature)
	{
		return "true".equals(ManagerGlobals.getProperty("disable." + feature, null));
	}

	private static String title(String name)
	{
		String key = "screen." + name + ".title";
		String title = ManagerGlobals.getDefaultRM().getString(key);
		return title.length() == 0 ? name : title;
	}

	/** The signed-in administrator's theme, else the theme for no user. */
	private static String themePath(ClientSession session) throws SQLException
	{
		String theme = null;
		Connection c = Persistence1.getConnection();
		try
		{
			PreparedStatement ps = c.prepareStatement("SELECT ThemePath FROM administrators WHERE AdministratorID = ?");
			ps.setObject(1, session.getAdministratorID());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				theme = rs.getString(1);
			}
			ps.close();
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
		if (theme == null || theme.length() == 0)
		{
			theme = Administrator.THEME_PATH_NO_USER;
		}
		return (theme == null || theme.length() == 0) ? DEFAULT_THEME : theme;
	}

	private static void header(PrintWriter out, String title, String theme)
	{
		out.println("<!DOCTYPE html>");
		out.println("<html><head><title>" + escape(title) + "</title>");
		out.println("<link rel=\"stylesheet\" href=\"" + CSAServlet.getSheetName(theme, ManagerGlobals.getDefaultLocale())
				+ "\" type=\"text/css\" />");
		out.println("<script src=\"" + JSAServlet.getScriptName("scripts") + "\"></script>");
		out.println("</head><body>");
		if (!StandardHeaderTag.isAlwaysHideStandardHeader())
		{
			out.println("<div class=\"standardHeader\">Security Manager</div>");
		}
		out.print("<div class=\"mainHeader\"><img src=\"images/i_16/manager.gif\" alt=\"\" /> " + escape(title));
		if (MainHeaderTag.isShowHelp())
		{
			out.print(" <a href=\"Help.screen\">Help</a>");
		}
		out.println("</div>");
	}

	private static void footer(PrintWriter out)
	{
		out.println("<div class=\"footer\">Security Manager &copy; Acme Labs</div>");
		out.println("</body></html>");
	}

	private static void signIn(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String message = "timeout".equals(request.getParameter("session")) ? "Your session has timed out." : "";
		if ("POST".equals(request.getMethod()))
		{
			try
			{
				ClientSession session = Security.authenticate(request.getParameter("username"), request.getParameter("password"),
						AccessType.GUI);
				response.addCookie(new Cookie("sID", session.getSID()));
				response.sendRedirect("Application.screen");
				return;
			}
			catch (Exception e)
			{
				log.debug("Sign in failed", e);
				message = "Sign in failed.";
			}
		}
		PrintWriter out = response.getWriter();
		header(out, title("SignIn"), DEFAULT_THEME);
		out.println("<p>" + message + "</p>");
		out.println("<form method=\"post\" action=\"SignIn.screen\">");
		out.println("User name: <input name=\"username\" /> Password: <input type=\"password\" name=\"password\" />");
		out.println("<input type=\"submit\" value=\"Sign In\" /></form>");
		footer(out);
	}

	private static void application(PrintWriter out)
	{
		out.println("<style>.disabled { color: #808080; }</style>");
		out.println("<ul>");
		for (String screen : MENU)
		{
			if (isDisabled("screen." + screen))
			{
				out.println("<li class=\"disabled\">" + escape(title(screen)) + "</li>");
			}
			else
			{
				out.println("<li><a href=\"" + screen + ".screen\">" + escape(title(screen)) + "</a></li>");
			}
		}
		out.println("</ul>");
	}

	private static void eventViewer(PrintWriter out) throws SQLException
	{
		ResourceManager rm = ManagerGlobals.getDefaultRM();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ManagerGlobals.getDefaultLocale());
		Connection c = Persistence1.getConnection();
		try
		{
			PreparedStatement ps = c.prepareStatement("SELECT e.Time, e.Type, e.Description, e.Args, e.TargetType, e.TargetName,"
					+ " a.AdministratorID, a.Username, r.AdministratorRoleID, r.Name FROM systemevents e"
					+ " LEFT JOIN administrators a ON a.AdministratorID = e.AdministratorID"
					+ " LEFT JOIN administratorroles r ON r.AdministratorRoleID = a.AdministratorRoleID"
					+ " ORDER BY e.Time DESC, e.SystemEventID DESC");
			ResultSet rs = ps.executeQuery();
			out.println("<table class=\"list\">");
			out.println("<tr><th>Time</th><th>Type</th><th>Description</th><th>Target</th><th>Administrator</th><th>Role</th></tr>");
			while (rs.next())
			{
				String args = rs.getString(4);
				Object[] argList = (args == null) ? new Object[0] : args.split(Pattern.quote("|"), -1);
				String description = rs.getString(3) == null ? "" : rm.format(rs.getString(3), argList);
				String target = (rs.getString(5) == null ? "" : rs.getString(5)) + " " + (rs.getString(6) == null ? "" : rs.getString(6));
				out.print("<tr><td>" + (rs.getTimestamp(1) == null ? "" : escape(df.format(rs.getTimestamp(1)))) + "</td>");
				out.print("<td>" + escape(rs.getString(2)) + "</td><td>" + escape(description) + "</td><td>" + escape(target.trim()) + "</td>");
				out.print("<td>");
				if (rs.getObject(7) != null)
				{
					out.print("<a href=\"AdministratorProperties.screen?administratorID=" + rs.getInt(7) + "\">" + escape(rs.getString(8)) + "</a>");
				}
				out.print("</td><td>");
				if (rs.getObject(9) != null)
				{
					out.print("<a href=\"AdministratorRoleProperties.screen?administratorRoleID=" + rs.getInt(9) + "\">" + escape(rs.getString(10))
							+ "</a>");
				}
				out.println("</td></tr>");
			}
			out.println("</table>");
			ps.close();
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
	}

	private static void hosts(HttpServletRequest request, PrintWriter out, ClientSession session) throws SQLException
	{
		String command = request.getParameter("command");
		if ("POST".equals(request.getMethod()) && command != null)
		{
			List<Integer> ids = new ArrayList<Integer>();
			if (request.getParameterValues("hostID") != null)
			{
				for (String id : request.getParameterValues("hostID"))
				{
					ids.add(Integer.valueOf(id));
				}
			}
			try
			{
				if (command.equals("synchronize") && !isDisabled("screen.Hosts.syncHostsItem"))
				{
					HostsBean.sync();
					out.println("<p class=\"message\">Synchronization started.</p>");
				}
				else if (command.equals("deploy") && !isDisabled("agentSoftwareDeployment"))
				{
					new HostDeployAgentSoftwareCommand(ids, session).execute();
					out.println("<p class=\"message\">Deployment requested for " + ids.size() + " host(s).</p>");
				}
				else if (command.equals("undeploy") && !isDisabled("agentSoftwareUndeployment"))
				{
					new HostUndeployAgentSoftwareCommand(ids, session).execute();
					out.println("<p class=\"message\">Undeployment requested for " + ids.size() + " host(s).</p>");
				}
			}
			catch (Exception e)
			{
				log.error("Hosts command " + command + " failed", e);
				out.println("<p class=\"message\">The command failed: " + escape(String.valueOf(e.getMessage())) + "</p>");
			}
		}

		Status status = StatusUtilities.getStatus();
		out.println("<p>Deploying: " + status.getDeploying() + ", undeploying: " + status.getUndeploying() + "</p>");

		Connection c = Persistence1.getConnection();
		try
		{
			PreparedStatement ps = c.prepareStatement("SELECT g.HostGroupID, g.Name, p.Name FROM hostgroups g"
					+ " LEFT JOIN hostgroups p ON p.HostGroupID = g.ParentHostGroupID ORDER BY g.Name");
			ResultSet rs = ps.executeQuery();
			out.println("<h3>Host groups</h3><table class=\"list\"><tr><th>ID</th><th>Name</th><th>Parent</th></tr>");
			while (rs.next())
			{
				out.println("<tr><td>" + rs.getInt(1) + "</td><td>" + escape(rs.getString(2)) + "</td><td>" + escape(rs.getString(3))
						+ "</td></tr>");
			}
			out.println("</table>");
			ps.close();

			ps = c.prepareStatement("SELECT h.HostID, h.Hostname, h.Displayname, g.Name, h.AgentDeploymentState FROM hosts h"
					+ " LEFT JOIN hostgroups g ON g.HostGroupID = h.HostGroupID"
					+ " WHERE h.Hidden = FALSE ORDER BY h.Hostname");
			rs = ps.executeQuery();
			out.println("<h3>Hosts</h3><form method=\"post\" action=\"Hosts.screen\">");
			out.println("<table class=\"list\"><tr><th></th><th>Hostname</th><th>Display name</th><th>Group</th><th>Deployment state</th></tr>");
			while (rs.next())
			{
				out.println("<tr><td><input type=\"checkbox\" name=\"hostID\" value=\"" + rs.getInt(1) + "\" /></td><td>"
						+ escape(rs.getString(2)) + "</td><td>" + escape(rs.getString(3)) + "</td><td>" + escape(rs.getString(4))
						+ "</td><td>" + rs.getInt(5) + "</td></tr>");
			}
			out.println("</table>");
			ps.close();
		}
		finally
		{
			Persistence1.closeConnection(c);
		}
		if (!isDisabled("agentSoftwareDeployment"))
		{
			out.println("<button type=\"submit\" name=\"command\" value=\"deploy\">Deploy</button>");
		}
		if (!isDisabled("agentSoftwareUndeployment"))
		{
			out.println("<button type=\"submit\" name=\"command\" value=\"undeploy\">Undeploy</button>");
		}
		if (!isDisabled("screen.Hosts.syncHostsItem"))
		{
			out.println("<button type=\"submit\" name=\"command\" value=\"synchronize\">Synchronize</button>");
		}
		out.println("</form>");
	}

	private static String escape(String s)
	{
		if (s == null)
		{
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
