/*
 * Pairs each base resource bundle with its translations by file name, and checks that every
 * translation has every base key and keeps the MessageFormat placeholders of each base value.
 * getFileMap walks the resource directory and its direct subdirectories, and testResources loads
 * each base/translation pair and counts every problem it finds. The test fails only after all
 * pairs are checked, with the total error count.
 */
package com.dranotix.officescanplugin.util.test;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import junit.framework.TestCase;

public class TestLocalizedStrings extends TestCase {

	/**
	 * A relative path, resolved against the working directory. If it is not a directory, listFiles
	 * returns null and the loop over it throws.
	 */
	final static String PATH = "com/dranotix/officescanplugin/resources";
	
	/**
	 * These are the endings allowed after "{n" in a base value. "}" covers a plain {n}, and
	 * ",choice" has no closing brace because a choice format carries its own subpattern.
	 */
	final static String[] FORMAT_TYPES = new String[] {
		"}",
		",number}", 
		",number,integer}", 
		",number,#}", 
		",date}", 
		",time}", 
		",choice"
	};

	public static Map<File,Set<File>> getFileMap() {
		Map<File, Set<File>> map = new HashMap<File, Set<File>>();
		File dir = new File(PATH);
		addToMap(map, dir);
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				addToMap(map, f);
			}
		}
		
		for (File baseFile : map.keySet()) {
			for (File translationFile : map.get(baseFile)) {
				System.out.println(translationFile.getAbsolutePath() + " -- based on --> " + baseFile.getAbsolutePath());
			}
		}
		
		System.out.println("--------------------------------------------");
		return map;
	}

	/**
	 * Base files are .properties files with no '_' in the name. A translation must sit in the same
	 * directory, and a base with no translations never becomes a key in the map.
	 */
	private static void addToMap(Map<File, Set<File>> map, File dir) {
		Set<File> defaultFiles = new HashSet<File>();
		for (File f : dir.listFiles()) {
			if (f.getName().endsWith(".properties") && !f.getName().contains("_")) {
				defaultFiles.add(f);
			}
		}
		
		for (File b : defaultFiles) {
			// For example, "Strings.properties" gives the prefix "Strings_", which matches
			// "Strings_de.properties". The name is cut at its first dot.
			String base = b.getName().split("\\.")[0] + "_";
			for (File f : dir.listFiles()) {
				if (f.getName().endsWith(".properties") && f.getName().startsWith(base)) { 
					Set<File> files = map.get(b);
					if (files == null) {
						files = new HashSet<File>();
						map.put(b, files);
					}
					files.add(f);
				}
			}
		}

	}
	
	public void testResources() throws Exception {
		Map<File,Set<File>> map = getFileMap();
		int errors = 0;
		for (File baseFile : map.keySet()) {
			for (File translationFile : map.get(baseFile)) {
				Properties base = new Properties();
				try (FileInputStream in = new FileInputStream(baseFile)) {
					base.load(in);
				}
				Properties translation = new Properties();
				try (FileInputStream in = new FileInputStream(translationFile)) {
					translation.load(in);
				}
				// Only base keys are checked, so keys that appear only in the translation are not
				// reported.
				for (Object baseKey : base.keySet()) {
					String baseValue = base.getProperty((String)baseKey);
					String translationValue = translation.getProperty((String)baseKey);
					if (translationValue == null) {
						System.out.println(translationFile.getAbsolutePath() + " is missing key " + baseKey);
						errors++;
						continue;
					}

					// Only placeholders {0} through {19} are checked; "{1" alone is not {1} when it
					// begins {10}.
					for (int i = 0; i < 20; i++) {
						if (baseValue.contains("{" + i + "}") || baseValue.contains("{" + i + ",")) {
							// This checks only the "{i" prefix. The loop's continue skips the
							// format check for this placeholder alone.
							if (!translationValue.contains("{" + i)) {
								System.out.println(translationFile.getAbsolutePath() + " is missing placeholder string: " + baseKey + " placeholder #: " + i);
								errors++;
								continue;
							}
							
							boolean ftfound = false;
							// Each ending found in the base must also appear after the same index
							// in the translation.
							for (String ft : FORMAT_TYPES) {
								if (baseValue.contains("{" + i + ft)) {
									ftfound = true;
									if (!translationValue.contains("{" + i + ft)) {
										System.out.println(translationFile.getAbsolutePath() + " has a different format type for string: " + baseKey + " placeholder #: " + i + " should be ended with: " + ft);
										errors++;
									}
								}
							}
							// For example, the base "{0,number,percent}" contains "{0," but
							// matches no ending in FORMAT_TYPES, so it is counted as an error
							// against the base file.
							if (!ftfound) {
								System.out.println(baseFile.getAbsolutePath() + " unknown format type in base: " + baseKey);
								errors++;
							}
						}
					}
				}
			}
		}
		if (errors > 0) {
			fail("Failed with " + errors + " error(s)");
		} else {
			System.out.println("Complete");
		}
	}
}
