/*
 * Cuts away every byte before the first '#' in each translation properties file that
 * TestLocalizedStrings.getFileMap pairs with a base file, and rewrites the file in place. Files
 * that begin with '#' or hold no '#' are left alone. A failure on one file is printed and the loop
 * goes on to the next.
 */
package com.dranotix.officescanplugin.util.test;

import com.dranotix.commoncore.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;

public class RemoveLeadingUnicodeFromPropertiesFiles {
	public static void main(String[] args) {
		Map<File,Set<File>> fileMap = TestLocalizedStrings.getFileMap();
		for (final File baseFile : fileMap.keySet()) {
			for (final File translationFile : fileMap.get(baseFile)) {
				try {
					byte[] bytes = FileUtilities.getFileContents(translationFile);
					int firstHash;
					for (firstHash = 0; firstHash < bytes.length
							&& '#' != bytes[firstHash]; firstHash++) {
					}
					// Zero means the file already starts with '#', and bytes.length means no '#'
					// was found.
					if (firstHash != 0 && firstHash < bytes.length) {
						System.out.println("Converting file: " + translationFile);
						FileOutputStream fos = null;
						try {
							// Opening the stream truncates the file, so until the write completes
							// the only copy of its contents is the byte array.
							fos = new FileOutputStream(translationFile);
							fos.write(bytes, firstHash, bytes.length - firstHash);
						} finally {
							try {
								fos.close();
							} catch (Exception ignore) {
							}
						}
					}
				} catch (Exception ex) {
					System.out.println("ERROR: Could not write file: " + translationFile );
					ex.printStackTrace();
				}
			}
		}
	}
}
