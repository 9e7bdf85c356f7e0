/* Stand-in for the manager's help articles: where a locale's help lives in the web application. */
package com.dranotix.manager.core.db;

public class HelpArticle
{
	/** A path relative to the manager's web application, e.g. help/en_US/index.html. */
	public static String getPath(String locale, String name)
	{
		return "help/" + locale + "/" + name;
	}
}
