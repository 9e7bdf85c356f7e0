/* Stand-in for the manager's style sheet servlet: names the theme's style sheet. */
package com.dranotix.manager.webclient;

import java.util.Locale;

public class CSAServlet
{
	/**
	 * @param themePath theme folder relative to the web root, ending with "/" (e.g. "theme/tmgrey/")
	 * @param locale not used: the stand-in's themes have one sheet for every locale
	 */
	public static String getSheetName(String themePath, Locale locale)
	{
		return themePath + "style.css";
	}
}
