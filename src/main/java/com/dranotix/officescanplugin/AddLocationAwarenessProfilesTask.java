/*
 * Loads the location awareness security profiles from LA_Security_Objects.xml in our plugin
 * folder, importing them only when none of their TBUIDs are in the database yet, and then gives
 * each of those profiles the exclusive interface patterns value from the default resource bundle.
 * Two database properties act as done-flags, one per step, so each step runs at most once across
 * starts. Both steps share the parsed document and the list of TBUIDs gathered from it.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.configuration.ExampleProfileMapReader;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.Setting;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSettingEditable;
import com.dranotix.manager.core.db.general.Importer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports the location awareness security profiles if none of them exist yet, and
 * updates their exclusive interface patterns setting once.
 */
public class AddLocationAwarenessProfilesTask extends PluginStartTask {
    @Override
    public void run() throws Exception {
        // The file is parsed if either step is still pending, because both steps need the TBUID
        // list built below.
        if (context.getDatabaseProperty("adjusted.addedLocationAwarenessProfiles") == null ||
            context.getDatabaseProperty("adjusted.updatedLocationAwarenessProfiles") == null
        ) {
            File f = new File(Globals.getOurPath().getAbsolutePath() + File.separator + "LA_Security_Objects.xml");
            String xmlString = new String(FileUtilities.getFileContents(f), "UTF-8");
            Document d = StringUtilities.parseXmlFile(xmlString, false);
            
            // Matches SecurityProfile elements at any depth below the document's root element.
            NodeList nodes = XPathAPI.selectNodeList(d, "*//SecurityProfile");
            List<String> securityProfileTBUIDs = new ArrayList<String>();

            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                NodeList nl = e.getElementsByTagName("TBUID");
                // A profile with no TBUID element is skipped, so it is never looked up or updated;
                // only the text of the first TBUID element counts.
                if (nl != null && nl.getLength() > 0 && nl.item(0) != null) {
                    securityProfileTBUIDs.add(nl.item(0).getTextContent());
                }
            }            
            if (context.getDatabaseProperty("adjusted.addedLocationAwarenessProfiles") == null) {
                Criteria c = new Criteria (
                        new Where("TBUID",  Where.Operator.IN, Types.Type.VARCHAR, securityProfileTBUIDs.toArray())
                );              
                List<SecurityProfile> sps = SecurityProfilePeer.doSelect(c);
          
                // The import is all or nothing: if even one of the listed TBUIDs already exists,
                // nothing is imported and the CSV map is not applied.
                if (sps.size() <= 0) {
                    Importer importer = new Importer();
                    importer.importFromXML(SecurityProfile.class, d, null);
                    SystemEventPeer.saveEvent(SystemEvent.Type.SECURITY_PROFILES_IMPORTED);
                    f = new File(Globals.getOurPath().getAbsolutePath() + File.separator + "Security_Update_Map.csv");
                    ExampleProfileMapReader.applyMap(f);
                }
                // The flag is set whether or not anything was imported, so the existence check is
                // not repeated on later starts.
                context.setDatabaseProperty("adjusted.addedLocationAwarenessProfiles", "true");
            }
            if (context.getDatabaseProperty("adjusted.updatedLocationAwarenessProfiles") == null) {
                ResourceManager rm = Globals.getOurDefaultRM();
                String exclusiveInterfacePatterns = rm.getString("example.locationAwareness.exclusiveInterfacePatterns");
                for (String securityProfileTBUID : securityProfileTBUIDs) {
                    // Each profile is looked up again by TBUID, because the import above may have
                    // just created it.
                    List<SecurityProfile> sps = SecurityProfilePeer.doSelect(new Criteria().where("TBUID", securityProfileTBUID));
                    if (sps.size() == 0) {
                        log.warn("Couldn't find location awareness security profile to update, tbuid: " + securityProfileTBUID);
                        continue;
                    }
                    // just get the first one.
                    SecurityProfile sp = sps.get(0);
                    if (sps.size() > 1) {
                        log.warn("Found multiple security profiles, choosing first, tbuid: " + securityProfileTBUID + ", name: " + sp.getName());
                    }
                    // get the setting, update if necessary
                    Setting eipSetting = Settings.loadSecurityProfileSetting(SystemSettingEditable.exclusiveInterfacePatterns, sp.getSecurityProfileID());
                    // Only a value stored at the security profile's own scope is overwritten; a
                    // value with any other scope is left untouched.
                    if (eipSetting.getValueScope() == Setting.Scope.SECURITYPROFILE) {
                        // The save is skipped when the value already matches, which avoids a
                        // needless write.
                        if (!exclusiveInterfacePatterns.equals(eipSetting.getValueAsString())) {
                            Settings.saveSecurityProfileSetting(SystemSettingEditable.exclusiveInterfacePatterns, sp.getSecurityProfileID(), exclusiveInterfacePatterns);
                            log.debug("Updated location awareness profile with tbuid " + securityProfileTBUID + " exclusive interface patterns value to: " + exclusiveInterfacePatterns);
                        }
                    }
                }
                // The flag is set even when some TBUIDs were not found, so those profiles are
                // never retried.
                context.setDatabaseProperty("adjusted.updatedLocationAwarenessProfiles", "true");
            }        
        }
    }
}
