/*
 * Applies the plugin's system-setting defaults at startup. Most settings are guarded by an
 * adjusted.* database property and are written only on the first run for a database, so later
 * admin changes survive restarts. Three flags, the session timeout and the synced PR and proxy
 * settings are written again on every run. It also renames DranoTix.mib in the install util folder
 * to snmp.mib. It reloads the manager globals last, after every save above.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemSettingEditable;
import com.dranotix.manager.core.db.SystemSettingHidden;
import com.pelsavio.SrvSDK;

import java.io.File;

public class ChangeSystemSettingsTask extends PluginStartTask
{

    /**
     * contructor
     */
    public ChangeSystemSettingsTask()
    {
        super();
    }

    @Override
    public void run() throws Exception
    {
        // Each guarded block saves first and sets its marker after. If a save throws, the marker
        // stays unset and that default is retried on the next start.
        if(context.getDatabaseProperty("adjusted.activeSessionsAllowed") == null)
        {
            Settings.saveSystemSetting(SystemSettingEditable.activeSessionsAllowed, -1);
            context.setDatabaseProperty("adjusted.activeSessionsAllowed", "true");
        }

        if(context.getDatabaseProperty("adjusted.defaultHeartbeatPeriod") == null)
        {
            Settings.saveSystemSetting(SystemSettingEditable.defaultHeartbeatPeriod, 60);
            context.setDatabaseProperty("adjusted.defaultHeartbeatPeriod", "true");
        }

        if(context.getDatabaseProperty("adjusted.maxMissedHeartbeats") == null)
        {
            Settings.saveSystemSetting(SystemSettingEditable.maxMissedHeartbeats, 0);
            context.setDatabaseProperty("adjusted.maxMissedHeartbeats", "true");
        }

        if(context.getDatabaseProperty("adjusted.agentInitiatedActivation") == null)
        {
            Settings.saveSystemSetting(SystemSettingEditable.agentInitiatedActivation, 2);
            context.setDatabaseProperty("adjusted.agentInitiatedActivation", "true");
        }

        if(context.getDatabaseProperty("adjusted.automaticallyDeleteDPIEventsOlderThanMinutes") == null)
        {
            // 60 * 24 * 3 = 4320 minutes, which is three days.
            Settings.saveSystemSetting(SystemSettingEditable.automaticallyDeleteDPIEventsOlderThanMinutes, 60 * 24 * 3);
            context.setDatabaseProperty("adjusted.automaticallyDeleteDPIEventsOlderThanMinutes", "true");
        }

        if(context.getDatabaseProperty("adjusted.automaticallyDeleteFirewallEventsOlderThanMinutes") == null)
        {
            Settings.saveSystemSetting(SystemSettingEditable.automaticallyDeleteFirewallEventsOlderThanMinutes, 60 * 24 * 3);
            context.setDatabaseProperty("adjusted.automaticallyDeleteFirewallEventsOlderThanMinutes", "true");
        }

        if(context.getDatabaseProperty("adjusted.automaticallyDeleteEventsOlderThanMinutes") == null)
        {
            // 60 * 24 * 7 * 12 = 120960 minutes, which is twelve weeks.
            Settings.saveSystemSetting(SystemSettingEditable.automaticallyDeleteEventsOlderThanMinutes, 60 * 24 * 7 * 12);
            context.setDatabaseProperty("adjusted.automaticallyDeleteEventsOlderThanMinutes", "true");
        }

        if(context.getDatabaseProperty("adjusted.agentInitiatedActivationAllowHostname") == null)
        {
            Settings.saveSystemSetting(SystemSettingEditable.agentInitiatedActivationAllowHostname, true);
            context.setDatabaseProperty("adjusted.agentInitiatedActivationAllowHostname", "true");
        }

        if(context.getDatabaseProperty("adjusted.agentInitiatedActivationOfActiveHosts") == null)
        {
            Settings.saveSystemSetting(SystemSettingEditable.agentInitiatedActivationOfActiveHosts, 2);
            context.setDatabaseProperty("adjusted.agentInitiatedActivationOfActiveHosts", "true");
        }

        if(context.getDatabaseProperty("adjusted.exportedFileCharacterEncoding") == null)
        {
            ResourceManager rm = Globals.getOurDefaultRM();
            String preferred = rm.getString("configuration.preferredExportEncoding");
            // The marker is set even when no preferred encoding is configured, so an encoding
            // added to the resources later is not applied to this database.
            if(preferred != null && preferred.length() > 0)
            {
                Settings.saveSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, preferred);
            }
            context.setDatabaseProperty("adjusted.exportedFileCharacterEncoding", "true");
        }


        // These three are saved on every start without a marker, so they override any value
        // changed since the last start.
        Settings.saveSystemSetting(SystemSettingHidden.allowDeleteForExternalHosts, true);
        Settings.saveSystemSetting(SystemSettingHidden.alwaysHideUnlicensedModules, true);
        Settings.saveSystemSetting(SystemSettingEditable.webserviceAPIEnabled, true);

        // hide virtualization
        ManagerGlobals.setVirtualizationVisible(false);

        // The default of 30 minutes is kept when the SDK call or the parse throws. Parsed values
        // are clamped to the range 10 to 480.
        int timeout=30;
        try
        {
            String s = SrvSDK.getOSCESetting(SrvSDK.OSST_SESSION_SETTING);
            log.debug("OSST_SESSION_SETTING = " + s);
            if (s.startsWith("01"))
            {
            }
            // drop the 2-character prefix and keep the minutes up to the first ';'
            s = s.substring(2);
            if (s.contains(";"))
            {
            }
            s = s.substring(0, s.indexOf(";"));
            log.debug("Trimmed Minutes = " + s);
            // Example: "AB45;x" becomes "45;x" after the prefix is dropped, then "45", which is
            // inside the range. "AB5;" would give 5, which is raised to 10.
            timeout = Integer.parseInt(s);
            // always make sure between our min & max values
            if (timeout < 10)
            {
                timeout = 10;
            }
            else if (timeout > 480)
            {
                timeout = 480;
            }
        }
        catch (Throwable t)
        {
            log.error("Unable to parse output from getOSCESetting(SrvSDK.OSST_SESSION_SETTING)", t);
        }
        // The timeout is stored as a float, e.g. 45 becomes 45.0.
        Settings.saveSystemSetting(SystemSettingEditable.minutesToTimeout, (float)timeout);

        PluginLicenseUtilities.syncOSCEPrSetting();

        PluginLicenseUtilities.syncOSCEProxySetting();

        // rename the mib file (DranoTix.mib)
        try
        {
            String folder = ManagerGlobals.getInstallDirectory();
            // The separator is appended only when missing, so the util path gets exactly one
            // separator.
            if (!folder.endsWith(File.separator))
            {
                folder += File.separator;
            }
            folder += "util" + File.separator;
            File dranoTixMib = new File(folder + "DranoTix.mib");
            File snmpMib = new File(folder + "snmp.mib");
            if (dranoTixMib.exists())
            {
                // Any existing snmp.mib is deleted first because File.renameTo may fail on some
                // platforms when the target exists. Once DranoTix.mib is gone, later runs skip
                // this block.
                snmpMib.delete();
                dranoTixMib.renameTo(snmpMib);
            }
        }
        catch (Throwable t)
        {
            // A failure here is only logged at debug level and does not stop the reload below.
            log.debug("Failed to rename MIB file.", t);
        }
        Core.reloadManagerGlobals();
    }
}
