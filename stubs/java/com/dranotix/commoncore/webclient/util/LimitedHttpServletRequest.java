/* Stand-in for the manager's limited request wrapper: a plain HttpServletRequestWrapper. */
package com.dranotix.commoncore.webclient.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class LimitedHttpServletRequest extends HttpServletRequestWrapper
{
	public LimitedHttpServletRequest(HttpServletRequest request)
	{
		super(request);
	}
}
