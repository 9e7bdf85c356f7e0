/*
 * Rewraps two packaged security-update files into a second encrypted form and writes the results
 * into ./idf. For each file, the zip is read, its file extracted, decrypted with mode 1, wrapped
 * again with a fixed label string and encrypted with mode 2, then written out as raw bytes. The
 * desktop and servers runs repeat the same steps on separate paths and share no state, so either
 * can be changed alone.
 */
package com.dranotix.officescanplugin.util;

import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.util.SecurityUpdateUtilities;
import com.dranotix.commoncore.util.ZipUtilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ConvertBootstrap {
	public static void main(String[] args) throws Exception {
		
		File input = new File("./idf/IdfSecurityUpdate.zip");
		byte[] latestInFinalForm = FileUtilities.getFileContents(input);
		
		byte[] latestInUnzipped = ZipUtilities.unzip(latestInFinalForm).getFile();
		
		byte[] latestInRawForm = SecurityUpdateUtilities.decrypt(latestInUnzipped, 1).getBytes();
		
		byte[] latestInBootstrapForm = SecurityUpdateUtilities.encrypt(new SecurityUpdateUtilities.SecurityUpdateWrapper(latestInRawForm, "v2;7"), 2);
		
		File output = new File("./idf/latestDesktop.3bsu");
		// An existing output file of this name is overwritten.
		DataOutputStream os = new DataOutputStream(new FileOutputStream(output));
		os.write(latestInBootstrapForm);
		os.close();
		
		// Version for Servers
		File inputForServers = new File("./idf/IdfForServersSecurityUpdate.zip");
		byte[] latestInFinalFormForServers = FileUtilities.getFileContents(inputForServers);
		
		byte[] latestInUnzippedForServers = ZipUtilities.unzip(latestInFinalFormForServers).getFile();
		
		byte[] latestInRawFormForServers = SecurityUpdateUtilities.decrypt(latestInUnzippedForServers, 1).getBytes();
		
		byte[] latestInBootstrapFormForServers = SecurityUpdateUtilities.encrypt(new SecurityUpdateUtilities.SecurityUpdateWrapper(latestInRawFormForServers, "v2;7"), 2);
		
		File outputForServers = new File("./idf/latestForServers.3bsu");
		DataOutputStream osForServers = new DataOutputStream(new FileOutputStream(outputForServers));
		osForServers.write(latestInBootstrapFormForServers);
		osForServers.close();
	}
}
