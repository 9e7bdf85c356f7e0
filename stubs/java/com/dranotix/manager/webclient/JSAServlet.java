/* Stand-in for the manager's script servlet: names the manager's script. */
package com.dranotix.manager.webclient;

public class JSAServlet
{
	public static String getScriptName(String dir)
	{
		return dir + "/manager.js";
	}
}
