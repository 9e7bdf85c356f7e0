/* Stand-in for the manager's settings an administrator can edit. */
package com.dranotix.manager.core.db;

public enum SystemSettingEditable implements SystemSettingKey
{
	activeSessionsAllowed("-1"),
	defaultHeartbeatPeriod("60"),
	maxMissedHeartbeats("0"),
	agentInitiatedActivation("2"),
	automaticallyDeleteDPIEventsOlderThanMinutes("4320"),
	automaticallyDeleteFirewallEventsOlderThanMinutes("4320"),
	automaticallyDeleteEventsOlderThanMinutes("120960"),
	agentInitiatedActivationAllowHostname("true"),
	agentInitiatedActivationOfActiveHosts("2"),
	exportedFileCharacterEncoding("UTF-8"),
	webserviceAPIEnabled("true"),
	minutesToTimeout("30"),
	updateProxyFlag("false"),
	updateProxyAuth("false"),
	updateProxyHost(""),
	updateProxyPort("0"),
	updateProxyType("0"),
	updateProxyUser(""),
	updateProxyPass(""),
	exclusiveInterfacePatterns("");

	private final String defaultValue;

	SystemSettingEditable(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getDefault()
	{
		return defaultValue;
	}
}
