/* Stand-in for the manager's User-Agent helper. */
package com.dranotix.commoncore.webclient.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class UserAgent
{
	private static final Pattern MSIE = Pattern.compile("MSIE (\\d+(\\.\\d+)?)");

	/** True when the request comes from Internet Explorer older than version; other browsers never are. */
	public static boolean isMSIEVersionLessThan(String version, HttpServletRequest request)
	{
		String agent = request.getHeader("User-Agent");
		if (agent == null)
		{
			return false;
		}
		Matcher m = MSIE.matcher(agent);
		if (!m.find())
		{
			return false;
		}
		return Double.parseDouble(m.group(1)) < Double.parseDouble(version);
	}
}
