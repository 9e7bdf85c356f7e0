/* Stand-in for the manager's agent-initiated activation endpoint: finds the host an agent asks to be activated as. */
package com.dranotix.manager.webclient;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterSessionForAgentInitiated;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterSessionForAgentInitiated.AgentInitiatedActivationTargetHostInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentInitiatedActivationServlet extends HttpServlet
{
	private static final Log log = LogFactory.getLog(AgentInitiatedActivationServlet.class);

	/**
	 * Answers "hostID=..", "hostname=.." lines for the target host, or "none".
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Map<String, String> headers = new HashMap<String, String>();
		Enumeration<String> names = request.getHeaderNames();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			headers.put(name, request.getHeader(name));
		}
		AgentInitiatedActivationTargetHostInfo info;
		try
		{
			info = HostUpdaterSessionForAgentInitiated.activate(headers);
		}
		catch (Exception e)
		{
			log.error("Agent-initiated activation failed", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		if (info != null && info.targetHost != null)
		{
			response.getWriter().write("hostID=" + info.targetHost.getHostID() + "\nhostname=" + info.targetHost.getHostname() + "\n");
		}
		else
		{
			response.getWriter().write("none\n");
		}
	}
}
