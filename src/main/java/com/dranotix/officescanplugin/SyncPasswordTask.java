/*
 * Checks at plugin start that the stored administrator account matches the user name and password
 * reported by Globals, and repairs the stored password when it does not. A GUI login attempt is
 * the test; if it throws, every account whose name matches gets a fresh hash of the reported
 * password, and the login is tried once more with the result only logged.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.MD5Crypt;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.util.Date;
import java.util.List;

public class SyncPasswordTask extends PluginStartTask {

	@Override
	public void run() throws Exception {
		String username = "";
		String password = "";
		
		username = Globals.getIDFUserName();
		password = Globals.getIDFUserPassword();
		
		// If we can get a valid SID with this username/password then the user already exists and the password is correct
		if (username != null && username.length() > 0 && password != null && password.length() > 0) {
			Criteria crit = new Criteria();
			crit.where("Username", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, username);
			// The match ignores letter case, so rows that differ from the reported name only in
			// case are also rewritten below.
			List<Administrator> administrators = AdministratorPeer.doSelect(crit);
			try {
				Security.authenticate(username, password, AccessType.GUI).getSID();
			} catch (Exception ex) {
				log.warn("The password is out of sync with the registry for: " + username, ex);
				try {
					// Here we will just attempt to change the password
					for (Administrator a : administrators) {
						// With no matching rows this loop saves nothing, and the verify step below
						// runs against unchanged data.
						a.setPassword(MD5Crypt.crypt(password));
						a.setLastPasswordChange(new Date());
						a.setPasswordNeverExpires(true);
						a.save();
					}
					// verify
					try {
						Security.authenticate(username, password, AccessType.GUI).getSID();
						log.warn("Registry sync complete");
					} catch (Exception exp) {
						log.warn("Unable to correct password for: " + username, exp);
					}
				} catch (Exception exp) {
					log.warn("Unable to correct password for: " + username, exp);
				}
			}
		}
	}
}
