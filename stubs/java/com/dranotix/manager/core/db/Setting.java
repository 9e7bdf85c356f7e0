/* Stand-in for the manager's setting value: a loaded row of table settings (or the default). */
package com.dranotix.manager.core.db;

public class Setting
{
	/** SYSTEM: a system-wide value; SECURITYPROFILE: a value loaded for a security profile. */
	public enum Scope
	{
		SYSTEM, SECURITYPROFILE
	}

	private final Scope scope;
	private final String value;

	Setting(Scope scope, String value)
	{
		this.scope = scope;
		this.value = value;
	}

	public Scope getValueScope()
	{
		return scope;
	}

	public String getValueAsString()
	{
		return value;
	}
}
