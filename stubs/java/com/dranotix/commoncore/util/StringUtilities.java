/* Stand-in for the manager's string helpers: XML parsing, agent platform and version text. */
package com.dranotix.commoncore.util;

import java.io.StringReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class StringUtilities
{
	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

	public static Document parseXmlFile(String xml, boolean validating) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setValidating(validating);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** "x64" for a 64-bit host type, else "x86". */
	public static String formatShortPlatformString(String hostType)
	{
		if (hostType != null)
		{
			String t = hostType.toLowerCase(Locale.ROOT);
			if (t.contains("x64") || t.contains("x86_64") || t.contains("amd64") || t.contains("64-bit"))
			{
				return "x64";
			}
		}
		return "x86";
	}

	/** The first dotted version number in the agent's reported version text. */
	public static String getAgentVersion(String reportedVersion)
	{
		Matcher m = VERSION.matcher(reportedVersion == null ? "" : reportedVersion);
		if (!m.find())
		{
			throw new IllegalArgumentException("No version in agent version string: " + reportedVersion);
		}
		return m.group();
	}
}
