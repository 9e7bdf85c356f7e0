package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.OSUtilities;

/**
 * Loads the trendIdfJava.dll, picking the 64-bit build when running on a 64-bit JVM.
 */
public class LoadNativeTask extends PluginStartTask
{
	@Override
	public void run() throws Exception
	{
		// The JVM's bitness, not the OS's, decides which DLL to load, because a JVM can only load
		// native libraries of its own width.
		if (OSUtilities.is64bitJVM())
		{
			context
					.loadDLLFromJar("com/dranotix/officescanplugin/resources/trendIdfJava_64.dll");
		}
		else
		{
			context
					.loadDLLFromJar("com/dranotix/officescanplugin/resources/trendIdfJava.dll");
		}
	}
}
