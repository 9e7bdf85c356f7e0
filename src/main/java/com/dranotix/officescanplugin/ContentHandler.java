/*
 * Deletes database objects listed in a security objects XML file. The file is read as UTF-8 and
 * parsed once, then handled in three passes over the same document. Every SecurityProfile found is
 * removed, but PacketFilter and StatefulFilter entries are removed only when marked
 * forServerOnly="true". Each pass collects TBUID texts and then issues one delete, with no
 * transaction around the three. If a later delete fails, the earlier ones are already done.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.PacketFilterPeer;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.StatefulFilterPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContentHandler {
    
    public void pruneSecurityObjects(File securityObjectsXML) throws Exception
    {    
        // The whole file is loaded into memory and decoded as UTF-8, whatever encoding the XML
        // itself declares.
        String xmlString = new String(FileUtilities.getFileContents(securityObjectsXML),"UTF-8");
        Document d = StringUtilities.parseXmlFile(xmlString,false);
        // With the document as context, "*" is the root element, so this matches SecurityProfile
        // elements at any depth below the root but not the root itself.
        NodeList nodes = XPathAPI.selectNodeList(d, "*//SecurityProfile");
        List<String> ids = new ArrayList<String> ();
        for (int i = 0; i<nodes.getLength(); i++)
        {
            Element e = (Element)nodes.item(i);
            // getElementsByTagName searches all descendants, so the first TBUID in document order
            // is taken, even a nested one. Profiles without a TBUID are skipped, and duplicate ids
            // are kept.
            NodeList nl = e.getElementsByTagName("TBUID");
            if ((nl!=null)&&(nl.getLength()>0)&&(nl.item(0)!=null)) ids.add(nl.item(0).getTextContent());
        }
        // All collected ids go into one IN clause as VARCHAR values, so a single delete covers
        // every profile.
        Where w = new Where("TBUID",Where.Operator.IN,Types.Type.VARCHAR,ids.toArray());
        SecurityProfilePeer.doDelete(w);

        nodes = XPathAPI.selectNodeList(d, "*//PacketFilter");
        ids = new ArrayList<String> ();
        for (int i = 0; i<nodes.getLength(); i++)
        {
            Element e = (Element)nodes.item(i);
            // The comparison is case-sensitive: "TRUE" or a missing attribute leaves the filter in
            // the database.
            if (e.hasAttribute("forServerOnly")&&"true".equals(e.getAttribute("forServerOnly")))
            {
                NodeList nl = e.getElementsByTagName("TBUID");
                if ((nl!=null)&&(nl.getLength()>0)&&(nl.item(0)!=null)) ids.add(nl.item(0).getTextContent());
            }
        }
        // Only server-only packet filters are in this list, so other packet filters named in the
        // file survive.
        w = new Where("TBUID",Where.Operator.IN,Types.Type.VARCHAR,ids.toArray());
        PacketFilterPeer.doDelete(w);

        nodes = XPathAPI.selectNodeList(d, "*//StatefulFilter");
        ids = new ArrayList<String> ();
        for (int i = 0; i<nodes.getLength(); i++)
        {
            Element e = (Element)nodes.item(i);
            // Stateful filters use the same server-only rule as packet filters.
            if (e.hasAttribute("forServerOnly")&&"true".equals(e.getAttribute("forServerOnly")))
            {
                NodeList nl = e.getElementsByTagName("TBUID");
                if ((nl!=null)&&(nl.getLength()>0)&&(nl.item(0)!=null)) ids.add(nl.item(0).getTextContent());
            }
        }
        w = new Where("TBUID",Where.Operator.IN,Types.Type.VARCHAR,ids.toArray());
        StatefulFilterPeer.doDelete(w);
    }
}
