/* Stand-in for the manager's security update applier: adds or updates the update's packet filters by TBUID. */
package com.dranotix.manager.core.vs;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.PacketFilter;
import com.dranotix.manager.core.db.PacketFilterPeer;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Transaction;

public class SecurityUpdateApplier
{
	private static final Log log = LogFactory.getLog(SecurityUpdateApplier.class);

	/** The packet filter columns a rule may set, each from a child element of the same name. */
	private static final Set<String> PACKET_FILTER_COLUMNS = new HashSet<String>(Arrays.asList("Name", "Description", "FilterAction", "Priority",
			"PacketDirection", "FrameType", "Frame", "Protocol", "ProtocolType", "SourceIPType", "SourceMACType", "SourcePortType",
			"SourcePorts", "DestinationIPType", "DestinationMACType", "DestinationPortType", "DestinationPorts", "AnyFlags"));

	/**
	 * With apply, each PacketFilter child of the root (attribute TBUID) is added or updated in one
	 * transaction, other rule kinds are skipped, and the system settings installedVSUVersion and
	 * installedVSUDate (epoch ms of the available date) are saved. Without apply the same rules are
	 * counted and nothing is written.
	 * The flags, the two objects, the resource manager and the licence key are not used by the stand-in.
	 */
	public static ApplierInformation apply(Document d, boolean apply, boolean b3, boolean b4, Object o5, Object o6, ResourceManager rm,
			String licenseKey) throws Exception
	{
		String version = SecurityUpdateUtilities.getVersionString(d);
		int added = 0;
		int updated = 0;
		Connection con = Transaction.begin();
		try
		{
			for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element))
				{
					continue;
				}
				Element rule = (Element) n;
				String tbuid = rule.getAttribute("TBUID");
				if (!"PacketFilter".equals(rule.getTagName()) || tbuid.length() == 0)
				{
					log.warn("Skipping rule " + rule.getTagName() + " " + tbuid);
					continue;
				}
				List<PacketFilter> found = PacketFilterPeer.doSelect(new Criteria().where("TBUID", tbuid), con);
				PacketFilter pf = found.isEmpty() ? new PacketFilter() : found.get(0);
				boolean changed = found.isEmpty();
				pf.setTBUID(tbuid);
				for (Node c = rule.getFirstChild(); c != null; c = c.getNextSibling())
				{
					String column = c.getNodeName();
					if (c instanceof Element && PACKET_FILTER_COLUMNS.contains(column) && !c.getTextContent().equals(pf.getPropertyAsString(column)))
					{
						pf.setProperty(column, c.getTextContent());
						changed = true;
					}
				}
				if (changed)
				{
					if (apply)
					{
						pf.save(con);
					}
					if (found.isEmpty())
					{
						added++;
					}
					else
					{
						updated++;
					}
				}
			}
			Transaction.commit(con);
			con = null;
		}
		finally
		{
			Transaction.safeRollback(con);
		}
		if (!apply)
		{
			return new ApplierInformation(version, added, updated);
		}
		Settings.saveSystemSettingValue("installedVSUVersion", version);
		Settings.saveSystemSettingValue("installedVSUDate", String.valueOf(SecurityUpdateUtilities.getAvailable(d).getTime()));
		log.info("Security update " + version + " applied: " + added + " added, " + updated + " updated");
		return new ApplierInformation(version, added, updated);
	}
}
