/* Stand-in for the manager's security-object importer: rows of one class from an exported XML document. */
package com.dranotix.manager.core.db.general;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Importer
{
	private static final Log log = LogFactory.getLog(Importer.class);

	/**
	 * Adds one row of class c for each element named like the class (its simple name). The element's
	 * attributes and text-only child elements fill the columns of the same name; others are ignored.
	 * An element whose TBUID is already in the table is skipped. options is not used.
	 */
	public void importFromXML(Class<? extends PersistentObject> c, Document d, Object options) throws SQLException
	{
		Connection con = Persistence1.getConnection();
		try
		{
			Set<String> columns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			String table = PersistentPeer.newInstance(c).getTableName();
			try (ResultSet rs = con.getMetaData().getColumns(null, null, table.toUpperCase(), null))
			{
				while (rs.next())
				{
					columns.add(rs.getString("COLUMN_NAME"));
				}
			}
			NodeList elements = d.getElementsByTagName(c.getSimpleName());
			for (int i = 0; i < elements.getLength(); i++)
			{
				Element e = (Element) elements.item(i);
				PersistentObject row = PersistentPeer.newInstance(c);
				NamedNodeMap attributes = e.getAttributes();
				for (int a = 0; a < attributes.getLength(); a++)
				{
					Attr attr = (Attr) attributes.item(a);
					if (columns.contains(attr.getName()))
					{
						row.setProperty(attr.getName(), attr.getValue());
					}
				}
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n instanceof Element && columns.contains(n.getNodeName()) && ((Element) n).getElementsByTagName("*").getLength() == 0)
					{
						row.setProperty(n.getNodeName(), n.getTextContent());
					}
				}
				String tbuid = row.getPropertyAsString("TBUID");
				if (tbuid != null && PersistentPeer.doCount(c, new Criteria().where("TBUID", tbuid), con) > 0)
				{
					log.debug("Already present, not imported: " + c.getSimpleName() + " " + tbuid);
					continue;
				}
				row.save(con);
				log.debug("Imported " + c.getSimpleName() + " " + tbuid);
			}
		}
		finally
		{
			Persistence1.closeConnection(con);
		}
	}
}
