/* Stand-in for the manager's test file helpers: recursive file listing. */
package com.dranotix.commoncore.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtilities
{
	/** Paths of all files under dir, recursively (the callers pass an empty array, which is not used). */
	public static List<String> getFilesListForDirectory(File dir, String[] unused)
	{
		List<String> result = new ArrayList<String>();
		addFiles(dir, result);
		return result;
	}

	private static void addFiles(File dir, List<String> result)
	{
		File[] children = dir.listFiles();
		if (children == null)
		{
			return;
		}
		Arrays.sort(children);
		for (File child : children)
		{
			if (child.isDirectory())
			{
				addFiles(child, result);
			}
			else
			{
				result.add(child.getPath());
			}
		}
	}
}
