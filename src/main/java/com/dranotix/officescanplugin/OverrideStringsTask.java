/*
 * Replaces the process-wide ResourceManager factory with a PluginResourceManagerFactory built from
 * eleven bundle-name pairs: the core Strings bundle and ten report ReportStrings bundles. Each one
 * is paired with a plugin bundle.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.plugin.PluginResourceManagerFactory;

import java.util.HashMap;

/**
 * Perform startup operations related to the overriding of resources.
 * 
 */
public class OverrideStringsTask extends PluginStartTask
{
	
	protected static final String OVERRIDE_BUNDLE = "";
	
	public void run() throws Exception
	{
		// Each key is a full bundle base name. Each value is the plugin bundle under
		// com.dranotix.officescanplugin.resources with the same trailing path.
		HashMap<String,String> overrides = new HashMap<String, String>();
		overrides.put("com.dranotix.manager.core.Strings", "com.dranotix.officescanplugin.resources.Strings");
		overrides.put("com.dranotix.reports.alertreport.ReportStrings", "com.dranotix.officescanplugin.resources.alertreport.ReportStrings");
		overrides.put("com.dranotix.reports.attackreport.ReportStrings", "com.dranotix.officescanplugin.resources.attackreport.ReportStrings");
		overrides.put("com.dranotix.reports.firewallreport.ReportStrings", "com.dranotix.officescanplugin.resources.firewallreport.ReportStrings");
		overrides.put("com.dranotix.reports.forensicauditreport.ReportStrings", "com.dranotix.officescanplugin.resources.forensicauditreport.ReportStrings");
		overrides.put("com.dranotix.reports.hostreport.ReportStrings", "com.dranotix.officescanplugin.resources.hostreport.ReportStrings");
		overrides.put("com.dranotix.reports.ipsreport.ReportStrings", "com.dranotix.officescanplugin.resources.ipsreport.ReportStrings");
		overrides.put("com.dranotix.reports.recommendationreport.ReportStrings", "com.dranotix.officescanplugin.resources.recommendationreport.ReportStrings");
		overrides.put("com.dranotix.reports.summaryreport.ReportStrings", "com.dranotix.officescanplugin.resources.summaryreport.ReportStrings");
		overrides.put("com.dranotix.reports.suspiciousactivityreport.ReportStrings", "com.dranotix.officescanplugin.resources.suspiciousactivityreport.ReportStrings");
		overrides.put("com.dranotix.reports.systemeventreport.ReportStrings", "com.dranotix.officescanplugin.resources.systemeventreport.ReportStrings");

		// setFactory is static, so the new factory applies process-wide. Each run builds a fresh
		// map and installs a new factory in place of the current one.
		ResourceManager.setFactory(new PluginResourceManagerFactory(overrides));		
	}

}
