/* Stand-in for the manager's rights: the unique keys of the rights the plug-in links. */
package com.dranotix.manager.core.security;

public class Rights
{
	public enum Right
	{
		VIEW_OTHER_HOSTS("viewOtherHosts"),
		VIEW_NON_HOST("viewNonHost"),
		VIEW_OTHER_SECURITY_PROFILES("viewOtherSecurityProfiles");

		private final String value;

		Right(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}
}
