/* Stand-in for the security manager's plug-in API: a filter a plug-in puts in front of the manager's web pages. */
package com.pelsavio.ds.platform.plugin;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHTTPFilter
{
	public AbstractHTTPFilter()
	{
	}

	public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException;
}
