package com.dranotix.officescanplugin;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;

import java.io.File;

/**
 * Startup task that corrects this manager node's stored install directory when it differs from the
 * real install path.
 */
public class UpdateInstallPathTask extends PluginStartTask {

	@Override
	public void run() throws Exception {
		String realInstallPath = Globals.getIDFInstallPath();
		if (realInstallPath != null && realInstallPath.length() > 0) {
			ManagerNode managerNode = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID());
			// A null or empty stored directory is left alone. Only a set value that differs gets
			// rewritten.
			if (managerNode.getInstallDirectory() != null && managerNode.getInstallDirectory().length() > 0) {
				// we want to compare the current directory listed in the DB, versus the installation path
				// if there is no difference, we do nothing
				// we only fix the broken record when we know it is broken
				File realInstallDirectory = new File(realInstallPath);
				File installDirectoryFromDB = Globals.getOurPath();
				// Canonical paths are compared so that different spellings of the same directory
				// don't trigger an update.
				if (!realInstallDirectory.getCanonicalPath().equals(installDirectoryFromDB.getCanonicalPath())) {
					log.warn("The install directory setting in the database needs updating."
							+ " Install directory in the database: " + installDirectoryFromDB.getCanonicalPath()
							+ "  "
							+ "Actual install directory: " + realInstallDirectory.getCanonicalPath());
					managerNode.setInstallDirectory(realInstallDirectory.getCanonicalPath());
					managerNode.save();
					Core.setManagerNode(managerNode); // Update our in-memory copy
				}
			}
		}
	}
}
