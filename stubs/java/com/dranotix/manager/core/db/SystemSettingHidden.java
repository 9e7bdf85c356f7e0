/* Stand-in for the manager's internal settings (not shown to administrators). */
package com.dranotix.manager.core.db;

public enum SystemSettingHidden implements SystemSettingKey
{
	reportFont("Arial"),
	allowDeleteForExternalHosts("false"),
	alwaysHideUnlicensedModules("false"),
	licenseInfoLastUpdated(""),
	prServerUrl(""),
	prSessionTimeout("300"),
	installedVSUVersion(""),
	installedVSUDate("");

	private final String defaultValue;

	SystemSettingHidden(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getDefault()
	{
		return defaultValue;
	}
}
