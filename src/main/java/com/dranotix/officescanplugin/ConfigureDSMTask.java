/*
 * Adjusts the manager for this plugin when it starts: run() writes many "disable.*" keys through
 * Core.setProperty to hide menu and toolbar items, screens, settings panels, reports and scheduled
 * task types. It also changes static flags on other classes for hostname validation, the default
 * theme, the standard header, header help and online scheduled tasks. It hides four alert types
 * and sets stored dashboard guidance settings to "false". All of this is process-wide state, so
 * any code reading these keys or fields afterwards sees the new values.
 */
package com.dranotix.officescanplugin;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.AdministratorSettingPeer;
import com.dranotix.manager.core.db.AlertType;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.localtags.MainHeaderTag;
import com.dranotix.manager.webclient.localtags.StandardHeaderTag;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;

import java.util.List;
import java.util.Locale;

public class ConfigureDSMTask extends PluginStartTask
{
    @Override
    public void run() throws Exception
    {
        // Each key gets the string "true" to hide the named item. A few keys further down get
        // "false", written out explicitly rather than left unset.
        Core.setProperty("disable.menu.header", "true");
        Core.setProperty("disable.signOut", "true");
        Core.setProperty("disable.screen.Menu.addGroupContextItem", "true");
        Core.setProperty("disable.screen.Menu.addDirectoryContextItem", "true");
        Core.setProperty("disable.screen.Menu.deleteGroupContextItem", "true");
        Core.setProperty("disable.screen.Menu.moveToGroupContextItem", "true");
        Core.setProperty("disable.screen.Menu.removeDirectoryContextItem", "true");
        Core.setProperty("disable.screen.Menu.synchronizeNowContextItem", "true");
        Core.setProperty("disable.screen.Menu.directoryCleanupContextItem", "true");
        Core.setProperty("disable.screen.Menu.propertiesContextItem", "true");
		Core.setProperty("disable.screen.Menu.addVirtualContextItem", "true");
		Core.setProperty("disable.screen.Menu.removeVirtualContextItem", "true");
        Core.setProperty("disable.screen.Hosts.newToolbarItem", "true");
        Core.setProperty("disable.screen.Hosts.discoverToolbarItem", "true");
        Core.setProperty("disable.screen.Hosts.moveToGroupToolbarItem", "true");
        Core.setProperty("disable.screen.Hosts.exportToolbarItem", "true");
        Core.setProperty("disable.screen.Hosts.moveToGroupContextItem", "true");
        Core.setProperty("disable.screen.Hosts.exportSelectedContextItem", "true");
        Core.setProperty("disable.screen.VulnerabilityShieldUpdates.newToolbarItem", "true");
        Core.setProperty("disable.screen.VulnerabilityShieldUpdates.deleteToolbarItem", "true");
        Core.setProperty("disable.screen.VulnerabilityShieldUpdates.exportToolbarItem", "true");
        Core.setProperty("disable.screen.VulnerabilityShieldUpdates.deleteContextItem", "true");
        Core.setProperty("disable.screen.VulnerabilityShieldUpdates.exportContextItem", "true");
        Core.setProperty("disable.screen.ApplyUpdateWizard.applySecurityUpdateInIDSMode", "true");
        Core.setProperty("disable.screen.AdministratorRoles", "true");
        Core.setProperty("disable.screen.Administrators", "true");
        Core.setProperty("disable.screen.Contacts", "true");
        // disable the scheduled task types not used here, keep the others enabled
        Core.setProperty("disable.scheduledTaskType.2", "true");
        Core.setProperty("disable.scheduledTaskType.3", "true");
        Core.setProperty("disable.scheduledTaskType.4", "true");
        Core.setProperty("disable.scheduledTaskType.5", "true");
        // Unlike its neighbours, this key gets "false". Type 14 below is treated the same way.
        Core.setProperty("disable.scheduledTaskType.9", "false");
        Core.setProperty("disable.scheduledTaskType.10", "true");
        Core.setProperty("disable.scheduledTaskType.12", "true");
        Core.setProperty("disable.scheduledTaskType.13", "true");
        Core.setProperty("disable.scheduledTaskType.14", "false");
        Core.setProperty("disable.scheduledTaskType.15", "true");
        Core.setProperty("disable.scheduledTaskType.16", "true");
        Core.setProperty("disable.scheduledTaskType.17", "true");
        Core.setProperty("disable.screen.Dashboard.myAccount", "true");
        Core.setProperty("disable.screen.Dashboard.myHistory", "true");
        Core.setProperty("disable.screen.Dashboard.componentUpdate", "true");
        Core.setProperty("disable.screen.Dashboard.softwarePackage", "true");
        Core.setProperty("disable.screen.reports.myComputers", "true");
        Core.setProperty("disable.screen.reports.userReportPassword", "true");
        Core.setProperty("disable.report.AdministratorReport.jasper", "true");
        Core.setProperty("disable.report.SystemReport.jasper", "true");
        // Agent software upgrade is hidden here, while the deployment and undeployment keys that
        // follow stay "false".
        Core.setProperty("disable.agentSoftwareUpgrade", "true");
        Core.setProperty("disable.screen.UpgradeAgentSoftware", "true");
        Core.setProperty("disable.agentSoftwareDeployment", "false");
        Core.setProperty("disable.agentSoftwareUndeployment", "false");
        Core.setProperty("disable.screen.Hosts.syncHostsItem", "false");
        Core.setProperty("disable.diagnostic.forIDF", "false");
        // This is a static switch, so it applies to the whole process, not to one administrator or
        // request.
        ValidationUtilities.setStrictHostnameValidation(false);

		//setup default theme
		Administrator.THEME_PATH_NO_USER = "theme/tmgrey/";
                
		//disable product header
		StandardHeaderTag.setAlwaysHideStandardHeader(true);

		//show the manager help in the header
        MainHeaderTag.setShowHelp(true);


        //disable the system information page
		Core.setProperty("disable.screen.SystemInformation", "true");
		// The demo toolbar mode item key is set to "false" even though the screen key above is
		// "true".
		Core.setProperty("disable.screen.SystemInformation.demoToolbarModeItem", "false");

		//disable advanced settings pages
		Core.setProperty("disable.screen.Settings.advancedAgentInitiatedVisibility", "true");
		Core.setProperty("disable.screen.Settings.webserviceApiVisibility", "true");
		Core.setProperty("disable.screen.Settings.hideUnlicensedModulesForNewAdministratorsVisibility", "true");
		Core.setProperty("disable.screen.Settings.maximumAgentInstallersArchivedVisibility", "true");
		Core.setProperty("disable.screen.Settings.diagnosticsVisibility", "true");
		Core.setProperty("disable.screen.Settings.updateSourceVisibility", "true");
		Core.setProperty("disable.screen.Settings.applianceUpdateVisibility", "true");
		Core.setProperty("disable.screen.Settings.updateProxyVisibility", "true");
		// Locale.equals compares language, country and variant. A default of ja_JP matches, but
		// plain "ja" or ja_JP with a variant does not, and then the hostnames fieldset stays
		// visible.
		if (ManagerGlobals.getDefaultLocale().equals(Locale.JAPAN)){
            Core.setProperty("disable.screen.Settings.fieldset.hostnames", "true");
        }
        Core.setProperty("disable.screen.Settings.tab.securityVisibility", "true");
        Core.setProperty("disable.screen.Settings.tab.securityCenterVisibility", "true");
		Core.setProperty("disable.screen.Settings.tab.systemEventsVisibility", "true");

        //disable scanList pages
		Core.setProperty("disable.screen.ScanDirectoryLists", "true");
		Core.setProperty("disable.screen.ScanFileLists", "true");
		Core.setProperty("disable.screen.ScanFileExtLists", "true");


        //disable a few unused system messages
		AlertType.hideAlertType("all.alertTypes.numberOfDerbyHostsExceeded");
		AlertType.hideAlertType("all.alertTypes.managerOffline");
		AlertType.hideAlertType("all.alertTypes.administratorLockedOut");
		AlertType.hideAlertType("all.alertTypes.administratorPasswordExpiresSoon");

        // disable guidance messages on dashboard
		List<AdministratorSetting> administratorSettings = AdministratorSettingPeer.doSelect(new Criteria(new Where("UniqueKey", "dashboard.showGuidanceMessage")));
		// Each row is saved on its own, with no shared transaction. If one save throws, earlier
		// rows stay saved and run() stops, so the flag below is never set. If nothing matches, the
		// loop does nothing.
		for(AdministratorSetting s : administratorSettings) {
            s.setValue("false");
            s.save();
		}
        
		// This is set last, so it is reached only after every earlier step, including all the
		// saves, has completed without an exception.
		ScheduledTask.ALLOW_ONLINE_TASKS_WITHOUT_CUSTOMER_ACCOUNT = true;
    }
}
