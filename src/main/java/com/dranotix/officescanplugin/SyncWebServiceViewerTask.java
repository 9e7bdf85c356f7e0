/*
 * Ensures at plugin start that a web-service-only role and a fixed service account assigned to it
 * exist, and that the account's stored password matches the one set here. The role is created
 * first, because the account insert looks up the role's ID by name and gives up when no role is
 * found. When the account exists, a web-service login checks the password, and a failed login
 * triggers a rewrite of the stored hash; when the account is missing it is created. Each path ends
 * with a verifying login whose result is only logged, so failed repairs show up in the log rather
 * than as exceptions.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.MD5Crypt;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AdministratorRoleRight;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.db.RightPeer;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Rights;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Transaction;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SyncWebServiceViewerTask extends PluginStartTask {

	@Override
	public void run() throws Exception {
		String roleName = "WebServiceViewerRole";
		String username = "";
		String password = "";

		// True both when the role already existed and when it was just created; false stops the
		// task without touching any account.
		boolean isRoleExist = createRole(roleName);
		
		if (isRoleExist) {
			username = "WebServiceViewer";
			password = "PASSWORD_PLACEHOLDER";
			// If we can get a valid SID with this username/password then the user already exists and the password is correct
			
			if (username != null && username.length() > 0 && password != null && password.length() > 0) {
				Criteria crit = new Criteria();
				crit.where("Username", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, username);
				// Lookup ignores letter case; the repair loop below also rewrites Username and
				// Name to the exact casing set here.
				List<Administrator> administrators = AdministratorPeer.doSelect(crit);
				if(!administrators.isEmpty()){
					try {
						Security.authenticate(username, password, AccessType.WEB_SERVICE).getSID();		
					} catch (Exception ex) {
						log.warn("The password is out of sync with the registry for: " + username, ex);
						try {
							// Here we will just attempt to change the password
							for (Administrator a : administrators) {
								a.setUsername(username);
								a.setName(username);
								a.setPassword(MD5Crypt.crypt(password));
								a.setLastPasswordChange(new Date());
								a.setPasswordNeverExpires(true);
								a.save();
							}		
							// verify
							try {
								Security.authenticate(username, password, AccessType.WEB_SERVICE).getSID();
								log.warn("Registry sync complete");
							} catch (Exception exp) {
								log.warn("Unable to correct password for: " + username, exp);
							}
						} catch (Exception exp) {
							log.warn("Unable to set password for: " + username, exp);
						}
					}
				} else {
					// Reached only when no account matches the name in any letter case.
					boolean isCreateSuccess = createWebServiceViewer(username, password, roleName);
					if(isCreateSuccess){
						try {
							Security.authenticate(username, password, AccessType.WEB_SERVICE).getSID();
							log.warn("Registry sync complete");
						} catch (Exception exp) {
							log.warn("Unable to create: " + username, exp);
						}
					} else {
						log.warn("Create " + username + " Failed.");
					}
				}
			}
		}
	}
	
	/**
	 * Inserts the service account with the role's ID, the manager's default locale and a
	 * never-expiring password, on a connection that the finally block always closes. Returns false
	 * when the role is missing or any step throws; the cause then appears only in the log.
	 */
	private boolean createWebServiceViewer(String username, String password, String roleName) {
		Locale l = ManagerGlobals.getDefaultLocale();
		String language = null;
		String country = null;
		// Without a default locale, language and country stay null on the new account.
		if (l != null) {
			language = l.getLanguage();
			country = l.getCountry();
			log.debug("Setting default locale for " + username + ", language: " + language + ", country: " + country);
		}
		Connection connection = null;
		try {
			List<AdministratorRole> administratorRoles = AdministratorRolePeer.doSelect(new Criteria().where("Name", roleName));  
			if(administratorRoles.isEmpty()){
				log.warn(roleName + " do not exists");
				return false;
			}
			Integer roleID = -1;
			// If several roles share the name, the ID of the last one listed is used; the -1 start
			// value cannot survive because the empty case returned above.
			for(AdministratorRole role : administratorRoles){
				roleID = role.getAdministratorRoleID();
			}			
			connection = Persistence1.getConnection();
			log.info("Creating user: " + username);
			Administrator user = new Administrator();
			user.setUsername(username);
			user.setName(username);
			user.setLanguage(language);
			user.setCountry(country);
			user.setPassword(MD5Crypt.crypt(password));
			user.setLastPasswordChange(new Date());
			user.setPasswordNeverExpires(true);
			
			user.setDescription("Web Service Viewer for OSCE Widgets");
			user.setAdministratorRoleID(roleID);
			user.setActive(true);
			user.save(connection);
			user.auditCreated(connection, null);
		} catch (Exception ex) {
			log.warn("Unable to create: " + username, ex);
			return false;
		} finally {
			Persistence1.closeConnection(connection);
		}
		return true;
	}

	/**
	 * Returns true without writing when a role with this name exists; otherwise inserts the role
	 * and links it to the view rights found by key. Returns false if the lookup or any insert step
	 * fails.
	 */
	private boolean createRole(String roleName){
		List<AdministratorRole> list;
		try {
			list = AdministratorRolePeer.doSelect(new Criteria().where("Name", roleName));
		} catch (SQLException ex) {
			log.warn("SQLException of " + roleName, ex);
			return false;
		}  
		if(!list.isEmpty()){
			log.info(roleName + " already exists");
			return true;
		} 
		
		Connection connection = null;
		try {
			// One transaction, so the role is never stored without its rights.
			connection = Transaction.begin();
			log.info("Creating role: " + roleName);
			AdministratorRole viewerRole = new AdministratorRole();
			viewerRole.setName(roleName);
			// No GUI access, web-service access only, across all hosts and security profiles.
			viewerRole.setAllowGUI(false);
			viewerRole.setAllowWebService(true);
			viewerRole.setDescription("Web Service Viewer Role for OSCE Widgets");
			viewerRole.setAllHosts(true);
			viewerRole.setAllSecurityProfiles(true);
			viewerRole.setDelegate(false);
			viewerRole.setReadOnly(false);
			viewerRole.save(connection);
			
			// Rights are fetched on the same connection, inside the transaction; keys missing from
			// the table just yield fewer links.
			List<Right> rights = RightPeer.doSelect(
					new Criteria().where(
							"UniqueKey", Where.IN, Types.Type.VARCHAR, 
							new String[] {
									Rights.Right.VIEW_OTHER_HOSTS.getValue(),
									Rights.Right.VIEW_NON_HOST.getValue(),
									Rights.Right.VIEW_OTHER_SECURITY_PROFILES.getValue()
							}
					), connection);

			for(Right right : rights) {
				AdministratorRoleRight administratorRoleRight = new AdministratorRoleRight();
				administratorRoleRight.setRightID(right.getRightID());
				administratorRoleRight.setAdministratorRoleID(viewerRole.getAdministratorRoleID());
				administratorRoleRight.save(connection);
			}
			viewerRole.auditCreated(connection, null);
			Transaction.commit(connection);
			// Cleared after commit, so finally hands safeRollback null rather than the committed
			// connection; on any earlier failure it gets the open transaction.
			connection = null;
		} catch (Exception ex) {
			log.warn("Unable to create " + roleName, ex);
			return false;
		} finally {
			Transaction.safeRollback(connection);
		}
		return true;
	}
}
