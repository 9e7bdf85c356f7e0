/* Stand-in for the manager's security update utilities: reads the stand-in container (format 2) and stores updates. */
package com.dranotix.manager.core.vs;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.dranotix.manager.core.db.VulnerabilityShieldUpdate;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;

public class SecurityUpdateUtilities
{
	/** The XML payload of a format-2 container. */
	public static Document decryptVSU(byte[] bytes) throws Exception
	{
		byte[] xml = com.dranotix.commoncore.util.SecurityUpdateUtilities.decrypt(bytes, 2).getBytes();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	public static String getVersionString(Document d)
	{
		return d.getDocumentElement().getAttribute("version");
	}

	/** The root's "available" attribute, an ISO-8601 instant. */
	public static Date getAvailable(Document d)
	{
		return Date.from(Instant.parse(d.getDocumentElement().getAttribute("available")));
	}

	/** Saves the update; with replaceExisting, a stored update of the same version is overwritten (staying applied once applied). */
	public static VulnerabilityShieldUpdate storeVulnerabilityShieldUpdate(String fileName, byte[] data, String version, int majorVersion,
			Date available, boolean replaceExisting, boolean applied) throws Exception
	{
		VulnerabilityShieldUpdate u = null;
		if (replaceExisting)
		{
			List<VulnerabilityShieldUpdate> existing = PersistentPeer.doSelect(VulnerabilityShieldUpdate.class, new Criteria().where("Version", version));
			u = existing.isEmpty() ? null : existing.get(0);
		}
		if (u == null)
		{
			u = new VulnerabilityShieldUpdate();
			u.setProperty("Created", new Timestamp(System.currentTimeMillis()));
		}
		u.setProperty("FileName", fileName);
		u.setProperty("Data", data);
		u.setProperty("Version", version);
		u.setProperty("MajorVersion", majorVersion);
		u.setProperty("Available", new Timestamp(available.getTime()));
		u.setProperty("Applied", applied || Boolean.TRUE.equals(u.getProperty("Applied")));
		u.save();
		return u;
	}
}
