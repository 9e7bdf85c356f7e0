/*
 * Renames plugin-officescanplugin.jar in the directory given as the first argument, adding the
 * PluginVersion read from the manifest given as the second argument.
 */
package com.dranotix.officescanplugin.util;

import java.io.File;
import java.io.FileInputStream;

public class RenameJar {
	public static void main(String[] args) throws Exception{
		String version = null;
		FileInputStream manifestStream = new FileInputStream(args[1]);
		byte[] bytes = new byte[manifestStream.available()];
		manifestStream.read(bytes);
		manifestStream.close();
		String content = new String(bytes);
		String[] lines = content.split("\n");
		for (String line : lines) {
			String[] parts = line.split(":");
			// The last PluginVersion line wins, and trim drops a trailing \r. For example,
			// "PluginVersion: 3.1" gives plugin-officescanplugin-3.1.jar.
			if ("PluginVersion".equals(parts[0].trim())) {
				version = parts[1].trim();
			}
		}
		final String pre = "plugin-officescanplugin.jar";
		final String post = "plugin-officescanplugin-" + version + ".jar";
		File preFile = new File(args[0] + "/" + pre);
		File postFile = new File(args[0] + "/" + post);
		// Any existing target is deleted first; neither result is checked, so the message prints
		// either way.
		postFile.delete();
		preFile.renameTo(postFile);
		System.out.println("Renamed " + pre + " to " + post + " based on Manifest PluginVersion");
	}
}
