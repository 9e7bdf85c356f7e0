/* Stand-in for the manager's web container: Jetty with the plug-in filters in front of the screens, the activation endpoint and static files. */
package com.dranotix.manager.webclient;

import com.pelsavio.ds.platform.plugin.AbstractHTTPFilter;
import com.pelsavio.ds.platform.plugin.PluginFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class WebServer
{
	private final Server server;

	/** @param port the port to listen on (0: any free port) */
	public WebServer(int port)
	{
		server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.addFilter(new FilterHolder(new PluginFilters()), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(ScreenServlet.class, "*.screen");
		context.addServlet(AgentInitiatedActivationServlet.class, "/aia");
		context.addServlet(StaticServlet.class, "/");
		server.setHandler(context);
	}

	public void start() throws Exception
	{
		server.start();
	}

	/** The port actually listened on. */
	public int getPort()
	{
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	/** Runs the filters registered with PluginFilter, in order, then the manager's servlets. */
	private static class PluginFilters implements Filter
	{
		public void init(FilterConfig config)
		{
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
		{
			new Step(PluginFilter.getFilters(), 0, chain).doFilter(request, response);
		}

		public void destroy()
		{
		}
	}

	private static class Step implements FilterChain
	{
		private final List<AbstractHTTPFilter> filters;
		private final int index;
		private final FilterChain last;

		Step(List<AbstractHTTPFilter> filters, int index, FilterChain last)
		{
			this.filters = filters;
			this.index = index;
			this.last = last;
		}

		public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException
		{
			if (index < filters.size())
			{
				filters.get(index).doFilter((HttpServletRequest) request, (HttpServletResponse) response,
						new Step(filters, index + 1, last));
			}
			else
			{
				last.doFilter(request, response);
			}
		}
	}
}
