/* Stand-in for the manager's folder utilities: the temp folder under the install directory. */
package com.dranotix.manager.core.util;

import java.io.File;

import com.dranotix.manager.core.ManagerGlobals;

public class FolderUtilities
{
	/** The install directory's "temp" folder, ending with a separator; created when create is true. */
	public static String getTempFolder(boolean create)
	{
		String folder = ManagerGlobals.getInstallDirectory() + "temp" + File.separator;
		if (create)
		{
			new File(folder).mkdirs();
		}
		return folder;
	}
}
