/*
 * Compares two string property files by key and prints how many keys are new, changed, unchanged
 * or dropped. Both files are read, relative to the working directory, into plain maps. The new map
 * is walked to classify each key against the old one, and then the old map is walked for keys that
 * no longer appear.
 */
package com.dranotix.officescanplugin.util;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CompareStringFiles {
	private static final String OLD = "./com/dranotix/officescanplugin/resources/Strings.properties";
	private static final String NEW = "./com/dranotix/officescanplugin/resources/Strings_new.properties";

	public static void main(String[] args) throws Exception {
		
		Map<String, String> oldMap = digest(OLD);
		Map<String, String> newMap = digest(NEW);
		
		int newStrings = 0;
		int updatedStrings = 0;
		int identicalStrings = 0;		
		int removedStrings = 0;
		
		// Example: old {a=1, b=2, c=3} and new {a=1, b=9, d=4} give one identical (a), one updated
		// (b), one new (d) and, in the next loop, one removed (c).
		for (String s : newMap.keySet()) {
			String oldValue = oldMap.get(s);
			String newValue = newMap.get(s);
			if (oldValue == null) {
				newStrings++;
			} else if (oldValue.equals(newValue)) {
				identicalStrings++;
			} else {
				updatedStrings++;
			}
		}
		
		for (String s : oldMap.keySet()) {
			if (!newMap.containsKey(s)) {
				removedStrings++;
			}
		}
		
		// Percentages are out of the new file's key count. For example, 30 new keys out of 200
		// prints 15.000001%. Removed keys get only a count, and an empty new file prints NaN.
		float total = newMap.size();
		System.out.println("New:       " + newStrings       + " " + (newStrings/total      ) * 100 + "%");
		System.out.println("Updated:   " + updatedStrings   + " " + (updatedStrings/total  ) * 100 + "%" );
		System.out.println("Identical: " + identicalStrings + " " + (identicalStrings/total) * 100 + "%");
		System.out.println("Removed:   " + removedStrings);
	}
	
	public static Map<String, String> digest(String path) throws Exception {
		Properties properties = new Properties();
		FileInputStream propertiesFIS = new FileInputStream(path);
		try {
			properties.load(propertiesFIS);
		} finally {
			propertiesFIS.close();
		}
		
		Map<String, String> m = new HashMap<String, String>();
		
		// Only String keys are copied, and each value is read with getProperty.
		for (Object s : properties.keySet()) {
			if (s instanceof String) {
				m.put((String) s, properties.getProperty((String)s));
			}
		}
		
		return m;
	}
}
