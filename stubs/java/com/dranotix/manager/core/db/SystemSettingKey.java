/* Stand-in for the manager's settings: what SystemSettingEditable and SystemSettingHidden keys have in common. */
package com.dranotix.manager.core.db;

public interface SystemSettingKey
{
	/** The setting's name in the settings table. */
	String name();

	/** The value when no row is stored. */
	String getDefault();
}
