/* Stand-in for the manager's static web content: files under com/dranotix/manager/webapp/ on the classpath. */
package com.dranotix.manager.webclient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticServlet extends HttpServlet
{
	private static final String ROOT = "com/dranotix/manager/webapp";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		if (path.equals("/") || path.length() == 0)
		{
			response.sendRedirect("Application.screen");
			return;
		}
		InputStream in = null;
		if (!path.contains("..") && path.substring(path.lastIndexOf('/') + 1).contains("."))
		{
			in = StaticServlet.class.getClassLoader().getResourceAsStream(ROOT + path);
		}
		if (in == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		byte[] b;
		try
		{
			b = in.readAllBytes();
		}
		finally
		{
			in.close();
		}
		String type = getServletContext().getMimeType(path);
		if (type == null)
		{
			type = "application/octet-stream";
		}
		if (type.startsWith("text/") || type.contains("javascript"))
		{
			// Text goes through the writer, so a filter that buffers the writer sees it.
			response.setContentType(type);
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(new String(b, StandardCharsets.UTF_8));
		}
		else
		{
			response.setContentType(type);
			response.getOutputStream().write(b);
		}
	}
}
