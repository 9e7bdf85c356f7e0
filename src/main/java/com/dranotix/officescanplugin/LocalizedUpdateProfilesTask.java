/*
 * Runs once per database, guarded by a stored property, to put the OfficeScan server ports into a
 * firewall rule on the server Security Profile. It first reads the HTTP/SSL and Smart Scan ports
 * from the OfficeScan SDK, keeping defaults or dropping values it cannot read, and joins them into
 * a comma-separated port string. In one transaction it then loads the profile, manager firewall
 * rule and port list by fixed TBUID, renames the port list to its localized text, and creates or
 * updates the rule found by localized name. It links that rule to the profile through
 * assignFilterToProfile and replaces the system events and audits for the four records.
 */
package com.dranotix.officescanplugin;

import com.dranotix.manager.core.db.PacketFilter;
import com.dranotix.manager.core.db.PacketFilterPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePacketFilter;
import com.dranotix.manager.core.db.SecurityProfilePacketFilterPeer;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Transaction;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.SrvSDK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renames the manager port list and assigns an OfficeScan Server firewall rule,
 * covering the OfficeScan ports, to the server Security Profile.
 */
public class LocalizedUpdateProfilesTask extends PluginStartTask {
	/**
	 * Fixed TBUIDs for the three rows run loads; each lookup must match exactly one row or the
	 * whole transaction is abandoned.
	 */
	protected final static String GUID_PROFILE = "0CDDFFC1-5B9D-B8EE-E291-1654225FCDA2";
	protected final static String GUID_DSM_FILTER = "11D56577-0ED5-CA57-893A-D19DC83231D5";
	protected final static String GUID_DSM_PORT_LIST = "F5210E7D-47BA-66C6-AC02-2AAC990D1A19";

	protected static Log log = LogFactory.getLog(LocalizedUpdateProfilesTask.class);

	@Override
	public void run() throws Exception {
		// The property is written only after the transaction commits, so a failure anywhere below
		// leaves it unset and the whole task runs again on the next plugin start.
		if (context.getDatabaseProperty("updatedProfileAndCreatedFirewallRule") == null) {
			// Configure firewall rule with ports 8080,4343 and profile 0CDDFFC1-5B9D-B8EE-E291-1654225FCDA2
			Set<Integer> serverPorts = new HashSet<Integer>();
			// Defaults kept when the SDK setting cannot be read or parsed; a field that is present
			// but empty also keeps its default.
			Integer serverHttpPort = 8080;
			Integer serverSslPort = 4343;
			try {
				String connectionInfo = SrvSDK.getOSCESetting(SrvSDK.OSST_SERVER_CONNECTION);
				log.debug("OfficeScan connection info: " + connectionInfo);

				//Server connection info, fields separated by ';'
				String connectionValues[] = (connectionInfo.split("[;]",-1));
				// The -1 split limit keeps trailing empty fields, so "a;8081;b;" gives four fields
				// with an empty index 3 rather than a missing one; fewer fields throw
				// ArrayIndexOutOfBoundsException, which the catch below handles.
				if (connectionValues[1].length() > 0) {
					serverHttpPort = Integer.valueOf(connectionValues[1]);
				}
				if (connectionValues[3].length() > 0) {
					serverSslPort = Integer.valueOf(connectionValues[3]);
				}
			} catch (Exception e) {
				// Fields are parsed one at a time, so if the HTTP field parses but the SSL field
				// is malformed, only the SSL port falls back to its default.
				log.warn("An exception was thrown when attempting to retrieve Server Connection settings.\nUsing default values for http and ssl ports.", e);
			}
			log.debug("OfficeScan http port = " + serverHttpPort);
			log.debug("OfficeScan ssl port = " + serverSslPort);
			// The set collapses duplicates, so a Smart Scan port equal to a server port appears
			// once, and the set's iteration order decides the order in the port string.
			serverPorts.add(serverHttpPort);
			serverPorts.add(serverSslPort);

			Integer serverSmartScanPort = null;
			Integer serverSmartScanSSLPort = null;

			try {
				String connectionInfo = SrvSDK.getOSCESetting(SrvSDK.OSST_SMARTSCAN_SERVER_INFORMATION);
				log.debug("Smart Scan connection info: " + connectionInfo);

				//Smart Scan connection info, fields separated by ';'
				String connectionValues[] = (connectionInfo.split("[;]",-1));
				if (connectionValues[1].length() > 0) {
					serverSmartScanPort = Integer.valueOf(connectionValues[1]);
				}
				if (connectionValues[2].length() > 0) {
					serverSmartScanSSLPort = Integer.valueOf(connectionValues[2]);
				}
			} catch (Exception e) {
				// This failure only logs at debug level and leaves both Smart Scan ports null;
				// nulls added to the set are skipped when the string is built.
				log.debug("An exception was thrown when attempting to retrieve SmartScan Server Connection settings.\nUsing empty values for http and ssl ports.", e);
			}
			log.debug("SmartScan http port = " + serverSmartScanPort);
			log.debug("SmartScan ssl port = " + serverSmartScanSSLPort);
			serverPorts.add(serverSmartScanPort);
			serverPorts.add(serverSmartScanSSLPort);
	
			// ports have now been found
			String officeScanPortString = "";
			// Example: {8080, 4343, null} gives "8080,4343"; a comma goes before every non-null
			// port except the first one written.
			boolean first = true;
			for (Integer port : serverPorts) {
				if (port == null) continue;
				if (!first) {
					officeScanPortString += ",";
				}
				first = false;
				officeScanPortString += port.toString();
			}
			log.debug("Officescan ports string: " + officeScanPortString);

			// Nulled right after commit, so the finally block is handed the open connection on
			// every failure path and null only once the work is committed.
			Connection connection = null;
			try {
				connection = Transaction.begin();

				List<SecurityProfile> profileList = SecurityProfilePeer.doSelect(new Criteria().where("TBUID", GUID_PROFILE), connection);
				// Zero or several matches both count as failure; the bare Exception propagates
				// after rollback, so the completion property stays unset.
				if (profileList.size() != 1) {
					log.error("Plugin cannot retrieve the server Security Profile.");
					throw new Exception();
				}
				SecurityProfile officeScanServerProfile = profileList.get(0);
	
				//Get the DeepSecurity Manager firewall rule by TBUID
				List<PacketFilter> filterList = PacketFilterPeer.doSelect(new Criteria().where("TBUID", GUID_DSM_FILTER), connection);
				if (filterList.size() != 1) {
					log.error("Plugin cannot retrieve the server's Firewall Rule.");
					throw new Exception();
				}
				PacketFilter dsmFilter = filterList.get(0);
	
				//Get the DeepSecurity Manager Port List by TBUID
				List<PortList> ptList = PortListPeer.doSelect(new Criteria().where("TBUID", GUID_DSM_PORT_LIST), connection);
				if (ptList.size() != 1) {
					log.error("Plugin cannot retrieve the server's Port List.");
					throw new Exception();
				}
				PortList dsmPortList = ptList.get(0);
	
				// Name and description come from the plugin's default resource bundle, keyed by
				// the port list GUID.
				String dsmPortListName = Globals.getOurDefaultRM().getString("example.PortList."+GUID_DSM_PORT_LIST+".Name");
				String dsmPortListDescription = Globals.getOurDefaultRM().getString("example.PortList."+GUID_DSM_PORT_LIST+".Description");
	
				//Rename the DeepSecurity Port List
				if (!dsmPortList.getName().equals(dsmPortListName)) {
					dsmPortList.setName(dsmPortListName);
					dsmPortList.setDescription(dsmPortListDescription);
					dsmPortList.setUserEdited(true);
					dsmPortList.save(connection);
					log.debug("Renamed manager port list to " + dsmPortListName);
				}
	
				//Look up the OfficeScan Server firewall rule by its localized name
				String officeScanServerFirewallRuleName = Globals.getOurDefaultRM().getString("example.PacketFilter.OFFICESCANSERVER.Name");
				PacketFilter officeScanServerFilter;
				// Matching is by exact localized name; when several rules match, only the first is
				// updated.
				filterList = PacketFilterPeer.doSelect(new Criteria().where("Name", officeScanServerFirewallRuleName), connection);
				if (filterList.size() <= 0) {
					//If it's not there, create a new "OfficeScan Server" firewall rule
					log.debug("Creating a new OfficeScan Server firewall rule...");
					officeScanServerFilter = new PacketFilter();
					officeScanServerFilter.setName(officeScanServerFirewallRuleName);
					// These fixed values are written only for a new rule; an existing rule keeps
					// all its settings except destination port type and ports.
					officeScanServerFilter.setFilterAction(1);
					officeScanServerFilter.setPriority(0);
					officeScanServerFilter.setPacketDirection(1);
					officeScanServerFilter.setFrameType(1);
					officeScanServerFilter.setFrame(2048);
					officeScanServerFilter.setProtocol(6);
					officeScanServerFilter.setProtocolType(4);
					officeScanServerFilter.setSourceIPType(0);
					officeScanServerFilter.setSourceMACType(0);
					officeScanServerFilter.setSourcePortType(0);
					officeScanServerFilter.setDestinationIPType(0);
					officeScanServerFilter.setDestinationMACType(0);
					officeScanServerFilter.setDestinationPortType(1);
					officeScanServerFilter.setDestinationPorts(officeScanPortString);
					officeScanServerFilter.setAnyFlags(true);
					log.debug("OfficeScan Server firewall rule created.");
				} else {
					//There was an existing "OfficeScan Server" rule - update destination ports to contain all ports from OSCE
					officeScanServerFilter = filterList.get(0);
					officeScanServerFilter.setDestinationPortType(1);
					officeScanServerFilter.setDestinationPorts(officeScanPortString);
					log.debug("Found an existing OfficeScan Server firewall rule - updated ports.");
				}
				// Saved before assignFilterToProfile so the link row uses this rule's
				// PacketFilterID, including for a rule just created.
				officeScanServerFilter.save(connection);
				assignFilterToProfile(officeScanServerProfile, officeScanServerFilter, connection);


				//Clear existing system events for these targets before auditing them again
				PersistentPeer.doDelete("systemevents", new Where(
							new Where("TargetType", "SecurityProfile"),
							Where.AND,
							new Where("TargetID", officeScanServerProfile.getSecurityProfileID())
						), connection);
				PersistentPeer.doDelete("systemevents", new Where(
							new Where("TargetType", "PacketFilter"),
							Where.AND,
							new Where("TargetID", dsmFilter.getPacketFilterID())
						), connection);
				PersistentPeer.doDelete("systemevents", new Where(
							new Where("TargetType", "PacketFilter"),
							Where.AND,
							new Where("TargetID", officeScanServerFilter.getPacketFilterID())
						), connection);
				PersistentPeer.doDelete("systemevents", new Where(
							new Where("TargetType", "PortList"),
							Where.AND,
							new Where("TargetID", dsmPortList.getPortListID())
						), connection);
	
	
				// The profile is audited as updated, while the other three records are audited as
				// created even when the rule already existed.
				officeScanServerProfile.auditUpdated(connection, null);
				dsmFilter.auditCreated(connection, null);
				officeScanServerFilter.auditCreated(connection, null);
				dsmPortList.auditCreated(connection, null);
	
				Transaction.commit(connection);
				connection = null;
			} finally {
				Transaction.safeRollback(connection);
			}
			//Set DB property so that we do not execute this each time the Plugin starts after the first
			context.setDatabaseProperty("updatedProfileAndCreatedFirewallRule", "true");
		}
	}
	
	/**
	 * Inserts a profile-to-rule link only when no row matches both integer IDs, so repeated runs
	 * never add a duplicate; all work uses the caller's connection and commits or rolls back with
	 * run's transaction.
	 */
	private void assignFilterToProfile(SecurityProfile profile, PacketFilter filter, Connection connection) throws SQLException {
		//Make sure the filter is in the "OfficeScan Server" profile, if so do nothing.
		List<SecurityProfilePacketFilter> spfList = SecurityProfilePacketFilterPeer.doSelect(
			new Criteria().where(
				new Where("SecurityProfileID", Where.Operator.EQUAL, Types.INTEGER, profile.getSecurityProfileID()),
				Where.AND,
				new Where("PacketFilterID", Where.Operator.EQUAL, Types.INTEGER, filter.getPacketFilterID())
			), 
			connection
		);
		if (spfList.size() <= 0) {
			log.debug("Assigning " + filter.getName() + " firewall rule to " + profile.getName() + " profile...");
			SecurityProfilePacketFilter spf = new SecurityProfilePacketFilter();
			spf.setPacketFilterID(filter.getPacketFilterID());
			spf.setSecurityProfileID(profile.getSecurityProfileID());
			spf.save(connection);
			log.debug(filter.getName() + " firewall rule assigned to " + profile.getName() + " profile.");
		} else {
			log.debug(filter.getName() + " firewall rule is already assigned to the " + profile.getName() + " profile.");
		}
	}
}
