/*
 * Prints localizable property lines for the example profiles in ./idf/Security_Objects.xml, which
 * is read as UTF-8. For each class listed in LocalizeExampleProfilesTask.CLASSES_TO_LOCALIZE,
 * elements named after the class's simple name are found anywhere under the root element. Each
 * found element yields keys of the form example.<class>.<TBUID>.<field>.
 */
package com.dranotix.officescanplugin.util;

import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.officescanplugin.LocalizeExampleProfilesTask;

import java.io.File;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExampleProfileStringBuilder {
	public static void main(String[] args) throws Exception {
		byte[] bytes = FileUtilities.getFileContents(new File("./idf/Security_Objects.xml"));
		String xmlString = new String(bytes, "UTF-8");
		Document doc = StringUtilities.parseXmlFile(xmlString, false);

		for (Class profileClass : LocalizeExampleProfilesTask.CLASSES_TO_LOCALIZE) {
			String simpleName = profileClass.getSimpleName();
			
			NodeList profileNodes = XPathAPI.selectNodeList(doc, "*//" + simpleName);
			
			for (int i = 0; i < profileNodes.getLength(); i++) {
				Element element = (Element) profileNodes.item(i);
	
				// TBUID, Name and Description must exist in every matched element, since item(0)
				// is read without a check; Matches is optional. The search covers all descendants,
				// so the first match at any depth is used.
				String tbuid = element.getElementsByTagName("TBUID").item(0).getTextContent();
				String name = element.getElementsByTagName("Name").item(0).getTextContent();
				String description = element.getElementsByTagName("Description").item(0).getTextContent();
				NodeList matchNodes = element.getElementsByTagName("Matches");
				String matches = null;
				if (matchNodes != null && matchNodes.getLength() > 0) {
					matches = matchNodes.item(0).getTextContent();
				}
				
				// For class Foo with TBUID 12 and Name Bar this prints example.Foo.12.Name=Bar;
				// values are printed as read, without properties escaping.
				System.out.println("example." + simpleName + "." + tbuid + "." + "Name" + "=" + name);
				if (description != null && description.length() > 0) {
					System.out.println("example." + simpleName + "." + tbuid + "." + "Description" + "=" + description);
				}
				if (matches != null && matches.length() > 0) {
					System.out.println("example." + simpleName + "." + tbuid + "." + "Matches" + "=" + matches);
				}
			}
		}

	}
}
