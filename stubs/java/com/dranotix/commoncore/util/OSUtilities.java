/* Stand-in for the manager's operating-system helpers. */
package com.dranotix.commoncore.util;

import java.util.Locale;

public class OSUtilities
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}

	public static boolean is64bitJVM()
	{
		String model = System.getProperty("sun.arch.data.model");
		if (model != null)
		{
			return model.equals("64");
		}
		return System.getProperty("os.arch", "").contains("64");
	}
}
