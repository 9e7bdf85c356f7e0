/* Stand-in for the manager's persistent class AdministratorSetting (table administratorsettings). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class AdministratorSetting extends PersistentObject
{
	public AdministratorSetting()
	{
		super("administratorsettings", "AdministratorSettingID");
	}

	public void setValue(String value)
	{
		setProperty("Value", value);
	}
}
